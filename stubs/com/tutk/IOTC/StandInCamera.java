// Stand-in camera for the TUTK IOTC P2P SDK stand-in: one camera per UID inside the process, played by a test or a run.
package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playing side registers a camera by UID, puts in the frames and IO-control answers the camera
 * sends, and reads back the IO-controls and intercom audio the app sent. Audio frames go out only
 * while the app has audio started; avServStart on a channel succeeds once START_INTERCOM named it.
 */
public class StandInCamera {
    private static final Map<String, StandInCamera> cameras = new ConcurrentHashMap<>();

    static final class Item {
        final int number;
        final byte[] info;
        final byte[] data;

        Item(int number, byte[] info, byte[] data) {
            this.number = number;
            this.info = info;
            this.data = data;
        }
    }

    private final LinkedList<Item> video = new LinkedList<>();
    private final LinkedList<Item> audio = new LinkedList<>();
    private final LinkedList<Item> answers = new LinkedList<>();
    private final LinkedList<Item> sent = new LinkedList<>();
    private final ByteArrayOutputStream intercom = new ByteArrayOutputStream();
    private final Set<Integer> channels = new HashSet<>();
    private final Set<Integer> exitedChannels = new HashSet<>();
    private boolean audioStarted;
    private int intercomChannel = -1;
    private int audioNo;

    public static StandInCamera register(String uid) {
        StandInCamera camera = new StandInCamera();
        cameras.put(uid, camera);
        return camera;
    }

    public static void unregister(String uid) {
        cameras.remove(uid);
    }

    static StandInCamera find(String uid) {
        return uid == null ? null : cameras.get(uid);
    }

    // ---- the camera's side ----

    /** Queues an H264 frame at 25 fps. */
    public synchronized void putVideoFrame(int frmNo, boolean keyFrame, int timeStamp, byte[] data) {
        byte[] info = AVIOCTRLDEFs.SFrameInfo.parseContent((short) AVFrame.MEDIA_CODEC_VIDEO_H264,
                (byte) (keyFrame ? 1 : 0), (byte) 0, (byte) 0, timeStamp);
        info[6] = 25;
        video.add(new Item(frmNo, info, data));
    }

    public synchronized void putAudioFrame(int codecId, byte[] data) {
        byte[] info = AVIOCTRLDEFs.SFrameInfo.parseContent((short) codecId, (byte) 0, (byte) 0, (byte) 0,
                (int) System.currentTimeMillis());
        audio.add(new Item(++audioNo, info, data));
    }

    public synchronized void putIoCtrlAnswer(int type, byte[] data) {
        answers.add(new Item(type, null, data));
        notifyAll();
    }

    /** Waits for the next IO-control of this type the app sent and takes it; null on timeout. */
    public synchronized byte[] takeIoCtrl(int type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator<Item> it = sent.iterator(); it.hasNext(); ) {
                Item item = it.next();
                if (item.number == type) {
                    it.remove();
                    return item.data;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Waits until at least minBytes of intercom audio arrived, then returns all of it. */
    public synchronized byte[] intercomAudio(int minBytes, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        while (intercom.size() < minBytes && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return intercom.toByteArray();
    }

    // ---- the SDK's side ----

    synchronized Item nextVideo() {
        return video.poll();
    }

    synchronized Item nextAudio() {
        return audioStarted ? audio.poll() : null;
    }

    synchronized void cleanAudio() {
        audio.clear();
    }

    synchronized void fromApp(int type, byte[] data) {
        sent.add(new Item(type, null, data));
        if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STARTAUDIO_REQ) {
            audioStarted = true;
        } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOPAUDIO_REQ) {
            audioStarted = false;
        } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START_INTERCOM) {
            intercomChannel = Packet.byteArrayToInt_Little(data, 0);
        } else if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP_INTERCOM) {
            intercomChannel = -1;
        }
        notifyAll();
    }

    synchronized Item nextAnswer(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        try {
            while (answers.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answers.poll();
    }

    synchronized void intercomFromApp(byte[] data, int size) {
        intercom.write(data, 0, size);
        notifyAll();
    }

    /** Returns -1 when every channel is taken; channel 0 belongs to the AV client. */
    synchronized int takeChannel() {
        for (int ch = 1; ch < 16; ch++) {
            if (channels.add(ch)) {
                exitedChannels.remove(ch);
                return ch;
            }
        }
        return -1;
    }

    synchronized void channelOff(int ch) {
        channels.remove(ch);
    }

    /** Waits until the camera joined the intercom on ch; false on timeout or avServExit. */
    synchronized boolean awaitIntercom(int ch, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        long left;
        try {
            while (intercomChannel != ch && !exitedChannels.contains(ch)
                    && (left = end - System.currentTimeMillis()) > 0) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return intercomChannel == ch && !exitedChannels.contains(ch);
    }

    synchronized void servExit(int ch) {
        exitedChannels.add(ch);
        notifyAll();
    }

    /** The app's client or session went away. */
    synchronized void disconnected(boolean session) {
        audioStarted = false;
        if (session) {
            channels.clear();
            intercomChannel = -1;
        }
    }
}
