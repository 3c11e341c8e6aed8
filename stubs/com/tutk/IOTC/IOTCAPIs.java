// Stand-in for the TUTK IOTC P2P SDK (not served): sessions to the in-process StandInCamera of a UID, written from the callers.
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session ids from a counter map to the StandInCamera found by UID once IOTC_Initialize has run.
 * Closing a session or deinitializing tells its camera it was disconnected, and free channels come
 * from the camera.
 */
public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_ALREADY_INITIALIZED = -3;
    private static final int ER_NOT_INITIALIZED = -12;
    private static final int ER_DEVICE_NOT_FOUND = -13;
    private static final int ER_INVALID_SID = -14;
    private static final int ER_NO_FREE_CHANNEL = -15;

    private static boolean initialized;
    private static int nextSid;
    private static final Map<Integer, StandInCamera> sessions = new ConcurrentHashMap<>();

    /** The master servers are not used: the cameras live in this process. */
    public static synchronized int IOTC_Initialize(int udpPort, String master1, String master2, String master3, String master4) {
        if (initialized) return IOTC_ER_ALREADY_INITIALIZED;
        initialized = true;
        return IOTC_ER_NoERROR;
    }

    public static synchronized int IOTC_DeInitialize() {
        for (StandInCamera camera : sessions.values()) camera.disconnected(true);
        sessions.clear();
        initialized = false;
        return IOTC_ER_NoERROR;
    }

    public static synchronized int IOTC_Connect_ByUID(String uid) {
        if (!initialized) return ER_NOT_INITIALIZED;
        StandInCamera camera = StandInCamera.find(uid);
        if (camera == null) return ER_DEVICE_NOT_FOUND;
        sessions.put(nextSid, camera);
        return nextSid++;
    }

    public static int IOTC_Session_Close(int sid) {
        StandInCamera camera = sessions.remove(sid);
        if (camera == null) return ER_INVALID_SID;
        camera.disconnected(true);
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        StandInCamera camera = sessions.get(sid);
        if (camera == null) return ER_INVALID_SID;
        int ch = camera.takeChannel();
        return ch < 0 ? ER_NO_FREE_CHANNEL : ch;
    }

    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        StandInCamera camera = sessions.get(sid);
        if (camera == null) return ER_INVALID_SID;
        camera.channelOff(channel);
        return IOTC_ER_NoERROR;
    }

    static StandInCamera session(int sid) {
        return sessions.get(sid);
    }
}
