package com.easemob.chat;

import java.io.File;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: a picture message.
 */
public class ImageMessageBody extends FileMessageBody {

	public ImageMessageBody(File file) {
		super(file);
	}
}
