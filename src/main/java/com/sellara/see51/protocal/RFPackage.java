package com.sellara.see51.protocal;

import java.io.Serializable;

/**
 * Held by Device only; no member of it is read.
 */
public class RFPackage implements Serializable {
}
