package com.sellara.see51.widget;

/**
 * Toast helper held by DevMp3Activity; no member of it is used yet.
 */
public class ToastCommom {
	public ToastCommom() {
	}
}
