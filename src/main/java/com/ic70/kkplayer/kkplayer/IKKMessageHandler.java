/*
 * Single-method interface that takes an Android Message for the implementer to handle.
 */
package com.ic70.kkplayer.kkplayer;

import android.os.Message;

public interface IKKMessageHandler {
    void HandleKKObj(Message msg);
}
