/*
 * Registers a single native module, ConfigModule, under the name JS looks up, and no view
 * managers.
 */
package com.dorbevia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Exposes ConfigModule ("ConfigBiveTV") to JS.
 */
public class ReactEnginePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new ConfigModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No native UI components are exported.
        return Collections.emptyList();
    }
}
