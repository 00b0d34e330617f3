package com.easemob.chat;

/**
 * Stand-in for the Easemob chat SDK (a chat service no registry serves), in process: the content of a chat message.
 */
public abstract class MessageBody {
}
