/*
 * Shifts a latitude/longitude pair by a small polar-form distortion plus fixed offsets and returns
 * the result in a map.
 */
package com.sellara.see51.widget;

import java.util.HashMap;

/**
 * 谷歌坐标转百度坐标
 */
public class CoordinateConversion {

    //定义一些常量
    private static final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
    private static final double pi = 3.1415926535897932384626;
    private static final double a = 6378245.0;
    private static final double ee = 0.00669342162296594323;

    /**
     * Treats longitude as x and latitude as y, nudges radius and angle by sine and cosine terms,
     * then adds fixed offsets; Double values sit under "bd_lon" and "bd_lat".
     */
    public static HashMap<String,Object> google_bd_encrypt(double gg_lat,double gg_lon){
        double x = gg_lon, y = gg_lat;
        double z =Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("bd_lon",bd_lon);
        map.put("bd_lat",bd_lat);
        return  map;
    }

}
