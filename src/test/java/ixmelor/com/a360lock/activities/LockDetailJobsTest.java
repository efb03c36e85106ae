/*
 * Exercises LockDetailActivity, opened from the first row of MainActivity's list, against the
 * server API and a padlock on the Bluetooth side. padlock creates the server record and standIn
 * builds a matching padlock in range. openFromList starts the detail screen and keeps the main
 * screen, intent and controller in fields for later results and lifecycle steps. Delayed work on
 * the screens runs only when later idles the main looper, while until waits for outcomes on the
 * padlock or the server. The static helpers are package-visible, so other tests can reuse them.
 */
package ixmelor.com.a360lock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockActivityPopulated;
import ixmelor.com.common.models.PadlockState;
import ixmelor.com.stubs.FusedLocationStandIn;
import ixmelor.com.stubs.PadlockStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Padlock detail jobs: open from the list, lock and unlock, MAC and position, edit, delete. */
public class LockDetailJobsTest extends JobTestBase {

    /**
     * The MAC shared by the padlock built in standIn and the server record, when padlock(MAC) is
     * used.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Creates the server padlock with lock id 482913, password 11112222 and coordinates longitude
     * -3.7, latitude 40.4. Passing null leaves the MAC off, so the detail screen must find the
     * padlock by scan.
     */
    static Padlock padlock(String mac) throws Exception {
        return api().createPadlock(new Padlock("482913", "Gate", "back door", mac, "11112222", null,
                new double[]{-3.7, 40.4})).execute().body();
    }

    /**
     * Its lock id and password match padlock(), so the detail screen can connect to it as the
     * owner.
     */
    static PadlockStandIn standIn() {
        PadlockStandIn p = new PadlockStandIn("360LOCK-0001", MAC);
        p.setLockId("482913");
        p.setPassword("11112222");
        p.putInRange();
        return p;
    }

    /** LockButton answers touches, not performClick. */
    static void tap(View v) {
        // Down and event times of 0 are enough here, and only ACTION_UP is sent.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Lets the main looper's clock run on by ms (handlers post delayed steps). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the padlock back from the server, turning checked exceptions into RuntimeException so
     * it can be used inside until lambdas.
     */
    static Padlock onServer(Padlock lock) {
        try {
            return api().getPadlock(lock.getId()).execute().body();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Newest state only: limit 1, sorted by createdAt descending, so get(0) is the latest posted
     * state.
     */
    private static List<PadlockState> states(Padlock lock) {
        return states(lock, 1);
    }

    /**
     * A large limit such as 100 returns every state, which lets tests count how many were posted.
     */
    private static List<PadlockState> states(Padlock lock, int limit) {
        try {
            return api().getPadlockState(lock.getId(), limit, "createdAt DESC").execute().body();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Newest first, so get(0) is the last lock or unlock recorded.
     */
    static List<PadlockActivityPopulated> activities(Padlock lock) {
        try {
            return api().getPadlockActivities(lock.getId(), "createdAt DESC").execute().body();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set by openFromList and null before it runs. The delete test sends the detail result back to
     * this main screen.
     */
    private MainActivity main;
    private Intent detailIntent;
    /**
     * Kept so a test can pause, stop, restart and resume the detail screen around scanning.
     */
    private ActivityController<LockDetailActivity> detailScreen;

    /** Opens the first row of the padlock list and starts the detail screen with the intent the list builds. */
    private LockDetailActivity openFromList() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.padlocks_recycler_view);
        // The list fills only after setup returns, so the wait continues until the first row
        // exists and has its click listener.
        assertTrue(until(() -> list.getChildCount() > 0 && list.getChildAt(0).hasOnClickListeners()));
        list.getChildAt(0).performClick();
        // The intent is kept so the detail result can be answered against the same request.
        detailIntent = shadowOf(main).getNextStartedActivity();
        detailScreen = Robolectric.buildActivity(LockDetailActivity.class, detailIntent).setup();
        return detailScreen.get();
    }

    /**
     * Uses the latest dialog of any kind, cast to AlertDialog, and presses its positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void openConnectUnlockAndLock() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(MAC);
        // The server starts out saying locked with 80, which the screen shows as 80% battery,
        // while the padlock itself is unlocked.
        api().createPadlockState(lock.getId(), "locked", 80).execute();
        PadlockStandIn p = standIn();
        p.setLocked(false);

        LockDetailActivity detail = openFromList();
        TextView battery = detail.findViewById(R.id.batteryTextView);
        assertTrue(until(() -> battery.getText().toString().startsWith("80%")));
        assertTrue(until(p::isConnected));
        // the padlock's own state (unlocked), queried after QUERY_LOCK_STATE_PAUSE, is shown and posted
        later(LockDetailActivity.QUERY_LOCK_STATE_PAUSE);
        // The button's activated state reflects the padlock's own unlocked state, which replaces
        // the server's locked state.
        assertTrue(until(() -> detail.findViewById(R.id.lockButton).isActivated()));
        assertTrue(until(() -> states(lock).get(0).getState().equals("unlocked")));

        // Each tap flips the padlock and records a lock or unlock activity and a new state on the
        // server.
        tap(detail.findViewById(R.id.lockButton));
        assertTrue(until(p::isLocked));
        assertTrue(until(() -> "lock".equals(activities(lock).get(0).getAction())));
        assertTrue(until(() -> states(lock).get(0).getState().equals("locked")));

        tap(detail.findViewById(R.id.lockButton));
        assertTrue(until(() -> !p.isLocked()));
        assertTrue(until(() -> "unlock".equals(activities(lock).get(0).getAction())));
    }

    @Test
    public void lockAndUnlockAgainKeepOneStatePoll() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(MAC);
        PadlockStandIn p = standIn();
        LockDetailActivity detail = openFromList();
        View button = detail.findViewById(R.id.lockButton);
        assertTrue(until(() -> p.isConnected() && button.isEnabled()));
        tap(button);
        assertTrue(until(() -> !p.isLocked()));
        tap(button);
        assertTrue(until(p::isLocked));
        // Two taps give two posted states.
        assertTrue(until(() -> states(lock, 100).size() == 2));

        // After the pause, one query adds exactly one state, and no further one must come, which
        // shows the two taps left a single poll.
        later(LockDetailActivity.QUERY_LOCK_STATE_PAUSE); // one state query, sent once
        assertTrue(until(() -> states(lock, 100).size() == 3));
        assertFalse(until(() -> states(lock, 100).size() > 3));
    }

    @Test
    public void leavingWhileScanningConnectsNothingUntilTheScreenIsBack() throws Exception {
        logIn("Ana");
        // No MAC on the server, so the padlock can only be reached through a scan.
        Padlock lock = padlock(null);
        PadlockStandIn p = standIn();
        openFromList();
        assertTrue(p.advertise() > 0);
        detailScreen.pause().stop(); // another app is opened
        // The scan timeout runs out while stopped, so no connection is made and no MAC is sent.
        later(5000); // SCANNING_TIMEOUT
        assertFalse(p.isConnected());
        assertEquals(null, onServer(lock).getMacAddress());

        // Restarting and resuming starts a new scan, and this time the padlock connects.
        detailScreen.restart().resume(); // scans again
        assertTrue(p.advertise() > 0);
        later(5000);
        assertTrue(until(p::isConnected));
    }

    @Test
    public void padlockWithoutMacIsFoundByScanAndItsMacSent() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(null);
        PadlockStandIn p = standIn();

        openFromList();
        assertTrue(p.advertise() > 0);
        later(5000); // SCANNING_TIMEOUT
        assertTrue(until(p::isConnected));
        // After the scan connects, the screen sends the found MAC to the server.
        assertTrue(until(() -> MAC.equals(onServer(lock).getMacAddress())));
    }

    @Test
    @Config(shadows = FusedLocationStandIn.class)
    public void lockingWhereThePhoneIsSendsThePosition() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(MAC);
        PadlockStandIn p = standIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Latitude 41.4 and longitude 2.2 are pushed to the location service, and the server
        // stores them as {2.2, 41.4}, longitude first.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.4);
        here.setLongitude(2.2);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);

        LockDetailActivity detail = openFromList();
        assertTrue(until(p::isConnected));
        tap(detail.findViewById(R.id.lockButton));
        assertTrue(until(() -> !p.isLocked()));
        // Waits on the longitude until the update lands, then checks both values with zero
        // tolerance.
        assertTrue(until(() -> onServer(lock).getCoordinates()[0] == 2.2));
        assertArrayEquals(new double[]{2.2, 41.4}, onServer(lock).getCoordinates(), 0);
        assertTrue(until(() -> "unlock".equals(activities(lock).get(0).getAction())));
        assertArrayEquals(new double[]{2.2, 41.4}, activities(lock).get(0).getCoordinates(), 0);
    }

    @Test
    public void editNameNotesPositionAndImages() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(MAC);
        // One PNG is used three times: the server's existing image, the gallery file and the
        // camera output.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String oldImage = api().uploadPadlockImage(lock.getId(), Utils.prepareBodyRequest("a.png", png.toByteArray()))
                .execute().body().getImageUrls()[0];
        // Bluetooth is on here with no padlock in range, since this test only edits fields.
        PadlockStandIn.switchBluetoothOn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // a gallery app to pick from, and the picture it gives
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        // The same entry answers the capture intent, so the camera tile has an app to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), gallery); // and a camera
        // The gallery result points at this file by URI, so the screen reads real PNG bytes.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            png.writeTo(out);
        }

        LockDetailActivity detail = openFromList();
        detail.findViewById(R.id.editButton).performClick();
        // Runs posted work so the edit form's views exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) detail.findViewById(R.id.lock_title)).setText("Shed");
        ((TextView) detail.findViewById(R.id.lock_notes)).setText("garden");
        detail.findViewById(R.id.edit_lock_position).performClick();
        // The position picker's result carries latitude 41.0 and longitude 2.0, expected later as
        // {2.0, 41.0}.
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("latitude", 41.0).putExtra("longitude", 2.0));
        // remove the stored image, then add one from the gallery
        detail.findViewById(R.id.delete_current_image).performClick();
        detail.findViewById(R.id.add_first_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tile chosen with false starts the pick whose result is the picture file below.
        AccountJobsTest.tile(detail.findViewById(R.id.bottomsheet), false).performClick();
        shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // and one from the camera, once its prompt is allowed
        shadowOf(detail).clickMenuItem(R.id.add_image_action);
        AccountJobsTest.tile(detail.findViewById(R.id.bottomsheet), true).performClick();
        allow(detail, Manifest.permission.CAMERA);
        Intent capture = shadowOf(detail).getNextStartedActivityForResult().intent;
        // A capture result carries no data, so the PNG is written to the EXTRA_OUTPUT URI from the
        // capture intent before the result comes back with null data.
        try (OutputStream out = detail.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            png.writeTo(out);
        }
        shadowOf(detail).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(detail).clickMenuItem(R.id.done_action);

        assertTrue(until(() -> "Shed".equals(detail.getSupportActionBar().getTitle())));
        Padlock edited = onServer(lock);
        assertEquals("garden", edited.getNotes());
        assertArrayEquals(new double[]{2.0, 41.0}, edited.getCoordinates(), 0);
        // Two images remain, the gallery one and the camera one, and the deleted old image is gone
        // from the server.
        assertEquals(2, edited.getImageUrls().length);
        assertFalse(List.of(edited.getImageUrls()).contains(oldImage));
    }

    @Test
    public void deleteResetsThePadlockAndTheListDropsIt() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(MAC);
        PadlockStandIn p = standIn();

        LockDetailActivity detail = openFromList();
        assertTrue(until(p::isConnected));
        detail.findViewById(R.id.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting needs the padlock connected: it resets the padlock to FRESH_PASSWORD, and the
        // server then answers 404 for the padlock.
        detail.findViewById(R.id.delete_lock).performClick();
        confirm();
        assertTrue(until(detail::isFinishing));
        assertEquals(PadlockStandIn.FRESH_PASSWORD, p.getPassword());
        assertEquals(404, api().getPadlock(lock.getId()).execute().code());

        // Passes the detail screen's result back to the main screen, which drops the row.
        shadowOf(main).receiveResult(detailIntent, shadowOf(detail).getResultCode(),
                shadowOf(detail).getResultIntent());
        RecyclerView list = main.findViewById(R.id.padlocks_recycler_view);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 1)); // the empty row
    }

    @Test
    public void aDeleteThatTimedOutLeavesThePadlockAsItWasUntilDeletedAgain() throws Exception {
        logIn("Ana");
        Padlock lock = padlock(MAC);
        PadlockStandIn p = standIn();
        // A bound tag is stored at slot 1 so the test can later check that the dropped reset did
        // not clear it.
        p.getBoundTags().put(1, "04A1B2C3");
        // Out of range, the delete cannot reach the padlock, so it waits and then times out.
        p.outOfRange();

        LockDetailActivity detail = openFromList();
        detail.findViewById(R.id.editButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        detail.findViewById(R.id.delete_lock).performClick();
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(); // touch the padlock
        // 16 s goes one second past the 15 s limit.
        later(16000); // the form gives up after 15 s
        assertEquals(detail.getString(R.string.delete_padlock_bt_timeout_err_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        p.putInRange(); // the queued reset was dropped
        assertTrue(until(p::isConnected));
        later(1000);
        // After reconnecting, the password, tag and server record are unchanged, so the timed-out
        // delete was not run later.
        assertEquals("11112222", p.getPassword());
        assertEquals("04A1B2C3", p.getBoundTags().get(1));
        assertEquals(200, api().getPadlock(lock.getId()).execute().code());

        // A second delete, now in range, completes the reset and removes the server padlock.
        detail.findViewById(R.id.delete_lock).performClick();
        confirm();
        assertTrue(until(detail::isFinishing));
        assertEquals(PadlockStandIn.FRESH_PASSWORD, p.getPassword());
        assertEquals(404, api().getPadlock(lock.getId()).execute().code());
    }
}
