// Stand-in for the push client (com.api.m51c.cloud, not served; its native part is not rebuilt): AppData only creates it.
package com.api.m51c.cloud;

/**
 * No push server is reachable here, so creating the client connects to nothing; alarm messages reach
 * the app through its IMsgListener (AppData.OnMsgFun).
 */
public class MsgJni {
    public MsgJni() {
    }
}
