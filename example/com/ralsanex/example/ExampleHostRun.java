/*
 * Creates GameActivity, which starts SDK init on create, then pumps the main looper until init has
 * answered and another activity has been started, for at most 20 seconds. It then builds and sets
 * up the started activity from its intent, idles the looper again to run posted work, prints its
 * class and title, and releases the SDK.
 */
package com.ralsanex.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.ralsanex.paysdk.RankPaySdk;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example host's run under Robolectric (started by {@link ExampleHostMain}; not a test). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleHostRun {
    @Test
    public void initThenShowLogin() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        long end = System.currentTimeMillis() + 20_000;
        Intent next = null;
        while (System.currentTimeMillis() < end && next == null) {
            shadowOf(Looper.getMainLooper()).idle();
            // The started intent is read only after initDone, since login is asked for inside the
            // init success callback; on init failure no activity starts, so the loop runs to the
            // deadline and the second assertion fails.
            if (game.initDone) next = shadowOf(game).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertTrue("init answered", game.initDone);
        assertNotNull("login screen started", next);
        Activity login = (Activity) Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[host] login screen shown: " + login.getClass().getSimpleName()
                + " \"" + login.getTitle() + "\"");
        RankPaySdk.release();
    }
}
