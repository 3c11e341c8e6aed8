/*
 * LocalMediaStreamer calls onIntercom when the device confirms intercom on, and onUnsupported when
 * it refuses.
 */
package com.sellara.see51.listener;

public interface OnIntercomListener {
	void onIntercom();

	void onUnsupported(String error);
}
