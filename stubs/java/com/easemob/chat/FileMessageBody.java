package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: a message content that is a file; sending gives it a remote URL.
 */
public abstract class FileMessageBody extends MessageBody {
	final File file;
	String remoteUrl;

	FileMessageBody(File file) {
		this.file = file;
	}

	public String getLocalUrl() {
		return file.getAbsolutePath();
	}

	public String getRemoteUrl() {
		return remoteUrl;
	}
}
