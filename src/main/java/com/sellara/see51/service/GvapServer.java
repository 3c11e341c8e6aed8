/*
 * Runs one TCP connection that carries GVAP frames. sendPackage numbers each request and queues
 * it. checkSendList moves queued requests into the wait maps and writes them. receiveGvapFrame
 * matches each reply to its request by cseq and raises REQUEST_OK or REQUEST_FAILED. checkTimeout
 * raises REQUEST_TIMEOUT for requests left unanswered too long, and checkHearBeat sends a
 * heartbeat after a quiet spell. open must register the channel with the caller's selector,
 * attaching this server, before any reads or writes happen.
 */
package com.sellara.see51.service;

import com.baidu.mapapi.overlayutil.SharedPreferencesUtil;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connection to a GVAP server. Requests are queued by any thread and written, answered and
 * timed out on the GVAPService run thread.
 */
public class GvapServer {
    /**
     * Hosts tried in order by open when no stored address is long enough to use.
     */
    private final String[] addrs;
    private final int port;
    private volatile SocketChannel channel;
    private final List<GvapEvent.GvapEventListener> listeners = new CopyOnWriteArrayList<GvapEvent.GvapEventListener>();
    private final LinkedList<GvapPackage> sendList = new LinkedList<GvapPackage>();
    /**
     * Requests written but not yet answered, keyed by cseq; sentAt holds their write times under
     * the same waitList lock, and entries are added and removed in pairs.
     */
    private final Map<Integer, GvapPackage> waitList = new LinkedHashMap<Integer, GvapPackage>();
    private final Map<Integer, Long> sentAt = new LinkedHashMap<Integer, Long>();
    /**
     * Between calls this stays in write mode; receiveGvapFrame doubles it when it fills with an
     * incomplete frame.
     */
    private ByteBuffer receive = ByteBuffer.allocate(16 * 1024);
    private int cseq;
    private int request_timeout = 8;
    /**
     * Seconds without a write before a heartbeat is sent; zero or less turns heartbeats off.
     */
    private int hbExpire = 30;
    private long lastSend;

    public GvapServer(String[] addrs, int port) {
        this.addrs = addrs;
        this.port = port;
    }

    public void setRequest_timeout(int seconds) {
        request_timeout = seconds;
    }

    public void setHbEXpire(int seconds) {
        hbExpire = seconds;
    }

    public boolean isConnect() {
        SocketChannel sc = channel;
        return sc != null && sc.isConnected();
    }

    /** Connects to the address chosen in AboutActivity, else to each of addrs in turn. */
    public boolean open(Selector selector, int serverType) {
        String chosen = SharedPreferencesUtil.GetRegisterip(AppData.mcontext);
        // A stored value shorter than seven characters falls back to addrs.
        String[] hosts = chosen.length() >= 7 ? new String[] { chosen } : addrs;
        for (String host : hosts) {
            SocketChannel sc = null;
            try {
                sc = SocketChannel.open();
                // The connect blocks for up to CONNECT_TIMEOUT seconds; only afterwards is the
                // channel made non-blocking, which the selector registration requires.
                sc.socket().connect(new InetSocketAddress(host, port), GVAPService.CONNECT_TIMEOUT * 1000);
                sc.configureBlocking(false);
                sc.register(selector, SelectionKey.OP_READ, this);
                // Drops bytes left over from an earlier connection so the first frame is parsed
                // from a clean buffer.
                receive.clear();
                lastSend = System.currentTimeMillis();
                // Published last, so isConnect only reports true for a channel that is already
                // registered.
                channel = sc;
                return true;
            } catch (IOException e) {
                try {
                    if (sc != null)
                        sc.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    public void close() {
        SocketChannel sc = channel;
        channel = null;
        if (sc != null) {
            try {
                sc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void resetReceive() {
        receive.clear();
    }

    /** Queues the package with a new cseq; without bRestart it is refused while disconnected. */
    public boolean sendPackage(GvapPackage pkg, boolean bRestart) {
        // With bRestart set, a request queues even while disconnected and is written by the first
        // checkSendList after the next open.
        if (!bRestart && !isConnect())
            return false;
        synchronized (sendList) {
            pkg.setCseq(++cseq);
            sendList.add(pkg);
        }
        return true;
    }

    public void clearpreSendList() {
        synchronized (sendList) {
            sendList.clear();
        }
    }

    public void checkSendList() {
        SocketChannel sc = channel;
        if (sc == null)
            return;
        while (true) {
            GvapPackage pkg;
            synchronized (sendList) {
                pkg = sendList.poll();
            }
            if (pkg == null)
                return;
            synchronized (waitList) {
                // The request is registered before it is written, so if the write fails it still
                // times out later through checkTimeout.
                waitList.put(pkg.getCseq(), pkg);
                sentAt.put(pkg.getCseq(), System.currentTimeMillis());
            }
            try {
                ByteBuffer out = ByteBuffer.wrap(pkg.write());
                // A non-blocking write may be partial, so this loops until every byte has gone
                // out.
                while (out.hasRemaining())
                    sc.write(out);
                lastSend = System.currentTimeMillis();
            } catch (IOException e) {
                close();
                raise(GvapEvent.CONNECTION_RESET, null, null);
                return;
            }
        }
    }

    public void checkHearBeat() {
        // With hbExpire 30, a heartbeat goes out once 30000 ms have passed since the last write;
        // it is tracked like any other request.
        if (hbExpire > 0 && isConnect() && System.currentTimeMillis() - lastSend >= hbExpire * 1000L) {
            sendPackage(new GvapPackage(GvapCommand.CMD_HEARTBEAT), false);
            checkSendList();
        }
    }

    public void checkTimeout() {
        // With a timeout of 8 at time 100000 ms, requests written before 92000 ms expire.
        long expired = System.currentTimeMillis() - request_timeout * 1000L;
        while (true) {
            GvapPackage request = null;
            // Each pass takes out only one expired request and raises its event outside the lock,
            // so listeners may queue new requests without deadlock.
            synchronized (waitList) {
                Iterator<Map.Entry<Integer, Long>> it = sentAt.entrySet().iterator();
                while (it.hasNext() && request == null) {
                    Map.Entry<Integer, Long> e = it.next();
                    if (e.getValue() < expired) {
                        it.remove();
                        request = waitList.remove(e.getKey());
                    }
                }
            }
            if (request == null)
                return;
            raise(GvapEvent.REQUEST_TIMEOUT, request.getCommand(), request);
        }
    }

    /** Reads what has arrived and raises an event for each whole reply; a closed connection raises CONNECTION_RESET. */
    public void receiveGvapFrame(SocketChannel sc) throws IOException {
        // A full buffer means the pending frame is longer than the buffer; for example, 16 KiB
        // grows to 32 KiB and keeps the bytes already read.
        if (!receive.hasRemaining()) {
            ByteBuffer bigger = ByteBuffer.allocate(receive.capacity() * 2);
            receive.flip();
            receive = bigger.put(receive);
        }
        // A read of -1 means the peer closed the connection.
        if (sc.read(receive) < 0) {
            close();
            raise(GvapEvent.CONNECTION_RESET, null, null);
            return;
        }
        receive.flip();
        GvapPackage reply;
        while ((reply = GvapPackage.read(receive)) != null) {
            GvapPackage request;
            synchronized (waitList) {
                // A reply whose cseq is not waiting, for example one that already timed out,
                // raises no event.
                request = waitList.remove(reply.getCseq());
                sentAt.remove(reply.getCseq());
            }
            if (request != null)
                raise(reply.getStatus() == GvapPackage.OK ? GvapEvent.REQUEST_OK : GvapEvent.REQUEST_FAILED,
                        request.getCommand(), reply);
        }
        // Moves any partial frame to the front and returns the buffer to write mode for the next
        // read.
        receive.compact();
    }

    /**
     * Events are shared enum constants, so each raise overwrites commandID and attachment;
     * listeners must read them before the next event is raised.
     */
    private void raise(GvapEvent event, GvapCommand command, Object attachment) {
        event.setCommandID(command);
        event.attach(attachment);
        onGvapEvent(event);
    }

    public void onGvapEvent(GvapEvent event) {
        for (GvapEvent.GvapEventListener l : listeners)
            l.onGvapEvent(event);
    }

    public void addGvapEventListener(GvapEvent.GvapEventListener l) {
        listeners.add(l);
    }

    public void removeGvapEventListener(GvapEvent.GvapEventListener l) {
        listeners.remove(l);
    }

    public void removeGvapEventListenerAll() {
        listeners.clear();
    }
}
