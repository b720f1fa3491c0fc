/*
 * Hosts the Capacitor web app: it registers the native audio plugin before the bridge starts, lets
 * web media play without a user gesture, and sends Back to window.sleepyBack, moving the task to
 * the background unless that returns true.
 */
package dev.fenlanex.sleepy;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SleepyAudioPlugin.class);
        super.onCreate(savedInstanceState);
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                    "Boolean(window.sleepyBack && window.sleepyBack())",
                    value -> { if (!"true".equals(value)) moveTaskToBack(true); }
                );
            }
        });
    }
}
