/*
 * Stand-in for react-native-keyevent's module, whose Java runs only inside React Native: each key event is
 * emitted to the JS side as "onKeyDown", "onKeyUp" or "onKeyMultiple" with its key code.
 */
package com.github.kevinejohn.keyevent;

import android.view.KeyEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class KeyEventModule extends ReactContextBaseJavaModule {
    private static KeyEventModule instance;

    private KeyEventModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static KeyEventModule initKeyEventModule(ReactApplicationContext reactContext) {
        instance = new KeyEventModule(reactContext);
        return instance;
    }

    public static KeyEventModule getInstance() {
        return instance;
    }

    public void onKeyDownEvent(int keyCode, KeyEvent keyEvent) {
        emit("onKeyDown", keyCode);
    }

    public void onKeyUpEvent(int keyCode, KeyEvent keyEvent) {
        emit("onKeyUp", keyCode);
    }

    public void onKeyMultipleEvent(int keyCode, int repeatCount, KeyEvent keyEvent) {
        emit("onKeyMultiple", keyCode);
    }

    private void emit(String eventName, int keyCode) {
        getReactApplicationContext().emittedEvents.add(eventName + ": " + keyCode);
    }

    @Override
    public String getName() {
        return "KeyEventModule";
    }
}
