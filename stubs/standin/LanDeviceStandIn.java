// Stand-in for a LAN camera: answers searches and settings by UDP, and speaks SSPPackage over TCP, on SSPPackage.DEVICE_PORT.
package standin;

import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.protocal.SSPPackage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

public class LanDeviceStandIn {
    public static final String SERIAL = "SEE51LAN0001";
    /** How the device answers a settings request. */
    public static final int ANSWER_OK = 0, ANSWER_FAIL = 1, ANSWER_NONE = 2;
    public static volatile int settingsAnswer = ANSWER_OK;
    public static volatile DeviceLocalInfo settings = defaults();
    public static volatile String wifiSsid, wifiPassword;
    public static volatile long audioBytes;
    public static final File AUDIO_FILE = new File("target/standin-device-audio.pcm");

    private static boolean started;

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("LAN device " + SERIAL + " on UDP and TCP port " + SSPPackage.DEVICE_PORT);
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        final DatagramSocket udp;
        final ServerSocket tcp;
        try {
            udp = new DatagramSocket(SSPPackage.DEVICE_PORT);
            tcp = new ServerSocket(SSPPackage.DEVICE_PORT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        started = true;
        daemon(new Runnable() {
            public void run() {
                byte[] buf = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        udp.receive(p);
                        // the address this device reaches the asker from is its own
                        DatagramSocket probe = new DatagramSocket();
                        probe.connect(p.getSocketAddress());
                        String ownIP = probe.getLocalAddress().getHostAddress();
                        probe.close();
                        SSPPackage reply = answer(SSPPackage.fromBytes(buf, p.getLength()), ownIP);
                        if (reply != null) {
                            byte[] out = reply.toBytes();
                            udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket s = tcp.accept();
                        daemon(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /** The answer to one request (settings in the body where there are any), or null for none. */
    private static synchronized SSPPackage answer(SSPPackage req, String ownIP) throws IOException {
        SSPPackage reply = new SSPPackage(req.getCommand());
        reply.addParam(SSPPackage.RESULT, SSPPackage.OK);
        switch (req.getCommand()) {
        case SSPPackage.CMD_SEARCH:
        case SSPPackage.CMD_GET_DEVINFO:
            break;
        case SSPPackage.CMD_SET_DEVINFO:
            if (settingsAnswer == ANSWER_NONE) {
                return null;
            }
            if (settingsAnswer == ANSWER_FAIL) {
                reply.addParam(SSPPackage.RESULT, "Failed");
            } else {
                settings = DeviceLocalInfo.fromBytes(req.getBody());
            }
            break;
        case SSPPackage.CMD_SET_WIFI:
            wifiSsid = req.getParam("Ssid");
            wifiPassword = req.getParam("Password");
            break;
        case SSPPackage.CMD_INTERCOM:
            reply.addParam("Intercom", req.getParam("Intercom"));
            return reply;
        case SSPPackage.CMD_AUDIO_DATA:
            audioBytes += req.getBody().length;
            AUDIO_FILE.getParentFile().mkdirs();
            FileOutputStream f = new FileOutputStream(AUDIO_FILE, true);
            f.write(req.getBody());
            f.close();
            return null;
        default:
            return null;
        }
        if (ownIP != null) {
            settings.setDeviceIP(ownIP);
        }
        reply.setBody(settings.toBytes());
        return reply;
    }

    private static void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                SSPPackage reply = answer(SSPPackage.read(in), null);
                if (reply != null) {
                    reply.write(out);
                }
            }
        } catch (IOException e) {
            // the app closed the stream
        }
    }

    private static DeviceLocalInfo defaults() {
        DeviceLocalInfo info = new DeviceLocalInfo(SERIAL);
        info.setDeviceShowCrossTarget((byte) 1);
        info.setDevicePalletteType((byte) 3);
        info.SetCompensition((byte) 50);
        info.setDeviceTiltXThresh((byte) 10);
        info.setDeviceTiltYThresh((byte) -10);
        info.setDeviceLowTemThresh((byte) -20);
        info.setDeviceHighTemThresh((short) 45);
        info.setDeviceLowHumThresh((byte) 20);
        info.setDeviceHighHumThresh((byte) 80);
        return info;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "LanDeviceStandIn");
        t.setDaemon(true);
        t.start();
    }
}
