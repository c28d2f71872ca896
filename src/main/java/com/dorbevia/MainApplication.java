/*
 * Holds process-wide state and helpers that the rest of the app reaches through static methods:
 * the application context, an EngineCache, a shared ConfigWrapper, one pending React callback and
 * a key-held flag. onCreate sets appContext and engineCache, so helpers using them for package
 * checks, preferences and analytics must run after it. The class also builds view intents aimed at
 * the engine and chooses a streaming output format from preferences and content type. It supplies
 * ExoPlayer data source factories and registers the React Native packages.
 */
package com.dorbevia;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.kevinejohn.keyevent.KeyEventPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hilisoftvn.noreturnnull.bivetv.R;
import com.oblador.vectoricons.VectorIconsPackage;
import com.sbugert.rnadmob.RNAdMobPackage;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Null until onCreate runs; helpers that dereference it without a catch, such as
     * isPackageInstalled, fail before then.
     */
    private static Context appContext = null;
    private static EngineCache engineCache = null;
    /**
     * Created during class initialisation, which loads native-lib as soon as MainApplication is
     * first used.
     */
    private static ConfigWrapper configWrapper = new ConfigWrapper();
    /**
     * A single slot: each setCallback replaces the previous value, and getCallback returns
     * whatever was stored last.
     */
    private static Callback callback = null;
    /**
     * Written through setKeyHeld by MainActivity and ConfigModule, and read by MainActivity to
     * forward only the first key-down until release.
     */
    private static boolean keyHeld = false;
    /**
     * Set in onCreate and used by createHttpDataSourceFactory, so the factories should be built
     * only after onCreate.
     */
    protected String userAgent;

    public static Intent createViewIntent(String url, @SuppressWarnings("SameParameterValue") String mimeType) {
        Uri uri;
        if (!url.startsWith("http:")) {
            uri = Uri.parse("http://" + configWrapper.getEngineHost() + ":" + configWrapper.getEnginePort() + url);
        } else {
            uri = Uri.parse(url);
        }
        Intent result = new Intent();
        result.setAction(Intent.ACTION_VIEW);
        result.setDataAndType(uri, mimeType);
        result.addCategory(Intent.CATEGORY_BROWSABLE);
        return result;
    }

    public static EngineCache getEngineCache() {
        return engineCache;
    }

    /**
     * contentType and mimeType must be non-null because equals and startsWith are called on them.
     * transcodeVideo is always false.
     */
    public static OutputFormat resolveOutputFormat(String contentType, String mimeType, String url, boolean availableHls) {
        String format;
        boolean needTranscodeAudio = false, needTranscodeAc3 = false;
        String formatSetting;
        // "vod" reads the VOD preference; every other content type reads the live one, and both
        // default to "auto".
        if (contentType.equals("vod"))
            formatSetting = getVodOutputFormat();
        else
            formatSetting = getLiveOutputFormat();

        // "original" keeps the source form: an HLS playlist mime type gives "hls", anything else
        // gives "http", and nothing is transcoded.
        if (formatSetting.equals("original")) {
            if (mimeType.equals("application/vnd.apple.mpegurl"))
                format = "hls";
            else
                format = "http";
        } else if (formatSetting.equals("hls")) {
            format = "hls";
            // With an explicit "hls" setting, both transcode flags come from user preferences and
            // default to false.
            needTranscodeAudio = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("transcode_audio", false);
            needTranscodeAc3 = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("transcode_ac3", false);
        } else if (formatSetting.equals("auto")) {
            // In "auto" mode, any non-VOD content becomes HLS with audio transcoding.
            if (!contentType.equals("vod")) {
                format = "hls";
                needTranscodeAudio = true;
            } else {
                // VOD checks run in order: audio mime types stay "http"; otherwise available HLS
                // or Matroska gives "hls" with AC3 transcoding, e.g. "video/x-matroska" with
                // availableHls false gives "hls", transcodeAc3 true, transcodeAudio false.
                if (mimeType.startsWith("audio/"))
                    format = "http";
                else if (availableHls) {
                    format = "hls";
                    needTranscodeAc3 = true;
                } else if (mimeType.equals("video/x-matroska")) {
                    format = "hls";
                    needTranscodeAc3 = true;
                } else
                    format = "http";
            }
        } else {
            // Any other stored setting is used as the format name itself, with no transcoding.
            format = formatSetting;
        }
        OutputFormat result = new OutputFormat();
        result.format = format;
        result.transcodeAudio = needTranscodeAudio;
        result.transcodeVideo = false;
        result.transcodeAc3 = needTranscodeAc3;
        return result;
    }

    public static void setCallback(Callback cb) {
        callback = cb;
    }

    /**
     * Any exception while reading the map or logging is sent to logException instead of
     * propagating, so play carries on.
     */
    public static void logContentSelected(ReadableMap data) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("id", data.getString("_id"));
            bundle.putString("name", data.getString("name"));
            bundle.putString("category_name", data.getString("categoryName"));
            bundle.putString("source", data.getString("source"));
            bundle.putString("content_id", data.getString("url"));
            bundle.putString("quality", data.getString("quality"));
            FirebaseAnalytics.getInstance(appContext).logEvent("select_content", bundle);
        } catch (Exception ex) {
            logException(ex.toString());
        }
    }

    /**
     * Track dpad key still be pressed
     *
     * @param isDown cancel or hold
     */
    public static void setKeyHeld(boolean isDown) {
        keyHeld = isDown;
    }

    /**
     * Covers only the four directions; DPAD_CENTER is counted in isMediaKey.
     */
    public static boolean isDpadKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, which is turned into
     * false.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            PackageManager pm = appContext.getPackageManager();
            pm.getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void logException(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("error_message", msg);
        FirebaseAnalytics.getInstance(appContext).logEvent("log_exception", bundle);
    }

    public static boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_BACK ||
                keyCode == KeyEvent.KEYCODE_DEL ||
                keyCode == KeyEvent.KEYCODE_ENTER;
    }

    /**
     * Falls back to "auto" when the preference has never been stored.
     */
    public static String getLiveOutputFormat() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("output_format_live", "auto");
    }

    /**
     * Accepts exactly nine key codes: four directions plus center, play/pause, back, delete and
     * enter.
     */
    public static boolean isHandledKey(int keyCode) {
        return isDpadKey(keyCode) || isMediaKey(keyCode);
    }

    public static String getVodOutputFormat() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext()).getString("output_format_vod", "auto");
    }

    /**
     * nextInt can be negative, which gives ids such as "engineProxy--5", and two calls can produce
     * the same id.
     */
    public static String generateProxyId() {
        return "engineProxy-" + new Random().nextInt();
    }

    public static boolean hasTouchscreen() {
        boolean result = false;
        // Returns false if the feature lookup throws.
        try {
            PackageManager pm = getAppContext().getPackageManager();
            result = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    public static boolean isTvDevice() {
        // Starts as true, so any failure in the lookup leaves the device classed as a TV.
        boolean result = true;
        try {
            UiModeManager uiModeManager = (UiModeManager) getAppContext().getSystemService(UI_MODE_SERVICE);
            result = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * Get key still be held status
     *
     * @return whether a handled key is currently held down
     */
    public static boolean isKeyHeld() {
        return keyHeld;
    }

    public static ConfigWrapper getConfigWrapper() {
        return configWrapper;
    }

    /**
     * Heuristic check whether the app runs in an emulator
     */
    public static boolean isEmulator() {
        // True if any single build property matches one of these patterns.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("VirtualBox")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    public static Callback getCallback() {
        return callback;
    }

    public static void logBannerAdView(){
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "bive_banner_ads");
        FirebaseAnalytics.getInstance(appContext).logEvent("view_item", bundle);
    }

    /**
     * Uses the same event name as logContentSelected; the item_id value is what tells ad clicks
     * apart.
     */
    public static void logBannerAdClick() {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "bive_banner_ads");
        FirebaseAnalytics.getInstance(appContext).logEvent("select_content", bundle);
    }

    /**
     * The default factory covers local and asset URIs itself and hands HTTP URIs to the factory
     * built below.
     */
    public DataSource.Factory createDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                createHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /**
     * Developer support is off, so the JS bundle packaged with the app is used rather than a
     * development server.
     */
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected String getJSMainModuleName() {
            return "index.android";
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new KeyEventPackage(),
                    new OrientationPackage(),
                    new VectorIconsPackage(),
                    new RNAdMobPackage(),
                    new ReactEnginePackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        // appContext is assigned before EngineCache is built and before React code can call the
        // static helpers that need it.
        super.onCreate();
        userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        appContext = getApplicationContext();
        engineCache = new EngineCache(appContext, false);
        // SoLoader must be initialised before React Native loads its native libraries.
        SoLoader.init(this, /* native exopackage */ false);
    }
}
