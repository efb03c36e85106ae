package ixmelor.com.a360lock.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ixmelor.com.a360lock.JobTestBase;
import ixmelor.com.a360lock.R;
import ixmelor.com.a360lock.activities.LockDetailActivity;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.stubs.PadlockStandIn;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import retrofit2.Call;

/**
 * A padlock of the logged-in owner on the server, its stand-in in range with the same lock id and
 * password, and LockDetailActivity opened as the padlock list opens it.
 */
@Config(qualifiers = "h1000dp") // room for every row under the info screen's app bar
abstract class LockInfoJobBase extends JobTestBase {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    Padlock padlock;
    PadlockStandIn lock;
    LockDetailActivity detail;

    @Before
    public void padlockInRange() throws Exception {
        logIn("Ana");
        padlock = api().createPadlock(new Padlock("482913", "Shed", "", MAC, "11112222", null,
                new double[]{-3.7, 40.4})).execute().body();
        lock = new PadlockStandIn("360LOCK-0001", MAC);
        lock.setLockId(padlock.getLockId());
        lock.setPassword(padlock.getOperatingPassword());
        lock.putInRange();
    }

    /** Opens the detail screen and waits until the padlock is connected and notifying. */
    void openDetail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockDetailActivity.class)
                .putExtra(LockDetailActivity.EXTRA_PADLOCK, padlock);
        detail = Robolectric.buildActivity(LockDetailActivity.class, intent).setup().get();
        assertTrue(until(() -> detail.isBTConnected(padlock) && detail.findViewById(R.id.lockButton).isEnabled()));
    }

    /** Opens LockInfoFragment with the info button and shows the tab at the given position. */
    void openInfoTab(int tab) {
        detail.findViewById(R.id.infoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) detail.findViewById(R.id.tabs)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body of a server call made from the test. */
    static <T> T body(Call<T> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
