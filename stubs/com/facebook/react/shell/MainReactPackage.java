/* Stand-in for React Native's core package: React Native runs only on Android devices. */
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {
}
