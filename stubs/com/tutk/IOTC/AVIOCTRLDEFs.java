// Stand-in for the TUTK IOTC P2P SDK (not served): IO-control types and payload builders, written from TutkMediaStreamer's calls.
package com.tutk.IOTC;

public class AVIOCTRLDEFs {
    public static final int IOTYPE_USER_IPCAM_PTZ_COMMAND = 0x0401;
    public static final int IOTYPE_USER_IPCAM_SET_MOTIONDETECT_REQ = 0x0402;
    public static final int IOTYPE_USER_IPCAM_GET_MOTIONDETECT_REQ = 0x0403;
    public static final int IOTYPE_USER_IPCAM_GET_MOTIONDETECT_RESP = 0x0404;
    public static final int IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ = 0x0405;
    public static final int IOTYPE_USER_IPCAM_START_INTERCOM = 0x0406;
    public static final int IOTYPE_USER_IPCAM_STOP_INTERCOM = 0x0407;
    public static final int IOTYPE_USER_IPCAM_STARTAUDIO_REQ = 0x0408;
    public static final int IOTYPE_USER_IPCAM_STOPAUDIO_REQ = 0x0409;

    /** Six bytes; the first is the PTZ control code. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte arg1, byte arg2, byte arg3, byte arg4, byte arg5) {
            return new byte[]{control, arg1, arg2, arg3, arg4, arg5};
        }
    }

    /** Channel and sensitivity, each a little-endian int. */
    public static class SMsgAVIoctrlSetMotionDetectReq {
        public static byte[] parseContent(int channel, int sensitivity) {
            byte[] b = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, b, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(sensitivity), 0, b, 4, 4);
            return b;
        }
    }

    /** Channel (little-endian int) and four reserved bytes. */
    public static class SMsgAVIoctrlGetMotionDetectReq {
        public static byte[] parseContent(int channel, byte r1, byte r2, byte r3, byte r4) {
            byte[] b = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, b, 0, 4);
            b[4] = r1;
            b[5] = r2;
            b[6] = r3;
            b[7] = r4;
            return b;
        }
    }

    /** Channel (little-endian int) and the quality byte. */
    public static class SMsgAVIoctrlSetStreamCtrlReq {
        public static byte[] parseContent(int channel, byte quality) {
            byte[] b = new byte[5];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, b, 0, 4);
            b[4] = quality;
            return b;
        }
    }

    /** The channel, a little-endian int. */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            return Packet.intToByteArray_Little(channel);
        }
    }

    /** The 16-byte frame info laid out as AVFrame reads it. */
    public static class SFrameInfo {
        public static byte[] parseContent(short codecId, byte flags, byte camIndex, byte onlineNum, int timestamp) {
            byte[] b = new byte[16];
            b[0] = (byte) codecId;
            b[1] = (byte) (codecId >>> 8);
            b[2] = flags;
            b[3] = camIndex;
            b[4] = onlineNum;
            System.arraycopy(Packet.intToByteArray_Little(timestamp), 0, b, 12, 4);
            return b;
        }
    }
}
