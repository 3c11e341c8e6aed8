package com.sellara.see51.protocal;

public class Utils {

	/** Swaps an int's byte order (an int the device sent little-endian, read in network order). */
	public static int ntohi(int value) {
		return Integer.reverseBytes(value);
	}
}
