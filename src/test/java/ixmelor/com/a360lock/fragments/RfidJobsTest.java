/*
 * Robolectric tests drive the RFID tab of the padlock detail screen against the test server and
 * the `lock` object. They check that each add, edit, delete and clear-all reaches both the
 * padlock's bound-tag map and the server's tag list. The @Before method seeds two tags in both
 * places and opens the tab. Each test then works through the shared `tags` list, opening the form
 * with openEditor, filling it with type, and committing through the done menu item or confirm.
 * Results are awaited with until, because the screen's server calls finish asynchronously.
 */
package ixmelor.com.a360lock.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ixmelor.com.a360lock.R;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.PadlockRfidTag;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class RfidJobsTest extends LockInfoJobBase {

    /**
     * The RFID list, looked up once the tab is shown. Its child count includes one extra row, so
     * two tags give three children and an empty list shows a single row.
     */
    private RecyclerView tags;

    /** Two tags on the server and on the padlock, the newest at address 5; the RFID tab shown. */
    @Before
    public void twoTags() throws Exception {
        api().createPadlockRfidTag(padlock.getId(), "Blue card", "00123456", 2).execute();
        // The pause gives the two tags distinct creation times, so the tag at address 5 is
        // unambiguously the newest, which the add test relies on.
        Thread.sleep(5);
        api().createPadlockRfidTag(padlock.getId(), "Red card", "00654321", 5).execute();
        // Binding the same codes on `lock` makes padlock and server agree before every test.
        lock.getBoundTags().put(2, "00123456");
        lock.getBoundTags().put(5, "00654321");
        openDetail();
        openInfoTab(2);
        tags = detail.findViewById(R.id.rfids_recycler_view);
        assertTrue(until(() -> tags.getChildCount() == 3)); // two tags and the footer
        // Rows follow creation order: the first tag's name comes first and the second tag's code
        // second.
        assertEquals("Blue card", text(tags.getChildAt(0), R.id.rfid_name));
        assertEquals("00654321", text(tags.getChildAt(1), R.id.rfid_code));
    }

    /**
     * The newest tag sits at address 5, so the new code is expected at 5 + 1 = 6 on the padlock
     * and on the server, and as the third row.
     */
    @Test
    public void addBindsTheCodeAfterTheNewestTagsAddressThenCreatesTheTag() throws Exception {
        View form = openEditor(detail.findViewById(R.id.fab_add));
        type(form, "Green card", "00777888");
        shadowOf(detail).clickMenuItem(R.id.done_action);

        // Four children means three tags plus the extra row.
        assertTrue(until(() -> tags.getChildCount() == 4));
        assertEquals("00777888", lock.getBoundTags().get(6));
        assertEquals("Green card", text(tags.getChildAt(2), R.id.rfid_name));
        // Index 2 of the server list is the new tag, after the two seeded ones.
        PadlockRfidTag created = serverTags().get(2);
        assertEquals(6, created.getAddress());
        assertEquals("00777888", created.getCode());
    }

    /**
     * Editing keeps the tag's address 2: the padlock's entry at 2 is rebound to the new code, and
     * the server's first tag takes the new name and code.
     */
    @Test
    public void editRebindsTheTagsAddressThenUpdatesNameAndCode() throws Exception {
        View form = openEditor(tags.getChildAt(0));
        assertEquals("00123456", ((TextView) form.findViewById(R.id.rfid_code)).getText().toString());
        type(form, "Old blue card", "00111222");
        shadowOf(detail).clickMenuItem(R.id.done_action);

        assertTrue(until(() -> text(tags.getChildAt(0), R.id.rfid_name).equals("Old blue card")));
        assertEquals("00111222", lock.getBoundTags().get(2));
        assertEquals("00111222", serverTags().get(0).getCode());
        assertEquals("Old blue card", serverTags().get(0).getName());
    }

    /**
     * Deleting the second row, at address 5, must leave only address 2 bound and one tag on the
     * server; the list drops to one tag plus the extra row.
     */
    @Test
    public void deleteUnbindsTheTagOnThePadlockThenDeletesItOnTheServer() throws Exception {
        View form = openEditor(tags.getChildAt(1));
        form.findViewById(R.id.delete_rfid).performClick();
        confirm();

        assertTrue(until(() -> tags.getChildCount() == 2));
        assertEquals(Map.of(2, "00123456"), lock.getBoundTags());
        assertEquals(1, serverTags().size());
    }

    /**
     * With the padlock gone from the server, the new form's address load fails. The test expects
     * the create error message, the form to close, and both seeded bindings untouched.
     */
    @Test
    public void aNewTagWhoseAddressTheServerCannotGiveIsNotBound() throws Exception {
        body(api().deletePadlock(padlock.getId())); // deleted meanwhile from another phone
        detail.findViewById(R.id.fab_add).performClick();
        String error = detail.getString(R.string.rfid_server_create_err_message);
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(error)));
        assertTrue(until(() -> editor() == null)); // the form leaves
        assertEquals(Map.of(2, "00123456", 5, "00654321"), lock.getBoundTags());
    }

    @Test
    public void clearAllFromTheInfoMenuClearsThePadlockThenTheServer() throws Exception {
        shadowOf(detail).clickMenuItem(R.id.clear_all_rfids_action);
        confirm();

        assertTrue(until(() -> tags.getChildCount() == 1)); // the empty row
        assertTrue(lock.getBoundTags().isEmpty());
        assertTrue(serverTags().isEmpty());

        // After clearing, a fresh add must still work: the new tag becomes the only row, at
        // position 0, and its code shows again in the form.
        type(openEditor(detail.findViewById(R.id.fab_add)), "Green card", "00777888");
        shadowOf(detail).clickMenuItem(R.id.done_action);
        assertTrue(until(() -> tags.getChildCount() == 2));
        View form = openEditor(tags.getChildAt(0));
        assertEquals("00777888", ((TextView) form.findViewById(R.id.rfid_code)).getText().toString());
    }

    /**
     * Seven digits instead of eight: the form must refuse before touching padlock or server, so
     * both still hold two tags.
     */
    @Test
    public void aCodeThatIsNotEightDigitsShowsItsError() throws Exception {
        View form = openEditor(detail.findViewById(R.id.fab_add));
        type(form, "Green card", "0077788");
        shadowOf(detail).clickMenuItem(R.id.done_action);

        assertEquals("The RFID code must be 8 characters long.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, lock.getBoundTags().size());
        assertEquals(2, serverTags().size());
    }

    /** Clicks the view that opens RfidEditFragment and returns its form once it is ready. */
    private View openEditor(View opener) {
        opener.performClick();
        // The fragment must be both found under its tag and resumed, so that its view exists.
        assertTrue(until(() -> editor() != null && editor().isResumed()));
        // a new tag's form first loads its address from the server, behind a progress dialog
        assertTrue(until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing()));
        return editor().getView();
    }

    /**
     * Finds the form by the tag rfid_frag on the detail activity. It returns null once the form
     * has closed, which the server error test waits for.
     */
    private RfidEditFragment editor() {
        return (RfidEditFragment) Utils.UI.findFragmentByTag(detail, "rfid_frag");
    }

    private static void type(View form, String name, String code) {
        ((TextView) form.findViewById(R.id.rfid_name)).setText(name);
        ((TextView) form.findViewById(R.id.rfid_code)).setText(code);
    }

    /**
     * Presses the positive button of the most recent alert dialog, which must be the confirmation
     * just opened.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Reads the padlock's tags straight from the server, independent of the screen.
     */
    private ArrayList<PadlockRfidTag> serverTags() {
        return body(api().getPadlockRfidTags(padlock.getId()));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
