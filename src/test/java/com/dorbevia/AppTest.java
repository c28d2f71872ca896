/*
 * Robolectric tests for app-level behaviour: constants and calls of the ConfigModule that
 * Start.launch returns, remote-key forwarding and configuration broadcasts from MainActivity,
 * analytics logging, and push notifications. Each JS callback call appends its argument list to
 * answers, so an assertion compares the whole sequence of replies.
 */
package com.dorbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.hilisoftvn.noreturnnull.bivetv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each element is one callback call's arguments, in call order.
     */
    private final List<List<Object>> answers = new ArrayList<>();

    /**
     * Returns the most recently logged analytics event; it throws if nothing has been logged yet.
     */
    private static Pair<String, Bundle> lastEvent() {
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(null).loggedEvents;
        return events.get(events.size() - 1);
    }

    @Test
    public void launchRegistersConfigModule() {
        // JS finds the module by this name, so changing it breaks the JS side.
        assertEquals("ConfigBiveTV", Start.launch().getName());
    }

    @Test
    public void constantsHoldNativeKeysAndCodes() {
        Map<String, Object> constants = Start.launch().getConstants();
        assertEquals("", constants.get("Z777118"));
        // Exactly 18 constant keys start with "Z".
        assertEquals(18, constants.keySet().stream().filter(key -> key.startsWith("Z")).count());
        float density = app.getResources().getDisplayMetrics().density;
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The value is the status bar height in pixels divided by display density. For example, 48
        // px at density 2.0 gives 24.0, checked within 0.001.
        assertEquals(statusBar / density, (float) constants.get("Z423111"), 0.001);
        assertEquals(1, constants.get("ERR_NOT_INSTALL_ENGINE"));
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, constants.get("KEYCODE_MEDIA_PLAY_PAUSE"));
        // Robolectric's default device is expected to count as a non-TV device with a touchscreen.
        assertEquals(false, constants.get("IS_TV_DEVICE"));
        assertEquals(true, constants.get("IS_TOUCH_SCREEN"));
    }

    @Test
    public void checkMxInstalledAnswersWhetherMxIsThere() throws Exception {
        ConfigModule config = Start.launch();
        // Before installMx there is no package to find, so the first reply is [false]; after
        // installing, the second is [true].
        config.checkMxInstalled(Start.answer(answers));
        Start.installMx();
        config.checkMxInstalled(Start.answer(answers));
        assertEquals(Arrays.asList(Collections.singletonList(false), Collections.singletonList(true)), answers);
    }

    @Test
    public void playInEngineAppStartsContentStartActivityOrReportsWhy() {
        ConfigModule config = Start.launch();
        // The "ace" player hands the content to the engine's ContentStartActivity with the channel
        // url as data, and replies [false] for no error.
        config.play(Start.channel("abc"), "ace", Start.answer(answers));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("org.acestream.engine.ContentStartActivity", started.getComponent().getClassName());
        assertEquals("acestream://abc", started.getDataString());
        assertEquals(Collections.singletonList(false), answers.get(0));

        // no activity takes it: not installed, then installed
        shadowOf(app).checkActivities(true);
        config.play(Start.channel("abc"), "ace", Start.answer(answers));
        // With the engine package absent, the reply is [true, 1, the not-installed message], where
        // 1 matches ERR_NOT_INSTALL_ENGINE.
        assertEquals(Arrays.asList(true, 1, app.getString(R.string.err_not_install_engine_msg)), answers.get(1));
        PackageInfo engine = new PackageInfo();
        engine.packageName = "org.acestream.media";
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = engine.packageName;
        // Once the package exists but its activity still does not resolve, the reply becomes code
        // 0 with the exception text, and the unknown-error toast appears.
        shadowOf(app.getPackageManager()).installPackage(engine);
        config.play(Start.channel("abc"), "ace", Start.answer(answers));
        assertEquals(Arrays.asList(true, 0), answers.get(2).subList(0, 2));
        assertTrue(((String) answers.get(2).get(2)).contains("ActivityNotFoundException"));
        assertEquals(app.getString(R.string.err_unknown_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteKeysReachJsOncePerPress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // emittedEvents records every event sent to JS, in order.
        List<String> js = Start.reactContext().emittedEvents;
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // Holding UP emits one onKeyDown (19) however often it repeats, then one onKeyUp.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, up);
        // A second ENTER press emits again only because releaseRemoteControlllerKey ran between
        // the two presses, which is why 66 appears twice.
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, up);
        ((ConfigModule) Start.reactContext().getNativeModule("ConfigBiveTV")).releaseRemoteControlllerKey(null);
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, up);
        // Key A (29) is consumed on down and up without emitting anything, while onKeyMultiple
        // returns false yet still emits "onKeyMultiple: 29".
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, up));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, up));
        assertFalse(activity.onKeyMultiple(KeyEvent.KEYCODE_A, 3, up));
        assertEquals(Arrays.asList("onKeyDown: 19", "onKeyUp: 19", "onKeyDown: 66", "onKeyDown: 66",
                "onKeyMultiple: 29"), js);
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration newConfig = new Configuration(app.getResources().getConfiguration());
        newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(newConfig);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken, since setup may have sent others earlier.
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
    }

    @Test
    public void adStatisticsAreLogged() {
        ConfigModule config = Start.launch();
        // A null callback is accepted.
        config.statAdView(null);
        assertEquals("view_item", lastEvent().first);
        assertEquals("bive_banner_ads", lastEvent().second.getString("item_id"));
        config.statAdClick(null);
        assertEquals("select_content", lastEvent().first);
        assertEquals("bive_banner_ads", lastEvent().second.getString("item_id"));
    }

    @Test
    public void pushMessageShowsNotification() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted when the data map is empty or the body is null; both are
        // needed.
        service.onMessageReceived(new RemoteMessage("sender", Collections.emptyMap(), "Body"));
        service.onMessageReceived(new RemoteMessage("sender", Map.of("ticker", "Ticker"), null));
        assertNull(shadowOf(manager).getNotification(0));

        service.onMessageReceived(new RemoteMessage("sender", Map.of("other", "x"), "Match tonight"));
        Notification notification = shadowOf(manager).getNotification(0);
        // With no "ticker" in the data, the ticker text falls back to the body.
        assertEquals("Match tonight", notification.tickerText);
        View shown = notification.contentView.apply(app, null);
        assertEquals("Match tonight", ((TextView) shown.findViewById(R.id.text_notification)).getText().toString());
        assertEquals(R.layout.bive_notification, notification.contentView.getLayoutId());
        // Auto-cancel removes the notification when it is tapped, and its content intent opens
        // MainActivity.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        service.onMessageReceived(new RemoteMessage("sender", Map.of("ticker", "Ticker"), "Goal"));
        // A "ticker" entry overrides the body, and id 0 replaces the earlier notification.
        assertEquals("Ticker", shadowOf(manager).getNotification(0).tickerText);
    }
}
