/*
 * Checks the history tab of the padlock info screen, using the server padlock and the in-range
 * lock prepared by LockInfoJobBase. Padlock activities and RFID activities share one list, newest
 * first, each in its own row layout. A padlock activity with a position opens MapsActivity with
 * one marker. After connecting, the screen reads the lock's RFID records, sends each one that
 * matches a server tag as an RFID activity, and shows it in the list.
 */
package ixmelor.com.a360lock.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.MapsActivity;
import ixmelor.com.a360lock.custom_views.ActivityIconView;
import ixmelor.com.common.models.PadlockActivity;
import ixmelor.com.common.models.PadlockRfidTag;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryJobsTest extends LockInfoJobBase {

    @Test
    public void historyListsPadlockAndRfidActivitiesNewestFirst_aRowWithAPositionOpensItsMap() throws Exception {
        // The card is registered on the server at slot 2 with its code.
        PadlockRfidTag card = api().createPadlockRfidTag(padlock.getId(), "Blue card", "00123456", 2).execute().body();
        api().createPadlockActivity(padlock.getId(), "lock").execute();
        // The 5 ms pause gives the lock and unlock activities different times, so their order is
        // fixed.
        Thread.sleep(5);
        api().createPadlockActivity(padlock.getId(), new PadlockActivity("unlock", new double[]{-3.71, 40.42})).execute();
        // Dated one hour ahead, the RFID activity is the newest and takes row 0.
        api().createRFIDactivity(padlock.getId(), new Date(System.currentTimeMillis() + 3600_000), card.getId()).execute();
        openDetail();
        openInfoTab(1);

        RecyclerView history = detail.findViewById(R.id.activities_recycler_view);
        // Waits for both the adapter count and the laid-out rows, since the rows are read right
        // after.
        assertTrue(until(() -> history.getAdapter().getItemCount() == 3 && history.getChildCount() == 3));
        assertEquals("Unlocked", text(history, 0, R.id.rfid_activity_action));
        assertEquals("Blue card", text(history, 0, R.id.rfid_activity_tag));
        assertEquals("Unlocked", text(history, 1, R.id.activity_action));
        // A padlock activity names the user who made it, here the logged-in owner.
        assertEquals("Ana Tester", text(history, 1, R.id.activity_user));
        assertEquals("Locked", text(history, 2, R.id.activity_action));
        ActivityIconView lockIcon = history.getChildAt(2).findViewById(R.id.activity_lock_state);
        assertEquals(ActivityIconView.Action.LOCK, lockIcon.getAction());
        // The icon's drawable state carries state_lock for a lock action.
        assertTrue(contains(lockIcon.getDrawableState(), R.attr.state_lock));

        history.getChildAt(2).performClick(); // no position: no map
        assertNull(shadowOf(detail).getNextStartedActivity());
        history.getChildAt(1).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // The map title is the padlock's name, "Shed" from LockInfoJobBase.
        assertEquals("Shed", map.getStringExtra("activity_title"));
        assertEquals("Unlocked by Ana Tester", map.getStringExtra("marker_title"));
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, map).setup().get();
        AtomicReference<GoogleMap> googleMap = new AtomicReference<>();
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap::set);
        shadowOf(Looper.getMainLooper()).idle();
        List<MarkerOptions> markers = googleMap.get().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Unlocked by Ana Tester", markers.get(0).getTitle());
        // The activity was created with {-3.71, 40.42}, so the array is longitude first: latitude
        // 40.42, longitude -3.71.
        assertEquals(40.42, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-3.71, markers.get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void onConnectTheRfidRecordsAreSentAsRfidActivitiesAndShownInTheHistory() throws Exception {
        api().createPadlockRfidTag(padlock.getId(), "Blue card", "00123456", 2).execute();
        // The lock's slot 2 holds the same code as the server tag at slot 2, so a record with that
        // code maps to "Blue card".
        lock.getBoundTags().put(2, "00123456");
        lock.addRecord(new Date(System.currentTimeMillis() - 60_000), "00123456");
        lock.addRecord(new Date(System.currentTimeMillis() - 30_000), "00999999"); // no tag on the server
        openDetail();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the records are read 2 s after connecting
        // Of the two records only one matches a server tag, so exactly one RFID activity reaches
        // the server.
        assertTrue(until(() -> body(api().getRFIDactivities(padlock.getId(), "time DESC")).size() == 1));

        openInfoTab(1);
        RecyclerView history = detail.findViewById(R.id.activities_recycler_view);
        // Waits until row 0 is laid out with the RFID layout, not just until a row exists.
        assertTrue(until(() -> history.getChildCount() == 1 && history.getChildAt(0).findViewById(R.id.rfid_activity_tag) != null));
        assertEquals("Blue card", text(history, 0, R.id.rfid_activity_tag));
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * A linear scan over the view's drawable-state array.
     */
    private static boolean contains(int[] states, int state) {
        for (int s : states) if (s == state) return true;
        return false;
    }
}
