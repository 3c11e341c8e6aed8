package com.sellara.see51.service;

import android.util.Log;

import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.protocal.SSPPackage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Finds the cameras on the LAN and sends them settings, by UDP datagrams each holding one
 * SSPPackage, to SSPPackage.DEVICE_PORT. Requests go out on a worker thread; answers are read by
 * the receiver thread, which also calls the listener.
 */
public class LocalService implements Runnable {
    private final String TAG = "LocalService";

    public interface OnSetDeviceListener {
        void onSetDeviceSucess(DeviceLocalInfo devInfo);

        void onSetDeviceFailed(DeviceLocalInfo devInfo);
    }

    private volatile DeviceList devicelist;
    private volatile OnSetDeviceListener listener;
    private DatagramSocket socket;
    private ExecutorService sender;
    /** The address each camera last answered from, by serial. */
    private final Map<String, InetAddress> senders = new ConcurrentHashMap<String, InetAddress>();

    public synchronized boolean init(DeviceList list) {
        devicelist = list;
        if (socket != null) {
            return true;
        }
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (IOException e) {
            Log.e(TAG, "init", e);
            return false;
        }
        sender = Executors.newSingleThreadExecutor();
        new Thread(this, TAG).start();
        return true;
    }

    public synchronized void release() {
        if (socket != null) {
            socket.close();
            sender.shutdown();
            socket = null;
        }
    }

    public void setListener(OnSetDeviceListener l) {
        listener = l;
    }

    /** Asks every camera on the LAN to answer with its info. */
    public void search() {
        send(new SSPPackage(SSPPackage.CMD_SEARCH), null);
    }

    /** Asks that one camera to answer. */
    public void search3g(DeviceLocalInfo info) {
        send(new SSPPackage(SSPPackage.CMD_SEARCH), senders.get(info.getCamSerial()));
    }

    public void setDeviceParam(DeviceLocalInfo info) {
        SSPPackage pack = new SSPPackage(SSPPackage.CMD_SET_DEVINFO);
        pack.setBody(info.toBytes());
        send(pack, senders.get(info.getCamSerial()));
    }

    /** Gives the camera on this network (its own access point) the home network to join. */
    public void setDeviceWifi(String ssid, String password) {
        SSPPackage pack = new SSPPackage(SSPPackage.CMD_SET_WIFI);
        pack.addParam("Ssid", ssid);
        pack.addParam("Password", password);
        send(pack, null);
    }

    /** A null address sends to the LAN broadcast address. */
    private synchronized void send(SSPPackage pack, final InetAddress addr) {
        if (socket == null) {
            return;
        }
        final DatagramSocket s = socket;
        final byte[] buf = pack.toBytes();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress to = addr != null ? addr
                            : InetAddress.getByName(System.getProperty("see51.lanHost", "255.255.255.255"));
                    s.send(new DatagramPacket(buf, buf.length, to, SSPPackage.DEVICE_PORT));
                } catch (IOException e) {
                    Log.e(TAG, "send", e);
                }
            }
        });
    }

    @Override
    public void run() {
        DatagramSocket s = socket;
        byte[] buf = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                s.receive(packet);
                SSPPackage pack = SSPPackage.fromBytes(buf, packet.getLength());
                DeviceLocalInfo info = DeviceLocalInfo.fromBytes(pack.getBody());
                senders.put(info.getCamSerial(), packet.getAddress());
                OnSetDeviceListener l = listener;
                if (pack.getCommand() == SSPPackage.CMD_SEARCH) {
                    addDevice(info, packet.getSocketAddress());
                } else if (l != null) {
                    if (pack.isOK()) {
                        l.onSetDeviceSucess(info);
                    } else {
                        l.onSetDeviceFailed(info);
                    }
                }
            } catch (IOException e) {
                if (!s.isClosed()) {
                    Log.e(TAG, "receive", e);
                }
            }
        }
    }

    /** A camera already in the list (same serial) is updated, else it is added. */
    private void addDevice(DeviceLocalInfo info, SocketAddress addr) {
        DeviceList list = devicelist;
        synchronized (list) {
            Device dev = list.getDevice(info.getCamSerial());
            if (dev == null) {
                dev = new Device();
                dev.setLocalInfo(info, addr);
                list.add(info.getCamSerial(), dev);
            } else {
                dev.setLocalInfo(info, addr);
            }
        }
    }
}
