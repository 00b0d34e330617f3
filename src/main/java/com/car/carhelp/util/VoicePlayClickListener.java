/*
 * Click handler for a voice chat message that plays its local audio file with a new MediaPlayer
 * each time. The static isPlaying and currentPlayListener track the one listener playing across
 * all instances. A click while anything plays stops it, and the new message plays only if the
 * click came from a different message. stopPlayVoice releases the player, restores the idle icon
 * and clears the shared state, and also runs on completion.
 */
package com.car.carhelp.util;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.car.carhelp_relse.R;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;

/**
 * 点击播放语音消息；同时只播放一条，再点一次停止
 */
public class VoicePlayClickListener implements View.OnClickListener {
	public static boolean isPlaying = false;
	public static VoicePlayClickListener currentPlayListener = null;

	private EMMessage message;
	private ImageView voiceIconView;
	private Activity activity;
	private MediaPlayer mediaPlayer;

	public VoicePlayClickListener(EMMessage message, ImageView voiceIconView, Activity activity) {
		this.message = message;
		this.voiceIconView = voiceIconView;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (isPlaying) {
			// Messages are compared by reference, and this must be read before stopPlayVoice
			// clears currentPlayListener.
			boolean same = currentPlayListener != null && currentPlayListener.message == message;
			currentPlayListener.stopPlayVoice();
			if (same) {
				return;
			}
		}
		playVoice(((VoiceMessageBody) message.getBody()).getLocalUrl());
	}

	private void playVoice(String filePath) {
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice();
				}
			});
			// Shared state is set only after prepare succeeds. On failure the player is released,
			// a toast appears and isPlaying is left as it was.
			isPlaying = true;
			currentPlayListener = this;
			voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing2);
			mediaPlayer.start();
		} catch (Exception e) {
			mediaPlayer.release();
			mediaPlayer = null;
			ToastUtil.showToast(activity, "语音播放失败");
		}
	}

	public void stopPlayVoice() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		voiceIconView.setImageResource(R.drawable.voice);
		isPlaying = false;
		currentPlayListener = null;
	}
}
