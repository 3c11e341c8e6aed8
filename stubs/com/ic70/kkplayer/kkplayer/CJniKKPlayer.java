// Stand-in for the native KK player library (libkkplayer): decodes MP3 to PCM with JLayer.
package com.ic70.kkplayer.kkplayer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Handles from a counter key Conv records in a static map. Volume, pause and stop only change the
 * Conv, and AudioToPcmOpenFile reads it while it decodes on the caller's thread, so those calls
 * have to come from another thread during a decoding. The file is read twice: once to sum frame
 * lengths, then again to decode. The second pass averages or copies channels, resamples by
 * dropping or repeating samples, scales by vol and clamps to 16 bits.
 */
public class CJniKKPlayer {
    private static final int BUF_BYTES = 2048;
    private static final AtomicInteger nextHandle = new AtomicInteger(1);
    private static final Map<Integer, Conv> convs = new ConcurrentHashMap<Integer, Conv>();

    private static class Conv {
        IKKAudioToPcm call;
        volatile int vol = 100;
        boolean paused, stopped, running;
    }

    public int CreateAudioToPcm() {
        int h = nextHandle.getAndIncrement();
        convs.put(h, new Conv());
        return h;
    }

    public int SetAudioToPcmCall(int handle, IKKAudioToPcm call) {
        Conv c = convs.get(handle);
        if (c == null)
            return -1;
        c.call = call;
        return 0;
    }

    public int AudioToPcmSetVol(int handle, int vol) {
        Conv c = convs.get(handle);
        if (c == null)
            return -1;
        c.vol = vol;
        return 0;
    }

    /** type 0 stops the decoding, 1 resumes it, 2 pauses it. */
    public int AudioToPcmPause(int handle, int type) {
        Conv c = convs.get(handle);
        if (c == null)
            return -1;
        synchronized (c) {
            if (type == 0)
                c.stopped = true;
            c.paused = type == 2;
            c.notifyAll();
        }
        return 0;
    }

    /** Answers 0 once the converter is deleted; not while a decoding is still running. */
    public int DelAudioToPcm(int handle) {
        Conv c = convs.get(handle);
        if (c == null)
            return -1;
        synchronized (c) {
            if (c.running)
                return -1;
            convs.remove(handle);
        }
        return 0;
    }

    private static int[] frames(SampleBuffer sb, int channels) {
        short[] in = sb.getBuffer();
        int inCh = sb.getChannelCount(), n = sb.getBufferLength() / inCh;
        int[] out = new int[n * channels];
        for (int i = 0; i < n; i++) {
            for (int ch = 0; ch < channels; ch++) {
                int v;
                if (channels == 1 && inCh > 1) {
                    v = 0;
                    for (int k = 0; k < inCh; k++)
                        v += in[i * inCh + k];
                    v /= inCh;
                } else {
                    v = in[i * inCh + Math.min(ch, inCh - 1)];
                }
                out[i * channels + ch] = v;
            }
        }
        return out;
    }

    /**
     * Decodes the file to 16-bit little-endian PCM with the channels and rate asked, handing each
     * buffer with its pts and the total length (ms) to the callback. Blocks until the end or a stop.
     */
    public int AudioToPcmOpenFile(int handle, String path, int channels, int sampleRate) {
        Conv c = convs.get(handle);
        if (c == null || path == null)
            return -1;
        synchronized (c) {
            c.running = true;
            c.stopped = false;
            c.paused = false;
        }
        try {
            float totalMs = 0;
            InputStream is = new BufferedInputStream(new FileInputStream(path));
            Bitstream bs = new Bitstream(is);
            Header h;
            while ((h = bs.readFrame()) != null) {
                totalMs += h.ms_per_frame();
                bs.closeFrame();
            }
            bs.close();

            is = new BufferedInputStream(new FileInputStream(path));
            bs = new Bitstream(is);
            Decoder decoder = new Decoder();
            byte[] buf = new byte[BUF_BYTES];
            int len = 0;
            long outFrames = 0;
            double pos = 0;
            while ((h = bs.readFrame()) != null) {
                SampleBuffer sb = (SampleBuffer) decoder.decodeFrame(h, bs);
                bs.closeFrame();
                int[] pcm = frames(sb, channels);
                int n = pcm.length / channels;
                double step = sb.getSampleFrequency() / (double) sampleRate;
                for (; pos < n; pos += step) {
                    for (int ch = 0; ch < channels; ch++) {
                        int v = pcm[(int) pos * channels + ch] * c.vol / 100;
                        v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                        buf[len++] = (byte) v;
                        buf[len++] = (byte) (v >> 8);
                    }
                    outFrames++;
                    if (len + 2 * channels > BUF_BYTES) {
                        if (!deliver(c, handle, buf, len, outFrames, channels, sampleRate, totalMs))
                            return 0;
                        len = 0;
                    }
                }
                pos -= n;
            }
            bs.close();
            if (len > 0)
                deliver(c, handle, buf, len, outFrames, channels, sampleRate, totalMs);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            synchronized (c) {
                c.running = false;
            }
        }
    }

    private static boolean deliver(Conv c, int handle, byte[] buf, int len, long outFrames, int channels,
            int rate, float totalMs) throws InterruptedException {
        synchronized (c) {
            while (c.paused && !c.stopped)
                c.wait();
            if (c.stopped)
                return false;
        }
        byte[] pcm = new byte[len];
        System.arraycopy(buf, 0, pcm, 0, len);
        long start = outFrames - len / (2 * channels);
        if (c.call != null)
            c.call.OnRecPcmBuffer(handle, (int) (start * 1000 / rate), (int) totalMs, pcm);
        return true;
    }
}
