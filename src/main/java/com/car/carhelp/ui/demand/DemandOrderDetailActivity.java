/*
 * Runs a one-to-one chat screen between the signed-in user and a shop or order counterpart, built
 * on the Easemob chat SDK, with text, image, voice and location messages. setUpView picks the chat
 * partner from the launching intent and checks the "sucess" flag in SharedPreferences: an empty
 * flag forces a logout and re-login through loginHuanxin, while a set flag goes straight to
 * initDate, which binds the conversation, list adapter, connection listener and new-message
 * receiver. Each send method attaches the same JSON attribute "key" describing sender, receiver
 * and bill. Text and image sends are also posted to a web service by addCharrecord, which reads
 * the msgx, imageStrUrl and voiceUrl fields that the click or result handler set just before.
 */
package com.car.carhelp.ui.demand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.db.DataUtil;

import com.car.carhelp.adapt.MessageAdapter;
import com.car.carhelp.bean.MyStore;
import com.car.carhelp.bean.Order;
import com.car.carhelp.bean.User;
import com.car.carhelp.http.ApiCaller;
import com.car.carhelp.http.Constant;
import com.car.carhelp.http.DefaultHttpCallback;
import com.car.carhelp.http.HttpMethod;
import com.car.carhelp.http.RequestEntity;
import com.car.carhelp.image.util.ImageUtil;
import com.car.carhelp.util.CommonUtil;
import com.car.carhelp.util.LogFactory;
import com.car.carhelp.util.MyDialog;
import com.car.carhelp.util.StringUtil;
import com.car.carhelp.util.ToastUtil;
import com.car.carhelp.util.VoicePlayClickListener;
import com.car.carhelp_relse.R;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DemandOrderDetailActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Request code for the map picker, matched in onActivityResult next to
	 * Constant.REQUEST_CODE_CAMERA and Constant.REQUEST_CODE_LOCAL.
	 */
	private static final int REQUEST_CODE_MAP = 4;
	ImageView micImage;
	Button btn_more, btnSend, btn_voice, btn_keyboard, btn_press;
	AlertDialog.Builder conflictBuilder;
	TextView tvTitle;
	/**
	 * The parity of this counter decides the next toggle of ll_bottom2: 0 shows it and becomes 1,
	 * then 1 hides it and becomes 2, and so on.
	 */
	int moreClicks = 0;
	/**
	 * Easemob user name of the partner; it keys the conversation, is the message receipt and is
	 * the name the receiver compares incoming senders against.
	 */
	String tochatUid = "";
	String tochatid = "";
	String tochatname = "";
	/**
	 * The bill fields keep these defaults on every send, and every send path resets type to "2"
	 * before sending.
	 */
	String billid = "1";
	String billtype = "1";
	String type = "2";
	/**
	 * imageStrUrl, voiceUrl and msgx hold what the last send produced; addCharrecord reads them,
	 * so each send path clears the ones it does not fill.
	 */
	String imageStrUrl = "";
	MyConnectionListener connectionListener;
	/**
	 * Gates the mic animation: while 0, micImageHandler leaves micImage alone; only ACTION_MOVE
	 * below the button's top edge sets it to 1.
	 */
	int needListener = 0;
	String voiceUrl = "";
	ListView lvChatting;
	RelativeLayout rlMyShop, rl_demand;
	String msgx = "";
	String objectUrl;
	public String playMsgId;
	MessageAdapter messageAdapter;
	private EMConversation conversation;
	NewMessageBroadcastReceiver receiver;
	User user;
	EditText et_editor;
	LinearLayout ll_bottom2;
	MyStore myStore;
	SharedPreferences sp;
	String imagePath;

	/**
	 * Receives messages from voiceRecorder, which is given this handler in init, and turns
	 * msg.what into a mic frame.
	 */
	private Handler micImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (needListener == 0)
				return;
			// The modulo keeps the index inside the six frames, for example what = 8 gives 8 % 6 =
			// 2, the micc frame.
			int i = msg.what % micImages.length;
			micImage.setImageDrawable(micImages[i]);
		}
	};
	/**
	 * Filled in init before voiceRecorder exists, so the handler never sees it null.
	 */
	private Drawable[] micImages;
	private VoiceRecorder voiceRecorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_order_detail);
		// init must run first because setUpView uses rlMyShop, tvTitle and lvChatting, which init
		// looks up.
		init();
		setUpView();
	}

	/**
	 * Looks up the views after setContentView and wires every clickable one to onClick, plus the
	 * text watcher and the press-to-talk touch listener.
	 */
	private void init() {

		// Animation frames in the order the handler indexes them, from mica to micf.
		micImages = new Drawable[] { getResources().getDrawable(R.drawable.mica),
				getResources().getDrawable(R.drawable.micb),
				getResources().getDrawable(R.drawable.micc),
				getResources().getDrawable(R.drawable.micd),
				getResources().getDrawable(R.drawable.mice),
				getResources().getDrawable(R.drawable.micf) };
		// 一键需求和我的店铺
		rl_demand = (RelativeLayout) findViewById(R.id.rl_demand);
		rlMyShop = (RelativeLayout) findViewById(R.id.rl_my_shop);
		rlMyShop.setOnClickListener(this);
		rl_demand.setOnClickListener(this);
		RelativeLayout rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		lvChatting = (ListView) findViewById(R.id.lv_chatting);
		micImage = (ImageView) findViewById(R.id.mic_image);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setOnClickListener(this);
		voiceRecorder = new VoiceRecorder(micImageHandler);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);
		ll_bottom2 = (LinearLayout) findViewById(R.id.ll_bottom2);
		// 按住说话
		btn_voice = (Button) findViewById(R.id.btn_voice);
		btn_voice.setOnClickListener(this);
		btn_keyboard = (Button) findViewById(R.id.btn_keyboard);
		btn_keyboard.setOnClickListener(this);
		et_editor = (EditText) findViewById(R.id.et_editor);
		et_editor.addTextChangedListener(mTextWatcher);
		btn_press = (Button) findViewById(R.id.btn_press);
		btn_press.setOnTouchListener(new PressToSpeakListen());
		// 选择位置
		RelativeLayout rlMyPosition = (RelativeLayout) findViewById(R.id.rl_my_position);
		rlMyPosition.setOnClickListener(this);
		RelativeLayout rlShop = (RelativeLayout) findViewById(R.id.rl_shop);
		rlShop.setOnClickListener(this);
		RelativeLayout rlUpload = (RelativeLayout) findViewById(R.id.rl_upload_image);
		rlUpload.setOnClickListener(this);
	}

	/**
	 * Works out the chat partner from the intent, then either starts a re-login or binds the chat
	 * at once, depending on the stored login flag.
	 */
	private void setUpView() {
		sp = getSharedPreferences("defalutecarin", MODE_PRIVATE);
		// "sucess" is set to "1" after a successful chat login and cleared on failure or on
		// leaving the conflict dialog.
		String loginHuainTag = sp.getString("sucess", "");
		user = DataUtil.findCurrentUser(getApplicationContext());
		Intent intent = getIntent();
		if (intent != null) {
			// An Order sets the partner and hides the shop button; the extra key is read as
			// "oreder".
			Order order = (Order) intent.getSerializableExtra("oreder");
			myStore = (MyStore) intent
					.getSerializableExtra("myStoreFragment");
			if (order != null) {
				tochatUid = order.companyuid;
				tochatid = order.id;
				tochatname = order.companyname;
				objectUrl = order.companyimgurl;
				rlMyShop.setVisibility(View.GONE);
			}
			// Checked after the order, so when both extras are present the store's values win and
			// the shop button shows.
			if (myStore != null) {
				tochatUid = myStore.companyuid;
				tochatid = myStore.companyid;
				tochatname = myStore.companyname;
				objectUrl = myStore.companyurl;
				// Names longer than 9 characters are cut to their first 9, for example a
				// 12-character name keeps 9.
				if (!StringUtil.isEmpty(tochatname) && tochatname.length() > 9) {

					tochatname = tochatname.subSequence(0, 9).toString();
				}
				rlMyShop.setVisibility(View.VISIBLE);
			}
			tvTitle.setText("与" + tochatname + "聊天");
		}

		// Without the flag the chat is not bound here; loginHuanxin calls initDate only on
		// success, and with no uid the screen finishes while the toast still shows.
		if (StringUtil.isEmpty(loginHuainTag)) {
			if (user != null && !StringUtil.isEmpty(user.uid)) {
				EMChatManager.getInstance().logout();
				loginHuanxin(user.uid);
			} else {
				finish();
			}
			ToastUtil.showmToast(getApplicationContext(), "通讯失败，尝试建立重连...",
					Toast.LENGTH_LONG);

		} else {
			// If binding throws, the code falls back to a fresh logout and login, as with an empty
			// flag.
			try {
				initDate();
			} catch (Exception e) {
				EMChatManager.getInstance().logout();
				if (!StringUtil.isEmpty(user.uid)) {
					loginHuanxin(user.uid);
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Called from setUpView and after each successful login; the null checks keep the connection
	 * listener and receiver from being registered twice, while conversation and adapter are
	 * rebuilt each time.
	 */
	private void initDate() {

		// 添加断网的监听
		if (connectionListener == null) {
			connectionListener = new MyConnectionListener();
			EMChatManager.getInstance().addConnectionListener(connectionListener);
		}
		// The send methods add to this conversation and refresh this adapter, so they depend on
		// this method having run.
		conversation = EMChatManager.getInstance().getConversation(tochatUid);
		LogFactory.createLog().i(objectUrl);
		if (user != null) {
			// The adapter gets the partner's image URL and, when a user exists, the user's own
			// face image URL.
			messageAdapter = new MessageAdapter(this, tochatUid,
					1, objectUrl, user.faceimgurl);
		} else
			messageAdapter = new MessageAdapter(this, tochatUid,
					1, objectUrl, null);
		lvChatting.setAdapter(messageAdapter);
		// 设置索引到最后一行
		lvChatting.setSelection(messageAdapter.getCount() - 1);
		if (receiver == null) {
			receiver = new NewMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager
					.getInstance().getNewMessageBroadcastAction());
			// The receiver calls abortBroadcast, so for an ordered broadcast any receiver of lower
			// priority does not get the new-message intent.
			intentFilter.setPriority(5);
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_demand:
			ShowDiaog();
			break;
		case R.id.rl_my_shop:
			Intent shopDetailintent = new Intent(this, ShopDetailActivity.class);
			shopDetailintent.putExtra("myStore", myStore);
			startActivity(shopDetailintent);
			break;
		// Keyboard mode: text editor and voice button visible, press-to-talk and keyboard buttons
		// hidden; btn_voice does the reverse.
		case R.id.btn_keyboard:
			et_editor.setVisibility(View.VISIBLE);
			btn_press.setVisibility(View.GONE);
			btn_keyboard.setVisibility(View.GONE);
			btn_voice.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_voice:
			// 隐藏键盘，切换到语音输入
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The soft keyboard is hidden before the editor is hidden, so it does not stay on top
			// of the press-to-talk button.
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			et_editor.setVisibility(View.GONE);
			btn_press.setVisibility(View.VISIBLE);
			btn_keyboard.setVisibility(View.VISIBLE);
			btn_voice.setVisibility(View.GONE);
			break;
		case R.id.btn_more:
			if (moreClicks % 2 == 0) {
				ll_bottom2.setVisibility(View.VISIBLE);
				moreClicks++;
			} else {
				ll_bottom2.setVisibility(View.GONE);
				moreClicks++;
			}
			break;
		// 发送文字
		case R.id.btn_send:
			// btnSend is only visible while the editor holds text, as set by mTextWatcher, so msgx
			// is normally non-empty here.
			msgx = et_editor.getText().toString();
			type = "2";
			imageStrUrl = "";
			voiceUrl = "";
			sendText(msgx);
			addCharrecord();
			break;
		// 上传图片
		case R.id.rl_upload_image:
			// The camera branch keeps the target path in imagePath for onActivityResult; the album
			// branch gets its path later from the returned Uri.
			MyDialog.ShowDialog(this, "请选择", new String[] { "拍照", "相册" },
					new MyDialog.DialogItemClickListener() {

						@Override
						public void confirm(String string) {
							if (string == "拍照") {
								// Names the photo after the current milliseconds, giving img_
								// followed by the millisecond count and .jpg.
								String fileName = "img_"
										+ System.currentTimeMillis() + ".jpg";
								imagePath = ImageUtil.takePhoto(
										DemandOrderDetailActivity.this, fileName);
							} else if (string == "相册") {
								ImageUtil
										.choosePhoto(DemandOrderDetailActivity.this);
							}
						}
					});
			break;
		// 选择位置
		case R.id.rl_my_position:
			// The picked place comes back in onActivityResult under REQUEST_CODE_MAP.
			startActivityForResult(
					new Intent(this, BaiduMapActivity.class), REQUEST_CODE_MAP);
			break;
		default:
			break;
		}
	}

	/**
	 * Press-and-hold recording: pressing starts it, dragging above the button marks it for cancel,
	 * and lifting either sends or discards it.
	 */
	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on ACTION_DOWN means the view gets no MOVE or UP events for this
				// gesture.
				if (!CommonUtil.hasSDCard()) {
					Toast.makeText(DemandOrderDetailActivity.this, "发送语音需要sdcard支持！",
							Toast.LENGTH_SHORT).show();
					return false;
				}
				try {
					v.setPressed(true);
					// Any voice message being played is stopped before recording starts.
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener
								.stopPlayVoice();
					micImage.setImageResource(R.drawable.mica);
					micImage.setVisibility(View.VISIBLE);
					voiceRecorder.startRecording(null, tochatname,
							getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
					v.setPressed(false);
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					micImage.setVisibility(View.INVISIBLE);
					Toast.makeText(DemandOrderDetailActivity.this,
							R.string.recoding_fail, Toast.LENGTH_SHORT)
							.show();
					return false;
				}

				// Returning true keeps MOVE and UP events of this gesture coming to this listener.
				return true;
			case MotionEvent.ACTION_MOVE:
				// A negative y means the finger is above the button's top edge; needListener goes
				// to 0 so the handler does not paint frames over the cancel image.
				if (event.getY() < 0) {
					needListener = 0;
					micImage.setImageResource(R.drawable.cancel2);
				} else {
					needListener = 1;
					micImage.setImageResource(R.drawable.mica);
				}
				return true;
			case MotionEvent.ACTION_UP:

				v.setPressed(false);

				micImage.setVisibility(View.INVISIBLE);
				// Lifting above the button discards the recording, matching the cancel image shown
				// during the move.
				if (event.getY() < 0) {
					// discard the recorded audio.
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();

				} else {
					try {
						// The returned length decides the outcome: above 0 sends a voice message,
						// -1011 shows the no-permission toast, and any other value such as 0 shows
						// the too-short toast.
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							type = "2";
							// Unlike text and image, no chat record is posted for a voice message.
							sendVoice(voiceRecorder.getVoiceFilePath(),
									voiceRecorder
											.getVoiceFileName(tochatUid),
									Integer.toString(length), false);
						} else if (length == -1011) {
							Toast.makeText(getApplicationContext(), "无录音权限",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "录音时间太短",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(DemandOrderDetailActivity.this,
								"发送失败，请检测服务器是否连接", Toast.LENGTH_SHORT).show();
					}

				}

				return true;
			// Other actions, such as ACTION_CANCEL, hide the mic and drop the recording.
			default:
				micImage.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();

				return false;
			}
		}
	}

	/**
	 * Only RESULT_OK is handled; cancelled pickers leave the screen unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The camera result carries no path, so the imagePath saved when the photo was
			// requested is used.
			if (requestCode == Constant.REQUEST_CODE_CAMERA) {
				type = "2";
				voiceUrl = "";
				msgx = "";
				// 发送图片
				sendPicture(imagePath);
				addCharrecord();
			} else if (requestCode == Constant.REQUEST_CODE_LOCAL) {
				// The album result gives a content Uri, turned into a file path before sending.
				if (data != null) {
					Uri selectedImage = data.getData();
					String pathStr = ImageUtil.uriConverToPath(this,
							selectedImage);
					type = "2";
					voiceUrl = "";
					msgx = "";
					// 发送图片
					sendPicture(pathStr);
					addCharrecord();
				}
			} else if (requestCode == REQUEST_CODE_MAP) { // 位置
				// Coordinates default to 0 when missing; a message is sent only if the address is
				// non-empty, and no chat record is posted for it.
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				String locationAddress = data.getStringExtra("address");
				if (locationAddress != null && !locationAddress.equals("")) {
					type = "2";
					imageStrUrl = "";
					voiceUrl = "";
					msgx = "";
					sendLocationMsg(latitude, longitude, "", locationAddress);
				} else {
					getResources().getString(R.string.unable_to_get_loaction);
				}

			}
		}
	}

	/**
	 * Builds a location message for tochatUid with the same "key" attribute as the other senders;
	 * JSON errors are only logged.
	 */
	private void sendLocationMsg(double latitude, double longitude,
			String imagePath, String locationAddress) {

		try {
			EMMessage message = EMMessage
					.createSendMessage(EMMessage.Type.LOCATION);
			LocationMessageBody locBody = new LocationMessageBody(
					locationAddress, latitude, longitude);
			message.addBody(locBody);
			message.setReceipt(tochatUid);
			// Same attribute layout in all four senders; only the text sender fills msgex.
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("msgex", "");
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", type);
			jsonObject.put("fromuid", user.uid);
			jsonObject.put("fromid", user.id);
			jsonObject.put("fromname", user.name);
			jsonObject.put("touid", tochatUid);
			jsonObject.put("toid", tochatid);
			jsonObject.put("toname", tochatname);
			jsonObject.put("billtype", billtype);
			jsonObject.put("billid", billid);

			message.setAttribute("key", jsonObject.toString());

			// Adding to the conversation is what the adapter later shows; this path refreshes with
			// notifyDataSetChanged while the others call refresh.
			conversation.addMessage(message);
			messageAdapter.notifyDataSetChanged();
			lvChatting.setSelection(lvChatting.getCount() - 1);
			// Tells the launching screen that a message was sent while this screen was open.
			setResult(RESULT_OK);
		} catch (JSONException e) {
			LogFactory.createLog().e(e);
		}
	}

	/**
	 * Empty content does nothing; any failure while building or adding shows a retry toast.
	 */
	private void sendText(String content) {

		if (content.length() > 0) {
			try {
				EMMessage message = EMMessage
						.createSendMessage(EMMessage.Type.TXT);
				TextMessageBody txtBody = new TextMessageBody(content);
				// 设置消息body
				message.addBody(txtBody);
				JSONObject jsonObject = new JSONObject();

				jsonObject.put("msgex", content);
				jsonObject.put("carmodellicense", "");
				jsonObject.put("type", type);
				jsonObject.put("fromuid", user.uid);
				jsonObject.put("fromid", user.id);
				jsonObject.put("fromname", user.name);
				jsonObject.put("touid", tochatUid);
				jsonObject.put("toid", tochatid);
				jsonObject.put("toname", tochatname);
				jsonObject.put("billtype", billtype);
				jsonObject.put("billid", billid);
				message.setAttribute("key", jsonObject.toString());

				// 接收方username
				message.setReceipt(tochatUid);
				conversation.addMessage(message);

				messageAdapter.refresh();
				lvChatting.setSelection(lvChatting.getCount() - 1);
				setResult(RESULT_OK);
				// Clearing the editor makes mTextWatcher swap btnSend back to btn_more.
				et_editor.setText("");
				CommonUtil
						.hiddenInput(getApplicationContext(), et_editor);
			} catch (Exception e) {
				ToastUtil.showmToast(getApplicationContext(), "数据出错了，请重试",
						Toast.LENGTH_LONG);

			}
		}
	}

	/**
	 * Builds and adds an image message from the file; any exception is swallowed, so a failure
	 * leaves imageStrUrl unchanged.
	 */
	private void sendPicture(String filePath) {
		try {
			EMMessage message = EMMessage
					.createSendMessage(EMMessage.Type.IMAGE);
			message.setReceipt(tochatUid);
			ImageMessageBody body = new ImageMessageBody(new File(filePath));
			message.addBody(body);
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("msgex", "");
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", type);
			jsonObject.put("fromuid", user.uid);
			jsonObject.put("fromid", user.id);
			jsonObject.put("fromname", user.name);
			jsonObject.put("touid", tochatUid);
			jsonObject.put("toid", tochatid);
			jsonObject.put("toname", tochatname);
			jsonObject.put("billtype", billtype);
			jsonObject.put("billid", billid);
			message.setAttribute("key", jsonObject.toString());
			conversation.addMessage(message);
			messageAdapter.refresh();
			lvChatting.setSelection(lvChatting.getCount() - 1);
			setResult(RESULT_OK);
			ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
			// The remote URL is read right after adding, and addCharrecord posts whatever value
			// the body holds at that moment.
			imageStrUrl = imgBody.getRemoteUrl();
		} catch (Exception e) {
		}
	}

	private void sendVoice(String filePath, String fileName, String length,
			boolean isResend) {
		// A missing recording file ends the send quietly.
		if (!(new File(filePath).exists())) {
			return;
		}
		try {
			EMMessage message = EMMessage
					.createSendMessage(EMMessage.Type.VOICE);
			message.setReceipt(tochatUid);
			// The length travels as a string and is parsed back; a non-numeric value lands in the
			// empty catch.
			int len = Integer.parseInt(length);
			VoiceMessageBody body = new VoiceMessageBody(new File(filePath),
					len);
			message.addBody(body);
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("msgex", "");
			jsonObject.put("carmodellicense", "");
			jsonObject.put("type", type);
			jsonObject.put("fromuid", user.uid);
			jsonObject.put("fromid", user.id);
			jsonObject.put("fromname", user.name);
			jsonObject.put("touid", tochatUid);
			jsonObject.put("toid", tochatid);
			jsonObject.put("toname", tochatname);
			jsonObject.put("billtype", billtype);
			jsonObject.put("billid", billid);
			message.setAttribute("key", jsonObject.toString());
			conversation.addMessage(message);
			messageAdapter.refresh();
			lvChatting.setSelection(lvChatting.getCount() - 1);
			setResult(RESULT_OK);
			VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
			voiceUrl = voiceBody.getRemoteUrl();
		} catch (Exception e) {
		}
	}

	/**
	 * Posts one chat record as form fields via ApiCaller with POST; it reads msgx, imageStrUrl,
	 * voiceUrl and type, so callers set these before calling it.
	 */
	private void addCharrecord() {
		ApiCaller apiCaller = new ApiCaller(new AddCharrecordHttpListener(this));
		Map<String, Object> textFields = new HashMap<String, Object>();
		textFields.put("fromuid", user.uid);
		textFields.put("fromid", user.id);
		textFields.put("fromname", user.name);
		textFields.put("touid", tochatUid);
		textFields.put("toid", tochatid);
		textFields.put("toname", tochatname);
		textFields.put("type", type);
		textFields.put("billtype", billtype);
		textFields.put("billid", billid);
		textFields.put("msgex", msgx);
		textFields.put("imageurl", imageStrUrl);
		textFields.put("voiceurl", voiceUrl);
		textFields.put("carmodellicense", "");
		LogFactory.createLog().i(textFields);
		RequestEntity entity = new RequestEntity(
				"http://api.example:10000/entranceservice.asmx/AddCharrecord",
				HttpMethod.POST, textFields);
		apiCaller.call(entity);

	}

	/**
	 * Both callbacks are empty, so this screen does nothing with the server's reply.
	 */
	class AddCharrecordHttpListener extends DefaultHttpCallback {

		public AddCharrecordHttpListener(Context context) {
			super(context);
		}

		@Override
		public void onResponseSuccess(String result) {
		}

		@Override
		public void onResponseFailed(String errorMsg) {

		}

	}

	/**
	 * 显示帐号在别处登录dialog
	 */
	protected void showConflictDialog() {
		// Logs out, then shows a non-cancelable dialog: OK logs in again, Cancel closes the screen
		// and clears the login flag.
		EMChatManager.getInstance().logout();
		if (!isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new AlertDialog.Builder(this);
				conflictBuilder.setTitle("提示");
				conflictBuilder.setMessage(R.string.connect_conflict);
				EMChatManager.getInstance().logout();
				conflictBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// On OK the re-login's success path dismisses conFlitdialog and
								// drops the builder.
								if (!StringUtil.isEmpty(user)) {
									loginHuanxin(user.uid);
								} else
									ToastUtil.showmToast(getApplicationContext(),
											"用户还没登录", Toast.LENGTH_LONG);
							}
						});
				conflictBuilder.setNegativeButton(R.string.cancle,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								finish();
								conflictBuilder = null;
								// Clearing the flag makes the next opening of this screen go
								// through a re-login.
								sp.edit().putString("sucess", "").commit();
							}
						});
				conflictBuilder.setCancelable(false);
				conFlitdialog = conflictBuilder.create();
				conFlitdialog.show();
			} catch (Exception e) {
				LogFactory.createLog().i(e);
			}
		}

	}

	/**
	 * Kept so a successful login can dismiss the conflict dialog.
	 */
	Dialog conFlitdialog = null;

	/**
	 * connection listener
	 */
	private class MyConnectionListener implements EMConnectionListener {

		/**
		 * Every callback posts its work with runOnUiThread, so the toasts and dialogs run on the
		 * UI thread whatever thread the SDK calls from.
		 */
		@Override
		public void onConnected() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					LogFactory.createLog().i("还在链接");
				}

			});
		}

		@Override
		public void onDisconnected(final int error) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Removal only shows a toast, another-device login opens the conflict dialog,
					// and any other error logs out and logs in again when a user exists.
					if (error == -1023) {
						// 显示帐号已经被移除
						ToastUtil.showmToast(getApplicationContext(), "帐号已被移除",
								Toast.LENGTH_LONG);
					} else if (error == -1014) {
						// 显示帐号在其他设备登录
						showConflictDialog();
					} else {
						if (user != null) {
							ToastUtil.showmToast(getApplicationContext(),
									"通讯失败，尝试建立重连...", Toast.LENGTH_LONG);
							EMChatManager.getInstance().logout();
							loginHuanxin(user.uid);
						}

					}
				}
			});
		}
	}

	/**
	 * 新消息广播接收者
	 * 
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborted first, so even messages from other senders stop here, though only the
			// current partner's messages refresh the list.
			abortBroadcast();
			String username = intent.getStringExtra("from");
			String msgid = intent.getStringExtra("msgid");
			EMChatManager.getInstance().getMessage(msgid);
			// The list is refreshed and scrolled to the end only for messages from the current
			// partner.
			if (username.equals(tochatUid)) {
				messageAdapter.refresh();
				lvChatting.setSelection(lvChatting.getCount() - 1);
			}
		}
	}

	/**
	 * 登录环信
	 */
	private void loginHuanxin(String uid) {
		// An empty uid shows a toast and finishes the screen instead of logging in.
		if (StringUtil.isEmpty(uid)) {
			ToastUtil.showToast(getApplicationContext(), "您还没登陆");
			finish();
		} else {
			try {
				// The loading dialog cannot be cancelled and is shown only while the screen is not
				// finishing.
				final Dialog dialog = ToastUtil.createLoadingDialog(this,
						"进行连接，请等待....");
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				if (!isFinishing()) {
					dialog.show();
				}
				// Logs in with the uid and the shared password constant; the callbacks update
				// state through sp and runOnUiThread.
				EMChatManager.getInstance().login(uid, Constant.HUANXINPASS,
						new EMCallBack() {// 回调

							@Override
							public void onSuccess() {
								LogFactory.createLog()
										.i("重登成功" + uid);
								// Conversations are loaded before initDate asks for the partner's
								// conversation.
								EMChatManager.getInstance()
										.loadAllConversations();
								EMChatManager.getInstance()
										.getAllConversations();
								// Setting the flag lets later openings bind the chat without
								// logging in again.
								sp.edit().putString("sucess", "1").commit();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// Binding runs on the UI thread because it touches the
										// list view and registers the receiver.
										initDate();
										if (!isFinishing()) {
											if (dialog != null)
												dialog.dismiss();
											if (conFlitdialog != null) {
												conflictBuilder = null;
												conFlitdialog.dismiss();
											}
										}

									}

								});

							}

							@Override
							public void onProgress(int progress, String status) {

							}

							@Override
							public void onError(int code, String message) {
								try {
									if (!isFinishing()) {
										if (dialog != null)
											dialog.dismiss();
									}
									LogFactory.createLog().e(
											"code-->" + code + " message"
													+ message);
									// 重连失败(第一次也可能连接失败)更新环信登录标记
									finish();
									sp.edit().putString("sucess", "").commit();

									ToastUtil.showToast(
											getApplicationContext(), "登录失败，请退出当前界面");
								} catch (Exception e1) {
								}

							}

						});
			} catch (Exception e) {
				LogFactory.createLog().i(e);
			}

		}
	}

	/**
	 * Asks for confirmation with one confirm button; confirming shows the string the dialog passes
	 * back as a toast, and cancelling does nothing.
	 */
	private void ShowDiaog() {
		MyDialog.showAlertView(this, "", "您确定到该维修点去维修?", "取消",
				new String[] { "确认" },
				new MyDialog.OnAlertViewClickListener() {

					@Override
					public void confirm(String msgx) {
						ToastUtil.showmToast(getApplicationContext(), msgx, 100);
					}

					@Override
					public void cancel() {

					}
				});
	}

	/**
	 * Swaps btnSend and btn_more by whether the editor has text; temp is stored in onTextChanged
	 * and read in afterTextChanged.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			if (temp.length() > 0) {
				btnSend.setVisibility(View.VISIBLE);
				btn_more.setVisibility(View.GONE);
			} else if (temp.length() == 0) {
				btnSend.setVisibility(View.GONE);
				btn_more.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * The receiver is unregistered inside a try because it is registered only when initDate ran,
	 * and unregistering an unknown receiver throws.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		try {
			unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
	super.onResume();
	// onPageStart here pairs with onPageEnd in onPause under the same page name, "SplashScreen".
	MobclickAgent.onPageStart("SplashScreen"); //统计页面
	MobclickAgent.onResume(this);          //统计时长
	}

	@Override
	public void onPause() {
	super.onPause();    
	MobclickAgent.onPageEnd("SplashScreen"); 
	MobclickAgent.onPause(this);
	}
}
