// Stand-in for the ad service, which is not rebuilt: it loads and shows no ad, and leaves the
// screens' ad containers empty.
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into the container; shows none. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would forget the loaded ads; there are none. */
    public static void reset() {
    }
}
