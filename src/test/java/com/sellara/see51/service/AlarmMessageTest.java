/*
 * Adds one named device to the app's account, feeds two alarm messages through AppData.OnMsgFun,
 * and checks the resulting alarm list and the message connection status. The first pipe-separated
 * field of each message is the device id, which is looked up in the account's device list to find
 * the name.
 */
package com.sellara.see51.service;

import static org.junit.Assert.assertEquals;

import com.sellara.see51.data.AlarmInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceSee51Info;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Alarm messages from the push client reach the account's alarm list. */
@RunWith(RobolectricTestRunner.class)
public class AlarmMessageTest {
    @Test
    public void alarmIsRecordedNewestFirstWithTheDeviceName() {
        AppData app = (AppData) RuntimeEnvironment.getApplication();
        DeviceSee51Info info = new DeviceSee51Info("CAM-7");
        info.setDeviceName("门口");
        Device dev = new Device();
        dev.setSee51Info(info);
        app.getAccountInfo().getDevList().add("CAM-7", dev);

        // An unknown id still produces an alarm, with its name falling back to ipcamera; each new
        // alarm goes to index 0, so the later message is listed first.
        app.OnMsgFun("CAM-7|a|b|c");
        app.OnMsgFun("CAM-X|a|b|c");
        List<AlarmInfo> alarms = app.getAccountInfo().getAlarmList();
        assertEquals(2, alarms.size());
        assertEquals("CAM-X", alarms.get(0).getDeviceId());
        assertEquals("ipcamera", alarms.get(0).getDeviceName());
        assertEquals("CAM-7", alarms.get(1).getDeviceId());
        assertEquals("门口", alarms.get(1).getDeviceName());

        // The value given to OnConnStatus is the one that GetMsgStatus then returns.
        app.OnConnStatus(2);
        assertEquals(2, app.GetMsgStatus());
    }
}
