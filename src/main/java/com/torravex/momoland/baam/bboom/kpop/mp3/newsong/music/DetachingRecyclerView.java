/*
 * A RecyclerView that drops its adapter once it is detached from the window, so the adapter stops
 * feeding a view that is no longer shown.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true asks RecyclerView to remove and recycle
        // the views the old adapter created.
        swapAdapter(null, true);
    }

}
