package ixmelor.com.a360lock;

import static org.junit.Assert.assertEquals;

import ixmelor.com.common.A360LockApi;
import ixmelor.com.common.Utils;
import ixmelor.com.common.models.Padlock;
import ixmelor.com.common.models.TokenUser;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The app's own Retrofit client (MyApplication) against the lock-server stand-in.
 */
public class LockServerStandInTest extends JobTestBase {

    @Test
    public void loginCreatePadlockAndListIt() throws Exception {
        A360LockApi api = api();
        api.createUser("phone:+34600000001", "Ana", "Ruiz", "ana@example.com", "secret").execute();
        // A known email with a wrong password answers 400 and an unknown email answers 404, so the
        // two failures stay distinguishable.
        assertEquals(400, api.passwordLogin("ana@example.com", "wrong").execute().code());
        assertEquals(404, api.passwordLogin("nobody@example.com", "secret").execute().code());

        TokenUser login = api.passwordLogin("ana@example.com", "secret").execute().body();
        // Stores the token as LoginActivity does. The calls below depend on it, since a call made
        // with no login answers 401, as the other test shows.
        Utils.saveLoginData(login.getToken(), login.getUser(), MyApplication.getInstance());
        Padlock created = api.createPadlock(new Padlock("0102030405060708", "Gate", "back door",
                "11:22:33:44:55:66", "123456", null, new double[]{-3.7, 40.4})).execute().body();

        ArrayList<Padlock> padlocks = api.getUserPadlocks(login.getUser().getId()).execute().body();
        assertEquals(1, padlocks.size());
        assertEquals(created.getId(), padlocks.get(0).getId());
        assertEquals("Gate", padlocks.get(0).getName());
        assertEquals("123456", padlocks.get(0).getOperatingPassword());
        assertEquals(login.getUser().getId(), padlocks.get(0).getOwner());
    }

    @Test
    public void requestWithoutTokenIsRefused() throws Exception {
        assertEquals(401, api().getUserPadlocks("someone").execute().code());
    }
}
