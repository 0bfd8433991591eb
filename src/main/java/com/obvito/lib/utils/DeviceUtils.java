/*
 * Reports device facts: API-level and brand flags, a telephony device identifier, and the default
 * display's width in pixels. The flags are read from Build once, when the class loads.
 */
package com.obvito.lib.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.obvito.lib.app.ESApplicationHelper;

public class DeviceUtils
{
    public static final boolean UNDER_JB_MAR2 = Build.VERSION.SDK_INT < 18;
    public static final boolean ATLEAST_JB_MR1 = Build.VERSION.SDK_INT >= 17;
    public static final boolean ATLEAST_JB_MR2 = Build.VERSION.SDK_INT >= 18;
    public static final boolean ATLEAST_KITKAT = Build.VERSION.SDK_INT >= 19;
    public static final boolean ATLEAST_LOLLIPOP = Build.VERSION.SDK_INT >= 21;
    public static final boolean ATLEAST_LOLLIPOP_MR1 = Build.VERSION.SDK_INT >= 22;
    public static final boolean ATLEAST_MARSHMALLOW = Build.VERSION.SDK_INT >= 23;
    public static final boolean ATLEAST_O = Build.VERSION.SDK_INT >= 26;
    public static final boolean IS_VIVO = Build.BRAND.equalsIgnoreCase("vivo");
    public static final boolean IS_SMARTISAN = Build.BRAND.equalsIgnoreCase("SMARTISAN");


    public static String getDeviceId() {
        try {
            TelephonyManager tm = (TelephonyManager) ESApplicationHelper.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if( tm != null )
            {
                // On API 26 and above the IMEI is requested, and below that the older getDeviceId.
                // Null comes back when there is no TelephonyManager or when a SecurityException is
                // thrown, as happens without phone-state permission.
                if( ATLEAST_O )
                {
                    return tm.getImei();
                }
                else
                {
                    return tm.getDeviceId();
                }
            }
        }catch (SecurityException e)
        {
        }
        return null;
    }


    /**
     * 获得手机屏幕宽度
     */
    public static int getPhoneWidth(Context context)
    {
        // The width is measured for the default display's current rotation, and the context must
        // supply a WindowManager.
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;    //得到屏幕宽度
    }
}
