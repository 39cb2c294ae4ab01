/*
 * Tracks the accessibility service's lifecycle. Connecting publishes the service through the
 * static instance field. Every event that names a package overwrites lastPackageName. Unbinding
 * and destruction both run disconnect, which removes the overlay window. disconnect clears
 * instance only while it still points to this service, so an older service shutting down cannot
 * clear a newer connected one.
 */
package com.lorvolor.speechcue.speech_cue.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import A2.OverlayController;

/**
 * The app's accessibility service. While connected it is {@link #instance}; it keeps the overlay
 * controller and the package of the last event.
 */
public final class SpeechCueAccessibilityService extends AccessibilityService {
    /** The connected service, or null while none is connected. */
    public static volatile SpeechCueAccessibilityService instance;

    public OverlayController overlay;
    public String lastPackageName;

    /** Public so that a host or test can play the system connecting the service. */
    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // An event without a package keeps the previous value rather than clearing it.
        if (event.getPackageName() != null) {
            lastPackageName = event.getPackageName().toString();
        }
    }

    @Override
    public void onInterrupt() {
        Log.i("SpeechCueAccessibility", "onInterrupt");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    // Removes the overlay window so none is left behind, and stops being the instance.
    private void disconnect() {
        // Setting overlay to null means that when onUnbind and then onDestroy both call
        // disconnect, the second call does not remove the overlay again.
        if (overlay != null) {
            overlay.removeOverlay();
            overlay = null;
        }
        if (instance == this) {
            instance = null;
        }
    }
}
