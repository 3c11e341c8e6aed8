/*
 * Runs a client's connections to two GVAP servers, a user server and a registration server, on one
 * background thread, and offers request methods that build GvapPackage commands for them. init
 * opens a shared NIO Selector and creates both GvapServer objects; start then runs run on a new
 * thread, so init must succeed first. Each pass of the loop reconnects with backoff, services send
 * queues, heartbeats and timeouts, and hands each readable channel to the GvapServer attached to
 * its selection key. Replies reach callers through listeners registered on both servers; one
 * device-list request goes over HTTP and returns its JSON as a GvapEvent.
 */
package com.sellara.see51.service;

import android.util.Log;

import com.baidu.mapapi.overlayutil.SharedPreferencesUtil;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.Group;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sellara.see51.serviceconfig.ServiceConfig;
import com.sellara.see51.ui.FavoriteFragment;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class GVAPService implements Runnable {
    final static int CONNECT_TIMEOUT = 10;
    /**
     * Passed to setRequest_timeout on both servers when they are created here or in
     * sendToRegServer.
     */
    final static int REQUEST_TIMEOUT = 8;
    /**
     * Shared by both servers through checkServer's open call; opened in init and closed in
     * release.
     */
    private Selector selector;
    private GvapServer regServer, userServer;
    /**
     * Volatile because stop writes it from a caller's thread while run reads it on the service
     * thread.
     */
    private volatile boolean running;
    /**
     * Set only after the selector opens, so start refuses to run without a selector.
     */
    private boolean inited = false;
    private Thread runThread;
    private AccountInfo usrAccount = null;
    private boolean bUserServerLoginOk = false;
    /**
     * Network-available flag written from outside; while false the loop neither opens sockets nor
     * services queues.
     */
    public boolean bNetStatus = false;
    private final String TAG="GVAPService";

    //初始化工作
    public boolean init() {
        try {
            // If the selector cannot open, init returns before creating servers and inited stays
            // false.
            selector = Selector.open();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        startUserServer();
        startRegServer();
        inited = true;
        return true;
     }

    public void startUserServer() {
        // Builds a server only when the field is null, so repeated calls keep the existing
        // instance.
        if (userServer == null) {
            userServer = new GvapServer(ServiceConfig.USER_SERVER_ADDR, ServiceConfig.USER_SERVER_PORT);
            userServer.setRequest_timeout(REQUEST_TIMEOUT);
        }
    }

    public void startRegServer() {
        if (regServer == null) {
            regServer = new GvapServer(ServiceConfig.REG_SERVER_ADDR, ServiceConfig.REG_SERVER_PORT);
            regServer.setRequest_timeout(REQUEST_TIMEOUT);
        }
    }

    /**
     *   启动服务
     */
    public boolean start() {
        if ( !inited) {
            return false;
        }

        // Each call creates a new thread running this object's loop; stop only clears the flag.
        runThread = new Thread(this);
        runThread.start();
        return true;
    }

    @Override
    public void run() {
        running = true;
        // Backoff state: each failed user-server check adds 5 up to 250 and sleeps (Time/5)*100
        // ms. The first failure gives Time 10 and 200 ms, the next 300 ms, growing to 5000 ms at
        // 250. A successful check resets it to 5.
        int Time=5;
        SelectionKey  selectionKey=null;
        while (running ) {
            // The user server must be usable before anything else happens; type 1 marks it as the
            // user server inside checkServer.
            if( !checkServer(userServer,1) ){
                //     网络异常侦测
                if (Time<250) Time+=5;
                try {
                    Thread.sleep((Time/5)*100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }else{Time=5;}

            // The registration server's result is ignored, so its failure never blocks reading
            // from the user server.
            checkServer(regServer, 2);
            // With the network flag false, checkServer returned true without connecting, so this
            // branch idles 5 s instead of selecting.
            if ( !bNetStatus ) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                // Waits at most 256 ms, so the send, heartbeat and timeout checks above run at
                // least that often.
                int n = selector.select(256);
                if (n > 0) {
                    // NIO leaves keys in the selected set until removed, which is why each key is
                    // removed after it is taken.
                    Set set = selector.selectedKeys();
                    Iterator iterator = set.iterator();
                    synchronized (iterator) {
                        if ( !iterator.hasNext())
                            continue;
                        // Each ready key is drained in turn; after the batch the loop restarts at
                        // once and skips the 1 s sleep below.
                        do {
                            selectionKey = (SelectionKey) iterator.next();
                            iterator.remove();
                            if ( selectionKey.isReadable()) {
                                // The attachment is expected to be the GvapServer whose channel
                                // was registered, so one loop serves both servers.
                                GvapServer server = (GvapServer)selectionKey.attachment();
                                SocketChannel sc = (SocketChannel) selectionKey.channel();
                                server.receiveGvapFrame(sc);
                            }
                        }
                        while (iterator.hasNext());
                        // 有数据处理时立即进入下一轮，不休眠
                        continue;
                    }
                }

                // Reached only when no key was ready within the select timeout.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
                // On any error the server owning the last key handled is closed and the user
                // server's receive state is reset. The user server is then closed too, because it
                // is the connection the loop depends on.
                if (selectionKey!=null) {
                    ((GvapServer) selectionKey.attachment()).close();
                    userServer.resetReceive();
                }
                if (userServer != null) {
                    userServer.close();
                }
                // The field is still non-null here, so this keeps the closed instance for
                // checkServer to reopen on the next pass.
                startUserServer();
            }
        }
        
        // Runs once stop clears the flag and the current pass ends; both connections are closed on
        // the service thread.
        if (userServer != null) {
            userServer.close();
        }
        if (regServer != null) {
            regServer.close();
        }
        running = false;
    }
    
    /**
     * Returns false only for a null server or a failed open while the network flag is set.
     * Otherwise it returns true, even when it skipped connecting because the network flag is
     * false.
     */
    private boolean checkServer(GvapServer server, int serverType) {
        if (server == null) {
            return false;
        }
        if ( !server.isConnect()) {
            boolean bConnect = false;
            // Opening is attempted only when the network is marked available; otherwise bConnect
            // stays false.
            if ( bNetStatus) {
                bConnect = server.open(selector, serverType);
                if ( !bConnect) {
                    return false;
                }
            }
            if ( !bConnect) {
                // Only the user server reports the lost connection to listeners, then both kinds
                // pause 500 ms.
                if (1 == serverType) {
                    userServer.onGvapEvent(GvapEvent.CONNECTION_RESET);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Queued sends, heartbeats and request timeouts are serviced on every pass while the
        // network is up.
        if ( bNetStatus) {
            server.checkSendList();
            server.checkHearBeat();
            server.checkTimeout();
        }
        return true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setUserServerLoginStatus(boolean bLogin) {
        bUserServerLoginOk = bLogin;
    }

    public boolean isInit() {
        return inited;
    }

    /**
     * Clears the run flag before closing the selector and both servers; inited is cleared so start
     * refuses until init runs again.
     */
    public void release() {
        stop();
        try {
            selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (userServer != null) {
            userServer.close();
        }
        if (regServer != null) {
            regServer.close();
        }
        inited = false;
    }

    /**
     * Unlike startRegServer, this discards the old object and always builds a fresh one.
     */
    public void restartRegServer() {
        if (regServer != null) {
            regServer.close();
            regServer = null;
        }
        startRegServer();
    }

    //  监听事件接口
    public void removeGvapEventListenerAll() {
        // Needs userServer to exist, so init must run first; the registration server is optional.
        userServer.removeGvapEventListenerAll();
        if (regServer != null)
            regServer.removeGvapEventListenerAll();
    }
    /**
     * The same listener goes on both servers, so it hears events from either connection.
     */
    public void addGvapEventListener(GvapEvent.GvapEventListener eventListener) {
        userServer.addGvapEventListener(eventListener);
        if (regServer != null)
        regServer.addGvapEventListener(eventListener);
    }

    public void removeGvapEventListener(GvapEvent.GvapEventListener eventListener) {
        userServer.removeGvapEventListener(eventListener);
        if (regServer != null)
            regServer.removeGvapEventListener(eventListener);
    }

    //------------------------------------------------------------
    public void getGpsInfo(String deviceid, String starttime, String endTime) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_GPS);
        GvapCmd.addParam("deviceid", deviceid);
        GvapCmd.addParam("starttime", starttime);
        GvapCmd.addParam("endtime", endTime);
        sendToUserServer(GvapCmd, true);
    }
    /**
     * Only devices whose See51 status is non-zero are added, each as its own deviceid parameter.
     * Three devices with statuses 0, 1 and 2 give two deviceid entries. The list is locked while
     * it is read.
     */
    public void getGpsInfo(DeviceList devicelist, String starttime, String endTime) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_GPS);

        synchronized(devicelist){
            for(Device info : devicelist){
                int sta = info.getSee51Info().getStatus();
                if(sta != 0) {
                    GvapCmd.addParam("deviceid", info.getID());
                }
            }
        }
        GvapCmd.addParam("starttime", starttime);
        GvapCmd.addParam("endtime", endTime);
        sendToUserServer(GvapCmd, true);
    }
    //登录
    public boolean login(AccountInfo accountInfo) {
        GvapPackage GvapCmd;
        // A non-null account is sent and remembered for later re-logins.
        if (accountInfo != null) {
            GvapCmd = new GvapPackage(GvapCommand.CMD_LOGIN);
            GvapCmd.addParam("username", accountInfo.getUsername());
            GvapCmd.addParam("password", accountInfo.getPassword());
            usrAccount = accountInfo;
            return sendToUserServer(GvapCmd, true);
        } else if (usrAccount != null) {
            GvapCmd = new GvapPackage(GvapCommand.CMD_LOGIN);
            GvapCmd.addParam("username", usrAccount.getUsername());
            GvapCmd.addParam("password", usrAccount.getPassword());
            return sendToUserServer(GvapCmd, true);
        }
        return false;
    }
    //退出
    public void logout() {
        // Clears the login flag and drops the user-server connection; the stored account is kept
        // for login(null).
        bUserServerLoginOk = false;
        userServer.close();
    }

    //获取版本
    public void getVersions() {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_VERSIONS);
        sendToUserServer(GvapCmd, true);
    }

    //获取用户可查看的公用设备列表
    public void getPublicList() {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_PUBLIST);
        sendToUserServer(GvapCmd, true);
    }

    //获取设备列表
    public void getDeviceList2() {
        // Sends the full device request and the online request back to back; each resets the
        // shared refresh counter.
        getAllDev();
        getAllOnline();
    }

    public void getDeviceList() {

        // Reads usrAccount, so a login with a non-null account must have happened first.
        RequestBody JsonBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("username",usrAccount.getUsername())
                .build();

        OkHttpClient client = new OkHttpClient();
        String deviceip =SharedPreferencesUtil.GetRegisterip(AppData.mcontext);
        // Anything shorter than seven characters, the shortest dotted IPv4 form, is replaced by
        // the default host.
        if(deviceip.length()<7){ //just ip
            deviceip ="reg.example";
        }
        String Xurl="http://"+deviceip+":"+80+"/apiv2/GetUserDevs.php";
        Log.d("http",Xurl);
        Request request=new Request.Builder()
                .url(Xurl)
                .post(JsonBody)
                .addHeader("Content-Type", "text/html")
                .build();
        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the service
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.d("netlog","获取数据成功了");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                Log.d("http","dev List");
                if(response.isSuccessful()) {
                    JSONObject JsonData;
                    try {
                        Log.d("http","dev ok");
                        JsonData=new JSONObject(response.body().string());
                        Log.i(TAG, "onResponse: jsonData : "+JsonData.toString());
                        // The parsed JSON is attached to the event and passed to the user server's
                        // event dispatch, so listeners receive the HTTP result the same way as
                        // GVAP events.
                        GvapEvent pkg =GvapEvent.HTTP_DEVLIST;
                        pkg.attach(JsonData);
                        userServer.onGvapEvent(pkg);
                    } catch (Exception e)  {
                        Log.d("http","json err");
                    }
                }else{
                    Log.d("err",response.message());
                    // The body is closed on this path; on success it is consumed by string().
                    response.body().close();
                }
            }
        });



    }

    public void  getAllOnline(){

        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_AllOnlineDev);
        GvapCmd.addParam("cseq", "5");
        // Resets the fragment's static refresh counter before the request goes out.
        FavoriteFragment.refreshCallBackNum=0;
        sendToUserServer(GvapCmd, true);
        Log.i(TAG, "--AllOnline");

    }
    public void  getAllDev(){

        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_ALLDEV);
        GvapCmd.addParam("cseq", "2000");
        FavoriteFragment.refreshCallBackNum=0;
        sendToUserServer(GvapCmd, true);
        Log.i(TAG, "--getAllDev");

    }


    /**
     * Same command as getAllDev but scoped to one parent group, and it leaves the refresh counter
     * unchanged.
     */
    public void getDeviceList(String parentgroup) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_ALLDEV);
        GvapCmd.addParam("cseq", "2000");
        GvapCmd.setParent_group(parentgroup);
        sendToUserServer(GvapCmd, true);
    }

    //获取设备状态
    public void getDeviceStatus(DeviceList devicelist) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_DEVSTATUS);
        // The parent group is set only when the list has one; each device becomes a device-id
        // parameter.
        Group group = devicelist.getParent_group();
        if (group != null) {
            String groupID = group.getGroupID();
            GvapCmd.setParent_group(groupID);
        }
        synchronized(devicelist){
            for(Device info : devicelist){
                GvapCmd.addParam("device-id", info.getID());
            }
        }
        sendToUserServer(GvapCmd, true);
    }
    public void getDeviceStatus(String deviceid) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_DEVSTATUS);
        GvapCmd.addParam("device-id", deviceid);
        sendToUserServer(GvapCmd, true);
    }

    //获取设备信息
    public void getDeviceInfo(DeviceList devicelist) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_GET_DEVINFO);
        Group group = devicelist.getParent_group();
        if (group != null) {
            String groupID = group.getGroupID();
            GvapCmd.setParent_group(groupID);
        }
        // Unlike getDeviceStatus, this walks the list without holding its lock.
        for (Device info : devicelist) {
            GvapCmd.addParam("device-id", info.getID());
        }
        sendToUserServer(GvapCmd, true);
    }
    //获取组信息
    public void getGroupInfo(DeviceList devicelist){
        // Uses the device-info command but fills it with one group-id parameter per subgroup
        // instead of device ids.
        GvapPackage GvapCmd =  new GvapPackage(GvapCommand.CMD_GET_DEVINFO);
        Group group = devicelist.getParent_group();
        if (group != null) {
            String groupID = group.getGroupID();
            GvapCmd.setParent_group(groupID);
        }

        Iterator<Group> iter = devicelist.getIteratorGroup();
        while (iter.hasNext()) {
            Group subGroup = iter.next();
            GvapCmd.addParam("group-id",subGroup.getGroupID());
        }
        sendToUserServer(GvapCmd, true);
    }

    //设置心跳超时
    public void setHeartBeat_expire(int timeout) {
        // Applies to the user server only.
        userServer.setHbEXpire(timeout);
    }

    //注册
    public void register(AccountInfo accountInfo) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_REGISTER);
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        // The email parameter is sent only when the account's email is not empty.
        if ( !accountInfo.getEmail().equals("")) {
            GvapCmd.addParam("email", accountInfo.getEmail());
        }
        sendToRegServer(GvapCmd, true);
    }

    //设置昵称
    public void changeNickName(String nickname) {
    }

    public void bind(AccountInfo accountInfo, Device info) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_BIND);
        GvapCmd.addParam("hid", info.getID());
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        sendToRegServer(GvapCmd, true);
    }

    /**
     * The force value is passed through as given.
     */
    public void manBind(AccountInfo accountInfo, String forcebind, String did){
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_BIND);
        GvapCmd.addParam("force", forcebind);
        GvapCmd.addParam("hid", did);
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        sendToRegServer(GvapCmd, true);
    }

    public void bind(AccountInfo accountInfo, String id) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_BIND);
        GvapCmd.addParam("hid", id);
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        sendToRegServer(GvapCmd, true);
    }

    public void unbind(AccountInfo accountInfo, Device info) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_UNBIND);
        GvapCmd.addParam("hid", info.getID());
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        sendToRegServer(GvapCmd, true);
    }

    public void changePassword(AccountInfo accountInfo, String newPassword) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_UPDATE_USERINFO);
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        GvapCmd.addParam("password_new", newPassword);
        sendToRegServer(GvapCmd, true);
    }

    public void changeEmail(AccountInfo accountInfo, String newEmail) {
        GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_UPDATE_USERINFO);
        GvapCmd.addParam("username", accountInfo.getUsername());
        GvapCmd.addParam("password", accountInfo.getPassword());
        GvapCmd.addParam("email_new", newEmail);
        sendToRegServer(GvapCmd, true);
    }

    public void changeDevName(String sn, String name, AccountInfo userinfo){
        // Any missing or empty argument drops the request silently.
        if (sn == null
                || sn.equals("")
                || name == null
                || name.equals("")
                || userinfo == null){
            return;
        }else {
            GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_UPDATE_DEVINFO);
            GvapCmd.addParam("hid", sn);
            GvapCmd.addParam("username", userinfo.getUsername());
            GvapCmd.addParam("password", userinfo.getPassword());
            GvapCmd.addParam("name", name );
            sendToRegServer(GvapCmd, true);
        }
    }

    /* 设置设备位置信息 */
    public void setLocation(String sn, String location, AccountInfo userinfo){
        if (sn == null
                || sn.equals("")
                || location == null
                || location.equals("")
                || userinfo == null){
            return;
        }else {
            GvapPackage GvapCmd = new GvapPackage(GvapCommand.CMD_UPDATE_DEVINFO);
            GvapCmd.addParam("hid", sn);
            GvapCmd.addParam("username", userinfo.getUsername());
            GvapCmd.addParam("password", userinfo.getPassword());
            // The location is sent in the device's remark2 field.
            GvapCmd.addParam("remark2", location );
            sendToRegServer(GvapCmd, true);
        }
    }

    /**
     * Creates the registration server on demand if it is null, with the same settings as
     * startRegServer.
     */
    private boolean sendToRegServer(GvapPackage GvapCmd, boolean bRestart) {
        if (regServer == null) {
            regServer = new GvapServer(ServiceConfig.REG_SERVER_ADDR, ServiceConfig.REG_SERVER_PORT);
            regServer.setRequest_timeout(REQUEST_TIMEOUT);
        }
        return regServer.sendPackage(GvapCmd, bRestart);
    }

    /**
     * No null check: userServer must already exist from init.
     */
    private boolean sendToUserServer(GvapPackage GvapCmd, boolean bRestart) {
        return userServer.sendPackage(GvapCmd, bRestart);
    }

    /**
     * Pushes an event into the user server's dispatch as if it came from the connection.
     */
    public void setOnGvapEvent(GvapEvent gvapEvent) {
        userServer.onGvapEvent(gvapEvent);
    }

    public void clearPreSendList() {
        userServer.clearpreSendList();
    }

}
