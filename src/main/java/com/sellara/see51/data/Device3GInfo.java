package com.sellara.see51.data;

import java.io.Serializable;

/**
 * Held by Device only; no member of it is read.
 */
public class Device3GInfo implements Serializable {
}
