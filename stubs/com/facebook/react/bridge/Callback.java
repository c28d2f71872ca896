/* Stand-in for React Native's Callback: React Native runs only on Android devices. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
