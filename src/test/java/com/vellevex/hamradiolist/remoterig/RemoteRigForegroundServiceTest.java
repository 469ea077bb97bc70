/*
 * Checks RemoteRigForegroundService's start under Robolectric. A start with the microphone extra
 * must run as a foreground service with media-playback and microphone types. Its ongoing
 * notification sits on a low-importance channel and opens MainActivity. A sticky restart with a
 * null intent must claim media playback only, and a start that startForeground rejects must stop
 * the service and return START_NOT_STICKY.
 */
package com.vellevex.hamradiolist.remoterig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteRigForegroundServiceTest {

    /**
     * This mirrors the intent MainActivity sends once recording is granted.
     */
    private final Intent microphoneReady = new Intent(RuntimeEnvironment.getApplication(), RemoteRigForegroundService.class)
            .putExtra(RemoteRigForegroundService.EXTRA_MICROPHONE_READY, true);

    @Test
    public void startPostsOngoingNotificationAsForegroundThatOpensMainActivity() {
        RemoteRigForegroundService service = Robolectric.buildService(RemoteRigForegroundService.class, microphoneReady).create().get();

        // The start id is arbitrary, and START_STICKY asks the system to recreate the service with
        // a null intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(microphoneReady, 0, 1));
        assertEquals(NotificationManager.IMPORTANCE_LOW, service.getSystemService(NotificationManager.class)
                .getNotificationChannel("hamradiolist_remote_rig_live").getImportance());
        // Both type bits are expected together, here 2 | 128 = 130.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                service.getForegroundServiceType());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("HamRadioList Remote Rig is live", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Radio audio and control stay connected in the background.",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The flags must match exactly, so any extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, opened.getFlags());
    }

    @Test
    public void stickyRestartWithoutIntentClaimsMediaPlaybackOnly() {
        // With no intent and a null start intent, there is no microphone extra to read.
        RemoteRigForegroundService service = Robolectric.buildService(RemoteRigForegroundService.class).create().get();

        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
    }

    @Test
    public void rejectedForegroundStartStopsTheService() {
        RemoteRigForegroundService service = Robolectric.buildService(RemoteRigForegroundService.class, microphoneReady).create().get();
        // The shadow makes startForeground throw, as the platform does when a foreground type is
        // refused.
        shadowOf(service).setThrowInStartForeground(new SecurityException("microphone type not allowed"));

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(microphoneReady, 0, 1));
        // The service must also stop itself, not only decline a sticky restart.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
