package ixmelor.com.a360lock.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.LockDetailActivity;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockActivityPopulated;
import ixmelor.com.stubs.FusedLocationStandIn;
import ixmelor.com.stubs.PadlockStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Auto-connect: toggled in the detail menu, the service unlocks the padlock in range; restarted on boot. */
public class AutoConnectJobsTest extends JobTestBase {

    /**
     * The padlock as the server returns it, passed to the service and the detail screen.
     */
    private Padlock lock;
    /**
     * The simulated padlock that the service connects to and opens.
     */
    private PadlockStandIn p;

    private void padlockInRange() throws Exception {
        logIn("Ana");
        lock = api().createPadlock(new Padlock("482913", "Gate", "back door", "AA:BB:CC:DD:EE:01", "11112222", null,
                new double[]{-3.7, 40.4})).execute().body();
        p = new PadlockStandIn("360LOCK-0001", "AA:BB:CC:DD:EE:01");
        p.setLockId("482913");
        p.setPassword("11112222");
        p.putInRange();
    }

    /** Runs the service as the system would for this intent and waits for the unlock it records. */
    private PadlockActivityPopulated serviceUnlocks(Intent started) {
        Robolectric.buildService(PadlockAutoConnectService.class, started).create().startCommand(0, 1);
        // Advancing the looper by CONNECT_PAUSE runs the work the service posts up to its connect
        // attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PadlockAutoConnectService.CONNECT_PAUSE));
        assertTrue(until(() -> !p.isLocked()));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "Gate " + RuntimeEnvironment.getApplication().getString(R.string.touch_unlock_event);
        assertTrue(until(() -> unlockNotification(nm, title) != null));
        // posted on the channel the service creates for it
        assertTrue(nm.getNotificationChannel(unlockNotification(nm, title).getChannelId()) != null);
        // Asks for the single newest state record and waits until it reads unlocked.
        assertTrue(until(() -> call(() -> api().getPadlockState(lock.getId(), 1, "createdAt DESC").execute().body())
                .stream().anyMatch(state -> "unlocked".equals(state.getState()))));
        List<PadlockActivityPopulated> activities = call(() -> api().getPadlockActivities(lock.getId(), "createdAt DESC")
                .execute().body());
        // The newest activity must be the unlock; the caller checks its coordinates.
        assertEquals("unlock", activities.get(0).getAction());
        return activities.get(0);
    }

    /**
     * Returns the first posted notification with that title, or null. The title is the padlock
     * name followed by the touch_unlock_event text.
     */
    private static Notification unlockNotification(NotificationManager nm, String title) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(shadowOf(n).getContentTitle().toString())) return n;
        return null;
    }

    /** The auto-connect service's start (the Facebook SDK starts a Play services one too). */
    private static Intent startedService() {
        // Started-service intents without an explicit component are skipped until one with a
        // component, or null, is reached.
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && started.getComponent() == null);
        assertEquals(PadlockAutoConnectService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /**
     * A supplier that may throw, so server calls can run inside until lambdas.
     */
    interface Io<T> {
        T get() throws Exception;
    }

    /**
     * Any checked failure is rethrown wrapped in a RuntimeException.
     */
    static <T> T call(Io<T> io) {
        try {
            return io.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * FusedLocationStandIn shadows fused location. The simulated GPS fix at latitude 41.4 and
     * longitude 2.2 must come back in the unlock activity in the order longitude, latitude.
     */
    @Test
    @Config(shadows = FusedLocationStandIn.class)
    public void toggledInTheDetailMenuTheServiceUnlocksOnceTheScreenIsLeft() throws Exception {
        padlockInRange();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.4);
        here.setLongitude(2.2);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        LockDetailActivity detail = Robolectric.buildActivity(LockDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LockDetailActivity.class)
                        .putExtra(LockDetailActivity.EXTRA_PADLOCK, api().getPadlock(lock.getId()).execute().body()))
                .setup().get();
        // Confirming the menu dialog turns auto-connect on; the started service is read only after
        // finish, as the test name expects the unlock once the screen is left.
        shadowOf(detail).clickMenuItem(R.id.toggle_padlock_auto_connect);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        detail.finish(); // leaving the screen (Back above the list finishes it)

        assertArrayEquals(new double[]{2.2, 41.4}, serviceUnlocks(startedService()).getCoordinates(), 0);
    }

    @Test
    public void tooFarTheServiceLeavesThePadlockLockedAndSaysSo() throws Exception {
        tooFar(false);
    }

    @Test
    public void tooFarWithItsReadingAfterTheServicesTheServiceStillWaitsForIt() throws Exception {
        tooFar(true);
    }

    private void tooFar(boolean rssiLate) throws Exception {
        padlockInRange();
        p.setRssi(-97); // below MIN_RSSI_VALUE
        p.setRssiLate(rssiLate);
        // The service is started directly, with the padlock under the PADLOCK_EXTRA key.
        Robolectric.buildService(PadlockAutoConnectService.class, new Intent().putExtra("PADLOCK_EXTRA", lock))
                .create().startCommand(0, 1);
        // a reading that comes after the services is checked at the registration's next try
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PadlockAutoConnectService.CONNECT_PAUSE
                + PadlockAutoConnectService.RX_NOTIFY_REG_PAUSE));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = "Gate " + RuntimeEnvironment.getApplication().getString(R.string.touch_unlock_event);
        assertTrue(until(() -> unlockNotification(nm, title) != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.autoconnect_too_far),
                shadowOf(unlockNotification(nm, title)).getContentText().toString());
        assertTrue(p.isLocked());
        assertFalse(p.isConnected());
    }

    @Test
    public void bootStartsTheServiceForTheSavedPadlock() throws Exception {
        padlockInRange();
        // auto-connect was on before the reboot: its padlock is saved where the service saves it
        Utils.saveSerializable(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getString(R.string.AUTO_CONNECT_PADLOCK), lock);

        // The boot broadcast, after the looper idles, must lead to a service start that unlocks
        // the saved padlock.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        serviceUnlocks(startedService());
    }
}
