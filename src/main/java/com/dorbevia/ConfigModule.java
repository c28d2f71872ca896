/*
 * Exposes native configuration and playback helpers to React Native under the module name
 * ConfigBiveTV. getConstants builds one map from ConfigWrapper values, the status-bar height,
 * error codes, key codes and device traits. The @ReactMethod calls check for installed players,
 * start playback and report ad and key events. For the "ace" player, play launches an external
 * activity and answers the callback at once; otherwise it starts AceActivity and parks the
 * callback in MainApplication, where getCallback can fetch it later. Device and analytics work
 * goes through MainApplication's static helpers, which depend on its onCreate having run.
 */
package com.dorbevia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.hilisoftvn.noreturnnull.bivetv.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A module which contains react-native methods
 */
@SuppressWarnings("unused")
public class ConfigModule extends ReactContextBaseJavaModule {
    /**
     * Sent as the second callback argument when play fails, and exported in the constants so
     * JavaScript can compare against the same numbers.
     */
    private static final int ERR_UNKNOWN_ERROR = 0;
    private static final int ERR_NOT_INSTALL_ENGINE = 1;
    private static final String TAG = "ConfigModule";
    private final ReactApplicationContext mContext;
    /**
     * Creating this instance runs ConfigWrapper's static block, which loads native-lib before any
     * getter in getConstants is called.
     */
    ConfigWrapper mNativeData = new ConfigWrapper();

    public ConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Returns the status-bar height in dp rather than pixels, e.g. 72 px at density 3.0 gives
     * 24.0, and 0 when the platform dimension is absent.
     */
    private float getStatusBarHeight(DisplayMetrics displayMetrics) {
        int statusBarHeight = 0;
        // getIdentifier returns 0 for an unknown resource, which is why only a positive id is
        // looked up.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight / displayMetrics.density;
    }

    /**
     * Check MX Player installed or not
     */
    @ReactMethod
    public void checkMxInstalled(Callback callback) {
        // Either package name counts as installed; the second is checked only when the first is
        // missing.
        boolean result = MainApplication.isPackageInstalled("com.mxtech.videoplayer.pro") ||
                MainApplication.isPackageInstalled("com.mxtech.videoplayer.ad");
        callback.invoke(result);
    }

    /**
     * Keys such as Z777118 are passed through as they are, so the JavaScript side must read
     * exactly these names.
     */
    @Override
    public Map<String, Object> getConstants() {
        DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
        final Map<String, Object> constants = new HashMap<>();
        constants.put("Z777118", mNativeData.getA653783());
        constants.put("Z627764", mNativeData.getA783448());
        constants.put("Z677517", mNativeData.getA642293());
        constants.put("Z616262", mNativeData.getA672766());
        constants.put("Z666937", mNativeData.getA632522());
        constants.put("Z516681", mNativeData.getA682265());
        constants.put("Z556446", mNativeData.getA521929());
        constants.put("Z595911", mNativeData.getA671685());
        constants.put("Z545764", mNativeData.getA511448());
        constants.put("Z485419", mNativeData.getA561193());
        constants.put("Z544263", mNativeData.getA519868());
        constants.put("Z474837", mNativeData.getA559412());
        constants.put("Z434683", mNativeData.getA599266());
        constants.put("Z464346", mNativeData.getA449822());
        // The one computed numeric entry: a float in dp taken from the current display metrics.
        constants.put("Z423111", getStatusBarHeight(displayMetrics));
        constants.put("Z363656", mNativeData.getA448349());
        constants.put("Z413419", mNativeData.getA478195());
        constants.put("Z353164", mNativeData.getA438758());
        constants.put("ERR_UNKNOWN_ERROR", ERR_UNKNOWN_ERROR);
        constants.put("ERR_NOT_INSTALL_ENGINE", ERR_NOT_INSTALL_ENGINE);
        constants.put("KEYCODE_DPAD_UP", KeyEvent.KEYCODE_DPAD_UP);
        constants.put("KEYCODE_DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
        constants.put("KEYCODE_DPAD_LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
        constants.put("KEYCODE_DPAD_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
        constants.put("KEYCODE_DPAD_CENTER", KeyEvent.KEYCODE_DPAD_CENTER);
        constants.put("KEYCODE_ENTER", KeyEvent.KEYCODE_ENTER);
        constants.put("KEYCODE_BACK", KeyEvent.KEYCODE_BACK);
        constants.put("KEYCODE_DEL", KeyEvent.KEYCODE_DEL);
        constants.put("KEYCODE_MEDIA_PLAY_PAUSE", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // isTvDevice reports true if the UI mode lookup throws, so a failed check is treated as a
        // TV.
        constants.put("IS_TV_DEVICE", MainApplication.isTvDevice());
        constants.put("IS_TOUCH_SCREEN", MainApplication.hasTouchscreen());
        return constants;
    }

    @Override
    public String getName() {
        // JavaScript finds this module by this exact name.
        return "ConfigBiveTV";
    }

    @ReactMethod
    public void play(ReadableMap data, String selectedPlayer, Callback callback) {
        String rawUrl = data.getString("url");
        String channelName = data.getString("displayName");
        // With no callback nothing is launched and no analytics event is logged.
        if (callback == null) {
            Log.e(TAG, "Callback is not set");
            return;
        }
        // Logged before launching, so attempts are counted even when the launch fails.
        MainApplication.logContentSelected(data);
        Context context = MainApplication.getAppContext();
        // Only the exact string "ace" takes the external-engine path; any other value, including
        // null, goes to AceActivity and is passed on as the player_type extra.
        if ("ace".equals(selectedPlayer)) {
            try {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("org.acestream.media", "org.acestream.engine.ContentStartActivity"));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(rawUrl));
                // Required because the context is the application context, not an Activity, and
                // starting an activity from it needs a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // false as the first argument means no error; the failure paths pass true, an
                // error code and a message.
                callback.invoke(false);
            } catch (Exception ex) {
                // Tells failures apart: with the package present it shows a toast and reports
                // ERR_UNKNOWN_ERROR with the exception text; otherwise it reports
                // ERR_NOT_INSTALL_ENGINE with a localized message and no toast.
                if (MainApplication.isPackageInstalled("org.acestream.media")) {
                    Toast.makeText(context, context.getString(R.string.err_unknown_msg), Toast.LENGTH_SHORT).show();
                    callback.invoke(true, ERR_UNKNOWN_ERROR, ex.toString());
                } else
                    callback.invoke(true, ERR_NOT_INSTALL_ENGINE, context.getString(R.string.err_not_install_engine_msg));
            }
        } else {
            Intent intent = new Intent(context, AceActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(rawUrl));
            intent.putExtra("channel_name", channelName);
            intent.putExtra("player_type", selectedPlayer);
            // Stored before the activity starts and not invoked here; any callback stored earlier
            // is overwritten.
            MainApplication.setCallback(callback);
            context.startActivity(intent);
        }
    }


    /**
     * Clears the held flag so that MainActivity forwards the next key-down of a handled key again.
     */
    @ReactMethod
    public void releaseRemoteControlllerKey(Callback callback) {
        // Release dpad key
        MainApplication.setKeyHeld(false);
    }

    @ReactMethod
    public void statAdClick(Callback callback) {
        MainApplication.logBannerAdClick();
    }

    @ReactMethod
    public void statAdView(Callback callback) {
        MainApplication.logBannerAdView();
    }
}
