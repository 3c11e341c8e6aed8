package com.sellara.see51.service;

import com.sellara.see51.protocal.GvapCommand;

/**
 * What a GvapServer reports. A reply event carries the request's command and the reply package;
 * a timeout carries the command and the request.
 */
public enum GvapEvent {
    CONNECTION_RESET, HTTP_DEVLIST, REQUEST_OK, REQUEST_FAILED, REQUEST_TIMEOUT;

    private volatile GvapCommand commandID;
    private volatile Object attachment;

    public GvapCommand getCommandID() {
        return commandID;
    }

    public void setCommandID(GvapCommand commandID) {
        this.commandID = commandID;
    }

    public void attach(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return attachment;
    }

    public interface GvapEventListener {
        void onGvapEvent(GvapEvent event);
    }
}
