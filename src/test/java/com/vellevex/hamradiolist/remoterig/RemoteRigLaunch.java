/*
 * Runs the whole app under Robolectric with both permissions granted. It starts the foreground
 * service from the intent MainActivity actually sent and feeds one LTE signal. It then prints the
 * loaded page, the bridge, the notification text and the first signal snapshot before destroying
 * the activity.
 */
package com.vellevex.hamradiolist.remoterig;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, which stands in for the Android host here, and prints what a
 * user would see. Run it with: mvn -B test -Dtest=RemoteRigLaunch
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRigLaunch {

    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller =
                TestHost.launch(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // lastStartedService empties Robolectric's queue of started services, so this must run
        // before anything else reads that queue.
        RemoteRigForegroundService service = Robolectric
                .buildService(RemoteRigForegroundService.class, TestHost.lastStartedService())
                .create().startCommand(0, 1).get();
        // The telemetry was already started during launch, so this type applies only if it is read
        // when the signal is handled.
        shadowOf(TestHost.telephony()).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        TestHost.sendLteSignal(-90);

        CellSignalTelemetry bridge = TestHost.bridge(controller.get());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Page: " + shadowOf(TestHost.webView(controller.get())).getLastLoadedUrl());
        // A null bridge would make the awaitSignal call below throw.
        System.out.println("Bridge: " + (bridge != null ? "CellSignalTelemetry" : "none"));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // This blocks for up to about five seconds until the level is set.
        System.out.println("Signal: " + TestHost.awaitSignal(bridge));
        controller.destroy();
    }
}
