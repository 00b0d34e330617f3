package com.easemob.chat;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: a text message.
 */
public class TextMessageBody extends MessageBody {
	final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
