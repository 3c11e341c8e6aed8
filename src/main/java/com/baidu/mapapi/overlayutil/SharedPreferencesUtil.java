/*
 * Persists three values in the app-private "cachevalue" preferences file: an int under one key and
 * two strings under two others. Each setter writes with a synchronous commit, and each getter
 * falls back to a default when the key was never written.
 */
package com.baidu.mapapi.overlayutil;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

	private static final String NUMBER = "accountnumber";
    private static final String DEVICEIP = "deviceip";
    private static final String USERIP = "userip";
	public static void SetPlayeint(Context obj, int istest) {
		SharedPreferences sp = obj.getSharedPreferences("cachevalue",
				Context.MODE_PRIVATE);
		// commit() finishes writing before it returns, so a following get sees the new value.
		sp.edit().putInt(NUMBER, istest).commit();
	}

	public static int GetPlayeint(Context obj) {
		SharedPreferences sp = obj.getSharedPreferences("cachevalue",
				Context.MODE_PRIVATE);
		// Returns 0 if nothing has been stored yet.
		return sp.getInt(NUMBER, 0);
	}

	public static void SetDeviceip(Context obj, String ip) {
		SharedPreferences sp = obj.getSharedPreferences("cachevalue",
				Context.MODE_PRIVATE);
		sp.edit().putString(DEVICEIP, ip).commit();
	}

	public static String GetDeviceip(Context obj) {
		SharedPreferences sp = obj.getSharedPreferences("cachevalue",
				Context.MODE_PRIVATE);
		// Returns an empty string when no address has been saved.
		return sp.getString(DEVICEIP, "");
	}

    public static void setRegisterip(Context obj, String ip) {
        SharedPreferences sp = obj.getSharedPreferences("cachevalue",
                Context.MODE_PRIVATE);
        sp.edit().putString(USERIP, ip).commit();
    }

    public static String GetRegisterip(Context obj) {
        SharedPreferences sp = obj.getSharedPreferences("cachevalue",
                Context.MODE_PRIVATE);
        return sp.getString(USERIP, "");
    }

}
