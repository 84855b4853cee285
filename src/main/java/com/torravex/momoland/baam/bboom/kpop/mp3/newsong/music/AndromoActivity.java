package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: an AppCompatActivity whose action bar is the Toolbar with id toolbar in
 * the screen's layout. A screen supplies its layout through {@link #setContentView()}; the base
 * shows the Up arrow when the screen has a reachable parent, hands the toolbar's colour to
 * {@link #onToolbarSwatchReady(int, int)} and calls {@link #onDelayedAdLoad()} once the window
 * is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private boolean adLoadPosted;

    /** Sets the screen's layout. Called from onCreate, before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True when the screen's layout holds a Toolbar (id toolbar) to use as action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself; otherwise the base tints the status bar. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that may be this screen's parent, first choice first. */
    public abstract String[] getParentClassNamesArray();

    /** A detail screen always shows the Up arrow. */
    protected abstract boolean isDetailActivity();

    /** True when one of the parent classes is a screen of this app. */
    protected abstract boolean isParentReachable();

    /** The screen's title for analytics; nothing in the app sends it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics; nothing in the app sends it. */
    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is the toolbar's background colour; -1 when it has none. The foreground is
        // left to the screen (-1: derive it from the toolbar theme).
        int background = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }
        }
        if (background != -1 && !getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad loads once, after the window has been laid out for the first time.
        if (!adLoadPosted) {
            adLoadPosted = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * Tells the screen the toolbar's colours: background (-1 when unknown) and foreground (-1:
     * derive it from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Called once the screen is shown; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its own items: returns whether the
     * menu is shown, which it is when it has visible items or showEmpty is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showEmpty) {
        return showEmpty || menu.hasVisibleItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentResolver.getParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static final ParentResolver parentResolver = new ParentResolver();

    /**
     * Finds the first of a screen's parent class names that is an activity declared by this app.
     */
    public static class ParentResolver {

        /**
         * True when the screen has a parent it can go up to. navigationStyle names the app's
         * navigation; only "material" navigation goes up through the toolbar.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && getParentClass(activity) != null;
        }

        Class<?> getParentClass(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageInfo info;
            try {
                info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            if (info.activities == null) {
                return null;
            }
            for (String name : names) {
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                for (ActivityInfo declared : info.activities) {
                    if (declared.name.equals(name)) {
                        try {
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                            break;
                        }
                    }
                }
            }
            return null;
        }
    }
}
