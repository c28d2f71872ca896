package com.dorbevia;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.github.kevinejohn.keyevent.KeyEventModule;

public class MainActivity extends ReactActivity {
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "P2PTV";
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebroadcasts the new configuration under a plain action name so receivers can react.
        // This callback only fires for changes the activity declares it handles itself.
        Intent configChangedIntent = new Intent("onConfigurationChanged");
        configChangedIntent.putExtra("newConfig", newConfig);
        this.sendBroadcast(configChangedIntent);
    }

    /**
     * A handled key is forwarded to JS only on its first down while no key is held. Auto-repeat
     * downs are dropped until key up or releaseRemoteControlllerKey clears the flag.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (MainApplication.isHandledKey(keyCode) && !MainApplication.isKeyHeld()) {
                // Forward only the first key down until the key is released
                MainApplication.setKeyHeld(true);
                KeyEventModule.getInstance().onKeyDownEvent(keyCode, event);
            }
            // super still runs, but its result is ignored.
            super.onKeyDown(keyCode, event);
        } catch (Exception ex) {
            MainApplication.logException(ex.toString());
        }
        // Always consume the key event
        return true;
    }

    /**
     * Unlike down and up, these events are forwarded unfiltered and super's result is returned.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        KeyEventModule.getInstance().onKeyMultipleEvent(keyCode, repeatCount, event);
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            if (MainApplication.isHandledKey(keyCode)) {
                // Release it for next use
                MainApplication.setKeyHeld(false);
                // Pass the key up event on to JS
                KeyEventModule.getInstance().onKeyUpEvent(keyCode, event);
            }
            super.onKeyUp(keyCode, event);
        } catch (Exception ex) {
            MainApplication.logException(ex.toString());
        }
        // Every key up is consumed, handled or not, matching onKeyDown.
        return true;
    }
}
