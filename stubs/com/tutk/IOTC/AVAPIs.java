// Stand-in for the TUTK IOTC P2P SDK (not served): AV channels carrying frames and IO-controls to and from the in-process StandInCamera, written from the callers.
package com.tutk.IOTC;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AV indexes come from a counter and map to an IOTC session id. Each send or receive finds its
 * StandInCamera through IOTCAPIs and answers ER_INVALID_SID once either the index or its session
 * is gone. avInitialize must come first, since open refuses channels while maxChannels is 0 and
 * caps how many can be open at once. Frame receives never wait, so an empty queue gives
 * AV_ER_DATA_NOREADY; only IO-control receives and avServStart block, up to their timeouts.
 */
public class AVAPIs {
    public static final int AV_ER_DATA_NOREADY = -20012;
    private static final int ER_INVALID_SID = -20010;
    private static final int ER_TIMEOUT = -20011;
    private static final int ER_INCOMPLETE_FRAME = -20013;
    private static final int ER_NOT_INITIALIZED = -20019;
    private static final int ER_EXCEED_MAX_CHANNEL = -20020;

    private static int maxChannels;
    private static int nextIndex;
    /** avIndex to the session it runs on; an index dies with its session. */
    private static final Map<Integer, Integer> channels = new ConcurrentHashMap<>();

    public static synchronized int avInitialize(int nMaxChannelNum) {
        maxChannels = nMaxChannelNum;
        return nMaxChannelNum;
    }

    public static synchronized int avDeInitialize() {
        channels.clear();
        maxChannels = 0;
        return 0;
    }

    private static synchronized int open(int sid) {
        if (maxChannels == 0) return ER_NOT_INITIALIZED;
        if (IOTCAPIs.session(sid) == null) return ER_INVALID_SID;
        if (channels.size() >= maxChannels) return ER_EXCEED_MAX_CHANNEL;
        channels.put(nextIndex, sid);
        return nextIndex++;
    }

    private static StandInCamera camera(int avIndex) {
        Integer sid = channels.get(avIndex);
        return sid == null ? null : IOTCAPIs.session(sid);
    }

    /** The stand-in camera takes any account. */
    public static int avClientStart(int sid, String account, String password, long timeoutSec, long[] servType, int channel) {
        servType[0] = 0;
        return open(sid);
    }

    public static int avClientStop(int avIndex) {
        StandInCamera camera = camera(avIndex);
        channels.remove(avIndex);
        if (camera != null) camera.disconnected(false);
        return 0;
    }

    public static int avClientCleanBuf(int avIndex) {
        StandInCamera camera = camera(avIndex);
        if (camera == null) return ER_INVALID_SID;
        camera.cleanAudio();
        return 0;
    }

    /** Waits until the camera joins the intercom on this channel (START_INTERCOM naming it). */
    public static int avServStart(int sid, String account, String password, int timeoutSec, int servType, int channel) {
        StandInCamera camera = IOTCAPIs.session(sid);
        if (camera == null) return ER_INVALID_SID;
        if (!camera.awaitIntercom(channel, timeoutSec * 1000L)) return ER_TIMEOUT;
        return open(sid);
    }

    public static int avServStop(int avIndex) {
        channels.remove(avIndex);
        return 0;
    }

    public static int avServExit(int sid, int channel) {
        StandInCamera camera = IOTCAPIs.session(sid);
        if (camera != null) camera.servExit(channel);
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] buf, int size) {
        StandInCamera camera = camera(avIndex);
        if (camera == null) return ER_INVALID_SID;
        camera.fromApp(ioType, Arrays.copyOf(buf, size));
        return 0;
    }

    /** Sends never block here, so there is nothing to wake. */
    public static int avSendIOCtrlExit(int avIndex) {
        return 0;
    }

    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxSize, int timeoutMs) {
        StandInCamera camera = camera(avIndex);
        if (camera == null) return ER_INVALID_SID;
        StandInCamera.Item answer = camera.nextAnswer(timeoutMs);
        if (answer == null) return ER_TIMEOUT;
        ioType[0] = answer.number;
        int n = Math.min(answer.data.length, maxSize);
        System.arraycopy(answer.data, 0, buf, 0, n);
        return n;
    }

    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        StandInCamera camera = camera(avIndex);
        if (camera == null) return ER_INVALID_SID;
        camera.intercomFromApp(data, size);
        return 0;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int maxSize, byte[] frameInfo, int frameInfoSize, int[] frmNo) {
        StandInCamera camera = camera(avIndex);
        if (camera == null) return ER_INVALID_SID;
        StandInCamera.Item frame = camera.nextAudio();
        if (frame == null) return AV_ER_DATA_NOREADY;
        System.arraycopy(frame.info, 0, frameInfo, 0, Math.min(frameInfoSize, frame.info.length));
        frmNo[0] = frame.number;
        int n = Math.min(frame.data.length, maxSize);
        System.arraycopy(frame.data, 0, buf, 0, n);
        return n;
    }

    /** A frame larger than bufSize is cut and answers ER_INCOMPLETE_FRAME. */
    public static int avRecvFrameData2(int avIndex, byte[] buf, int bufSize, int[] outBufSize, int[] outFrmSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrmInfoSize, int[] frmNo) {
        StandInCamera camera = camera(avIndex);
        if (camera == null) return ER_INVALID_SID;
        StandInCamera.Item frame = camera.nextVideo();
        if (frame == null) return AV_ER_DATA_NOREADY;
        outFrmInfoSize[0] = Math.min(frameInfoSize, frame.info.length);
        System.arraycopy(frame.info, 0, frameInfo, 0, outFrmInfoSize[0]);
        frmNo[0] = frame.number;
        int n = Math.min(frame.data.length, bufSize);
        System.arraycopy(frame.data, 0, buf, 0, n);
        outBufSize[0] = n;
        outFrmSize[0] = frame.data.length;
        return n == frame.data.length ? n : ER_INCOMPLETE_FRAME;
    }
}
