package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings, kept in the default shared preferences. */
public final class PodcastPreferences {

    static final String PLAYER_TYPE_KEY = "podcast_player_type";

    private PodcastPreferences() {
    }

    /** The stored player type (a PlayerType name); STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
