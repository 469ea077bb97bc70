/*
 * Tracks the cellular signal level, dBm and data network type from telephony callbacks, and hands
 * them to page script as one JSON string through WebView bridge methods, together with
 * push-to-talk and remote-speaker flags that the script sets. start registers a TelephonyCallback
 * on API 31+ or a PhoneStateListener on older releases. Both paths funnel into updateSignal, which
 * writes the volatile fields that getSignalSnapshot reads from another thread. stop unregisters
 * whichever listener start created, and both methods are synchronized so they cannot interleave.
 */
package com.vellevex.hamradiolist.remoterig;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class CellSignalTelemetry {

    private final Context context;
    private final TelephonyManager telephony;
    /**
     * With a single thread, callbacks run one at a time, so the level, dBm and network writes from
     * one update never overlap those from the next.
     */
    private final Executor callbackExecutor = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();

    /**
     * -1 means no reading has arrived yet, and getSignalSnapshot reports a percent of 0 for it.
     */
    private volatile int level = -1;
    /**
     * Integer.MIN_VALUE marks an unknown dBm and is written to JSON as null; below API 29 it is
     * never replaced.
     */
    private volatile int dbm = Integer.MIN_VALUE;
    private volatile String networkType = "unknown";
    private volatile boolean monitoring;
    private volatile boolean localPttActive;
    private volatile boolean remoteRxActive;
    private volatile String activeSpeaker = "";

    private TelephonyCallback modernCallback;
    private PhoneStateListener legacyListener;

    public CellSignalTelemetry(Context context) {
        // The application context is kept so that holding this object does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean hasPermission() {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false when there is no telephony service or READ_PHONE_STATE is not granted. A
     * repeat call while monitoring returns true without registering a second listener.
     */
    public synchronized boolean start() {
        if (telephony == null || !hasPermission()) {
            return false;
        }
        if (monitoring) {
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                modernCallback = new SignalCallback();
                telephony.registerTelephonyCallback(callbackExecutor, modernCallback);
            } else {
                legacyListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        updateSignal(signalStrength);
                    }
                };
                telephony.listen(legacyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            // The network type is read now, so a snapshot has a value before the first signal
            // callback arrives.
            updateNetworkType();
            monitoring = true;
            return true;
        } catch (SecurityException ignored) {
            monitoring = false;
            return false;
        }
    }

    public synchronized void stop() {
        if (telephony == null || !monitoring) {
            return;
        }
        try {
            // Removes whichever listener start created; LISTEN_NONE detaches the legacy listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && modernCallback != null) {
                telephony.unregisterTelephonyCallback(modernCallback);
            } else if (legacyListener != null) {
                telephony.listen(legacyListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (SecurityException ignored) {
            // Permission may be revoked between start/stop; cleanup must be best effort.
        } finally {
            // The fields are cleared even when unregistering throws, so a later start registers a
            // fresh listener.
            modernCallback = null;
            legacyListener = null;
            monitoring = false;
        }
    }

    @JavascriptInterface
    public String getSignalSnapshot() {
        JSONObject snapshot = new JSONObject();
        try {
            snapshot.put("level", level);
            // The level bucket is scaled by 25 and capped at 100: level 3 gives 75, level 4 gives
            // 100, and -1 gives 0.
            snapshot.put("percent", level < 0 ? 0 : Math.min(100, level * 25));
            snapshot.put("dbm", dbm == Integer.MIN_VALUE ? JSONObject.NULL : dbm);
            snapshot.put("networkType", networkType);
            snapshot.put("monitoring", monitoring);
            snapshot.put("localPttActive", localPttActive);
            snapshot.put("remoteRxActive", remoteRxActive);
            snapshot.put("activeSpeaker", activeSpeaker);
        } catch (JSONException ignored) {
            // If a put fails, a fixed minimal JSON is returned so the script always gets parseable
            // text.
            return "{\"level\":-1,\"percent\":0,\"monitoring\":false}";
        }

        return snapshot.toString();
    }

    @JavascriptInterface
    public void setLocalPttActive(boolean active) {
        localPttActive = active;
    }

    @JavascriptInterface
    public void setRemoteSpeaker(String callsign, boolean active) {
        remoteRxActive = active;
        // A null callsign or an inactive flag clears the speaker. Otherwise the callsign is
        // trimmed and cut to 64 characters, so a 70-character input keeps its first 64.
        activeSpeaker = active && callsign != null
                ? callsign.trim().substring(0, Math.min(64, callsign.trim().length()))
                : "";
    }

    private void updateSignal(SignalStrength signalStrength) {
        if (signalStrength == null) {
            return;
        }
        // getLevel yields the platform's 0 to 4 bucket.
        level = signalStrength.getLevel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                List<CellSignalStrength> strengths = signalStrength.getCellSignalStrengths();
                if (strengths != null && !strengths.isEmpty()) {
                    // Only the first cell's dBm is used, and an empty list leaves the previous
                    // value in place.
                    dbm = strengths.get(0).getDbm();
                }
            } catch (RuntimeException ignored) {
                // On any runtime failure the dBm falls back to unknown.
                dbm = Integer.MIN_VALUE;
            }
        }
        // The network type is refreshed on each signal change, since it can switch without a
        // separate callback here.
        updateNetworkType();
    }

    private void updateNetworkType() {
        // If the permission was revoked, the step is skipped and the last known type is kept.
        if (telephony == null || !hasPermission()) {
            return;
        }
        try {
            networkType = networkTypeName(telephony.getDataNetworkType());
        } catch (SecurityException ignored) {
            networkType = "unknown";
        }
    }

    /**
     * Maps the platform network type constants to display labels; LTE gives "LTE", HSPA gives
     * "3G", and any unlisted value, including unknown, gives "Cellular".
     */
    private static String networkTypeName(int rawType) {
        switch (rawType) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            default:
                return "Cellular";
        }
    }

    /**
     * This is the API 31+ listener that start registers on the callback executor; it feeds the
     * same updateSignal path as the legacy listener.
     */
    private final class SignalCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            updateSignal(signalStrength);
        }
    }
}
