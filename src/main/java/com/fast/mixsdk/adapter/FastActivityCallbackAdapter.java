/*
 * An IActivityCallback that ignores every event, so a callback overrides only the events it
 * handles.
 */
package com.fast.mixsdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.fast.mixsdk.interfaces.IActivityCallback;

/**
 * Holds no state; a subclass picks the events it cares about and inherits a no-op for each of the
 * rest of the thirteen.
 */
public class FastActivityCallbackAdapter implements IActivityCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    /**
     * Does nothing with the grant results; a subclass that asked for permissions must override
     * this to learn them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Likewise ignores the result intent, which Android may pass as null when the started activity
     * set none.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
