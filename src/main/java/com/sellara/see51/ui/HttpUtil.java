/*
 * Wraps the account, cloud-storage, shop, payment and order calls of one HTTP server, plus one
 * coordinate conversion through a web map service. Each call starts on a new background thread so
 * the caller never blocks. Requests are form-encoded POSTs, except the shop list and the
 * coordinate conversion, which are GETs. Most calls deliver their result as a Message posted to
 * the caller's Handler, whose msg.obj holds a map, or a list of maps, of string values copied from
 * the JSON reply; login instead stores its token and time in the shared CloudTemp instance.
 * Failures send no message and at most print a stack trace.
 */
package com.sellara.see51.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sellara.see51.data.CloudTemp;
import com.sellara.see51.data.database.bean.DeviceGps;
import com.sellara.see51.listener.MD5Utils;
import com.sellara.see51.protocal.GvapXmlParser2;
import com.sellara.see51.service.AppData;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; every method builds its own OkHttpClient for each call, so a setting such as a
 * timeout applies only to the request it was set for.
 */
public class HttpUtil {
    /**
     * The caller gets null back straight away, before any request is sent; the login outcome
     * becomes visible only through CloudTemp once the worker thread has finished.
     */
    public static Map<String, Object> requestToken(final Handler mHandler,
                                                   final AppData appData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Credentials are read on the worker thread, so the values used are the account
                // values current when the thread runs, not when the method was called.
                final String name = appData.getAccountInfo().getUsername();
                final String pwd = appData.getAccountInfo().getPassword();
                final OkHttpClient mHttpClient = new OkHttpClient();
                // The password goes out as the digest returned by MD5Utils.getMD5 rather than as
                // typed.
                RequestBody formBody = new FormEncodingBuilder()
                        .add("username", name)
                        .add("password", MD5Utils.getMD5(pwd))
                        .build();
                final Request request = new Request.Builder()
                        .url("http://user.cloud.example:8081/index.php/Apiv1/login/")
                        .post(formBody)
                        .build();
                try {
                    // execute() blocks this worker thread until the reply arrives, which is why
                    // the whole call runs off the caller's thread; a network error throws
                    // IOException and lands in the catch below.
                    Response response = mHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        // The timestamp is taken when a successful reply arrives, before parsing,
                        // in milliseconds since the epoch, and becomes the record time stored next
                        // to the token.
                        Date dt = new Date();
                        long time = dt.getTime();
                        Map<String, Object> map;
                        map = new HashMap<String, Object>();
                        // body().string() reads the whole body and closes it, so it can be read
                        // only once; getString throws JSONException if status, reason or token is
                        // missing, and then neither CloudTemp value is updated.
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        String statusStr = jsonObject.getString("status");
                        String reason = jsonObject.getString("reason");
                        String token = jsonObject.getString("token");
                        map.put("status", statusStr);
                        map.put("reason", reason);
                        map.put("token", token);
                        map.put("time", time);
                        // Both values go into the CloudTemp singleton, which is how the token
                        // reaches other code.
                        CloudTemp.instance().setRecordTime(time);
                        CloudTemp.instance().setCloudToken(token);
                    } else {
                        // A non-success HTTP status is not parsed; closing the body releases the
                        // connection, and CloudTemp keeps whatever token and time it already held.
                        response.body().close();
                    }
                } catch (Exception e) {
                    // Any failure, network or JSON, is only logged; CloudTemp is left unchanged.
                    e.printStackTrace();
                    Log.e("md5", "Exception: " + Log.getStackTraceString(e));
                    Log.i("md5", "" + e);
                }
            }
        }).start();
        return null;
    }

    /**
     * Queries the cloud-storage state of one device for the given account and token, and posts the
     * parsed fields to mHandler with what = 0; the returned null carries nothing, so the answer
     * arrives only through the Handler.
     */
    public static Map<String, Object> checkStatus(final AppData appData, final String devId, final String token, final Handler mHandler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String name = appData.getAccountInfo().getUsername();
                final OkHttpClient mHttpClient = new OkHttpClient();
                // The connect timeout is set on this call's own client only; the other methods
                // keep OkHttp's default.
                mHttpClient.setConnectTimeout(8000, TimeUnit.SECONDS);
                RequestBody formBody = new FormEncodingBuilder()
                        .add("username", name)
                        .add("token", token)
                        .add("deviceid", devId)
                        .build();
                final Request request = new Request.Builder()
                        .url("http://user.cloud.example:8081/index.php/Apiv1/getcameracloudinfo")
                        .post(formBody)
                        .build();
                try {
                    Response response = mHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        Map<String, Object> map;
                        map = new HashMap<String, Object>();
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        String statusStr = jsonObject.getString("status");
                        String reason = jsonObject.getString("reason");
                        // All five of these keys must be present, or getString throws and no
                        // message is sent.
                        String cloudstatusStr = jsonObject.getString("cloudstatus");
                        String expiretime = jsonObject.getString("expiretime");
                        String totalspace = jsonObject.getString("totalspace");
                        map.put("status", statusStr);
                        map.put("reason", reason);
                        map.put("cloudstatus", cloudstatusStr);
                        map.put("expiretime", expiretime);
                        map.put("totalspace", totalspace);
                        // usedspace is read only when cloudstatus is exactly the string "1"; for
                        // any other value the map lacks that key, so Handler code must check for
                        // it. Example: cloudstatus "0" yields a map of five keys, "1" yields six.
                        if(cloudstatusStr.equals("1")){
                            String usedspace = jsonObject.getString("usedspace");
                            map.put("usedspace", usedspace);
                        }
                        // sendMessage from this worker thread queues the map for the Handler's own
                        // looper thread, where it is read.
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = map;
                        mHandler.sendMessage(msg);
                    } else {
                        // On a non-success HTTP status the Handler receives nothing.
                        response.body().close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("md5", "checkStatus: " + Log.getStackTraceString(e));
                }
            }
        }).start();

        return null;
    }

    /*===================================获取shop===================================*/
    public static void getShopInfo(final Handler mHandler) {
        // Fetches the package list with a plain GET carrying no credentials, then posts it as a
        // list of maps with what = 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient mHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("http://user.cloud.example:8081/index.php/Apiv1/getshopinfo")
                        .build();
                // enqueue hands the call to OkHttp's dispatcher, so the callbacks below run on an
                // OkHttp thread and the thread started above ends right after queuing the call.
                mHttpClient.newCall(request).enqueue(new Callback() {
                    // A network failure sends nothing to the Handler and logs nothing.
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    // Unlike the blocking methods, the HTTP status code is not checked here; any
                    // body is parsed, and one that is not JSON ends in the JSONException catch.
                    @Override
                    public void onResponse(Response response) throws IOException {
                        ArrayList<HashMap<String, Object>> al;
                        al = new ArrayList<HashMap<String, Object>>();
                        String json = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            String statusStr = jsonObject.getString("status");
                            String reason = jsonObject.getString("reason");
                            // The list is posted only when status is the string "200"; other
                            // statuses produce no message. An empty shopinfo array still posts an
                            // empty list.
                            if (statusStr.equals("200")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("shopinfo");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, Object> map;
                                    map = new HashMap<String, Object>();
                                    JSONObject jsobj = jsonArray.getJSONObject(i);
                                    // Every entry must carry all six keys; one missing key throws
                                    // out of the loop before the message is sent, so none of the
                                    // list is delivered.
                                    map.put("id", jsobj.getString("id"));
                                    map.put("name", jsobj.getString("name"));
                                    map.put("duration", jsobj.getString("duration"));
                                    map.put("price", jsobj.getString("price"));
                                    map.put("space", jsobj.getString("space"));
                                    map.put("createtime", jsobj.getString("createtime"));
                                    al.add(map);
                                }
                                Message msg = new Message();
                                msg.what = 0;
                                msg.obj = al;
                                mHandler.sendMessage(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();
    }

    /*===================================获取payorder===================================*/
    public static void getPayOrder(final String username, final String token, final String devId, final String shopid, final String paytype, final Handler mHandler) {
        // Creates a payment order for one device and package; on status "200" it posts the reason,
        // the order number and the Android order string.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient mHttpClient = new OkHttpClient();
                RequestBody formBody = new FormEncodingBuilder()
                        .add("username", username)
                        .add("token", token)
                        .add("deviceid", devId)
                        .add("shopid", shopid)
                        .add("paytype", paytype)
                        .build();
                final Request request = new Request.Builder()
                        .url("http://user.cloud.example:8081/index.php/Apiv1/pay")
                        .post(formBody)
                        .build();
                try {
                    Response response = mHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        JSONObject jsonObject = new JSONObject(json);
                        String statusStr = jsonObject.getString("status");
                        // Any status other than "200" ends the call without a message, and reason
                        // is then not read.
                        if (statusStr.equals("200")) {
                            HashMap<String, Object> map;
                            map = new HashMap<String, Object>();
                            String reason = jsonObject.getString("reason");
                            String ordersn = jsonObject.getString("ordersn");
                            String orderinfo = jsonObject.getString("orderinfo");
                            // orderinfo is itself a JSON string that is parsed a second time; only
                            // its android member is kept, so the map's orderinfo entry holds that
                            // inner string.
                            JSONObject orderAndroid = new JSONObject(orderinfo);
                            String stringAndroidOrderinfo = orderAndroid.getString("android");
                            map.put("reason", reason);
                            map.put("ordersn", ordersn);
                            map.put("orderinfo", stringAndroidOrderinfo);
                            Message msg = new Message();
                            // The message's what carries the pay type, letting one Handler tell
                            // payment methods apart: paytype "2" gives what = 2. A non-numeric
                            // paytype throws NumberFormatException, which the catch below absorbs,
                            // and nothing is sent.
                            msg.what = Integer.parseInt(paytype);
                            msg.obj = map;
                            mHandler.sendMessage(msg);
                        }

                    } else {
                        response.body().close();
                    }
                } catch (Exception r) {
                    // Network, JSON and number-format failures all end here with only a stack
                    // trace.
                    r.printStackTrace();
                }
            }
        }).start();

    }

    /*===================================获取getOrderInfo===================================*/
    public static void getOrderInfo(final String username, final String token, final String ordersn, final Handler mHandler) {
        // Looks up orders by order number and, when status is "200", posts them as a list of maps
        // with what = 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient mHttpClient = new OkHttpClient();
                RequestBody formBody = new FormEncodingBuilder()
                        .add("username", username)
                        .add("token", token)
                        .add("ordersn", ordersn)
                        .build();
                final Request request = new Request.Builder()
                        .url("http://user.cloud.example:8081/index.php/Apiv1/getorderinfo")
                        .post(formBody)
                        .build();
                try {
                    Response response = mHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        ArrayList<HashMap<String, Object>> al;
                        al = new ArrayList<HashMap<String, Object>>();
                        String json = response.body().string();

                        JSONObject jsonObject = new JSONObject(json);
                        String status = jsonObject.getString("status");
                        if(status.equals("200")){
                            // orderinfo here is an array even though one order number is sent;
                            // each element is copied field by field into its own map.
                            JSONArray jsonArray = jsonObject.getJSONArray("orderinfo");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, Object> map;
                                map = new HashMap<String, Object>();
                                JSONObject jsobj = jsonArray.getJSONObject(i);
                                // All sixteen keys, transaction_id and alipay_trade_no included,
                                // are required for every element; one missing key throws and no
                                // list is sent.
                                map.put("id", jsobj.getString("id"));
                                map.put("shopid", jsobj.getString("shopid"));
                                map.put("shopname", jsobj.getString("shopname"));
                                map.put("duration", jsobj.getString("duration"));
                                map.put("space", jsobj.getString("space"));
                                map.put("ordersn", jsobj.getString("ordersn"));
                                map.put("deviceid", jsobj.getString("deviceid"));
                                map.put("paytype", jsobj.getString("paytype"));
                                map.put("payuser", jsobj.getString("payuser"));
                                map.put("payprice", jsobj.getString("payprice"));
                                map.put("createtime", jsobj.getString("createtime"));
                                map.put("starttime", jsobj.getString("starttime"));
                                map.put("endtime", jsobj.getString("endtime"));
                                // This status is the order's own value from the element, separate
                                // from the response status checked above.
                                map.put("status", jsobj.getString("status"));
                                map.put("transaction_id", jsobj.getString("transaction_id"));
                                map.put("alipay_trade_no", jsobj.getString("alipay_trade_no"));
                                al.add(map);
                            }
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = al;
                            mHandler.sendMessage(msg);
                        }

                    } else {
                        response.body().close();
                    }
                } catch (Exception r) {
                    r.printStackTrace();
                }
            }
        }).start();
    }

    /*===================================获取getOrderInfoByDay===================================*/
    public static void getOrderInfoByDay(final String username, final String token, final String date, final Handler mHandler) {
        // Requests the orders for a date and posts them with what = 0 in the same sixteen-key map
        // shape as getOrderInfo, so one Handler routine can read both.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OkHttpClient mHttpClient = new OkHttpClient();
                // The date string is posted in the form field named ordersn.
                RequestBody formBody = new FormEncodingBuilder()
                        .add("username", username)
                        .add("token", token)
                        .add("ordersn", date)
                        .build();
                final Request request = new Request.Builder()
                        .url("http://user.cloud.example:8081/index.php/Apiv1/getdealinfobymonthdate")
                        .post(formBody)
                        .build();
                try {
                    Response response = mHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        ArrayList<HashMap<String, Object>> al;
                        al = new ArrayList<HashMap<String, Object>>();
                        String json = response.body().string();

                        JSONObject jsonObject = new JSONObject(json);
                        String status = jsonObject.getString("status");
                        if(status.equals("200")){
                            // querydate and ordernum must be present, because getString throws
                            // otherwise and the list is then not sent.
                            String querydate = jsonObject.getString("querydate");
                            String ordernum = jsonObject.getString("ordernum");
                            JSONArray jsonArray = jsonObject.getJSONArray("orderinfo");
                            // An empty orderinfo array still posts an empty list, since the
                            // message is built after the loop.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, Object> map;
                                map = new HashMap<String, Object>();
                                JSONObject jsobj = jsonArray.getJSONObject(i);
                                map.put("id", jsobj.getString("id"));
                                map.put("shopid", jsobj.getString("shopid"));
                                map.put("shopname", jsobj.getString("shopname"));
                                map.put("duration", jsobj.getString("duration"));
                                map.put("space", jsobj.getString("space"));
                                map.put("ordersn", jsobj.getString("ordersn"));
                                map.put("deviceid", jsobj.getString("deviceid"));
                                map.put("paytype", jsobj.getString("paytype"));
                                map.put("payuser", jsobj.getString("payuser"));
                                map.put("payprice", jsobj.getString("payprice"));
                                map.put("createtime", jsobj.getString("createtime"));
                                map.put("starttime", jsobj.getString("starttime"));
                                map.put("endtime", jsobj.getString("endtime"));
                                map.put("status", jsobj.getString("status"));
                                map.put("transaction_id", jsobj.getString("transaction_id"));
                                map.put("alipay_trade_no", jsobj.getString("alipay_trade_no"));
                                al.add(map);
                            }
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = al;
                            mHandler.sendMessage(msg);
                        }

                    } else {
                        response.body().close();
                    }
                } catch (Exception r) {
                    r.printStackTrace();
                }
            }
        }).start();
    }

    /*===================================change Gps===================================*/
    public static void changeGps(ArrayList<HashMap<String, Object>> alGps, DeviceGps deviceGps) {
        // Sends the device's stored coordinates to a coordinate-conversion web service and writes
        // the converted values back into the same DeviceGps object.
        String longitude;
        String latitude;
        longitude = deviceGps.getLongitude();
        latitude = deviceGps.getLatitude();

        // Longitude comes first in coords and latitude second, matching the x and y read back from
        // each result element.
        final String url = "http://api.map.baidu.com/geoconv/v1/?coords="
                + longitude
                + "," + latitude
                + "&from=1"
                + "&to=5"
                + "&ak=YOUR_BAIDU_AK";

        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient mHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                // The call is asynchronous: deviceGps changes later on an OkHttp thread, so after
                // this method returns it may still hold the unconverted values.
                mHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        HashMap<String, Object> map;
                        map = new HashMap<String, Object>();
                        String json = response.body().string();

                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            String status = jsonObject.getString("status");
                            // This service reports success as status "0", not the "200" used by
                            // the app server.
                            if (status.equals("0")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                // Each result element overwrites the same map keys and DeviceGps
                                // fields, so with several results the last one's values remain.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsono = jsonArray.getJSONObject(i);
                                    String longitudec = jsono.getString("x");
                                    String latitudec = jsono.getString("y");
                                    map.put("longitudec", longitudec);
                                    map.put("latitudec", latitudec);
                                    deviceGps.setLongitude(longitudec);
                                    deviceGps.setLatitude(latitudec);
                                    // Sets the shared static flag GvapXmlParser2.gpsSucc; with an
                                    // empty result array the loop body never runs and the flag
                                    // keeps its earlier value.
                                    GvapXmlParser2.gpsSucc = true;
                                }
                                Message msg = new Message();
                                msg.what = 399;
                                msg.obj = map;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).start();

    }
}
