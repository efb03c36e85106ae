/*
 * Robolectric tests run the padlock sharing screens against the test server. They cover listing
 * shares, toggling one off and on, adding a share through ShareAddActivity for a contact or a
 * typed number, editing a share's dates, weekdays and times, deleting it, and the recipient
 * leaving it. anaAndBea must run first to create the users, padlock and optional share. The
 * helpers then find the shares tab in the info pager, rows of its list, and the fragment opened
 * over the info frame. Results are read back with serverShares or checked on screen after waiting
 * with until, because the app's calls run asynchronously.
 */
package ixmelor.com.a360lock.fragments;

import static ixmelor.com.a360lock.fragments.LockInfoJobsTest.newPadlock;
import static ixmelor.com.a360lock.fragments.LockInfoJobsTest.openInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ixmelor.com.a360lock.EncUtils;
import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.MyApplication;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.ShareAddActivity;
import ixmelor.com.a360lock.adapters.ViewPagerAdapter;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.PadlockSharePopulated;
import ixmelor.com.common.models.TokenUser;
import ixmelor.com.stubs.ContactsStandIn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A padlock's shares (AuthorizationsFragment, ShareAddActivity, ShareEditFragment, ShareInfoFragment). */
public class ShareJobsTest extends JobTestBase {

    /**
     * The recipient's login result, holding its token and user record.
     */
    private TokenUser bea;
    private Padlock padlock;
    /**
     * The start-for-result recorded by addShare, kept so a test can hand ShareAddActivity's result
     * back to the info activity.
     */
    private ShadowActivity.IntentForResult started;

    /** Bea registered (not logged in); Ana logged in, owning a padlock; with share, Ana has shared it with Bea. */
    private void anaAndBea(boolean share) throws Exception {
        // The recipient is only logged in through the API; logIn afterwards makes the owner the
        // app's user.
        bea = api().passwordLogin(newUser("Bea"), "secret").execute().body();
        logIn("Ana");
        padlock = newPadlock("Gate");
        // The share is created directly on the server for the recipient's user id; its true flag
        // creates it enabled, which the switch test relies on.
        if (share) api().createPadlockShare(padlock.getId(), null, null, null, null, null, true, padlock.getId(),
                bea.getUser().getId()).execute();
    }

    private ArrayList<PadlockSharePopulated> serverShares() {
        try {
            // Wrapping the checked exception lets this helper run inside until lambdas.
            return api().getPadlockShares(padlock.getId()).execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Waits until the server has the share in that state and the app has taken every answer, in order. */
    private boolean untilShareEnabledIs(boolean enabled) {
        // Both conditions are needed: the server state can change before the app has its response,
        // and an idle dispatcher alone does not say which request finished last.
        boolean reached = until(() -> serverShares().get(0).isEnabled() == enabled
                && ((OkHttpClient) MyApplication.getInstance().getRetrofit().callFactory()).dispatcher().runningCallsCount() == 0);
        // Idling the main looper then runs the response callbacks already posted, so the switch
        // reflects every answer before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return reached;
    }

    private static AuthorizationsFragment sharesTab(LockInfoFragment info) {
        ViewPager pager = info.getView().findViewById(R.id.viewpager);
        // The shares tab is item 0 of the info pager's adapter.
        return (AuthorizationsFragment) ((ViewPagerAdapter) pager.getAdapter()).getItem(0);
    }

    /** A row of the shares tab once it is shown. */
    private static View shareRow(LockInfoFragment info, int position) {
        RecyclerView list = sharesTab(info).getView().findViewById(R.id.authorizations_recycler_view);
        // Waits for the holder at that position and for its sharedWith view, so a row without that
        // view is not taken for a share.
        assertTrue(until(() -> list.findViewHolderForAdapterPosition(position) != null
                && list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sharedWith) != null));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The fragment placed in the info screen's overlay frame, or null when none is shown; tests
     * use null as the sign the overlay has closed.
     */
    private static Fragment shownOver(LockInfoFragment info) {
        return info.getChildFragmentManager().findFragmentById(R.id.fragment_lock_info_frame);
    }

    /** Taps the first share; returns the fragment it opens over the info screen. */
    private static Fragment openFirstShare(LockInfoFragment info) {
        shareRow(info, 0).performClick();
        assertTrue(until(() -> shownOver(info) != null));
        return shownOver(info);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits for ShareEditFragment's phone number lookup. */
    private static void waitForLookup(ShareAddActivity add) {
        // The form appears in share_add_frame first; the latest dialog is then taken as the
        // lookup's progress dialog and awaited until hidden.
        assertTrue(until(() -> add.getSupportFragmentManager().findFragmentById(R.id.share_add_frame) != null));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(until(() -> !progress.isShowing()));
    }

    /** Taps a date or time field of ShareEditFragment and sets its picker. */
    private static void pick(View field, int... value) {
        // The field gets a raw ACTION_UP touch event rather than a click, and the newest dialog is
        // taken as the picker it opened.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Dialog picker = ShadowDialog.getLatestDialog();
        // Dates take year, zero-based month and day, as DatePickerDialog does, so a month of 0
        // means January; times take hour and minute.
        if (picker instanceof DatePickerDialog) ((DatePickerDialog) picker).updateDate(value[0], value[1], value[2]);
        else ((TimePickerDialog) picker).updateTime(value[0], value[1]);
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> !picker.isShowing()));
    }

    /** The dialog ShareEditFragment shows once the share is created. */
    private static AlertDialog sharingDialog(Activity activity) {
        // Matching on the shared_successfully title skips any other alert dialog that was latest
        // before this one appeared.
        String title = activity.getString(R.string.shared_successfully);
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The info screen's add button: ShareAddActivity started for result 151, built from the started intent. */
    private ShareAddActivity addShare(LockInfoFragment info) {
        info.getView().findViewById(R.id.fab_add).performClick();
        // The request code is masked to its low 16 bits, because the support library puts a
        // fragment index in the upper bits when a fragment starts the activity.
        started = shadowOf(info.getActivity()).getNextStartedActivityForResult();
        assertEquals(ShareAddActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(151, started.requestCode & 0xffff);
        assertEquals(padlock, started.intent.getSerializableExtra(ShareAddActivity.EXTRA_PADLOCK));
        // Robolectric only records the start, so the activity is built here from the recorded
        // intent.
        return Robolectric.buildActivity(ShareAddActivity.class, started.intent).setup().get();
    }

    @Test
    public void listsShares() throws Exception {
        anaAndBea(true);
        LockInfoFragment info = openInfo(padlock);
        assertEquals("Bea Tester", text(shareRow(info, 0), R.id.sharedWith));
    }

    /**
     * Each click waits for server and app to settle before the next one, so toggle requests never
     * overlap.
     */
    @Test
    public void switchTurnsShareOffAndOn() throws Exception {
        anaAndBea(true);
        View sw = shareRow(openInfo(padlock), 0).findViewById(R.id.sharingStatus);
        sw.performClick();
        assertTrue(untilShareEnabledIs(false));
        sw.performClick();
        assertTrue(untilShareEnabledIs(true));

        // off again, then an on that the server refuses: the switch shows off, as on the server
        sw.performClick();
        assertTrue(untilShareEnabledIs(false));
        // Overwriting user_token in the app's preferences makes the server reject the next update,
        // which must show the error dialog.
        MyApplication.getInstance().getSharedPreferences("ixmelor.com.a360lock", Context.MODE_PRIVATE).edit()
                .putString("user_token", "expired").commit();
        sw.performClick();
        String refused = sw.getContext().getString(R.string.update_padlock_share_err_message);
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        assertFalse(((CompoundButton) sw).isChecked());
    }

    @Test
    public void addsShareForContactAndListsIt() throws Exception {
        anaAndBea(false);
        ContactsStandIn.seed("Bea Tester", bea.getUser().getPhoneNumber());
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        LockInfoFragment info = openInfo(padlock);
        ShareAddActivity add = addShare(info);

        RecyclerView contacts = add.findViewById(R.id.contacts_recycler_view);
        assertTrue(until(() -> contacts.findViewHolderForAdapterPosition(0) != null));
        View contact = contacts.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bea Tester", text(contact, R.id.name));
        contact.performClick();
        waitForLookup(add);
        shadowOf(add).clickMenuItem(R.id.done_action);
        // The neutral button of the success dialog closes the screen with RESULT_OK.
        sharingDialog(add).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        assertTrue(until(add::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(bea.getUser().getId(), serverShares().get(0).getUser().getId());
        // The result is handed back to the info activity by hand; the list must then show the new
        // share.
        shadowOf(info.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertEquals("Bea Tester", text(shareRow(info, 0), R.id.sharedWith));
    }

    /**
     * The searched number belongs to no one, so the server stores an unregistered user with the
     * number stripped of spaces, and the negative button of the success dialog starts an SMS
     * intent to it.
     */
    @Test
    public void addsShareForUnknownNumberAndSendsSmsLink() throws Exception {
        anaAndBea(false);
        LockInfoFragment info = openInfo(padlock);
        ShareAddActivity add = addShare(info);

        assertTrue(until(() -> add.<Toolbar>findViewById(R.id.action_bar).getMenu().findItem(R.id.search_action) != null));
        MenuItem search = add.<Toolbar>findViewById(R.id.action_bar).getMenu().findItem(R.id.search_action);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("+34 611 22 33 44", true);
        waitForLookup(add); // 404: not registered
        shadowOf(add).clickMenuItem(R.id.done_action);
        AlertDialog shared = sharingDialog(add);
        for (Dialog shown : ShadowDialog.getShownDialogs()) // no wait left over the screen
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        shared.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(until(add::isFinishing));

        PadlockSharePopulated share = serverShares().get(0);
        assertTrue(share.getUser().isNotRegistered());
        assertEquals("+34611223344", share.getUser().getPhoneNumber());
        Intent sms = shadowOf(add).getNextStartedActivity();
        assertEquals("sms:+34611223344", sms.getDataString());
        // The message body must carry a link whose query value decrypts, with the key generated
        // from the new user's id, to JSON of this very share.
        Matcher link = Pattern.compile("https://app\\.padlock-vendor\\.example/share\\?enc_padlock_share=([A-Za-z0-9_=-]+)")
                .matcher(sms.getStringExtra("sms_body"));
        assertTrue(link.find());
        // The value is URL-safe, unwrapped Base64, matching the pattern's alphabet of letters,
        // digits, underscore, equals sign and hyphen.
        String json = EncUtils.decryptMsg(Base64.decode(link.group(1), Base64.URL_SAFE | Base64.NO_WRAP),
                EncUtils.generateKey(share.getUser().getId()));
        assertEquals(share.getId(), new Gson().fromJson(json, PadlockSharePopulated.class).getId());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }

    /**
     * Turning on the start-stop, weekly and time switches reveals their fields. The server must
     * then hold the picked start and stop moments, mon,wed for toggle_day_1 and toggle_day_3, and
     * the daily times with seconds and milliseconds.
     */
    @Test
    public void editsDatesWeekdaysAndTimes() throws Exception {
        anaAndBea(true);
        LockInfoFragment info = openInfo(padlock);
        Fragment shown = openFirstShare(info);
        assertTrue(shown instanceof ShareEditFragment);
        View edit = shown.getView();

        edit.findViewById(R.id.start_stop_switch).performClick();
        pick(edit.findViewById(R.id.start_date), 2027, 0, 10);
        pick(edit.findViewById(R.id.start_date_time), 9, 30);
        pick(edit.findViewById(R.id.stop_date), 2027, 5, 20);
        pick(edit.findViewById(R.id.stop_date_time), 18, 0);
        edit.findViewById(R.id.weekly_switch).performClick();
        edit.findViewById(R.id.toggle_day_1).performClick();
        edit.findViewById(R.id.toggle_day_3).performClick();
        edit.findViewById(R.id.time_switch).performClick();
        pick(edit.findViewById(R.id.start_time), 8, 0);
        pick(edit.findViewById(R.id.stop_time), 20, 15);
        shadowOf(info.getActivity()).clickMenuItem(R.id.done_action);

        // The overlay closing signals that the save has finished.
        assertTrue(until(() -> shownOver(info) == null));
        PadlockSharePopulated share = serverShares().get(0);
        assertEquals(new GregorianCalendar(2027, 0, 10, 9, 30).getTime(), share.getStartDate());
        assertEquals(new GregorianCalendar(2027, 5, 20, 18, 0).getTime(), share.getStopDate());
        assertEquals("mon,wed", share.getWeekly());
        assertEquals("08:00:00.000", share.getStartTime().toString());
        assertEquals("20:15:00.000", share.getStopTime().toString());
    }

    @Test
    public void deletesShare() throws Exception {
        anaAndBea(true);
        LockInfoFragment info = openInfo(padlock);
        Fragment shown = openFirstShare(info);
        assertTrue(shown instanceof ShareEditFragment);
        shown.getView().findViewById(R.id.delete_sharing).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the delete, the overlay closes, the server has no shares, and the adapter keeps a
        // single item.
        assertTrue(until(() -> shownOver(info) == null));
        assertTrue(serverShares().isEmpty());
        RecyclerView list = sharesTab(info).getView().findViewById(R.id.authorizations_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount()); // the "no shares" row
    }

    @Test
    public void holderSeesShareAndLeavesIt() throws Exception {
        anaAndBea(true);
        // Saving the recipient's token and user switches the app's session to the recipient, whose
        // padlock list then holds the shared padlock.
        Utils.saveLoginData(bea.getToken(), bea.getUser(), MyApplication.getInstance());
        Padlock shared = api().getUserPadlocks(bea.getUser().getId()).execute().body().get(0);
        LockInfoFragment info = openInfo(shared);
        Activity detail = info.getActivity();
        // Without ownership the add button is hidden, and the first share opens ShareInfoFragment
        // rather than the edit form.
        assertFalse(info.getView().findViewById(R.id.fab_add).isShown());
        Fragment shown = openFirstShare(info);
        assertTrue(shown instanceof ShareInfoFragment);
        View view = shown.getView();
        // The view shows the string resource rendered through Html.fromHtml, so the expectation is
        // built the same way.
        assertEquals(Html.fromHtml(detail.getString(R.string.info_sharing_options)).toString(), text(view, R.id.share_info));

        view.findViewById(R.id.delete_sharing).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Leaving the share finishes the detail activity with RESULT_OK and empties the
        // recipient's shares on the server.
        assertTrue(until(detail::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(api().getPadlockSharesForUser(bea.getUser().getId()).execute().body().isEmpty());
    }

    /**
     * Going back right after confirming must not cancel the leave: the server is polled until the
     * recipient has no shares.
     */
    @Test
    public void holderWhoGoesBackAsTheyLeaveTheShareStillLeavesIt() throws Exception {
        anaAndBea(true);
        Utils.saveLoginData(bea.getToken(), bea.getUser(), MyApplication.getInstance());
        LockInfoFragment info = openInfo(api().getUserPadlocks(bea.getUser().getId()).execute().body().get(0));
        openFirstShare(info).getView().findViewById(R.id.delete_sharing).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info.getActivity().onBackPressed(); // before the server has answered
        assertTrue(until(() -> shownOver(info) == null));
        assertTrue(until(() -> LockInfoJobBase.body(api().getPadlockSharesForUser(bea.getUser().getId())).isEmpty()));
    }
}
