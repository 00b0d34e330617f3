/*
 * Binds each message of one chat conversation to a row view and starts sending outgoing messages
 * that are still new. The conversation is looked up once by username in the constructor. Count and
 * items are read from it on every call, so the list shows whatever the conversation holds when the
 * adapter is notified. Row layouts come from two parallel tables indexed by message type ordinal,
 * with received messages offset past the sent ones. The send callback re-notifies the adapter on
 * the UI thread so the sending and failure indicators redraw.
 */
package com.car.carhelp.adapt;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.car.carhelp.ui.demand.BaiduMapActivity;
import com.car.carhelp.util.ImageLoader;
import com.car.carhelp.util.PictureUtil;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.VoicePlayClickListener;
import com.car.carhelp_relse.R;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 聊天列表：会话中的文字、图片、语音和位置消息；新加入会话的消息在这里发送出去
 */
public class MessageAdapter extends BaseAdapter {
	/**
	 * Indexed by message type ordinal, so entry i must be the layout for the type whose ordinal is
	 * i; RECEIVED follows the same order.
	 */
	private static final int[] SENT = { R.layout.row_sent_message, R.layout.row_sent_picture,
			R.layout.row_sent_voice, R.layout.row_sent_location };
	private static final int[] RECEIVED = { R.layout.row_received_message, R.layout.row_received_picture,
			R.layout.row_received_voice, R.layout.row_received_location };

	private Activity activity;
	private EMConversation conversation;
	private String otherAvatar, myAvatar;
	private ImageLoader imageLoader;

	/**
	 * Avatar strings go to the image loader as given; an empty one keeps the default drawable set
	 * in getView.
	 */
	public MessageAdapter(Activity activity, String username, int chatType, String otherAvatar, String myAvatar) {
		this.activity = activity;
		this.otherAvatar = otherAvatar;
		this.myAvatar = myAvatar;
		conversation = EMChatManager.getInstance().getConversation(username);
		imageLoader = new ImageLoader(activity);
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return conversation.getMsgCount();
	}

	@Override
	public EMMessage getItem(int position) {
		return conversation.getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Sent types take 0..3 and received types 4..7, giving eight view types so a recycled row
		// is only reused for the same layout.
		return SENT.length + RECEIVED.length;
	}

	@Override
	public int getItemViewType(int position) {
		EMMessage message = getItem(position);
		// Example: a received message whose type ordinal is 2 gets 2 + 4 = 6; the same message
		// sent gets 2.
		return message.getType().ordinal() + (message.direct == EMMessage.Direct.SEND ? 0 : SENT.length);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final EMMessage message = getItem(position);
		boolean sent = message.direct == EMMessage.Direct.SEND;
		// Inflation happens only for a fresh row; a recycled convertView already has the right
		// layout because getItemViewType separates every type and direction pair.
		if (convertView == null) {
			int type = message.getType().ordinal();
			convertView = LayoutInflater.from(activity).inflate(sent ? SENT[type] : RECEIVED[type], null);
		}
		((TextView) convertView.findViewById(R.id.timestamp)).setText(new SimpleDateFormat("MM-dd HH:mm",
				Locale.CHINA).format(new Date(message.getMsgTime())));
		ImageView userHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
		String avatar = sent ? myAvatar : otherAvatar;
		// The default drawable is set first so a recycled row does not keep the previous message's
		// avatar while the loader works on the new one.
		userHead.setImageResource(sent ? R.drawable.user : R.drawable.deport_default);
		if (!StringUtil.isEmpty(avatar)) {
			imageLoader.DisplayImage(avatar, userHead, false);
		}
		switch (message.getType()) {
		case TXT:
			((TextView) convertView.findViewById(R.id.tv_chatcontent))
					.setText(((TextMessageBody) message.getBody()).getMessage());
			break;
		case IMAGE:
			ImageView picture = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
			// The thumbnail is decoded from the body's local file path with a size argument of
			// 200.
			picture.setImageBitmap(PictureUtil.getSmallBitmap(((ImageMessageBody) message.getBody()).getLocalUrl(), 200));
			break;
		case VOICE:
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			((TextView) convertView.findViewById(R.id.tv_length)).setText(voiceBody.getLength() + "\"");
			ImageView voice = (ImageView) convertView.findViewById(R.id.iv_voice);
			// A new listener is attached on every bind so a recycled row acts on the message it
			// now shows.
			voice.setOnClickListener(new VoicePlayClickListener(message, voice, activity));
			break;
		case LOCATION:
			final LocationMessageBody locationBody = (LocationMessageBody) message.getBody();
			TextView location = (TextView) convertView.findViewById(R.id.tv_location);
			location.setText(locationBody.getAddress());
			// Opens the map screen with the latitude, longitude and address of this message as
			// extras.
			location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, BaiduMapActivity.class);
					intent.putExtra("latitude", locationBody.getLatitude());
					intent.putExtra("longitude", locationBody.getLongitude());
					intent.putExtra("address", locationBody.getAddress());
					activity.startActivity(intent);
				}
			});
			break;
		}
		if (sent) {
			// Sending is triggered by binding; sendMessage moves the status to INPROGRESS before
			// the asynchronous send, so later rebinds of the same message do not send it again.
			if (message.status == EMMessage.Status.CREATE) {
				sendMessage(message);
			}
			// Both indicators are set on every bind because a recycled row may still carry the
			// visibility of another message.
			convertView.findViewById(R.id.pb_sending).setVisibility(
					message.status == EMMessage.Status.INPROGRESS ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.msg_status).setVisibility(
					message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
		}
		return convertView;
	}

	private void sendMessage(EMMessage message) {
		message.status = EMMessage.Status.INPROGRESS;
		// Success and error both only trigger a redraw; getView reads the resulting status from
		// the message itself.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				update();
			}

			@Override
			public void onError(int code, String error) {
				update();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	private void update() {
		// notifyDataSetChanged is posted to the UI thread because list adapters must be notified
		// there and the send callback's thread is not chosen here.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
