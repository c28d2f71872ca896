/* Stand-in for React Native's ReadableMap: React Native runs only on Android devices. */
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
