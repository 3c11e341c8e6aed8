// Stand-in for the push client's listener interface (com.api.m51c.cloud, not served), written from AppData which implements it.
package com.api.m51c.cloud;

public interface IMsgListener {
    /** A pushed alarm message, "deviceid|f1|f2|f3". */
    void OnMsgFun(String msg);

    void OnConnStatus(int status);
}
