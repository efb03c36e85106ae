/*
 * Opens LockDetailActivity from share links as a browser would, with the padlock holder logged in.
 * One link names the padlock by id. The other carries the whole share as JSON, encrypted with a
 * key made from the holder's user id and Base64-encoded. sharedWithBob builds the share on the
 * server and switches the saved login to Bob. open resolves each link through the manifest before
 * building the screen. The tests then check whether the padlock p connects and unlocks, both
 * inside and outside the share's time window.
 */
package ixmelor.com.a360lock.activities;

import static ixmelor.com.a360lock.activities.LockDetailJobsTest.later;
import static ixmelor.com.a360lock.activities.LockDetailJobsTest.standIn;
import static ixmelor.com.a360lock.activities.LockDetailJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import ixmelor.com.a360lock.EncUtils;
import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.stubs.PadlockStandIn;

import com.google.gson.Gson;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A shared padlock opened by its holder from the links the owner sends: ?padlock= and ?enc_padlock_share=. */
public class ShareLinkJobsTest extends JobTestBase {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Padlock lock;
    private PadlockSharePopulated share;

    /** Ana shares her padlock with Bob from start to stop; Bob is then the logged-in user. */
    private void sharedWithBob(long start, long stop) throws Exception {
        logIn("Ana");
        lock = LockDetailJobsTest.padlock(LockDetailJobsTest.MAC);
        // Bob logs in through the API only, so Ana stays the saved login until the swap below.
        TokenUser bob = api().passwordLogin(newUser("Bob"), "secret").execute().body();
        api().createPadlockShare(lock.getId(), new Date(start), new Date(stop), null, null, null, true,
                lock.getId(), bob.getUser().getId()).execute();
        // Ana's padlock has only this share, so the first entry is Bob's.
        share = api().getPadlockShares(lock.getId()).execute().body().get(0);
        // From here on the app acts as Bob, the holder.
        Utils.saveLoginData(bob.getToken(), bob.getUser(), RuntimeEnvironment.getApplication());
    }

    /** The link opened as the browser would: the manifest's filter picks the screen. */
    private static ActivityController<LockDetailActivity> open(String link) {
        // Links from a browser carry CATEGORY_BROWSABLE, so the intent filter must match with it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(LockDetailActivity.class.getName(), screen.activityInfo.name);
        // The intent is made explicit with the resolved component, so the screen built is the one
        // the filter chose.
        view.setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
        return Robolectric.buildActivity(LockDetailActivity.class, view).setup();
    }

    /** The SMS link, built as ShareEditFragment builds it, for the share's holder. */
    private String encryptedLink() throws Exception {
        // The key comes from the holder's user id, so the link can be read only with that user
        // logged in.
        byte[] enc = EncUtils.encryptMsg(new Gson().toJson(share), EncUtils.generateKey(share.getUser().getId()));
        // URL_SAFE with NO_WRAP keeps the Base64 free of '+', '/' and line breaks inside the query
        // value.
        return "https://app.padlock-vendor.example/share?enc_padlock_share="
                + Base64.encodeToString(enc, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void padlockLinkLetsTheHolderUnlock() throws Exception {
        long now = System.currentTimeMillis();
        sharedWithBob(now - DAY, now + DAY);
        PadlockStandIn p = standIn();

        LockDetailActivity detail = open("https://app.padlock-vendor.example/share?padlock=" + lock.getId()).get();
        assertTrue(until(p::isConnected));
        // A holder gets no edit button.
        assertEquals(View.GONE, detail.findViewById(R.id.editButton).getVisibility());
        tap(detail.findViewById(R.id.lockButton));
        assertTrue(until(() -> !p.isLocked()));
    }

    @Test
    public void encryptedLinkInsideTheScheduleConnects() throws Exception {
        long now = System.currentTimeMillis();
        sharedWithBob(now - DAY, now + DAY);
        PadlockStandIn p = standIn();

        LockDetailActivity detail = open(encryptedLink()).get();
        assertTrue(until(p::isConnected));
        tap(detail.findViewById(R.id.lockButton));
        assertTrue(until(() -> !p.isLocked()));
    }

    @Test
    public void aLinkTheScreenCannotReadClosesIt() throws Exception {
        long now = System.currentTimeMillis();
        sharedWithBob(now - DAY, now + DAY);
        String link = encryptedLink();
        // cut short in the message that carried it
        assertTrue(open(link.substring(0, link.length() - 4)).get().isFinishing());
        // opened with nobody logged in
        Utils.cancelLoginData(RuntimeEnvironment.getApplication());
        assertTrue(open(link).get().isFinishing());
    }

    @Test
    public void encryptedLinkOutsideTheScheduleShowsTheErrorAndDoesNotConnect() throws Exception {
        long now = System.currentTimeMillis();
        // The window ended one day ago: from now − 2 days to now − 1 day.
        sharedWithBob(now - 2 * DAY, now - DAY);
        PadlockStandIn p = standIn();

        ActivityController<LockDetailActivity> screen = open(encryptedLink());
        // Runs the posted work so the error dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.padlock_share_out_of_interval_err_message),
                shadowOf(error).getMessage().toString());
        assertFalse(p.isConnected());

        screen.pause().resume(); // switching apps and back
        later(1000);
        // Even after the screen is resumed, a tap on the lock button must not connect or unlock.
        tap(screen.get().findViewById(R.id.lockButton));
        later(1000);
        assertFalse(p.isConnected());
        assertTrue(p.isLocked());
    }
}
