/*
 * Streams live video and audio from a camera reached by UID through the IOTC/AV client library,
 * and sends control commands back to it. open connects and sends the start commands. It then
 * launches VideoThread, which fills a 16-slot frame queue that getOneVideoFrame drains;
 * AudioThread, which writes received audio into a piped stream; and ThreadSendIOCtrl, which sends
 * queued control requests and reads selected replies. PTZ, alarm, definition and audio start/stop
 * requests all pass through the shared IOCtrlQueue, so they need a successful open first. close
 * sets the shared bStop flag that every worker loop checks, stops the threads, and then releases
 * the client and the session.
 */
package com.sellara.see51.media;

import com.sellara.see51.listener.OnAVQSetListener;
import com.sellara.see51.listener.OnAlarmEnableListener;
import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.protocal.SSPPackage;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

public class TutkMediaStreamer extends MediaStreamer {

    private String TAG = "TutkMediaStreamer";

    /**
     * Capacity of both the video and audio queues; a plain add on a full queue throws
     * IllegalStateException, which each caller handles differently.
     */
    public static final int MAX_CACHED_FRAMES = 16;
    private OnIntercomListener mOnIntercomListener;
    private OnAlarmEnableListener mOnAlarmEnableListener;
    private OnAVQSetListener mOnAVQSetListener;
    private String uid;
    private ArrayBlockingQueue<VideoFrame> videoFrames;
    private ArrayBlockingQueue<byte[]> audioFrames;
    private VideoThread videoThread;
    private AudioThread audioThread;
    private int avIndex;
    private ThreadSendIOCtrl sendIOCtrl;
    /**
     * Read by AudioThread on every pass; switching it off makes that thread queue one stop-audio
     * request and then idle until it is switched on again.
     */
    private volatile boolean enableAudio;
    /**
     * Only decides whether close also stops the intercom sending thread.
     */
    private volatile boolean enableIntercomm;
    private IOCtrlQueue ioCtrlQueue;
    private ThreadSendAudio sendAudio;
    private int mSid;
    /**
     * Shared stop flag checked by every worker loop; it stays true until open has a client, and
     * close sets it before anything else.
     */
    private volatile boolean bStop;

    public TutkMediaStreamer(String uid, Map<String, String> extra) {
        super(uid, extra);
        // Starts stopped so that no worker loop can run before open has obtained a client index.
        bStop = true;
        videoFrames = new ArrayBlockingQueue<>(MAX_CACHED_FRAMES);
        audioFrames = new ArrayBlockingQueue<>(MAX_CACHED_FRAMES);
        this.uid = uid;
    }

    @Override
    public boolean open() {
        // A failed avClientStart, or failed start commands, return false before any thread
        // starts.
        mSid = IOTCAPIs.IOTC_Connect_ByUID(uid);
        long[] srvType = new long[1];
        // The returned index identifies the client channel for every later send and receive,
        // including those of the worker threads. mSid, set just above, is checked against zero by
        // each thread before it touches the session.
        avIndex = AVAPIs.avClientStart(mSid, "admin", "PASSWORD_PLACEHOLDER", 6, srvType, 0x00);
        if (avIndex < 0) {
            System.out.printf("avClientStart failed[%d]\n", avIndex);
            return false;
        }
        // Cleared before the threads start, because each worker loop exits at once while bStop is
        // true.
        bStop = false;
        // ioCtrlQueue is created only when the start commands succeed. The PTZ, alarm and
        // definition calls need it, so a failure closes the client and session and returns false.
        if (startIpcamStream(avIndex)) {
            // Created before any thread starts because AudioThread and ThreadSendIOCtrl enqueue
            // into it as soon as they run.
            ioCtrlQueue = new IOCtrlQueue();
            videoThread = new VideoThread(avIndex);
            audioThread = new AudioThread(avIndex);
            sendIOCtrl = new ThreadSendIOCtrl(avIndex);
            videoThread.start();
            audioThread.start();
            sendIOCtrl.start();
        } else {
            close();
            return false;
        }
        // Initial values for the inherited alarm and definition fields; 3 is one of the three
        // levels that setDefinition sends.
        m_bAlarmEnable = 1;
        m_nDefinitionCurrent = 3;
        return true;
    }

    /**
     * Sends two control requests in order, a two-byte zero payload under type 0xFF and then an
     * eight-byte zero payload under the start type, and stops at the first negative return. It is
     * static, so it needs only a client index.
     */
    public static boolean startIpcamStream(int avIndex) {
        int ret = AVAPIs.avSendIOCtrl(avIndex, 0xFF, new byte[2], 2);
        if (ret < 0){
            System.out.printf("start_ipcam_stream failed[%d]\n", ret);
            return false;
        }
        final int IOTYPE_USER_IPCAM_START=0x01FF;
        ret = AVAPIs.avSendIOCtrl(avIndex, IOTYPE_USER_IPCAM_START, new byte[8], 8);
        if (ret < 0){
            System.out.printf("start_ipcam_stream failed[%d]\n", ret);
            return false;
        }

        return true;
    }

    PipedOutputStream pipedOutputStream;

    @Override
    public void createAudioStream() {
        // Each call replaces the stream with a new, unconnected pipe. A reader must connect a
        // PipedInputStream before AudioThread writes to it, otherwise the write throws
        // IOException, which the thread catches, and that frame is lost.
        pipedOutputStream = new PipedOutputStream();
    }

    @Override
    public PipedOutputStream getAudioStream() {
        return pipedOutputStream;
    }

    @Override
    public void closeAudioStream() {
        // The field becomes null only after a successful close; until a new stream is created,
        // AudioThread hits null, catches the NullPointerException and drops each frame.
        if (pipedOutputStream != null) {
            try {
                pipedOutputStream.close();
                pipedOutputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private long lastTimeStamp = 0;

    /**
     * Thins the stream: a non-key frame that arrives more than the allowed gap after the last
     * stored frame is dropped, while a key frame is always offered to the queue.
     */
    public void putOneVideoFrame(VideoFrame frame) {
        long dura = frame.getTimeStamp() - lastTimeStamp;
        // The gap is 3000 ms divided by the frame rate, with a floor of 1000 ms. At 25 fps, 120 is
        // raised to 1000; at 2 fps it is 1500, so a non-key frame 1600 ms after the last stored
        // one is dropped.
        long tmp = 3000 / frame.getFrameRate();
        if (tmp < 1000) {
            tmp = 1000; // min interval is 1000ms
        }
        if (dura > tmp && !frame.isKeyFrame()) {
            return;
        }
        try {
            // When 16 frames are already queued, add throws, the whole queue is cleared, and this
            // frame is not kept either. lastTimeStamp moves only after a successful add.
            videoFrames.add(frame);
            lastTimeStamp = frame.getTimeStamp();
        } catch (IllegalStateException e) {
            videoFrames.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setOnIntercomListener(OnIntercomListener l) {
        mOnIntercomListener = l;
    }

    @Override
    public void setOnAlarmEnableListener(OnAlarmEnableListener l) {
        mOnAlarmEnableListener = l;
    }

    @Override
    public void setOnAVQSetListener(OnAVQSetListener l) {
        mOnAVQSetListener = l;
    }

    @Override
    public void close() {
        // Set first so every worker loop that checks bStop ends even if stopping a thread below
        // throws.
        bStop = true;
        try {
            if (videoThread != null) {
                videoThread.stopThread();
            }
            if (audioThread != null) {
                audioThread.stopThread();
            }
            if (enableIntercomm) {
                if (sendAudio != null) {
                    sendAudio.stopThread();
                }
            }
            if (sendIOCtrl != null) {
                sendIOCtrl.stopThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        enableAudio = false;
        enableIntercomm = false;

        // Runs after the threads are signalled. On the failure path from open the thread
        // references are still null and are skipped, but the client and session are still
        // released.
        AVAPIs.avClientStop(avIndex);
        IOTCAPIs.IOTC_Session_Close(mSid);
    }

    @Override
    public VideoFrame getOneVideoFrame(int timout) {
        VideoFrame frame = null;
        int tempSecond = 0;
        try {
            while (videoFrames.size() < 1) {
                Thread.sleep(100);
                tempSecond += 100;
                if (tempSecond > timout && timout != -1) {
                    return frame;
                }
            }
            // Reached only after the size check saw a frame, so take normally returns without
            // blocking.
            frame = videoFrames.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return frame;
    }

    /**
     * Unlike the video path, a full queue of 16 is not handled here; the IllegalStateException
     * from add reaches the caller.
     */
    public void putOneAudioFrame(byte[] bytes) {
        audioFrames.add(bytes);
    }

    @Override
    public byte[] getOneAudioPack(int timeout) {
        // Returns at once through poll, null when nothing is queued, whatever the timeout.
        return audioFrames.poll();
    }

    @Override
    public void turnLeft() {
        // Each PTZ method differs only in the first byte, which selects the action; the other
        // fields stay zero. The request is only queued, and ThreadSendIOCtrl sends it later.
        // Before a successful open, ioCtrlQueue is null.
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void turnRight() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void rollUp() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void rollDown() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void zoomIn() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 23, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void zoomOut() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 24, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void focusIn() {

    }

    @Override
    public void focusOut() {

    }

    @Override
    public void restPtz() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 35, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void scanV() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void scanH() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void scanStop() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
    }

    @Override
    public void zoomInPosition(int x, int y) {

    }

    @Override
    public void flipV() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 19, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        // Any exception from queuing, including a null queue before open, is printed here instead
        // of reaching the caller.
        try {
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void flipH() {
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) 36, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        try {
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAlarmEnable() {
        // A field value of 0 sends 0 as the second argument; any other value sends 1.
        if (m_bAlarmEnable == 0) {
            byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(0, 0);
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_MOTIONDETECT_REQ, msg);
        } else {
            byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(0, 1);
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_MOTIONDETECT_REQ, msg);
        }
    }

    @Override
    public void getAlarmEnable() {
        // The reply is read by ThreadSendIOCtrl, which updates m_bAlarmEnable from it and notifies
        // the alarm listener.
        byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MOTIONDETECT_REQ, msg);
    }

    @Override
    public void setDefinition() {
        // Only levels 1, 3 and 5 produce a request; any other value sends nothing.
        if (m_nDefinitionCurrent == 1) {
            byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 1);
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, msg);
        } else if (m_nDefinitionCurrent == 3) {
            byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 3);
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, msg);
        } else if (m_nDefinitionCurrent == 5) {
            byte[] msg = AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(0, (byte) 5);
            ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, msg);
        }
    }

    @Override
    public void setAudio(boolean isEnable) {
        enableAudio = isEnable;
    }

    @Override
    public void setInterCom(boolean isEnable) {
        enableIntercomm = isEnable;
        // sendAudio is created only here, so disabling before any enable has nothing to stop.
        if (isEnable) {
            sendAudio = new ThreadSendAudio(avIndex);
            sendAudio.start();
        } else if (sendAudio != null) {
            sendAudio.stopThread();
        }
    }

    private ArrayBlockingQueue<ByteBuffer> intercommData;

    @Override
    public void sendAudioData(byte[] buf) {
        // wrap shares the caller's array rather than copying it, so the array must not be reused
        // before it is sent. A full queue of 32 and a queue not yet created by the intercom thread
        // both end in a caught exception, and the buffer is dropped.
        ByteBuffer tmpBuffer = ByteBuffer.wrap(buf);
        try {
            intercommData.add(tmpBuffer);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setVideo(boolean isEnable) {

    }

    @Override
    public void resetbInterCom() {

    }

    @Override
    public void DelPrePos(int pos) {

    }

    @Override
    public void SendSos(int On_Off) {
        // The SOS field is "On" for 1, "Off" for 0 and "pic" for any other value.
        SSPPackage pack = new SSPPackage(10);
        pack.addParam("Command_Param", SSPPackage.PTZ_CMD.SET_RFID_CLIENT_SOS_REQ);
        if (On_Off == 1) {
            pack.addParam("SOS", "On");
        } else if (On_Off == 0) {
            pack.addParam("SOS", "Off");
        } else {
            pack.addParam("SOS", "pic");
        }
    }

    @Override
    public void SetPrePos(int pos) {

    }

    @Override
    public void GotoPrePos(int pos) {

    }

    /**
     * A FIFO of pending control requests, guarded by its own monitor. Caller threads, AudioThread
     * and ThreadSendAudio add to it, and ThreadSendIOCtrl is its only consumer.
     */
    private class IOCtrlQueue {
        LinkedList<IOCtrlSet> listData;

        public IOCtrlQueue() {
            listData = new LinkedList<IOCtrlSet>();
        }

        public synchronized boolean isEmpty() {
            return listData.isEmpty();
        }

        public synchronized void Enqueue(int type, byte[] data) {
            listData.addLast(new IOCtrlSet(type, data));
        }

        /**
         * The avIndex argument is not stored; every request is sent on the index held by
         * ThreadSendIOCtrl.
         */
        public synchronized void Enqueue(int avIndex, int type, byte[] data) {
            listData.addLast(new IOCtrlSet(avIndex, type, data));
        }

        /**
         * Returns null when the queue is empty, so the consumer must check for null.
         */
        public synchronized IOCtrlSet Dequeue() {
            if (listData.isEmpty()) return null;
            return listData.removeFirst();
        }

        public synchronized void removeAll() {
            if (!listData.isEmpty()) listData.clear();
        }

        /**
         * Holds only the request type and the payload; the payload's full length is what gets
         * sent.
         */
        public class IOCtrlSet {
            public IOCtrlSet(int avIndex, int type, byte[] buf) {
                IOCtrlType = type;
                IOCtrlBuf = buf;
            }

            public IOCtrlSet(int type, byte[] buf) {
                IOCtrlType = type;
                IOCtrlBuf = buf;
            }

            public int IOCtrlType;
            public byte[] IOCtrlBuf;
        }
    }

    /**
     * Sends queued control requests one at a time on the client channel and reads the reply for
     * the motion-detect and stream-control types.
     */
    private class ThreadSendIOCtrl extends Thread {
        private int avIndex;
        private boolean bIsRunning = false;

        public ThreadSendIOCtrl(int avIndex) {
            this.avIndex = avIndex;
        }

        /**
         * avSendIOCtrlExit releases a send that may be blocked in the library, and interrupt wakes
         * the idle sleep so the loop sees the cleared flag.
         */
        public void stopThread() {
            bIsRunning = false;
            if (avIndex >= 0) AVAPIs.avSendIOCtrlExit(avIndex);
            interrupt();
        }

        @Override
        public void run() {
            long nCount = 0;
            int[] ioCtrlType;
            byte[] ioCtrlBuf;
            bIsRunning = true;
            IOCtrlQueue.IOCtrlSet data;
            // Before the loop, sends type 0xFF once with a four-byte little-endian zero payload.
            if (bIsRunning && mSid >= 0) {
                if (avIndex >= 0) {
                    int nDelayTime_ms = 0;
                    AVAPIs.avSendIOCtrl(avIndex, 0xFF, Packet.intToByteArray_Little(nDelayTime_ms), 4);
                }
            }
            if (bIsRunning && mSid >= 0 && avIndex >= 0) {
                // Queues a first alarm query so the alarm state is known soon after open.
                getAlarmEnable();
            }

            while (bIsRunning && !bStop) {
                //no data then sleep a while
                if (mSid >= 0 && avIndex >= 0 && !ioCtrlQueue.isEmpty()) {
                    // Non-empty queue: take one request and send it.
                    data = ioCtrlQueue.Dequeue();
                    if (bIsRunning && data != null) {
                        int ret = AVAPIs.avSendIOCtrl(avIndex, data.IOCtrlType, data.IOCtrlBuf, data.IOCtrlBuf.length);
                        if (ret >= 0) {
                            // For these three types, waits for one reply of up to 256 bytes. Only
                            // a motion-detect response is acted on; a reply of any other type is
                            // discarded.
                            if (data.IOCtrlType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MOTIONDETECT_REQ ||
                                    data.IOCtrlType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_MOTIONDETECT_REQ ||
                                    data.IOCtrlType == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ) {
                                ioCtrlType = new int[1];
                                ioCtrlBuf = new byte[256];
                                int nRet = AVAPIs.avRecvIOCtrl(avIndex, ioCtrlType, ioCtrlBuf, ioCtrlBuf.length, 10);
                                if (nRet >= 0) {
                                    byte[] data_ret = new byte[nRet];
                                    System.arraycopy(ioCtrlBuf, 0, data_ret, 0, nRet);
                                    if (ioCtrlType[0] == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MOTIONDETECT_RESP) {
                                        // The second little-endian int is the sensitivity. Any
                                        // value above zero counts as alarm enabled.
                                        int sensitive = Packet.byteArrayToInt_Little(data_ret, 4);
                                        if (sensitive > 0) {
                                            m_bAlarmEnable = 1;
                                        } else {
                                            m_bAlarmEnable = 0;
                                        }
                                        if (mOnAlarmEnableListener != null)
                                            mOnAlarmEnableListener.onAction();
                                    }
                                }
                            }
                        }
                    }
                    // Skips the idle sleep, so queued requests go out back to back.
                    continue;
                }

                try {
                    // Counts idle passes only. Starting at 0, the count reaches 201 after 201
                    // passes, and the 202nd pass resets it and re-queries the alarm, which is
                    // about every 10.1 s at 50 ms per pass.
                    if (nCount > 200) {
                        nCount = 0;
                        getAlarmEnable();
                    } else {
                        ++nCount;
                    }
                    // An interrupt from stopThread ends the sleep early; the exception is printed,
                    // and the loop re-checks bIsRunning.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the intercom uplink: it opens a server on a free session channel, asks the camera to
     * connect to it, and then sends each buffer queued by sendAudioData.
     */
    private class ThreadSendAudio extends Thread {
        private ByteBuffer sendbuf;
        private boolean m_bIsRunning = false;
        private int avIndexForSendAudio = -1;
        private int chIndexForSendAudio = -1;

        public ThreadSendAudio(int avIndex) {
        }

        public void stopThread() {
            // Acts only once a channel has been obtained. avServExit releases a waiting
            // avServStart, and STOP_INTERCOM tells the camera which channel is closing.
            if (mSid >= 0 && chIndexForSendAudio >= 0) {
                AVAPIs.avServExit(mSid, chIndexForSendAudio);
                ioCtrlQueue.Enqueue(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOP_INTERCOM, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));
            }
            m_bIsRunning = false;
            interrupt();
        }

        @Override
        public void run() {
            super.run();
            if (mSid < 0) return;
            m_bIsRunning = true;

            // A negative result ends the thread without sending START_INTERCOM, so no intercom
            // listener is called.
            chIndexForSendAudio = IOTCAPIs.IOTC_Session_Get_Free_Channel(mSid);
            if (chIndexForSendAudio < 0) return;

            // The payload carries the channel number, so the camera knows where to connect;
            // avServStart below then waits on that channel.
            ioCtrlQueue.Enqueue(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START_INTERCOM, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(chIndexForSendAudio));

            int retryCounter = 0;
            while (m_bIsRunning) {
                // Each failure increments retryCounter. The give-up check runs before the
                // increment, so the thread gives up on the 122nd failed attempt, when the counter
                // is 121.
                avIndexForSendAudio = AVAPIs.avServStart(mSid, null, null, 60, 0, chIndexForSendAudio);
                if (avIndexForSendAudio < 0) {
                    if (retryCounter > 120) {
                        if (avIndexForSendAudio >= 0) {
                            AVAPIs.avServStop(avIndexForSendAudio);
                            avIndexForSendAudio = -1;
                        }
                        if (chIndexForSendAudio >= 0) {
                            IOTCAPIs.IOTC_Session_Channel_OFF(mSid, chIndexForSendAudio);
                            chIndexForSendAudio = -1;
                        }
                        // After giving up, the channel is switched off and the listener learns
                        // that intercom is unsupported.
                        if (mOnIntercomListener != null)
                            mOnIntercomListener.onUnsupported("");
                        return;
                    }
                    ++retryCounter;
                } else {
                    break;
                }
            }

            // Until the queue exists, sendAudioData hits null and the buffer is dropped.
            intercommData = new ArrayBlockingQueue<ByteBuffer>(32);
            if (mOnIntercomListener != null) {
                mOnIntercomListener.onIntercom();
            }

            while (m_bIsRunning && !bStop) {
                try {
                    // take blocks until a buffer arrives. The interrupt from stopThread wakes it,
                    // and the loop then re-checks m_bIsRunning. Other exceptions are ignored, so
                    // one failed send does not end the loop.
                    sendbuf = intercommData.take();

                    byte flag = 2;
                    // Builds the 16-byte frame-info header sent with each buffer; the millisecond
                    // clock is truncated to an int.
                    byte[] frameInfo = AVIOCTRLDEFs.SFrameInfo.parseContent((short) 139,
                            flag, (byte) 0, (byte) 0, (int) System.currentTimeMillis());
                    AVAPIs.avSendAudioData(avIndexForSendAudio, sendbuf.array(), sendbuf.array().length, frameInfo, 16);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception ex) {

                }
            }

            // Reached when the loop ends: releases the server first, then the channel.
            if (avIndexForSendAudio >= 0) {
                AVAPIs.avServStop(avIndexForSendAudio);
                avIndexForSendAudio = -1;
            }
            if (chIndexForSendAudio >= 0) {
                IOTCAPIs.IOTC_Session_Channel_OFF(mSid, chIndexForSendAudio);
                chIndexForSendAudio = -1;
            }
        }
    }

    /**
     * Receives audio on the client channel while enableAudio is set and pipes frames with accepted
     * codecs into pipedOutputStream.
     */
    public class AudioThread extends Thread {
        private int avIndex;
        private final int MAX_BUF_SIZE = 1280;
        private int nReadSize = 0;
        private boolean bIsRunning = false;
        private boolean bIsAudioStart = false;

        public void stopThread() {
            bIsRunning = false;
            interrupt();
        }

        public AudioThread(int avIndex) {
            this.avIndex = avIndex;
        }

        @Override
        public void run() {
            byte[] recvBuf = new byte[MAX_BUF_SIZE];
            byte[] bytAVFrame = new byte[16];
            int[] pFrmNo = new int[1];
            bIsRunning = true;

            if (mSid >= 0 && avIndex >= 0) {
                // Clears any data already buffered on the client before reading begins.
                AVAPIs.avClientCleanBuf(avIndex);
            }

            while (bIsRunning && !bStop) {
                // Disabled: sleep 100 ms per pass. If audio had been started, queue exactly one
                // stop request.
                if (!enableAudio) {
                    try {
                        if (!bIsRunning) break;
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An interrupt during the sleep, such as the one from stopThread, ends the
                        // thread.
                        return;
                    }
                    if (bIsAudioStart && bIsRunning && mSid >= 0 && avIndex >= 0) {
                        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STOPAUDIO_REQ,
                                Packet.intToByteArray_Little(0));
                        bIsAudioStart = false;
                    }
                    continue;
                } else {
                    // bIsAudioStart makes each change of enableAudio queue exactly one start or
                    // stop request.
                    if (!bIsAudioStart && bIsRunning && mSid >= 0 && avIndex >= 0) {
                        ioCtrlQueue.Enqueue(avIndex, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STARTAUDIO_REQ,
                                Packet.intToByteArray_Little(0));
                        bIsAudioStart = true;
                    }

                    // Reads into the 1280-byte buffer; the 16-byte frame info is filled alongside
                    // and used below to find the codec.
                    nReadSize = AVAPIs.avRecvAudioData(avIndex, recvBuf,
                            recvBuf.length, bytAVFrame,
                            16, pFrmNo);

                    if (nReadSize > 0) {
                        // Copies only the bytes read, so the pipe gets the frame without the
                        // buffer's trailing space.
                        byte[] frameData = new byte[nReadSize];
                        System.arraycopy(recvBuf, 0, frameData, 0, nReadSize);
                        AVFrame mFrame = new AVFrame(pFrmNo[0], (byte) 0, bytAVFrame, frameData, nReadSize);
                        int nCodecId = mFrame.getCodecId();
                        // only these audio codecs are passed on to the player
                        if (nCodecId == 142 ||
                                nCodecId == 141 ||
                                nCodecId == 139 ||
                                nCodecId == 140 ||
                                nCodecId == 143) {
                            try {
                                pipedOutputStream.write(frameData, 0, frameData.length);
                                pipedOutputStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            System.out.printf("[%s] Exit\n", Thread.currentThread().getName());
        }
    }

    /**
     * Reads frames from the client channel and passes H.264 frames that keep frame-number
     * continuity to putOneVideoFrame. It reports a timeout through dataListener after about 100
     * consecutive failed reads.
     */
    public class VideoThread extends Thread {
        /**
         * 1280 × 720 × 3 = 2,764,800 bytes, the most one read can return.
         */
        private static final int MAX_BUF_SIZE = 1280 * 720 * 3;
        private int avIndex;
        private boolean bIsRunning;

        public VideoThread(int avIndex) {
            bIsRunning = false;
            this.avIndex = avIndex;
        }

        public void stopThread() {
            bIsRunning = false;
        }

        @Override
        public void run() {
            System.out.printf("[%s] Start\n", Thread.currentThread().getName());

            System.gc();
            int nReadSize = 0;
            int[] pFrmNo = new int[1];
            // Starts far from any early frame number, so the first accepted frame is normally an
            // I-frame.
            long nPrevFrmNo = 0x0FFFFFFF;
            bIsRunning = true;
            int[] outBufSize = new int[1];
            int[] outFrmSize = new int[1];
            int[] outFrmInfoBufSize = new int[1];
            byte[] buf = new byte[MAX_BUF_SIZE];
            byte[] pFrmInfoBuf = new byte[16];
            AVFrame mFrame;
            byte lastStreamType = -1;
            // Decremented only by errors other than -20013, and set back to 100 by any successful
            // read.
            int retryCounter = 100;
            while (bIsRunning && !bStop) {
                nReadSize = AVAPIs.avRecvFrameData2(avIndex,
                        buf, buf.length,
                        outBufSize, outFrmSize,
                        pFrmInfoBuf, pFrmInfoBuf.length,
                        outFrmInfoBufSize, pFrmNo);

                if (nReadSize >= 0) {
                    retryCounter = 100;
                    byte[] frameData = new byte[nReadSize];
                    System.arraycopy(buf, 0, frameData, 0, nReadSize);
                    mFrame = new AVFrame(pFrmNo[0], (byte) 0, pFrmInfoBuf, frameData, nReadSize);

                    int nCodecId = mFrame.getCodecId();
                    // Frames with any other codec are read and ignored.
                    if (nCodecId != AVFrame.MEDIA_CODEC_VIDEO_H264) {

                    } else if (mFrame.isIFrame() || pFrmNo[0] == (nPrevFrmNo + 1)) {
                        // A non-I-frame passes only if its number is one more than the last
                        // accepted one. Example: after 41, frame 42 passes, but frame 44 is
                        // dropped and the previous number stays 41, so later P-frames are dropped
                        // until an I-frame arrives.
                        nPrevFrmNo = pFrmNo[0];
                        if (nCodecId == AVFrame.MEDIA_CODEC_VIDEO_H264) {

                            VideoFrame frame;
                            // An incomplete frame resets the remembered stream type to -1. A
                            // complete non-I-frame is stored only when its stream type equals the
                            // remembered one, which each stored frame updates.
                            if (!mFrame.isComplete()) {
                                lastStreamType = -1;
                            } else if (mFrame.isIFrame() || lastStreamType == mFrame.getStreamType()) {
                                frame = new VideoFrame(mFrame);
                                putOneVideoFrame(frame);
                                lastStreamType = mFrame.getStreamType();
                            }
                        }
                    }
                } else {
                    if (nReadSize != -20013) {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Consecutive errors other than -20013, such as AV_ER_DATA_NOREADY or a closed
                        // or timed-out session, count down, about 100 × 40 ms, or roughly 4 s, without
                        // data. Any successful read restores the count.
                        if (--retryCounter <= 0) {
                            bIsRunning = false;
                            if (dataListener != null) {
                                dataListener.OnMediaDataException(MediaEvent.CONN_TIME_OUT);
                            }
                        }
                    }
                    // With -20013 the buffer may still hold a frame. It is used only when frame
                    // info was returned, the frame size equals the buffer size reported, and byte
                    // 2 of the frame info is nonzero. This case never touches retryCounter.
                    if (nReadSize == -20013) {
                        if (outFrmInfoBufSize[0] != 0) {
                            if ((outFrmSize[0] == outBufSize[0])
                                    && (pFrmInfoBuf[2] != 0)) {
                                byte[] frameData = new byte[outFrmSize[0]];
                                System.arraycopy(buf, 0, frameData, 0, outFrmSize[0]);

                                // The codec is read from the first two bytes of the frame info,
                                // little-endian, because no AVFrame has been built yet; only H.264
                                // is queued.
                                int nCodecId = Packet.byteArrayToShort_Little(pFrmInfoBuf, 0);

                                if (nCodecId == AVFrame.MEDIA_CODEC_VIDEO_MPEG4) {

                                } else if (nCodecId == AVFrame.MEDIA_CODEC_VIDEO_MJPEG) {

                                } else if (nCodecId == AVFrame.MEDIA_CODEC_VIDEO_H264) {
                                    if ((outFrmInfoBufSize[0] != 0) && (outFrmSize[0] == outBufSize[0]) && (pFrmInfoBuf[2] != 0)) {
                                        mFrame = new AVFrame(pFrmNo[0], (byte) 0, pFrmInfoBuf, frameData, outFrmSize[0]);
                                        // The same continuity rule as for normal reads; an
                                        // accepted frame here also updates nPrevFrmNo.
                                        if (mFrame.isIFrame() || pFrmNo[0] == (nPrevFrmNo + 1)) {
                                            nPrevFrmNo = pFrmNo[0];
                                            VideoFrame frame = new VideoFrame(mFrame);
                                            putOneVideoFrame(frame);
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            }
            System.out.printf("[%s] Exit\n", Thread.currentThread().getName());
        }
    }
}
