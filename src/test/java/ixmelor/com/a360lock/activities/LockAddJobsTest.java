/*
 * Drives the add-padlock screen from the main list's add action through a Bluetooth scan, a touch
 * of the lock button and the create form, then checks the padlock's password, the stored padlock
 * password and the server's records. Most tests follow the same path: log in, build MainActivity,
 * start LockAddActivity with the intent MainActivity starts for a result, and call connect.
 * connect confirms the first dialog, advertises the padlock, lets the scan run and touches the
 * lock button. The shared padlock field is put in range before each test. Screen time only moves
 * through pass and inTime, which idle the main looper.
 */
package ixmelor.com.a360lock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flipboard.bottomsheet.commons.ImagePickerSheetView;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.stubs.FusedLocationStandIn;
import ixmelor.com.stubs.PadlockStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/** Adding a padlock over Bluetooth, and putting back the password of an unfinished one. */
public class LockAddJobsTest extends JobTestBase {

    /**
     * A fresh padlock shared by every test. Tests change its password, silence or range, and
     * connect counts on it being the only device that advertises.
     */
    private PadlockStandIn padlock = new PadlockStandIn("360LOCK-0001", "AA:BB:CC:DD:EE:01");

    /**
     * The padlock (fresh) in range. The clock moves only as the test lets time pass (inTime, pass),
     * frames included, so the screens' endless animations don't run the scan and retry delays out at once.
     */
    @Before
    public void setUp() {
        // With frames paused, looper idling no longer runs animation callbacks on its own, so pass
        // and inTime decide how far the screens' clock moves.
        ShadowChoreographer.setPaused(true);
        padlock.putInRange();
    }

    @Test
    @Config(shadows = FusedLocationStandIn.class) // the real client would fail on a Play services thread that outlives the test
    public void addPadlockFromTheList() throws Exception {
        // The returned user's id is used at the end to read back this user's padlocks from the
        // server.
        TokenUser ana = logIn("Ana");
        // Location is granted up front, so the add screen starts without a location prompt, unlike
        // padlockWithAnotherPasswordIsNotOurs, which has to allow it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent is kept so the add screen's result can later be delivered back to
        // MainActivity as the answer to that same request.
        ShadowActivity.IntentForResult addIntent = openAdd(main);
        LockAddActivity add = Robolectric.buildActivity(LockAddActivity.class, addIntent.intent).setup().get();

        connect(add);
        // the query adopts the padlock's lock id, a new password is set, the create form opens
        assertTrue(inTime(() -> formShown(add)));
        // Once the form shows, the padlock already holds the new password, so it is read here to
        // compare with what the server stores.
        String password = padlock.getPassword();
        assertNotEquals(PadlockStandIn.FRESH_PASSWORD, password);

        // the create form: name, notes and an image from the gallery
        ((TextView) add.findViewById(R.id.lock_title)).setText("Garage");
        ((TextView) add.findViewById(R.id.lock_notes)).setText("Side door");
        // A gallery entry is registered for ACTION_PICK on images so that the picker sheet has an
        // app to start when its picker tile is clicked.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(add.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        add.findViewById(R.id.add_first_image).performClick();
        // Permission is allowed only after the click, because the add-image button asks for
        // storage access first.
        allow(add, Manifest.permission.READ_EXTERNAL_STORAGE); // the prompt's Allow opens the image sheet
        find(add.findViewById(R.id.bottomsheet),
                v -> v.getTag() instanceof ImagePickerSheetView.ImagePickerTile
                        && ((ImagePickerSheetView.ImagePickerTile) v.getTag()).isPickerTile()).performClick();
        // The picked URI is served by the shadow content resolver as a real JPEG from jpeg(), so
        // the screen can read and upload image bytes.
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(add.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(jpeg()));
        // The pick result is answered with the same intent that the picker tile started, carrying
        // the image URI as its data.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(image));

        // Done creates the padlock on the server, and the screen finishes only after that.
        shadowOf(add).clickMenuItem(R.id.done_action);
        assertTrue(inTime(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Passing the add screen's result intent back to MainActivity is what makes the list show
        // the new row named Garage.
        shadowOf(main).receiveResult(addIntent.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertTrue(inTime(() -> find(main.findViewById(R.id.padlocks_recycler_view),
                v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Garage")) != null));

        // Exactly one padlock must exist for this user, with the password read before, the
        // padlock's MAC, the notes typed and one uploaded image.
        List<Padlock> padlocks = api().getUserPadlocks(ana.getUser().getId()).execute().body();
        assertEquals(1, padlocks.size());
        Padlock created = padlocks.get(0);
        assertEquals("482913", created.getLockId());
        assertEquals(password, created.getOperatingPassword());
        assertEquals("AA:BB:CC:DD:EE:01", created.getMacAddress());
        assertEquals("Side door", created.getNotes());
        assertEquals(1, created.getImageUrls().length);
    }

    @Test
    public void unfinishedAdditionPutsThePasswordBack() throws Exception {
        logIn("Ben");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The controller is kept so the first add screen can be torn down while the form is still
        // open.
        ActivityController<LockAddActivity> first = Robolectric.buildActivity(LockAddActivity.class, openAdd(main).intent).setup();
        connect(first.get());
        assertTrue(inTime(() -> formShown(first.get())));
        assertNotEquals(PadlockStandIn.FRESH_PASSWORD, padlock.getPassword());
        // Destroying the screen with the password already changed leaves the padlock password
        // stored, and that is what the next add screen detects.
        first.pause().stop().destroy(); // left before the padlock was created

        // A second add screen opens with the unfinished-creation dialog instead of a new addition.
        LockAddActivity add = Robolectric.buildActivity(LockAddActivity.class, openAdd(main).intent).setup().get();
        AlertDialog unfinished = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.unfinished_padlock_creation_message), shadowOf(unfinished).getMessage().toString());
        // The negative button starts LockPasswordResetActivity, which reconnects and puts the
        // fresh password back.
        unfinished.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(inTime(() -> shadowOf(add).peekNextStartedActivity() != null));
        LockPasswordResetActivity reset = Robolectric.buildActivity(LockPasswordResetActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        // The reset screen finishes only after the reset. The padlock then reports FRESH_PASSWORD
        // again, a success toast shows, and no password stays stored.
        assertTrue(inTime(reset::isFinishing));
        assertEquals(PadlockStandIn.FRESH_PASSWORD, padlock.getPassword());
        assertEquals(reset.getString(R.string.lock_password_reset_success), ShadowToast.getTextOfLatestToast());
        assertNull(LockAddActivity.loadPadlockPassword(reset));
    }

    @Test
    public void padlockWithAnotherPasswordIsNotOurs() throws Exception {
        logIn("Cy");
        // A password other than the fresh one makes the padlock belong to someone else, so
        // connecting must not change it.
        padlock.setPassword("11112222");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LockAddActivity add = Robolectric.buildActivity(LockAddActivity.class, openAdd(main).intent).setup().get();
        // Both location permissions are allowed here because the add screen asks for them as it
        // starts.
        assertEquals(3, allow(add, Manifest.permission.ACCESS_FINE_LOCATION, // asked as the add screen starts
                Manifest.permission.ACCESS_COARSE_LOCATION));
        connect(add);
        String notOurs = add.getString(R.string.padlock_is_not_ours);
        assertTrue(inTime(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(notOurs)));
        assertEquals("11112222", padlock.getPassword());

        // Rounds 2 and 3: after the dialog is dismissed, the screen must return to lock_found and
        // raise a new dialog, not the same one, on each touch.
        for (int touch = 2; touch <= 3; touch++) { // each new touch asks the padlock again
            AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
            said.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(inTime(() -> add.getTitle().equals(add.getString(R.string.lock_found))));
            touchLockButton(add);
            assertTrue(inTime(() -> ShadowAlertDialog.getLatestAlertDialog() != said
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(notOurs)));
        }
    }

    @Test
    public void aLinkLostDuringTheQueryLeavesThePadlockFound() throws Exception {
        logIn("Eve");
        // A silent padlock never answers the status query, so the screen stays in status_query
        // until the link drops.
        padlock.setSilent(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LockAddActivity add = Robolectric.buildActivity(LockAddActivity.class, openAdd(main).intent).setup().get();
        connect(add);
        assertTrue(inTime(() -> add.getTitle().equals(add.getString(R.string.status_query))));
        // Losing range mid-query must bring the title back to lock_found rather than leaving the
        // query pending.
        padlock.outOfRange();
        assertTrue(inTime(() -> add.getTitle().equals(add.getString(R.string.lock_found))));
        // Twelve one-second steps run out any retry timers, so the title is still checked after
        // every delayed step has had its chance to run.
        for (int second = 0; second < 12; second++) pass(Duration.ofSeconds(1)); // longer than the query's retries
        assertEquals(add.getString(R.string.lock_found), add.getTitle());
    }

    @Test
    public void aPauseInTheCreateFormKeepsThePadlocksPassword() throws Exception {
        logIn("Flo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<LockAddActivity> screen = Robolectric.buildActivity(LockAddActivity.class, openAdd(main).intent).setup();
        LockAddActivity add = screen.get();
        connect(add);
        assertTrue(inTime(() -> formShown(add)));
        // Pause then resume must not forget that the padlock's password was already changed.
        screen.pause().resume(); // another app for a moment
        // the padlock is still one whose password was set: the toolbar's action puts it back
        shadowOf(add).clickMenuItem(R.id.scanning_indicator);
        assertEquals(LockPasswordResetActivity.class.getName(),
                shadowOf(add).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSecondScanOffersThePadlockStillInRange() throws Exception {
        logIn("Di");
        // A second padlock with a stronger signal, -40 dBm, is offered first when both advertise
        // in one scan.
        PadlockStandIn nearer = new PadlockStandIn("360LOCK-0002", "AA:BB:CC:DD:EE:02");
        nearer.setRssi(-40);
        nearer.putInRange();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LockAddActivity add = Robolectric.buildActivity(LockAddActivity.class, openAdd(main).intent).setup().get();
        allow(add, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(inTime(() -> add.getTitle().equals(add.getString(R.string.searching))));
        padlock.advertise();
        nearer.advertise();
        // Five seconds covers the scan window, so its result is picked when this returns.
        pass(Duration.ofSeconds(5));
        assertEquals("360LOCK-0002", ((TextView) add.findViewById(R.id.lockActionTextView)).getText().toString());

        // Only the first padlock advertises on the rescan, so the offered name must switch back to
        // 360LOCK-0001.
        nearer.outOfRange();
        shadowOf(add).clickMenuItem(R.id.scanning_indicator);
        assertTrue(inTime(() -> add.getTitle().equals(add.getString(R.string.searching))));
        padlock.advertise();
        pass(Duration.ofSeconds(5));
        assertEquals("360LOCK-0001", ((TextView) add.findViewById(R.id.lockActionTextView)).getText().toString());
    }

    /**
     * Clicks MainActivity's add action and returns the intent it started for a result, which the
     * tests use to build LockAddActivity.
     */
    private static ShadowActivity.IntentForResult openAdd(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.add_padlock_action);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Confirms the "touch the padlock" dialog, lets the scan find the padlock and touches the lock button. */
    private void connect(LockAddActivity add) {
        // Also asserts that exactly one advertisement was delivered, so a second device in range
        // would break this helper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(inTime(() -> add.getTitle().equals(add.getString(R.string.searching))));
        assertEquals(1, padlock.advertise());
        pass(Duration.ofSeconds(5)); // the scan's time
        assertEquals(add.getString(R.string.lock_found), add.getTitle());
        touchLockButton(add);
    }

    private static void touchLockButton(LockAddActivity add) {
        // Down time and event time are the looper's current uptime, and only an ACTION_UP at (0,
        // 0) is sent, which is enough for the lock button.
        long now = SystemClock.uptimeMillis();
        add.findViewById(R.id.lockButton).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The create form with its menu (Done), built on a later frame. */
    private static boolean formShown(LockAddActivity add) {
        // The Done item exists only once the create form has replaced the scanning toolbar menu,
        // so its presence marks the form as shown.
        return ((Toolbar) add.findViewById(R.id.toolbar)).getMenu().findItem(R.id.done_action) != null;
    }

    private static void pass(Duration time) {
        // Runs every main-looper task due within the given time and moves the clock forward by
        // that amount.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** until(), letting 20 ms of the screens' time pass each round (about real time), for their own delays. */
    private static boolean inTime(BooleanSupplier condition) {
        // Each check first advances 20 ms, so a screen's own postDelayed steps come due while
        // until keeps asking. For example, a 1 s delay passes after about 50 rounds.
        return until(() -> {
            pass(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Depth-first and pre-order search. The root is tested first, children are searched in index
     * order, the first match wins, and null means nothing in the tree matched.
     */
    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * An 8×8 RGB image starts as all-zero pixels (black) and is encoded by ImageIO, giving real
     * JPEG bytes for the content resolver to return.
     */
    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
