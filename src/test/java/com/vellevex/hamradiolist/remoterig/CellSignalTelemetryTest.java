/*
 * Checks the telemetry bridge that MainActivity registers on its page, with Robolectric granting
 * READ_PHONE_STATE part-way through each test. It covers when start succeeds, how a shadowed LTE
 * signal reaches the JSON snapshot, and stopping and restarting. It also covers how network types
 * are named and how PTT and remote-speaker state are reported. Each test reads state only through
 * getSignalSnapshot.
 */
package com.vellevex.hamradiolist.remoterig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CellSignalTelemetryTest {

    /**
     * The telemetry that MainActivity registers on its page, launched without READ_PHONE_STATE.
     */
    private final CellSignalTelemetry bridge = TestHost.bridge(TestHost.launch().get());

    /**
     * The bridge returns its state as a JSON string, so each read gives a fresh copy.
     */
    private JSONObject snapshot() throws Exception {
        return new JSONObject(bridge.getSignalSnapshot());
    }

    /**
     * Granting happens after launch, so the activity's own start calls have already run without
     * the permission.
     */
    private void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void startNeedsPhoneStatePermissionAndRepeatsHarmlessly() throws Exception {
        // Fails because launch granted nothing.
        assertFalse(bridge.start());

        grantPhoneState();
        assertTrue(bridge.start());
        // A second start while already monitoring still reports success.
        assertTrue(bridge.start());
        assertTrue(snapshot().getBoolean("monitoring"));
    }

    @Test
    public void signalChangeReachesSnapshotAndUnsetValuesReadEmpty() throws Exception {
        // Before any signal arrives, level is -1, percent is 0 and dbm is JSON null.
        JSONObject unset = snapshot();
        assertEquals(-1, unset.getInt("level"));
        assertEquals(0, unset.getInt("percent"));
        assertTrue(unset.isNull("dbm"));

        grantPhoneState();
        // The network type is set before start, because the snapshot's name is expected to reflect
        // it from then on.
        shadowOf(TestHost.telephony()).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        bridge.start();
        TestHost.sendLteSignal(-90);
        // Callbacks arrive asynchronously, so this polls until the level is no longer -1. An RSRP
        // of -90 gives level 3, which reads as 75 percent.
        JSONObject reported = TestHost.awaitSignal(bridge);
        assertEquals(3, reported.getInt("level"));
        assertEquals(75, reported.getInt("percent"));
        assertEquals(-90, reported.getInt("dbm"));
        assertEquals("LTE", reported.getString("networkType"));
    }

    @Test
    public void stopEndsMonitoringAndLaterStartMonitorsAfresh() throws Exception {
        grantPhoneState();
        bridge.start();
        bridge.stop();
        assertFalse(snapshot().getBoolean("monitoring"));

        // After stop, start succeeds again and a new signal is still delivered.
        assertTrue(bridge.start());
        TestHost.sendLteSignal(-90);
        assertEquals(3, TestHost.awaitSignal(bridge).getInt("level"));
    }

    @Test
    public void networkTypesAreNamedByGeneration() throws Exception {
        grantPhoneState();
        int[] types = {TelephonyManager.NETWORK_TYPE_NR, TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_IWLAN};
        // IWLAN matches no generation here and is expected as "Cellular".
        String[] names = {"5G", "LTE", "2G", "3G", "Cellular"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(TestHost.telephony()).setDataNetworkType(types[i]);
            // Each new type takes effect only after a stop and a start.
            bridge.stop();
            bridge.start();
            assertEquals(names[i], snapshot().getString("networkType"));
        }
    }

    @Test
    public void pttAndRemoteSpeakerAreReported() throws Exception {
        bridge.setLocalPttActive(true);
        // Surrounding spaces and the newline are trimmed off.
        bridge.setRemoteSpeaker("  VE1AC \n", true);
        assertTrue(snapshot().getBoolean("localPttActive"));
        assertTrue(snapshot().getBoolean("remoteRxActive"));
        assertEquals("VE1AC", snapshot().getString("activeSpeaker"));

        // A 70-character callsign is expected to be cut to its first 64 characters after trimming.
        String callsign = "ABCDEFGHIJ".repeat(7);
        bridge.setRemoteSpeaker(" " + callsign + " ", true);
        assertEquals(callsign.substring(0, 64), snapshot().getString("activeSpeaker"));

        // An inactive speaker clears the name even when one is passed, and a null name reads as
        // empty.
        bridge.setRemoteSpeaker("VE1AC", false);
        assertFalse(snapshot().getBoolean("remoteRxActive"));
        assertEquals("", snapshot().getString("activeSpeaker"));
        bridge.setRemoteSpeaker(null, true);
        assertEquals("", snapshot().getString("activeSpeaker"));
    }
}
