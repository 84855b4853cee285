package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Context;

/**
 * The station a screen shares when it has no track to name: the app itself, identified by the
 * string resource of its label.
 */
public final class StationNames {

    private StationNames() {
    }

    /** The string resource id of the app's label; 0 when the label is not a resource. */
    public static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name for a station id from getStationId: the app's label. */
    public static String getStationName(Context context, int stationId) {
        if (stationId != 0) {
            return context.getString(stationId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
