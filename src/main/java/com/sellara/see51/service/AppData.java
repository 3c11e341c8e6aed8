/*
 * Holds app-wide state for the process: onCreate builds a guest account, the public and local
 * device lists and the GVAP and local services, and init() later starts those services. Cloud
 * messages arrive through the IMsgListener callbacks, where each pipe-separated message becomes an
 * AlarmInfo on the current account and connection status is stored for GetMsgStatus. The TUTK IOTC
 * and AV layers are brought up by tutkinit and torn down by tutkuninit. Activities are tracked
 * through weak references so they can be finished in bulk, per-group device lists are kept in a
 * map, and at most one remote streamer is held at a time.
 */
package com.sellara.see51.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.api.m51c.cloud.IMsgListener;
import com.api.m51c.cloud.MsgJni;
import com.fgcms.cmsqr.R;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.AlarmInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.Group;
import com.sellara.see51.data.database.bean.DeviceGps;
import com.sellara.see51.media.RemoteInteractionStreamer;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xutils.x;

public class AppData extends Application implements IMsgListener {
    public DeviceList devicelist;
    public static boolean isSetWifi = false;
    /**
     * Set to the application instance in onCreate, so it is null until onCreate has run.
     */
    public static Context mcontext;
    public ArrayList<DeviceGps> devGps;
    public ArrayList<HashMap<String, Object>> gpsList;

    public int GetMsgHandle() {
        return m_nMsgHandle;
    }

    public void SetMsgHandle(int i) {
        m_nMsgHandle = i;
    }

    /**
     * Holds the last value passed to OnConnStatus, and 0 before any callback.
     */
    public int GetMsgStatus() {
        return msgstatus;
    }

    @Override
    public void OnMsgFun(String s) {
        // The pipe is escaped because split takes a regex, where a bare | means alternation. The
        // message needs at least four fields, or the indexing below throws.
        String[] sArrays = s.split("\\|");
        String deviceid = sArrays[0];
        Device mdevice = getAccountInfo().getDevList().getDevice(deviceid);
        String devName = "ipcamera";
        String dataurl = "";
        // An unknown device id still yields an alarm, named "ipcamera" and with an empty URL.
        if (mdevice != null) {
            devName = mdevice.getSee51Info().getDeviceName();
            dataurl = mdevice.getPlayURL();
        }
        // Fields are passed out of order: "D1|a|b|c" gives AlarmInfo("D1", name, "b", "a", "c",
        // url).
        AlarmInfo alarmInfo = new AlarmInfo(
                deviceid,
                devName,
                sArrays[2],
                sArrays[1],
                sArrays[3],
                dataurl);
        getAccountInfo().addAlarmInfo(alarmInfo);
    }

    @Override
    public void OnConnStatus(int status) {
        msgstatus = status;
        Log.d("Status:", "：" + status);
    }

    public ArrayList<DeviceGps> getDevGps() {
        // Created lazily, so after setDevGps(null) the next call returns a new empty list.
        if (devGps == null)
            devGps = new ArrayList<DeviceGps>();
        return devGps;
    }

    public void setDevGps(ArrayList<DeviceGps> devGps) {
        this.devGps = devGps;
    }

    /**
     * No lazy creation here: this returns null until setGpsList is called.
     */
    public ArrayList<HashMap<String, Object>> getGpsList() {
        return gpsList;
    }

    public void setGpsList(ArrayList<HashMap<String, Object>> gpsList) {
        this.gpsList = gpsList;
    }

    private int m_nMsgHandle = 0;
    private boolean reLogin = false;
    private DeviceList pubList;
    private DeviceList localList;
    private GVAPService gvapService;
    private LocalService localService;
    /**
     * Maps a group ID to its device list. It is wrapped as synchronized because lookups can run
     * alongside addPubList.
     */
    private Map<String, DeviceList> mapGroPublist;
    /**
     * Stays null when external storage was not mounted during onCreate; otherwise it ends with a
     * separator.
     */
    private static  String wokringPath;
    private AccountInfo userAccount;
    int msgstatus = 0;
    private RemoteInteractionStreamer gRemoteStreamer;
    /**
     * Weak references let finished activities be collected while still listed.
     */
    private List<WeakReference<Activity>>  guideActivityList = new LinkedList<WeakReference<Activity>>();
    private List<WeakReference<Activity>>  ActivityUIList = new LinkedList<WeakReference<Activity>>();

    @Override
    public void onCreate() {
        super.onCreate();
        mcontext = this;
        userAccount = new AccountInfo("guest", "guest");
        pubList = new DeviceList();
        localList = new DeviceList();
        gvapService = new GVAPService();
        localService = new LocalService();
        x.Ext.init(this);
        mapGroPublist = Collections.synchronizedMap(new HashMap<String, DeviceList>());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File SDFile = Environment.getExternalStorageDirectory();
            // Gives the storage root, then the app_name string, then a trailing separator.
            wokringPath= SDFile.getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator;
        }
        new MsgJni();
    }

    public int tutkinit()
    {
        int ret = IOTCAPIs.IOTC_Initialize(0, "m1.iotcplatform.com", "m2.iotcplatform.com", "m4.iotcplatform.com", "m5.iotcplatform.com");
        System.out.printf("IOTC_Initialize() ret = %d\n", ret);
        // ALREADY_INITIALIZED counts as success, so a repeated call still reaches avInitialize.
        // Any other error returns -1 without initializing AV.
        if(ret != IOTCAPIs.IOTC_ER_NoERROR && ret != IOTCAPIs.IOTC_ER_ALREADY_INITIALIZED)
        {
            System.out.printf("IOTCAPIs_Device exit...!!\n");
            return -1;
        }
        // Passes 32, and the AV result becomes the return value.
        ret = AVAPIs.avInitialize(2*16);
        return ret;
    }

    public int tutkuninit()
    {
        // Tears down AV before IOTC, the reverse of tutkinit, and reports 1 regardless of outcome.
        AVAPIs.avDeInitialize();
        IOTCAPIs.IOTC_DeInitialize();
        return 1;
    }

    public void createGVAPService(){
        // Replaces the instance that init, release and setNetStatus act on.
        gvapService = new GVAPService();
    }

    public void setNetStatus(boolean bNet) {
        // Does nothing if no service exists.
        if (gvapService != null)
            gvapService.bNetStatus = bNet;
    }

    public boolean init() {
        // The local service must be handed localList before GVAP starts; this method always
        // reports true.
        localService.init(localList);
        gvapService.init();
        gvapService.start();

        return true;
    }

    public boolean initLocalService() {
        // Swaps in a fresh list, so earlier local entries are dropped and getLocalList returns the
        // new object. It always returns false.
        localList = new DeviceList();
        localService.init(localList);
        return false;
    }

    public void release() {
        localService.release();
        gvapService.release();
    }

    public DeviceList getPublicList() {
        return pubList;
    }

    public DeviceList getLocalList() {
        return localList;
    }

    public GVAPService getGVAPService() {
        return gvapService;
    }

    public AccountInfo getAccountInfo() {
        return userAccount;
    }

    public static String getWokringPath(){
        return wokringPath;
    }

    public void setAccountInfo(AccountInfo account) {
        userAccount = account;
    }

    public LocalService getLocalService() {
        return localService;
    }

    public void addActivity(WeakReference<Activity> activity){
        guideActivityList.add(activity);
    }

    public void exit(){
        // References whose activity was already collected are skipped.
        for (WeakReference<Activity> activity: guideActivityList){
            Activity temp = activity.get();
            if(temp != null)
                temp.finish();
        }
    }

    public void addUIActivity(WeakReference<Activity> activity){
        ActivityUIList.add(activity);
    }
    public void exitUI(){
        for(WeakReference<Activity>activity:ActivityUIList){
            Activity temp =activity.get();
            if(temp !=null)
                temp.finish();
        }
    }

    public GvapEvent.GvapEventListener getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(GvapEvent.GvapEventListener mainActivity) {
        this.mainActivity = mainActivity;
    }

    private GvapEvent.GvapEventListener mainActivity;
    public boolean isReLogin() {
        return reLogin;
    }

    public void setReLogin(boolean reLogin) {
        this.reLogin = reLogin;
    }

    public void addPubList(Group parent_group, String grandParent_group) {
        // Only the first call for a group ID creates a list. Later calls with the same ID are
        // ignored, even when the grandparent differs.
        if (!mapGroPublist.containsKey(parent_group.getGroupID())) {
            DeviceList devList = new DeviceList();
            devList.setParent_group(parent_group);
            String parent_groupId = parent_group.getGroupID();
            // Without a grandparent the list's grandparent field is simply left unset.
            if (grandParent_group != null) {
                devList.setGrandParent_group(grandParent_group);
            }
            synchronized (this) {
                mapGroPublist.put(parent_groupId, devList);
            }
        }
    }

    public DeviceList getDevList(String groupId) {
        // Returns null for a group never added through addPubList.
        return mapGroPublist.get(groupId);
    }

    public RemoteInteractionStreamer getRemoteInteractionStreamer() {
        return gRemoteStreamer;
    }

    public void setRemoteInteractionStreamer(RemoteInteractionStreamer streamer) {
        // A different streamer closes the old one first. Passing the same instance keeps it open,
        // while passing null closes the current one and leaves none.
        if (gRemoteStreamer != null && gRemoteStreamer != streamer)
        {
            gRemoteStreamer.close();
            gRemoteStreamer = null;
        }
        gRemoteStreamer = streamer;
    }
}
