/*
 * Follows one user through the whole sign-in cycle: a new user is redirected to login, a bad
 * sign-in is rejected locally or by the server, and a good one saves the credentials. The session
 * then survives recreating the main screen, and logout clears it.
 */
package app.ixbeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.ixbeFen.activity.LoginActivity;
import app.ixbeFen.activity.MainActivity;
import app.ixbeFen.database.SessionManager;
import app.ixbeFen.util.PropertiesService;

public class LoginTest extends AppTestBase {
    @Test
    public void signInKeepsSessionUntilLogout() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a session, the main screen finishes at once and starts login.
        assertTrue(first.isFinishing());
        LoginActivity login = startNext(LoginActivity.class);

        signIn(login, "not-an-email", "demo-pass");
        assertEquals("Please enter a valid email", ShadowToast.getTextOfLatestToast());
        signIn(login, "demo@example.com", "");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        signIn(login, "demo@example.com", "wrong");
        // Unlike the local checks, this answer comes from the server, so the test waits for its
        // toast.
        waitFor(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        signIn(login, "demo@example.com", "demo-pass");
        waitFor(login::isFinishing);
        MainActivity main = startNext(MainActivity.class);
        assertFalse(main.isFinishing());
        assertEquals("demo@example.com", PropertiesService.getEMAIL());
        assertEquals("demo-pass", PropertiesService.getPASSWORD());

        // A restart of the screen keeps the session.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());

        chooseMenu(main, R.id.logout);
        assertTrue(main.isFinishing());
        startNext(LoginActivity.class);
        // After logout the saved flag reads false and the token reads null again.
        SessionManager session = new SessionManager(main);
        assertFalse(session.isLoggedIn());
        assertEquals(null, session.getLoginToken());
    }
}
