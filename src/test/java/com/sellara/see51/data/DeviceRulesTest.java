/*
 * Exercises the data model directly, without servers. GvapXmlParser2 parses device XML into a
 * DeviceTree, and the tests read lists back from the tree. They also cover AccountInfo's lists,
 * alarms and serialization, how Device picks its play URL, and how DVRLocalInfo reads a byte
 * buffer. Each test builds its input inline and checks results through the getters the app itself
 * uses.
 */
package com.sellara.see51.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sellara.see51.protocal.GvapXmlParser2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules the GVAP jobs rest on: parsing into the tree, the tree's lists, accounts, devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {

    /**
     * One dev element named n-<id>, with type 1, the given group and play URL u0. This lets a
     * later status update show whether the URL changed.
     */
    private static String dev(String id, String group) {
        return "<dev id=\"" + id + "\"><name>n-" + id + "</name><type>1</type><group>" + group + "</group><url>u0</url></dev>";
    }

    @Test
    public void xmlIntoTree() {
        DeviceTree tree = new DeviceTree();
        // The groups form the chain 0 to g1 to g2, plus g9, whose parent "gone" does not exist. d1
        // sits in g2, d2 at the top and d3 in a group that does not exist.
        GvapXmlParser2.parseDevInfo("<dev-info><group id=\"g1\" name=\"a\" username=\"u\" parent=\"0\"/>"
                + "<group id=\"g2\" name=\"b\" username=\"u\" parent=\"g1\"/><group id=\"g9\" name=\"c\" username=\"u\" parent=\"gone\"/>"
                + dev("d1", "g2") + dev("d2", "0") + dev("d3", "nowhere") + "</dev-info>", tree);
        DeviceList top = new DeviceList(), g1 = new DeviceList(), g2 = new DeviceList();
        tree.GetDeviceList("", top);
        tree.GetDeviceList("g1", g1);
        tree.GetDeviceList("g2", g2);
        assertEquals("n-d2", top.getDevice("d2").getSee51Info().getDeviceName());
        // A device whose group is unknown does not appear at the top level.
        assertNull(top.getDevice("d3"));
        ArrayList<String> groups = new ArrayList<String>();
        for (java.util.Iterator<Group> it = top.getIteratorGroup(); it.hasNext();)
            groups.add(it.next().getGroupID());
        groups.sort(null);
        // g9, with an unknown parent, is listed at the top beside g1. The IDs are sorted because
        // the iterator's order is not relied on.
        assertEquals(Arrays.asList("g1", "g9"), groups);
        // g1's list holds g2 as a group carrying its one device, d1.
        Group sub = g1.getIteratorGroup().next();
        assertEquals("g2", sub.getGroupID());
        assertEquals(1, sub.getDevCount());
        assertEquals("g1", tree.GetParentId("g2"));

        // a status reaches the device two levels down; a bad status ends the update but keeps what came before
        ArrayList<String> seen = new ArrayList<String>();
        GvapXmlParser2.parseDevUpdateInfo("<dev-status><dev id=\"d1\" status=\"1\" url=\"u1\"/><dev id=\"d2\" status=\"x\" url=\"u2\"/>"
                + "<dev id=\"d2\" status=\"1\" url=\"u3\"/></dev-status>", tree, seen);
        // Only d1 is reported: the update stops at d2's status "x" before its later, valid entry.
        assertEquals(Arrays.asList("d1"), seen);
        assertEquals(1, g2.getDevice("d1").getSee51Info().getStatus());
        assertEquals("u1", g2.getDevice("d1").getPlayURL());
        // d2 keeps its first URL, u0, so the valid d2 entry after the bad one was never applied.
        assertEquals("u0", top.getDevice("d2").getPlayURL());
    }

    @Test
    public void accountListsAndAlarms() throws Exception {
        AccountInfo acc = new AccountInfo("u", "p");
        // A new account's current list is its top-level device list.
        assertSame(acc.getDevList(), acc.getCurrentList());
        Group g = new Group("g1");
        acc.addList(g, "g0");
        DeviceList first = acc.getDevList("g1");
        // Adding the same group again under another parent keeps the first list and its
        // grandparent "g0".
        acc.addList(g, "other");
        assertSame(first, acc.getDevList("g1"));
        assertSame(g, first.getParent_group());
        assertEquals("g0", first.getGrandParent_group());
        assertNull(acc.getDevList("g2"));

        // The alarm list is null until the first alarm is added.
        assertNull(acc.getAlarmList());
        AlarmInfo a1 = new AlarmInfo("d1", "n", "1", "2", "3", ""), a2 = new AlarmInfo("d2", "n", "1", "2", "3", "");
        acc.addAlarmInfo(a1);
        acc.addAlarmInfo(a2);
        // Alarms come back newest first.
        assertEquals(Arrays.asList(a2, a1), acc.getAlarmList());

        // an account keeps its tree when serialized; the server's XML may come indented
        GvapXmlParser2.parseDevInfo("<dev-info>\n " + dev("d1", "0").replace("><", ">\n  <") + "\n</dev-info>", acc.GetDeviceTree());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(acc);
        // A round trip through Java serialization yields a separate account, and its tree still
        // gives the parsed device.
        AccountInfo copy = (AccountInfo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        DeviceList top = new DeviceList();
        copy.GetDeviceTree().GetDeviceList("", top);
        assertEquals("n-d1", top.getDevice("d1").getSee51Info().getDeviceName());
    }

    @Test
    public void deviceAddressesAndDvr() {
        Device dev = new Device();
        DeviceSee51Info see51 = new DeviceSee51Info("d1");
        see51.setDataURL("remote-url");
        dev.setSee51Info(see51);
        DeviceLocalInfo local = new DeviceLocalInfo("CAM1");
        local.setDeviceIP("eth0 192.168.1.30");
        local.setWiFiIP("192.168.1.31");
        // With both infos set, the ID comes from the local camera serial, but the play URL comes
        // from the remote data URL.
        dev.setLocalInfo(local, new InetSocketAddress("192.168.1.31", 0));
        assertEquals("CAM1", dev.getID());
        assertEquals("remote-url", dev.getPlayURL());

        Device lan = new Device();
        lan.setLocalInfo(local, new InetSocketAddress("192.168.1.31", 0));
        // Without remote info, a source address equal to the Wi-Fi IP gives that IP as the URL.
        assertEquals("192.168.1.31", lan.getPlayURL());
        lan.setLocalInfo(local, new InetSocketAddress("192.168.7.7", 0));
        assertEquals("192.168.1.30", lan.getPlayURL());

        // Six ints are written little-endian, then the buffer is handed over set to big-endian.
        // The values still come back as written, so DVRLocalInfo reads them little-endian whatever
        // order the buffer carries.
        ByteBuffer buf = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : new int[] { 16, 1, 0, 1, 0, 300 })
            buf.putInt(v);
        buf.flip();
        DVRLocalInfo dvr = new DVRLocalInfo(buf.order(ByteOrder.BIG_ENDIAN));
        assertEquals(16, dvr.getMaxChar());
        assertEquals(1, dvr.getChStatus3());
        assertEquals(300, dvr.getChStatus5());
    }
}
