/*
 * End-to-end tests that run the play flow against a local EngineServer serving
 * target/test-classes/media, started before and stopped after each test. play calls
 * ConfigModule.play as JS would, builds the AceActivity that this started, and drives the main
 * looper until a condition holds, recording each distinct text_info text in shown. Further tests
 * check the output-format choice in MainApplication.resolveOutputFormat and the built-in player.
 */
package com.dorbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.widget.Button;

import com.google.android.exoplayer2.Player;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hilisoftvn.noreturnnull.bivetv.R;

import org.acestream.engine.EngineServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ContentStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<List<Object>> answers = new ArrayList<>();
    private final List<String> shown = new ArrayList<>();
    private EngineServer engine;

    @Before
    public void startEngine() throws Exception {
        File media = new File("target/test-classes/media");
        // Creating the "empty" directory gives the engine a content with no media files, which the
        // empty-content test relies on.
        new File(media, "empty").mkdirs();
        engine = new EngineServer(media);
        engine.start();
    }

    @After
    public void stopEngine() {
        // engine is null when a test has already stopped it.
        if (engine != null)
            engine.stop();
    }

    /** JS plays the channel with the built-in player; Android runs the AceActivity that play starts */
    private ActivityController<AceActivity> play(String contentId, String player, Predicate<AceActivity> until)
            throws Exception {
        Start.launch().play(Start.channel(contentId), player, Start.answer(answers));
        ActivityController<AceActivity> ace = Start.startAce();
        Start.runAce(ace, shown::add, until);
        return ace;
    }

    private String lastShown() {
        return shown.get(shown.size() - 1);
    }

    private static String engineGet(String path) {
        // A synchronous request to an explicit engine path; it returns "" if the request fails.
        return new HttpTask(0, null, path).doInBackground("GET");
    }

    @Test
    public void playLaunchesBuiltInPlayerWithEnginePlaybackUrl() throws Exception {
        // Even the built-in "exo" player needs some http view handler installed; without one, the
        // no-players path runs instead.
        Start.installMx();
        ActivityController<AceActivity> ace = play("tone", "exo", Start::settled);
        assertTrue(ace.get().isFinishing());
        ace.pause().stop().destroy();
        Intent player = shadowOf(ace.get()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The playback URL points at the configured engine host and port, with a numeric stream id
        // under /ace/r/.
        assertTrue(player.getDataString().matches("http://127\\.0\\.0\\.1:6878/ace/r/\\d+"));
        assertTrue(shown.get(0), shown.get(0).startsWith(app.getString(R.string.dialog_start)));
        assertTrue(shown.stream().anyMatch(text -> text.startsWith("Prebuffering")));
        // The select_content event for this play carries the channel url as content_id.
        Pair<String, Bundle> event = FirebaseAnalytics.getInstance(null).loggedEvents.stream()
                .filter(logged -> "acestream://tone".equals(logged.second.getString("content_id")))
                .findFirst().get();
        assertEquals("select_content", event.first);
        // JS is answered exactly once, with [false].
        assertEquals(Collections.singletonList(Collections.singletonList(false)), answers);
    }

    @Test
    public void contentWithSeveralFilesStartsPlaying() throws Exception {
        File media = new File("target/test-classes/media");
        new File(media, "pair").mkdirs();
        // Two copies of tone.wav give "pair" two files, so the multi-file path must still pick one
        // and start playing.
        for (String name : new String[] {"1.wav", "2.wav"})
            Files.copy(new File(media, "tone/tone.wav").toPath(), new File(media, "pair/" + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        Start.installMx();
        ActivityController<AceActivity> ace = play("pair", "exo", Start::settled);
        assertTrue(ace.get().isFinishing());
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(ace.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void builtInPlayerReachesReady() throws Exception {
        // getstream with format=json returns response.playback_url, which the built-in player must
        // reach STATE_READY on.
        JSONObject started = new JSONObject(engineGet("/ace/getstream?format=json&file_indexes=0&content_id=tone"));
        Intent intent = new Intent("com.bivetv.exoacestream.action.VIEW",
                Uri.parse(started.getJSONObject("response").getString("playback_url")));
        assertEquals(Player.STATE_READY, Start.runPlayer(intent, text -> { }));
    }

    private static void assertFormat(String format, boolean audio, boolean ac3, String type, String mime, boolean hls) {
        OutputFormat result = MainApplication.resolveOutputFormat(type, mime, null, hls);
        assertEquals(type + " " + mime, format, result.format);
        assertEquals(type + " " + mime, audio, result.transcodeAudio);
        // transcodeVideo stays false in every case this test checks.
        assertFalse(result.transcodeVideo);
        assertEquals(type + " " + mime, ac3, result.transcodeAc3);
    }

    @Test
    public void outputFormatFollowsStoredSetting() {
        // auto, the default
        assertFormat("hls", true, false, "live", "video/mp2t", false);
        assertFormat("http", false, false, "vod", "audio/x-wav", true);
        // MP4 with hls requested, or Matroska even without it, goes to HLS with AC3 transcoding;
        // MP4 without hls stays http.
        assertFormat("hls", false, true, "vod", "video/mp4", true);
        assertFormat("hls", false, true, "vod", "video/x-matroska", false);
        assertFormat("http", false, false, "vod", "video/mp4", false);
        // commit writes synchronously, so the next resolve call reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_format_vod", "original")
                .putString("output_format_live", "hls").putBoolean("transcode_audio", true).commit();
        // "original" keeps an HLS source as hls, but Matroska stays http even when hls is
        // requested.
        assertFormat("hls", false, false, "vod", "application/vnd.apple.mpegurl", false);
        assertFormat("http", false, false, "vod", "video/x-matroska", true);
        // Live set to "hls" with transcode_audio stored gives audio transcoding.
        assertFormat("hls", true, false, "live", "video/mp2t", false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("output_format_vod", "mp4").commit();
        // A stored value other than the known ones, here "mp4", passes through as the format.
        assertFormat("mp4", false, false, "vod", "video/mp4", false);
    }

    @Test
    public void matroskaGoesToMxAsHls() throws Exception {
        Start.installMx();
        // The "mx" player gets a view intent aimed at the MX package with the HLS mime type and a
        // .m3u8 URL.
        ActivityController<AceActivity> ace = play("film", "mx", Start::settled);
        ace.pause().stop().destroy();
        Intent player = shadowOf(ace.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Start.MX, player.getPackage());
        assertEquals("application/vnd.apple.mpegurl", player.getType());
        assertTrue(player.getDataString().endsWith(".m3u8"));
    }

    @Test
    public void engineErrorAndEmptyContentShowTheirText() throws Exception {
        play("nothere", "exo", Start::settled);
        // Engine errors are shown verbatim.
        assertEquals("content not found: nothere", lastShown());
        ActivityController<AceActivity> ace = play("empty", "exo", Start::settled);
        // Empty content turns the cancel button into Close.
        assertEquals("Missing media files", lastShown());
        assertEquals(app.getString(R.string.close),
                ((Button) ace.get().findViewById(R.id.cancel_btn_id)).getText().toString());
    }

    @Test
    public void noPlayerForTheStreamOffersInstall() throws Exception {
        ActivityController<AceActivity> ace = play("tone", "exo", Start::settled);
        // With no http handler installed, the text becomes no_players and the button offers
        // Install.
        assertEquals(app.getString(R.string.no_players), lastShown());
        assertEquals(app.getString(R.string.install),
                ((Button) ace.get().findViewById(R.id.cancel_btn_id)).getText().toString());
    }

    @Test
    public void recreatedStartAnswersJsOnce() throws Exception {
        // Recreating the activity must not answer JS a second time.
        play("tone", "exo", Start::settled).recreate().pause().stop().destroy();
        assertEquals(Collections.singletonList(Collections.singletonList(false)), answers);
    }

    @Test
    public void engineThatNeverAnswersFailsToStart() throws Exception {
        // With the engine stopped, every check fails, so after about ten real seconds start_fail
        // shows and the cache stays not ready.
        engine.stop();
        engine = null;
        play("tone", "exo", Start::settled);
        assertEquals(app.getString(R.string.start_fail), lastShown());
        assertFalse(MainApplication.getEngineCache().isReady());
    }

    @Test
    public void closingBeforeThePlayerStopsTheContent() throws Exception {
        Start.installMx();
        // Cancels while prebuffering, before any player starts.
        ActivityController<AceActivity> ace = play("tone", "exo", activity -> lastShownStartsWith("Prebuffering"));
        ace.get().findViewById(R.id.cancel_btn_id).performClick();
        assertTrue(ace.get().isFinishing());
        ace.pause().stop().destroy();
        assertEquals(Collections.singletonList(Collections.singletonList(false)), answers);
        String stat = "";
        // Polls stat for up to 100 × 20 ms = 2 s until the engine reports session 1 as an unknown
        // request, showing that the content was stopped.
        for (int wait = 0; wait < 100 && !stat.contains("unknown request"); wait++) {
            Thread.sleep(20);
            stat = engineGet("/ace/stat/1");
        }
        assertTrue(stat, stat.contains("unknown request"));
        // No player intent may follow a cancel.
        assertNull(shadowOf(ace.get()).getNextStartedActivity());
    }

    private boolean lastShownStartsWith(String prefix) {
        return !shown.isEmpty() && lastShown().startsWith(prefix);
    }
}
