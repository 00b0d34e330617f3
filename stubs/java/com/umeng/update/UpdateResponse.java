package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's answer; the app only passes it on.
 */
public class UpdateResponse {
}
