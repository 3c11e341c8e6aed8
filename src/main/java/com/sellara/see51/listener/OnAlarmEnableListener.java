/*
 * Single no-argument callback, onAction, for an implementer to receive.
 */
package com.sellara.see51.listener;

public interface OnAlarmEnableListener {
	void onAction();
}
