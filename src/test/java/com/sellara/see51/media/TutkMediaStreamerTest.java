/*
 * Drives a TutkMediaStreamer against a StandInCamera registered under a UID, after
 * AppData.tutkinit has started the TUTK library. The first test opens the stream and feeds video
 * and audio frames from the camera side. It then checks which frames come out, which IO control
 * request each call sends to the camera, that the listener callbacks fire, and that close ends
 * every worker thread. The second test runs with no alarm or intercom listener, ends the library
 * under the open session, and checks that the media data listener hears of the loss. Each test
 * unregisters its camera and calls tutkuninit in finally, even when an assertion fails.
 */
package com.sellara.see51.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.service.AppData;
import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.StandInCamera;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A camera streamed through the TUTK SDK (its stand-in camera plays the camera). */
@RunWith(RobolectricTestRunner.class)
public class TutkMediaStreamerTest {
    /**
     * Timeout in milliseconds for every wait on the camera or on a latch; the 300 ms waits below
     * are the ones expected to time out.
     */
    private static final long WAIT = 3000;

    @Test
    public void streamsCameraAndSendsItsCommands() throws Exception {
        AppData app = (AppData) RuntimeEnvironment.getApplication();
        assertTrue(app.tutkinit() >= 0);
        StandInCamera cam = StandInCamera.register("TUTK-CAM-1");
        try {
            TutkMediaStreamer s = new TutkMediaStreamer("TUTK-CAM-1", new HashMap<String, String>());
            final CountDownLatch alarm = new CountDownLatch(1), talk = new CountDownLatch(1);
            s.setOnAlarmEnableListener(alarm::countDown);
            s.setOnIntercomListener(new OnIntercomListener() {
                public void onIntercom() { talk.countDown(); }
                public void onUnsupported(String error) { }
            });
            // open must succeed and send the camera an IO control of type 0x01FF, which takeIoCtrl
            // waits up to WAIT ms for.
            assertTrue(s.open());
            assertNotNull(cam.takeIoCtrl(0x01FF, WAIT));

            // frame 4 is out of sequence, frame 6 a non-key frame 7.9 s after the last one
            cam.putVideoFrame(1, true, 1000, new byte[]{1});
            cam.putVideoFrame(2, false, 1040, new byte[]{2});
            cam.putVideoFrame(4, false, 1080, new byte[]{4});
            cam.putVideoFrame(5, true, 1120, new byte[]{5});
            cam.putVideoFrame(6, false, 9000, new byte[]{6});
            cam.putVideoFrame(7, true, 9040, new byte[]{7});
            // Only 1, 2, 5 and 7 come out, in order. Frame 4 is dropped as out of sequence, 5 is
            // taken as a key frame, 6 is dropped (not a key frame, and 9000 − 1120 = 7880 ms after
            // 5), and 7 is a key frame again; every frame but 2 is reported as a key frame.
            for (int no : new int[]{1, 2, 5, 7}) {
                MediaStreamer.VideoFrame f = s.getOneVideoFrame((int) WAIT);
                assertEquals(no, f.getFrameData()[0]);
                assertEquals(no != 2, f.isKeyFrame());
            }
            // After the four frames nothing is left, so a short read returns null.
            assertNull(s.getOneVideoFrame(300));

            s.createAudioStream();
            // createAudioStream runs first, so getAudioStream has a stream to connect the pipe to.
            PipedInputStream pipe = new PipedInputStream(s.getAudioStream());
            s.setAudio(true);
            assertNotNull(cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_STARTAUDIO_REQ, WAIT));
            // The frame tagged with the H264 video codec id is not written to the pipe; only the
            // payloads of the next two frames arrive, giving exactly 1, 2, 3.
            cam.putAudioFrame(AVFrame.MEDIA_CODEC_VIDEO_H264, new byte[]{9, 9});
            cam.putAudioFrame(139, new byte[]{1, 2});
            cam.putAudioFrame(143, new byte[]{3});
            assertArrayEquals(new byte[]{1, 2, 3}, pipe.readNBytes(3));

            s.turnLeft(); s.turnRight(); s.rollUp(); s.rollDown(); s.zoomIn(); s.zoomOut();
            s.flipV(); s.flipH(); s.restPtz(); s.scanH(); s.scanV(); s.scanStop();
            // Each of the twelve calls above sends one PTZ command, read back in call order:
            // turnLeft gives 3, turnRight 6, and scanH and scanV both give 9.
            for (int code : new int[]{3, 6, 1, 2, 23, 24, 19, 36, 35, 9, 9, 0}) {
                assertEquals(code, cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, WAIT)[0]);
            }

            // the camera answers that motion detection is off (sensitivity 0)
            cam.putIoCtrlAnswer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MOTIONDETECT_RESP, new byte[8]);
            // The answer is queued before getAlarmEnable asks, and the latch shows the reply
            // reached the alarm listener before m_bAlarmEnable is read.
            s.getAlarmEnable();
            assertTrue(alarm.await(WAIT, TimeUnit.MILLISECONDS));
            assertEquals(0, s.m_bAlarmEnable);
            s.setAlarmEnable();
            // The motion-detect request carries a little-endian int at byte offset 4, checked here
            // to be 0.
            byte[] set = cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_MOTIONDETECT_REQ, WAIT);
            assertEquals(0, Packet.byteArrayToInt_Little(set, 4));
            s.setDefinition();
            // setDefinition sends a stream-control request whose byte at offset 4 is 3.
            assertEquals(3, cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ, WAIT)[4]);

            s.setInterCom(true);
            byte[] start = cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_START_INTERCOM, WAIT);
            // The intercom start request carries a positive little-endian int in its first four
            // bytes, and onIntercom fires after it.
            assertTrue(Packet.byteArrayToInt_Little(start, 0) > 0);
            assertTrue(talk.await(WAIT, TimeUnit.MILLISECONDS));
            s.sendAudioData(new byte[]{5, 6, 7, 8});
            // intercomAudio waits for four bytes of intercom audio at the camera; they must match
            // what sendAudioData was given.
            assertArrayEquals(new byte[]{5, 6, 7, 8}, cam.intercomAudio(4, WAIT));

            // close ends every worker, the intercom one too while it waits for audio
            List<Thread> workers = new ArrayList<>();
            Thread sender = null;
            // Workers are the live threads whose class is nested in TutkMediaStreamer;
            // ThreadSendAudio is also kept apart as the sender.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getEnclosingClass() == TutkMediaStreamer.class) workers.add(t);
                if (t.getClass().getSimpleName().equals("ThreadSendAudio")) sender = t;
            }
            // Waits up to 300 × 10 ms = 3 s for the sender to block, so close is tested while that
            // thread is waiting for audio.
            for (int i = 0; i < 300 && sender.getState() != Thread.State.WAITING; i++) Thread.sleep(10);
            s.close();
            for (Thread t : workers) {
                t.join(WAIT);
                assertFalse(t.getClass().getSimpleName(), t.isAlive());
            }
            // After close, a PTZ call must send no command within 300 ms.
            s.turnLeft();
            assertNull(cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, 300));

            // No camera is registered under this UID, so open returns false.
            assertFalse(new TutkMediaStreamer("TUTK-NO-CAM", new HashMap<String, String>()).open());
        } finally {
            StandInCamera.unregister("TUTK-CAM-1");
            app.tutkuninit();
        }
    }

    @Test
    public void runsWithoutListenersAndReportsALostSession() throws Exception {
        AppData app = (AppData) RuntimeEnvironment.getApplication();
        assertTrue(app.tutkinit() >= 0);
        StandInCamera cam = StandInCamera.register("TUTK-CAM-2");
        try {
            TutkMediaStreamer s = new TutkMediaStreamer("TUTK-CAM-2", new HashMap<String, String>());
            // Intercom is turned off before open, and neither an alarm nor an intercom listener is
            // set.
            s.setInterCom(false);
            final CountDownLatch lost = new CountDownLatch(1);
            s.setMediaDataListener(e -> lost.countDown());
            // answers the alarm state that open asks for, with no alarm listener set
            cam.putIoCtrlAnswer(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MOTIONDETECT_RESP, new byte[8]);
            assertTrue(s.open());
            // open sends the motion-detect request itself and the queued answer serves it; with no
            // alarm listener that reply must still be handled without failing.
            assertNotNull(cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MOTIONDETECT_REQ, WAIT));
            s.turnLeft();
            assertNotNull(cam.takeIoCtrl(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_PTZ_COMMAND, WAIT));

            // the session ends, so every frame read fails from now on
            IOTCAPIs.IOTC_DeInitialize();
            // Waits up to 3 × WAIT = 9 s for the frame reads to fail and the media data listener
            // to be called.
            assertTrue(lost.await(3 * WAIT, TimeUnit.MILLISECONDS));
            s.close();
        } finally {
            StandInCamera.unregister("TUTK-CAM-2");
            app.tutkuninit();
        }
    }
}
