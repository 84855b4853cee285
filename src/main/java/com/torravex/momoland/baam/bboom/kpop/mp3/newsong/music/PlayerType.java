package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/**
 * Which player the audio screens use. STREAM (ordinal 0, the PLAYER_TYPE extra the screens send)
 * is AudioService's MediaPlayer, which plays assets, remote files and live streams alike.
 */
public enum PlayerType {
    STREAM
}
