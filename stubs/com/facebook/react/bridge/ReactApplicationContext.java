/*
 * Stand-in for React Native's ReactApplicationContext: React Native runs only on Android devices. It holds the
 * native modules by name and the events that native code emits to JS.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    public final Map<String, NativeModule> nativeModules = new HashMap<>();
    /** What JS has been sent, as "eventName: data" */
    public final List<String> emittedEvents = new ArrayList<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }
}
