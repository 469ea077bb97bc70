/*
 * Launches MainActivity through TestHost with chosen permissions granted and checks the results.
 * It checks that the page loads, that telemetry is monitoring and what microphone extra the
 * started service receives. It also checks that destroying the activity stops both telemetry and
 * the service.
 */
package com.vellevex.hamradiolist.remoterig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsPageWithBridgeStartsLiveSessionAndDestroyEndsIt() throws Exception {
        // Both permissions are granted only after the first start, so these checks show the state
        // from the second start.
        ActivityController<MainActivity> controller =
                TestHost.launch(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        CellSignalTelemetry bridge = TestHost.bridge(controller.get());

        assertEquals(MainActivity.REMOTE_RIG_URL, shadowOf(TestHost.webView(controller.get())).getLastLoadedUrl());
        assertTrue(new JSONObject(bridge.getSignalSnapshot()).getBoolean("monitoring"));
        // The default of false means a missing extra fails the check.
        assertTrue(TestHost.lastStartedService().getBooleanExtra(RemoteRigForegroundService.EXTRA_MICROPHONE_READY, false));

        controller.destroy();
        assertFalse(new JSONObject(bridge.getSignalSnapshot()).getBoolean("monitoring"));
        assertEquals(RemoteRigForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deniedRecordingStartsServiceWithoutMicrophone() {
        TestHost.launch(Manifest.permission.READ_PHONE_STATE);
        // The default is true here, so only an explicit false passes.
        assertFalse(TestHost.lastStartedService().getBooleanExtra(RemoteRigForegroundService.EXTRA_MICROPHONE_READY, true));
    }
}
