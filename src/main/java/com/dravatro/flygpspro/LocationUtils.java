/*
 * Static helpers: great-circle distance between coordinates, dp-to-pixel conversion, access to the
 * secure mock-location setting below Android M, date formatting, and a view intent that prefers an
 * installed app over a web page. enableMockLocation returns the prior setting so that
 * setMockLocation can restore it later.
 */
package com.dravatro.flygpspro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class LocationUtils {
    /**
     * Haversine formula on a sphere of radius 6371000 m, with inputs in degrees. Example: (0,0) to
     * (1,0) gives Δφ≈0.017453 rad, a≈7.615e-5 and c≈0.017453, so the result is about 111195 m.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371000; // metres
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double Δφ = Math.toRadians(lat2-lat1);
        double Δλ = Math.toRadians(lon2-lon1);

        double a = sin(Δφ/2) * sin(Δφ/2) +
                cos(φ1) * cos(φ2) *
                        sin(Δλ/2) * sin(Δλ/2);
        double c = 2 * atan2(sqrt(a), sqrt(1-a));

        return R * c;
    }
    public static float dpToPx(float dp, Context context){
        // The float cast keeps the ratio fractional: 240 dpi over the default 160 gives 1.5, so 10
        // dp becomes 15 px.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Returns 1 unchanged on M and later, where nothing is touched. Below M it returns the value
     * read before forcing the setting to 1, or 1 if the read itself throws.
     */
    public static int enableMockLocation(Context context){
        int mockLocation = 1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                mockLocation = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mockLocation;
    }
    public static void setMockLocation(Context context, int value){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Writing back the value just read leaves the setting as it was. The result is true only if
     * both the read and the write succeed.
     */
    public static boolean hasRootPermission(Context context){
        boolean hasPermission = false;
        try{
            int value = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, value);
            LogUtil.logDebug("has root permission");
            hasPermission = true;
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.logDebug("hasRootPermission " + e.getMessage());
        }
        return hasPermission;
    }
    public static String formatDate(Context context, Date date, String pattern){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    public static Intent getFacebookIntent(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_PAGE_ID"));
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplestudio"));
        }
    }
}
