/*
 * Shows the remote-rig page in a WebView and exposes a CellSignalTelemetry object to the page's
 * scripts. It starts the telemetry and RemoteRigForegroundService as one live session. The session
 * starts at creation and again after every permission answer, so start and the service start can
 * run twice. Destroying the activity stops the telemetry and the service, then frees the WebView.
 */
package com.vellevex.hamradiolist.remoterig;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class MainActivity extends Activity {

    /**
     * The remote-rig page that the WebView shows. Its address is set here.
     */
    public static final String REMOTE_RIG_URL = "http://localhost:8080/";

    /**
     * onRequestPermissionsResult never checks this code, so any permission answer restarts the
     * session.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    private CellSignalTelemetry telemetry;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        telemetry = new CellSignalTelemetry(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps the page's own navigation inside the app.
        webView.setWebViewClient(new WebViewClient());
        // The page calls the object under this name, and TestHost.bridge looks it up by the same
        // string, so both must change together.
        webView.addJavascriptInterface(telemetry, "CellSignalTelemetry");
        setContentView(webView);
        webView.loadUrl(REMOTE_RIG_URL);

        // Only phone state and recording decide whether to ask, but notification permission is
        // asked along with them.
        if (!isGranted(Manifest.permission.READ_PHONE_STATE) || !isGranted(Manifest.permission.RECORD_AUDIO)) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS
            }, PERMISSION_REQUEST_CODE);
        }
        // This runs before the user has answered, so telemetry may fail to start and the
        // microphone extra may be false here.
        startLiveSession();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays go unread, because startLiveSession checks each permission again
        // itself.
        startLiveSession();
    }

    @Override
    protected void onDestroy() {
        // The telemetry and service are stopped before the WebView is destroyed, so the page's
        // bridge object has already stopped.
        telemetry.stop();
        stopService(new Intent(this, RemoteRigForegroundService.class));
        webView.destroy();
        super.onDestroy();
    }

    private void startLiveSession() {
        telemetry.start();
        // The microphone service type is claimed only once the user has allowed recording.
        Intent intent = new Intent(this, RemoteRigForegroundService.class)
                .putExtra(RemoteRigForegroundService.EXTRA_MICROPHONE_READY, isGranted(Manifest.permission.RECORD_AUDIO));
        // From API 26 on, a service that must go foreground is started with
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
