package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;

/**
 * Stand-in for the Easemob SDK's voice recorder (no registry serves the SDK): records AMR with
 * Android's MediaRecorder into a file of the app and reports the volume (0..13) to the handler
 * as Message.what while recording.
 */
public class VoiceRecorder {
	private final Handler handler;
	private MediaRecorder recorder;
	private File file;
	private long startTime;
	private boolean recording;

	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	public String startRecording(String appKey, String username, Context context) {
		discardRecording();
		file = new File(context.getFilesDir(), getVoiceFileName(username));
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		try {
			file.createNewFile();
			recorder.prepare();
		} catch (Exception e) {
			recorder.release();
			recorder = null;
			throw new IllegalStateException(e);
		}
		recorder.start();
		recording = true;
		startTime = System.currentTimeMillis();
		new Thread() {
			public void run() {
				while (recording) {
					try {
						handler.sendEmptyMessage(recorder.getMaxAmplitude() * 13 / 0x7FFF);
						Thread.sleep(100);
					} catch (Exception e) {
						return;
					}
				}
			}
		}.start();
		return file.getAbsolutePath();
	}

	private void stop() {
		recording = false;
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
			}
			recorder.release();
			recorder = null;
		}
	}

	public void discardRecording() {
		stop();
		if (file != null) {
			file.delete();
		}
	}

	/** The length in seconds; -1011 when nothing could be recorded. */
	public int stopRecoding() {
		if (recorder == null) {
			return -1011;
		}
		stop();
		return (int) ((System.currentTimeMillis() - startTime) / 1000);
	}

	public String getVoiceFilePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	public String getVoiceFileName(String username) {
		return username + System.currentTimeMillis() + ".amr";
	}
}
