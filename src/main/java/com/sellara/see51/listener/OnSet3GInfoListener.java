/*
 * Two callbacks that report whether a 3G settings request succeeded or failed.
 */
package com.sellara.see51.listener;

public interface OnSet3GInfoListener {
	void onSet3GInfoSuccess();

	void onSet3GInfoFailed();
}
