/*
 * Keeps all accounts, conversations and messages in memory in this process, so nothing goes to a
 * chat server and nothing survives a restart.
 */
package com.easemob.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process. Accounts with passwords, conversations per account and peer, and delivery of each sent
 * message to the receiver's conversation, announced by an ordered broadcast with the extras
 * "from" and "msgid". Calls that the SDK makes asynchronously answer on a new thread.
 */
public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private static final String FILE_SERVER = "http://chat.easemob.example/chatfiles/";

	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
	private final Map<String, EMMessage> messages = new HashMap<String, EMMessage>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinkedList<Intent> broadcasts = new LinkedList<Intent>();
	private String currentUser;

	/** New-message broadcasts go out one after another, as the system delivers ordered broadcasts. */
	private void broadcastNext() {
		if (broadcasts.isEmpty() || EMChat.getInstance().appContext == null) {
			broadcasts.clear();
			return;
		}
		EMChat.getInstance().appContext.sendOrderedBroadcast(broadcasts.peek(), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.poll();
				broadcastNext();
			}
		}, handler, Activity.RESULT_OK, null, null);
	}

	public static EMChatManager getInstance() {
		return instance;
	}

	public synchronized void createAccountOnServer(String username, String password) throws EaseMobException {
		if (accounts.containsKey(username)) {
			throw new EaseMobException(-1015, "user already exist");
		}
		accounts.put(username, password);
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		new Thread() {
			public void run() {
				boolean ok;
				synchronized (EMChatManager.this) {
					// Checks the password against the in-process account table rather than a
					// server.
					ok = password != null && password.equals(accounts.get(username));
					if (ok) {
						currentUser = username;
					}
				}
				if (ok) {
					callback.onSuccess();
				} else {
					callback.onError(-1005, "invalid user or password");
				}
			}
		}.start();
	}

	public synchronized void logout() {
		currentUser = null;
	}

	/** The in-process chat never loses its connection, so listeners are never called. */
	public void addConnectionListener(EMConnectionListener listener) {
	}

	public void removeConnectionListener(EMConnectionListener listener) {
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	private Hashtable<String, EMConversation> conversationsOf(String owner) {
		Hashtable<String, EMConversation> map = conversations.get(owner);
		if (map == null) {
			map = new Hashtable<String, EMConversation>();
			conversations.put(owner, map);
		}
		return map;
	}

	private EMConversation conversation(String owner, String peer) {
		EMConversation conversation = conversationsOf(owner).get(peer);
		if (conversation == null) {
			conversation = new EMConversation();
			conversationsOf(owner).put(peer, conversation);
		}
		return conversation;
	}

	/** The logged-in account's conversation with this peer. */
	public synchronized EMConversation getConversation(String username) {
		return conversation(currentUser, username);
	}

	/**
	 * Empty here because conversations already live in memory, whereas the SDK loads them from its
	 * local database.
	 */
	public synchronized void loadAllConversations() {
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return conversationsOf(currentUser);
	}

	public synchronized EMMessage getMessage(String msgId) {
		return messages.get(msgId);
	}

	/** Sends as the logged-in account; the receiver gets a copy in its conversation. */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		new Thread() {
			public void run() {
				EMMessage received;
				synchronized (EMChatManager.this) {
					if (currentUser == null) {
						message.status = EMMessage.Status.FAIL;
						callback.onError(-1001, "not logged in");
						return;
					}
					message.from = currentUser;
					if (message.body instanceof FileMessageBody) {
						FileMessageBody body = (FileMessageBody) message.body;
						// Only builds a remote URL from the message id and file name, and no file
						// is uploaded, unlike the SDK.
						body.remoteUrl = FILE_SERVER + message.msgId + "/" + body.file.getName();
					}
					messages.put(message.msgId, message);
					conversation(currentUser, message.to).addMessage(message);
					message.status = EMMessage.Status.SUCCESS;
					received = new EMMessage(message.type);
					received.direct = EMMessage.Direct.RECEIVE;
					received.status = EMMessage.Status.SUCCESS;
					received.msgTime = message.msgTime;
					received.msgId = message.msgId;
					received.from = message.from;
					received.to = message.to;
					received.body = message.body;
					received.attributes.putAll(message.attributes);
					conversation(message.to, message.from).addMessage(received);
				}
				final Intent intent = new Intent(getNewMessageBroadcastAction());
				intent.putExtra("from", received.from);
				intent.putExtra("msgid", received.msgId);
				handler.post(new Runnable() {
					public void run() {
						broadcasts.add(intent);
						if (broadcasts.size() == 1) {
							broadcastNext();
						}
					}
				});
				callback.onSuccess();
			}
		}.start();
	}
}
