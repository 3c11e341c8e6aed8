// Stand-in for the TUTK IOTC P2P SDK (not served): one received audio/video frame, written from its callers.
package com.tutk.IOTC;

/**
 * Frame info layout (16 bytes): 0-1 codec id (little-endian), 2 flags (bit 0 = key frame),
 * 3 camera index, 4 online number, 5 stream type, 6 frame rate, 7-11 reserved, 12-15 time stamp
 * in ms (little-endian).
 */
public class AVFrame {
    public static final int MEDIA_CODEC_VIDEO_MPEG4 = 0x40;
    public static final int MEDIA_CODEC_VIDEO_H264 = 0x41;
    public static final int MEDIA_CODEC_VIDEO_MJPEG = 0x42;

    private final long frmNo;
    private final byte frameState;
    private final byte[] frameInfo;
    private final byte[] data;
    private final int size;

    /** frameState 0 means the whole frame arrived. */
    public AVFrame(long frmNo, byte frameState, byte[] frameInfo, byte[] data, int size) {
        this.frmNo = frmNo;
        this.frameState = frameState;
        this.frameInfo = frameInfo.clone();
        this.data = data;
        this.size = size;
    }

    public int getCodecId() {
        return Packet.byteArrayToShort_Little(frameInfo, 0);
    }

    public boolean isIFrame() {
        return (frameInfo[2] & 0x01) != 0;
    }

    public boolean isComplete() {
        return frameState == 0;
    }

    public byte getStreamType() {
        return frameInfo[5];
    }

    public int getFrameRate() {
        return frameInfo[6] & 0xFF;
    }

    public int getTimeStamp() {
        return Packet.byteArrayToInt_Little(frameInfo, 12);
    }

    public int getFrmSize() {
        return size;
    }

    public byte[] getFrmData() {
        return data;
    }
}
