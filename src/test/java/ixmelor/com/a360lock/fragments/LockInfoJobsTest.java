/*
 * Checks the padlock info screen that LockDetailActivity's info button opens, for a padlock Ana
 * owns. newPadlock creates the padlock on the server and uploads one small JPEG for it. openInfo
 * builds the detail screen, waits out any loading dialog, then presses info and waits for
 * LockInfoFragment. The tests check the map marker, the tabs, the image viewer, the more-info
 * dialog and how back steps out of the fragment and then the screen.
 */
package ixmelor.com.a360lock.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.LockDetailActivity;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A padlock's info screen (LockInfoFragment), opened from LockDetailActivity's info button. */
public class LockInfoJobsTest extends JobTestBase {

    /** A padlock of the logged user, created on the server with one image, as the server returns it. */
    static Padlock newPadlock(String name) throws Exception {
        // The constructor takes the lock id, name, MAC and password, which
        // moreInfoShowsLockIdMacAndPassword later looks for in the dialog.
        Padlock p = api().createPadlock(new Padlock("482913", name, "", "AA:BB:CC:DD:EE:01", "11112222",
                null, new double[]{-3.7, 40.4})).execute().body();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8 × 8 bitmap compressed as JPEG at quality 90 is enough for one image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The upload's reply is returned, so the padlock handed to the screen already lists its
        // image.
        return api().uploadPadlockImage(p.getId(), Utils.prepareBodyRequest("filename.jpg", jpeg.toByteArray())).execute().body();
    }

    /** LockDetailActivity as the padlock list opens it (Bluetooth off, Robolectric's default), then its info button. */
    static LockInfoFragment openInfo(Padlock padlock) {
        LockDetailActivity activity = Robolectric.buildActivity(LockDetailActivity.class,
                new Intent().putExtra(LockDetailActivity.EXTRA_PADLOCK, padlock)).setup().get();
        assertTrue(until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing())); // a holder's share loading
        activity.findViewById(R.id.infoButton).performClick();
        // The info fragment replaces the detail content in R.id.constraintLayout.
        assertTrue(until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.constraintLayout) instanceof LockInfoFragment));
        return (LockInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.constraintLayout);
    }

    @Test
    public void infoShowsImageMapAndTabs() throws Exception {
        logIn("Ana");
        Padlock padlock = newPadlock("Gate");
        LockInfoFragment info = openInfo(padlock);

        SupportMapFragment map = (SupportMapFragment) info.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] google = new GoogleMap[1];
        map.getMapAsync(m -> google[0] = m);
        // The marker is added asynchronously, so this waits until the map exists and holds exactly
        // one.
        assertTrue(until(() -> google[0] != null && google[0].getMarkers().size() == 1));
        MarkerOptions marker = google[0].getMarkers().get(0);
        // The padlock was created with {-3.7, 40.4}, longitude first, so the marker sits at
        // latitude 40.4, longitude -3.7.
        assertEquals(40.4, marker.getPosition().latitude, 1e-9);
        assertEquals(-3.7, marker.getPosition().longitude, 1e-9);

        TabLayout tabs = info.getView().findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(info.getString(R.string.authorizations), tabs.getTabAt(0).getText());

        ImageView image = info.getView().findViewById(R.id.lock_image);
        // The image loads asynchronously, and clicking before it arrives would not open the viewer
        // with it.
        assertTrue(until(() -> image.getDrawable() != null));
        image.performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        // The viewer's content is a ViewPager with one page per image, so one uploaded image gives
        // a count of 1.
        ViewPager pages = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void moreInfoShowsLockIdMacAndPassword() throws Exception {
        logIn("Ana");
        LockInfoFragment info = openInfo(newPadlock("Gate"));

        shadowOf(info.getActivity()).clickMenuItem(R.id.show_padlock_more_info);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog shows the lock id 482913, the MAC and the password 11112222 given to
        // newPadlock.
        assertTrue(text, text.contains("482913") && text.contains("AA:BB:CC:DD:EE:01") && text.contains("11112222"));
    }

    @Test
    public void backLeavesTheInfoScreenThenClosesThePadlockScreen() throws Exception {
        logIn("Ana");
        LockInfoFragment info = openInfo(newPadlock("Gate"));
        LockDetailActivity detail = (LockDetailActivity) info.getActivity();

        // The first back removes only the fragment, and the idle lets the removal run before
        // isAdded is checked.
        detail.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isAdded());
        // With no fragment left, a second back finishes the activity.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }
}
