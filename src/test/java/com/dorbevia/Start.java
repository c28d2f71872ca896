package com.dorbevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hilisoftvn.noreturnnull.bivetv.R;

import org.acestream.engine.EngineServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The program's start under Robolectric, Android's stand-in here (see the README): launches the app and prints
 * the constants that JS reads from ConfigBiveTV. Given -Dcontent=ID (with -Dplayer and -Dmedia), it starts the
 * engine stand-in, plays that channel as JS would and plays Android's part for the activities the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String MX = "com.mxtech.videoplayer.ad";
    private static final String[] STATES = {"", "idle", "buffering", "ready", "ended"};

    @Test
    public void start() throws Exception {
        ConfigModule config = launch();
        System.out.println("ConfigBiveTV constants: " + new TreeMap<>(config.getConstants()));
        String content = System.getProperty("content");
        if (content == null)
            return;
        installMx();
        EngineServer engine = new EngineServer(new File(System.getProperty("media", "media")));
        engine.start();
        try {
            List<List<Object>> answers = new ArrayList<>();
            config.play(channel(content), System.getProperty("player", "exo"), answer(answers));
            ActivityController<AceActivity> ace = startAce();
            runAce(ace, text -> System.out.println("text_info: " + text), Start::settled);
            ace.pause().stop().destroy();
            for (Pair<String, Bundle> event : FirebaseAnalytics.getInstance(null).loggedEvents)
                System.out.println("analytics: " + event.first + " " + event.second);
            Intent player = shadowOf(ace.get()).getNextStartedActivity();
            System.out.println("player intent: " + (player == null ? "none" : (player.getComponent() == null
                    ? player.getPackage() : player.getComponent().getClassName())
                    + " " + player.getData() + " type=" + player.getType()));
            if (player != null && player.getComponent() != null)
                runPlayer(player, System.out::println);
            System.out.println("play callback: " + answers);
        } finally {
            engine.stop();
        }
    }

    /** Android creates the application and its launcher activity; returns the module JS finds as ConfigBiveTV */
    static ConfigModule launch() {
        Robolectric.buildActivity(MainActivity.class).setup();
        return (ConfigModule) reactContext().getNativeModule("ConfigBiveTV");
    }

    static ReactApplicationContext reactContext() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    /** A channel as JS passes it to play */
    static ReadableMap channel(String contentId) {
        Map<String, String> channel = new HashMap<>();
        channel.put("url", "acestream://" + contentId);
        channel.put("displayName", "Channel " + contentId);
        channel.put("_id", "id-" + contentId);
        channel.put("name", "channel-" + contentId);
        channel.put("categoryName", "Sport");
        channel.put("source", "start");
        channel.put("quality", "HD");
        return channel::get;
    }

    /** A JS callback that keeps each call's arguments */
    static Callback answer(List<List<Object>> answers) {
        return args -> answers.add(Arrays.asList(args));
    }

    /** MX Player on the device, taking any http view intent */
    static void installMx() throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName mx = new ComponentName(MX, MX + ".ActivityScreen");
        packageManager.addActivityIfNotPresent(mx);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataType("*/*");
        packageManager.addIntentFilterForActivity(mx, filter);
    }

    /** Creates the AceActivity that the app asked Android to start */
    static ActivityController<AceActivity> startAce() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(AceActivity.class, intent).setup();
    }

    /** An error or the engine's start failure is on screen */
    static boolean settled(AceActivity ace) {
        return ace.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE
                || ((TextView) ace.findViewById(R.id.text_info)).getText().toString().equals(ace.getString(R.string.start_fail));
    }

    /**
     * Runs the main looper, its clock moving on, while the engine requests run, until the activity closes or
     * {@code until} holds; each new text of text_info goes to {@code shown}.
     */
    static void runAce(ActivityController<AceActivity> controller, Consumer<String> shown, Predicate<AceActivity> until)
            throws InterruptedException {
        AceActivity ace = controller.get();
        TextView info = ace.findViewById(R.id.text_info);
        String text = "";
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            if (!info.getText().toString().equals(text))
                shown.accept(text = info.getText().toString());
            if (ace.isFinishing() || until.test(ace) || System.currentTimeMillis() >= end)
                return;
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the built-in player until it plays, ends or fails, then closes it; returns its last state */
    static int runPlayer(Intent intent, Consumer<String> out) throws InterruptedException {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        Player player = controller.get().player;
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                out.accept("player: " + STATES[state]);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                out.accept("player: " + (isPlaying ? "playing" : "not playing"));
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                out.accept("player error: " + error);
            }
        });
        long end = System.currentTimeMillis() + 30000;
        while (!player.isPlaying() && player.getPlayerError() == null && player.getPlaybackState() != Player.STATE_ENDED
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        int state = player.getPlaybackState();
        controller.pause().stop().destroy();
        out.accept("player closed: " + STATES[player.getPlaybackState()]);
        return state;
    }
}
