/*
 * Drives each GVAPService request from a live MainActivity and checks both the event it raises and
 * what GvapStandIn records. setUp starts StandIns, builds the activity, marks the network as up
 * and registers a listener that queues each event with its command id and attachment; answer
 * drains that queue until the matching reply arrives. Accounts come from account, which registers
 * the user and binds devices before any login, so calls must run in order: login after account,
 * and list or GPS queries after login.
 */
package com.sellara.see51.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceSee51Info;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sellara.see51.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.GvapStandIn;
import standin.StandIns;

/** The GVAP jobs, through GVAPService as MainActivity and AppData start it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class GvapJobsTest {
    /**
     * Query window for the GPS test; both ends are passed unchanged to getGpsInfo.
     */
    private static final String FROM = "2024-05-01 00:00:00", TO = "2024-05-01 23:59:59";
    /**
     * Filled by the listener and drained by answer; as a blocking queue it lets answer wait for
     * events that arrive on another thread. Each entry holds the event, its command id and its
     * attachment.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    private ActivityController<MainActivity> main;
    private AppData app;
    private GVAPService gvap;

    @Before
    public void setUp() {
        StandIns.startAll();
        // setup runs the activity through create, start and resume before its application and
        // service are read.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        app = (AppData) main.get().getApplication();
        app.setNetStatus(true);
        gvap = app.getGVAPService();
        gvap.addGvapEventListener(new GvapEvent.GvapEventListener() {
            @Override
            public void onGvapEvent(GvapEvent event) {
                events.add(new Object[] { event, event.getCommandID(), event.getAttachment() });
            }
        });
    }

    @After
    public void tearDown() {
        // Destroys the activity and releases the app's services, so the next test starts from a
        // new setUp.
        main.destroy();
        app.release();
    }

    /** Waits for the answer to cmd and checks its kind. */
    private GvapPackage answer(GvapCommand cmd, GvapEvent kind) throws InterruptedException {
        // All polls share one 15 s deadline; once it has passed, poll gets a non-positive wait and
        // returns null at once if the queue is empty, and assertNotNull then fails with the
        // command's name.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Object[] e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no answer to " + cmd, e);
            // A null cmd waits for the HTTP device-list event; otherwise the command id must
            // match, and HTTP device-list events are skipped. Any other event is dropped from the
            // queue and the loop polls again.
            if (cmd == null ? e[0] == GvapEvent.HTTP_DEVLIST : e[1] == cmd && e[0] != GvapEvent.HTTP_DEVLIST) {
                assertEquals(cmd + "", kind, e[0]);
                // The attachment is returned only when it is a GvapPackage, so callers can read
                // its body or params; otherwise the result is null.
                return e[2] instanceof GvapPackage ? (GvapPackage) e[2] : null;
            }
        }
    }

    private AccountInfo account(String name, String... devices) throws InterruptedException {
        AccountInfo acc = new AccountInfo(name, "pw-" + name, name + "@mail.example");
        gvap.register(acc);
        answer(GvapCommand.CMD_REGISTER, GvapEvent.REQUEST_OK);
        for (String id : devices) {
            // Each device is bound with manBind and the argument 1, and its reply is awaited
            // before the next bind starts.
            gvap.manBind(acc, "1", id);
            answer(GvapCommand.CMD_BIND, GvapEvent.REQUEST_OK);
        }
        // The account becomes the app's current one only after registration and every bind have
        // succeeded.
        app.setAccountInfo(acc);
        return acc;
    }

    /**
     * Logs in and asserts the kind of reply; callers pass REQUEST_FAILED when they expect the
     * credentials to be refused.
     */
    private void login(AccountInfo acc, GvapEvent kind) throws InterruptedException {
        gvap.login(acc);
        answer(GvapCommand.CMD_LOGIN, kind);
    }

    @Test
    public void registerTwiceFails() throws Exception {
        account("ann");
        assertEquals("ann@mail.example", GvapStandIn.email("ann"));
        // Same name with a different password: the second registration is refused.
        gvap.register(new AccountInfo("ann", "other", ""));
        answer(GvapCommand.CMD_REGISTER, GvapEvent.REQUEST_FAILED);
    }

    @Test
    public void loginHeartbeatLogout() throws Exception {
        AccountInfo bob = account("bob");
        // The two-argument AccountInfo is enough for a login; its wrong password must fail before
        // the real login.
        login(new AccountInfo("bob", "wrong"), GvapEvent.REQUEST_FAILED);
        login(bob, GvapEvent.REQUEST_OK);
        assertEquals(1, GvapStandIn.sessions("bob"));
        int beats = GvapStandIn.heartbeats.get();
        // Shrinks the idle limit to 3 s and passes 1 to setHeartBeat_expire, then waits 5 s, so
        // the session survives only if heartbeats arrive in between. finally restores 90 s because
        // idleMillis is static and would otherwise shorten sessions in later tests.
        GvapStandIn.idleMillis = 3000;
        try {
            gvap.setHeartBeat_expire(1);
            Thread.sleep(5000);
        } finally {
            GvapStandIn.idleMillis = 90000;
        }
        // There must be more heartbeats than before the wait, and still exactly one session.
        assertTrue(GvapStandIn.heartbeats.get() > beats);
        assertEquals(1, GvapStandIn.sessions("bob"));
        // Logout is checked by polling for up to 30 x 100 ms until the session count drops to
        // zero.
        gvap.logout();
        for (int i = 0; i < 30 && GvapStandIn.sessions("bob") > 0; i++)
            Thread.sleep(100);
        assertEquals(0, GvapStandIn.sessions("bob"));
    }

    @Test
    public void changePasswordAndEmail() throws Exception {
        AccountInfo cat = account("cat");
        gvap.changePassword(cat, "new-pw");
        answer(GvapCommand.CMD_UPDATE_USERINFO, GvapEvent.REQUEST_OK);
        // The email change authenticates with the new password, because the old one stops working
        // after changePassword.
        gvap.changeEmail(new AccountInfo("cat", "new-pw"), "cat@new.example");
        answer(GvapCommand.CMD_UPDATE_USERINFO, GvapEvent.REQUEST_OK);
        assertEquals("cat@new.example", GvapStandIn.email("cat"));
        // The old credentials now fail and only the new password logs in.
        login(cat, GvapEvent.REQUEST_FAILED);
        login(new AccountInfo("cat", "new-pw"), GvapEvent.REQUEST_OK);
    }

    @Test
    public void deviceLists() throws Exception {
        // Three bound devices, which GvapStandIn arranges into groups: g1 comes first and d8100002
        // sits in g2.
        AccountInfo dan = account("dan", "d8100001", "d8100002", "d8100003");
        login(dan, GvapEvent.REQUEST_OK);
        DeviceList top = dan.getDevList();
        // The device list is answered through HTTP_DEVLIST rather than a command reply, so answer
        // is called with null; afterwards d8100003 has status 1.
        gvap.getDeviceList();
        answer(null, GvapEvent.HTTP_DEVLIST);
        assertEquals(1, top.getDevice("d8100003").getSee51Info().getStatus());
        assertEquals("g1", top.getIteratorGroup().next().getGroupID());
        DeviceList g2 = new DeviceList();
        dan.GetDeviceTree().GetDeviceList("g2", g2);
        assertEquals("库房", g2.getDevice("d8100002").getSee51Info().getDeviceName());

        // getAllDev sets d8100003 back to status 0 and getAllOnline restores it to 1, so the
        // online state comes from the second call.
        gvap.getAllDev();
        answer(GvapCommand.CMD_GET_ALLDEV, GvapEvent.REQUEST_OK);
        assertEquals(0, top.getDevice("d8100003").getSee51Info().getStatus());
        gvap.getAllOnline();
        answer(GvapCommand.CMD_GET_AllOnlineDev, GvapEvent.REQUEST_OK);
        assertEquals(1, top.getDevice("d8100003").getSee51Info().getStatus());
        // The body of the status reply carries d8100003 with status 1 as an attribute pair.
        gvap.getDeviceStatus(top);
        assertTrue(answer(GvapCommand.CMD_GET_DEVSTATUS, GvapEvent.REQUEST_OK).getBody().contains("id=\"d8100003\" status=\"1\""));

        // Device info lists d8100003 but not d8100001; group info comes back under the same
        // CMD_GET_DEVINFO id, with group g2 containing d8100001 and not d8100003.
        gvap.getDeviceInfo(top);
        String info = answer(GvapCommand.CMD_GET_DEVINFO, GvapEvent.REQUEST_OK).getBody();
        assertTrue(info.contains("<dev id=\"d8100003\">") && !info.contains("d8100001"));
        gvap.getGroupInfo(top);
        info = answer(GvapCommand.CMD_GET_DEVINFO, GvapEvent.REQUEST_OK).getBody();
        assertTrue(info.contains("<group id=\"g2\"") && info.contains("d8100001") && !info.contains("d8100003"));
        // The public list and the versions query need no device list; the versions reply must
        // carry a devlist-version param.
        gvap.getPublicList();
        assertTrue(answer(GvapCommand.CMD_GET_PUBLIST, GvapEvent.REQUEST_OK).getBody().contains("p9100001"));
        gvap.getVersions();
        assertNotNull(answer(GvapCommand.CMD_GET_VERSIONS, GvapEvent.REQUEST_OK).getParam("devlist-version"));
    }

    @Test
    public void bindUnbindRenameLocate() throws Exception {
        // eve starts out owning d8100002; a Device that holds only a See51 info with that id is
        // enough for unbind.
        AccountInfo eve = account("eve", "d8100002");
        Device dev = new Device();
        dev.setSee51Info(new DeviceSee51Info("d8100002"));
        gvap.unbind(eve, dev);
        answer(GvapCommand.CMD_UNBIND, GvapEvent.REQUEST_OK);
        // A second unbind fails because the binding is already gone; a plain bind then restores
        // it.
        gvap.unbind(eve, dev);
        answer(GvapCommand.CMD_UNBIND, GvapEvent.REQUEST_FAILED);
        gvap.bind(eve, "d8100002");
        answer(GvapCommand.CMD_BIND, GvapEvent.REQUEST_OK);

        AccountInfo fay = account("fay");
        // While eve holds the device, fay's plain bind fails, but manBind with 1 succeeds and
        // moves ownership to fay, as the owner check below confirms.
        gvap.bind(fay, "d8100002");
        answer(GvapCommand.CMD_BIND, GvapEvent.REQUEST_FAILED);
        gvap.manBind(fay, "1", "d8100002");
        answer(GvapCommand.CMD_BIND, GvapEvent.REQUEST_OK);
        // After the move only fay can rename the device; eve's attempt fails.
        gvap.changeDevName("d8100002", "新名", eve);
        answer(GvapCommand.CMD_UPDATE_DEVINFO, GvapEvent.REQUEST_FAILED);
        gvap.changeDevName("d8100002", "新名", fay);
        answer(GvapCommand.CMD_UPDATE_DEVINFO, GvapEvent.REQUEST_OK);
        // A wrong password fails the location change; the accepted string is stored in the
        // device's remark2.
        gvap.setLocation("d8100002", "0.0,0.0", new AccountInfo("fay", "wrong"));
        answer(GvapCommand.CMD_UPDATE_DEVINFO, GvapEvent.REQUEST_FAILED);
        gvap.setLocation("d8100002", "113.95,22.54", fay);
        answer(GvapCommand.CMD_UPDATE_DEVINFO, GvapEvent.REQUEST_OK);
        assertEquals("fay", GvapStandIn.device("d8100002").owner);
        assertEquals("113.95,22.54", GvapStandIn.device("d8100002").remark2);

        // The new name shows in fay's device tree only after a login and a getAllDev have
        // refreshed it.
        login(fay, GvapEvent.REQUEST_OK);
        gvap.getAllDev();
        answer(GvapCommand.CMD_GET_ALLDEV, GvapEvent.REQUEST_OK);
        DeviceList g2 = new DeviceList();
        fay.GetDeviceTree().GetDeviceList("g2", g2);
        assertEquals("新名", g2.getDevice("d8100002").getSee51Info().getDeviceName());
    }

    @Test
    public void gpsInTimeRange() throws Exception {
        AccountInfo gus = account("gus", "d8100003", "d8100004");
        login(gus, GvapEvent.REQUEST_OK);
        // Counts gps elements by splitting the body on the element's opening text and subtracting
        // one; a single device queried directly has one point in the window.
        gvap.getGpsInfo("d8100004", FROM, TO);
        assertEquals(1, answer(GvapCommand.CMD_GET_GPS, GvapEvent.REQUEST_OK).getBody().split("<gps ").length - 1);
        // getAllDev followed by getAllOnline sets each device's online status, and the list query
        // below depends on that status.
        gvap.getAllDev();
        answer(GvapCommand.CMD_GET_ALLDEV, GvapEvent.REQUEST_OK);
        gvap.getAllOnline();
        answer(GvapCommand.CMD_GET_AllOnlineDev, GvapEvent.REQUEST_OK);
        // only d8100003 is online: its two points of May 1st, not the one of May 2nd
        gvap.getGpsInfo(gus.getDevList(), FROM, TO);
        // Two points are expected, one of them at 09:30:00, and nothing for d8100004.
        String body = answer(GvapCommand.CMD_GET_GPS, GvapEvent.REQUEST_OK).getBody();
        assertEquals(2, body.split("<gps ").length - 1);
        assertTrue(body.contains("09:30:00") && !body.contains("d8100004"));
    }
}
