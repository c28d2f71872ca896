/* Stand-in for React Native's NativeModule: React Native runs only on Android devices. */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
