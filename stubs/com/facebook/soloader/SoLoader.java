/* Stand-in for SoLoader: React Native's native libraries are not loaded off the device, so init does nothing. */
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
