/*
 * Plays the user and the phone around the app under Robolectric. It launches MainActivity and
 * answers its permission dialog. It finds the WebView and its bridge, reads the last started
 * service and pushes shadowed LTE signal strengths. It also polls snapshots until a signal
 * arrives.
 */
package com.vellevex.hamradiolist.remoterig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The host's part around the app under Robolectric: what the user and the phone do.
 */
final class TestHost {

    private TestHost() {
    }

    /**
     * Launches MainActivity, lets the user grant the given permissions in the dialog it asked
     * for, and delivers the answer.
     */
    static ActivityController<MainActivity> launch(String... granted) {
        // setup runs onCreate, so the permission request is already recorded before anything is
        // granted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Granting after the request means the first session start always ran without these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Each answer comes from the real check, so a permission left out of the granted list is
        // answered as denied.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        // Calling the callback directly delivers the answer the system dialog would have sent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return controller;
    }

    static WebView webView(Activity activity) {
        // MainActivity sets the WebView as its whole content view, so it is the first child of the
        // content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static CellSignalTelemetry bridge(Activity activity) {
        return (CellSignalTelemetry) shadowOf(webView(activity)).getJavascriptInterface("CellSignalTelemetry");
    }

    static Intent lastStartedService() {
        Intent last = null;
        // This drains the whole queue and keeps the last entry. It returns null if none were
        // started, and later calls see an empty queue.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    static TelephonyManager telephony() {
        return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
    }

    // An RSRP of -90 dBm gives level 3.
    static void sendLteSignal(int rsrp) {
        shadowOf(telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(
                        CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()))
                .build());
    }

    // Callbacks arrive on the telemetry's executor thread.
    static JSONObject awaitSignal(CellSignalTelemetry telemetry) throws Exception {
        // It makes 250 tries 20 ms apart, about five seconds, and a level other than -1 means a
        // signal has been handled.
        for (int i = 0; i < 250; i++) {
            JSONObject snapshot = new JSONObject(telemetry.getSignalSnapshot());
            if (snapshot.getInt("level") != -1) {
                return snapshot;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no signal change reached the snapshot");
    }
}
