package com.easemob;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: told when the chat connection comes and goes.
 */
public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
