/*
 * Stand-in for React Native's ReactInstanceManager: React Native runs only on Android devices. It builds the
 * context with the native modules of every package; the JS side finds them there by name.
 */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public class ReactInstanceManager {
    private final Context context;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = packages;
    }

    public void createReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages)
            for (NativeModule module : reactPackage.createNativeModules(reactContext))
                reactContext.nativeModules.put(module.getName(), module);
        currentReactContext = reactContext;
    }

    public ReactApplicationContext getCurrentReactContext() {
        return currentReactContext;
    }
}
