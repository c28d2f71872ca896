/*
 * Stand-in for React Native's ReactActivity: React Native runs only on Android devices. It starts the host's
 * React context and shows the main component's name in a plain view.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {
    protected abstract String getMainComponentName();

    protected final ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }
}
