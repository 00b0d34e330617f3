package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: a voice message and its length.
 */
public class VoiceMessageBody extends FileMessageBody {
	final int length;

	public VoiceMessageBody(File file, int length) {
		super(file);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
