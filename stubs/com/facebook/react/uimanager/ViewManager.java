/* Stand-in for React Native's ViewManager: React Native runs only on Android devices. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
