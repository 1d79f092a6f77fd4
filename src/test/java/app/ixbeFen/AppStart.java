/*
 * Walks through the app's first start under Robolectric and prints the visible view tree of each
 * screen. The main screen sends a new user to login, signIn submits the demo account, and once the
 * login screen finishes, the next main screen is printed. It only prints and asserts nothing about
 * the output.
 */
package app.ixbeFen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.ixbeFen.activity.LoginActivity;
import app.ixbeFen.activity.MainActivity;

/**
 * The README's start: opens the launcher activity in Robolectric with the API stand-in running and
 * prints what each screen shows, first as a new user, then after signing in as the data file's user.
 * Not one of the tests; run it with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        // No session exists yet, so MainActivity starts LoginActivity, which startNext then
        // builds.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = startNext(LoginActivity.class);
        print(login);
        signIn(login, "demo@example.com", "demo-pass");
        waitFor(login::isFinishing);
        print(startNext(MainActivity.class));
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " (API stand-in at " + Constant.API_ENDPOINT + ")");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with everything inside it.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = indent + view.getClass().getSimpleName();
        // Only ids from the app's own package are named; framework ids and NO_ID, which is -1, are
        // left out.
        if (view.getId() > 0 && view.getResources().getResourcePackageName(view.getId()).equals("app.ixbeFen")) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
            // EditText is a TextView, so it shows its text and then its hint.
            if (view instanceof EditText) line += " hint \"" + ((EditText) view).getHint() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
