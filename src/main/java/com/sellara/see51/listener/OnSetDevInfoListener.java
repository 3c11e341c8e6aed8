/*
 * RemoteInteractionStreamer calls one of these when the device answers a settings change.
 */
package com.sellara.see51.listener;

public interface OnSetDevInfoListener {
	void onSetDevInfoSuccess();

	void onSetDevInfoFailed();
}
