package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh numbers for notification ids and PendingIntent request codes, unique within the process,
 * so that two PendingIntents made from equal intents do not replace each other.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
