package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

/** How podcast tracks play: streamed from their address, or downloaded to the cache first. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
