/*
 * Checks the padlock list screen of a logged-in owner. It lists the owner's padlocks from the
 * server, keeps its cache in the app's cache folder and registers a push token on start. A row
 * opens LockDetailActivity and the add action opens LockAddActivity, both for a result. An OK
 * result reloads the list from the server.
 */
package ixmelor.com.a360lock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.common.models.Padlock;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The padlock list: rows open the detail, add opens the addition, and results reload the list. */
public class MainActivityTest extends JobTestBase {

    @Test
    public void rowsOpenTheDetailAddOpensTheAdditionAndResultsRefresh() throws Exception {
        String ana = logIn("Ana").getUser().getId();
        Padlock gate = api().createPadlock(new Padlock("0102030405060708", "Gate", "", "11:22:33:44:55:66", "123456",
                null, new double[]{-3.7, 40.4})).execute().body();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.padlocks_recycler_view);
        // One padlock shows as two children, so the list holds one child more than there are
        // padlocks.
        assertTrue(until(() -> list.getChildCount() == 2));
        // the server's answers are cached in the app's own folder, not on shared storage
        assertTrue(new File(main.getCacheDir(), "cache").isDirectory());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "cache").exists());
        assertTrue(until(() -> "fcm-token-standin".equals(server.fcmToken(ana)))); // a new push token is sent on start

        list.getChildAt(0).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LockDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The row passes its padlock as a serializable extra, compared here by id.
        assertEquals(gate.getId(), ((Padlock) detail.intent.getSerializableExtra("padlock")).getId());

        shadowOf(main).clickMenuItem(R.id.add_padlock_action);
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LockAddActivity.class.getName(), add.intent.getComponent().getClassName());

        // The second padlock is created on the server before the result arrives, so only a reload
        // can show it.
        api().createPadlock(new Padlock("0102030405060709", "Shed", "", "11:22:33:44:55:67", "654321",
                null, new double[]{-3.7, 40.4})).execute();
        shadowOf(main).receiveResult(add.intent, Activity.RESULT_OK, new Intent());
        // Two padlocks give three children.
        assertTrue(until(() -> list.getChildCount() == 3));
    }
}
