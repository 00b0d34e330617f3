package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: the messages between the logged-in account and one peer.
 */
public class EMConversation {
	final List<EMMessage> messages = new ArrayList<EMMessage>();

	public synchronized int getMsgCount() {
		return messages.size();
	}

	public synchronized EMMessage getMessage(int position) {
		return messages.get(position);
	}

	public synchronized void addMessage(EMMessage message) {
		for (EMMessage m : messages) {
			if (m.msgId.equals(message.msgId)) {
				return;
			}
		}
		messages.add(message);
	}
}
