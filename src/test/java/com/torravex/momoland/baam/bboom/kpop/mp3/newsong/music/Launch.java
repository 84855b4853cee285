/*
 * Binds AudioService and AudioCacheService through the shadow application, so the screen's
 * bindService calls reach real binders from one created instance each. It then builds the screen
 * and delivers the services the screen starts for 100 rounds, idling the main looper and sleeping
 * 20 ms between rounds. Afterwards it prints the visible texts depth-first.
 */
package com.torravex.momoland.baam.bboom.kpop.mp3.newsong.music;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the screen named by -Dscreen as Android would: Robolectric is the host, which creates
 * the activity, runs the services it binds and starts, and tells MediaPlayer how long a track is.
 * Prints the screen's texts and writes the window to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so every bind and start for a class reaches the same
     * controller.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void launch() throws Exception {
        String screen = System.getProperty("screen", "Audio451697");
        // Every track reports a length of 180000 ms, which is three minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Intent bind = new Intent(app, AudioService.class);
        // Creates AudioService now and registers its binder, so a later bindService for this
        // component connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(bind).get().onBind(bind));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(cache).get().onBind(cache));
        // The screen class is looked up in this package and must extend Activity; otherwise
        // forName or asSubclass throws and the run fails.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        // setup() runs the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs what the screen starts (its playlist manager) until its list has settled.
        for (int i = 0; i < 100; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bind among the started services; a bind starts nothing.
                if (!intent.filterEquals(cache)) {
                    // The round number serves as startId, so starts delivered in the same round
                    // share an id.
                    service(intent).startCommand(0, i);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background workers, such as a started manager's worker thread, time
            // to post their results; 100 rounds take at least 2 s.
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        assertNotNull(decor);
        print(decor);
        // The bitmap takes the decor view's laid-out size under the configured 360x640 dp xhdpi
        // screen.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            // PNG is lossless, so the quality value of 100 is ignored.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** One running instance per service, as Android keeps it. */
    private ServiceController<? extends Service> service(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // The first intent for a class creates the service, and later intents reuse that
            // instance.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        // withIntent sets the intent that the next onBind or startCommand call will see.
        return controller.withIntent(intent);
    }

    private static void print(View view) {
        // Views that are not VISIBLE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A non-empty text is printed as it is; otherwise a content description, such as an image
        // button's, is printed in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
