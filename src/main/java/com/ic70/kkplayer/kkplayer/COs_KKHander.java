/*
 * Forwards each Message this Handler receives, on its Looper's thread, straight to the
 * IKKMessageHandler passed to the constructor.
 */
package com.ic70.kkplayer.kkplayer;

import android.os.Handler;
import android.os.Message;

public class COs_KKHander extends Handler{

    public static final int MSG_LoadFile = 100;
    public static final int MSG_CancelWaitPop = 101;

    private IKKMessageHandler	m_KKMessageHandler 					= null;

    public COs_KKHander(IKKMessageHandler obj) {
        m_KKMessageHandler = obj;
    }

    @Override
    public void handleMessage(Message msg) {
        m_KKMessageHandler.HandleKKObj(msg);
    }


    /**
     * Inner class, so creating one needs an enclosing COs_KKHander instance.
     */
    public class Os_Message{
        public Object obj;
        public Object obj2;
    }

}
