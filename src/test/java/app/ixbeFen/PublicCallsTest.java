/*
 * Calls MainActivity's Retrofit callbacks and helpers directly and checks their effect on the
 * screen. It then checks Constant's preference helpers, its first-launch flag and its email check.
 */
package app.ixbeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Proxy;

import app.ixbeFen.activity.MainActivity;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;

public class PublicCallsTest extends AppTestBase {
    @SuppressWarnings("unchecked")
    @Test
    public void dialingResponseCheck() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView info = main.findViewById(R.id.txtInfo);
        // Every method of this proxy Call returns one Request for a dial URL, so the callbacks get
        // a call whose request() works without any network.
        Call<String> call = (Call<String>) Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class},
                (proxy, method, args) -> new Request.Builder().url("http://localhost/dial").build());

        info.setText("");
        // A non-empty body counts as success and leaves the info text blank.
        main.onResponse(call, Response.success("dialed"));
        assertEquals("", info.getText().toString());
        // An empty body is handled as a failure: the info text reads "Dialing failed" and an alert
        // asks the user to try again.
        main.onResponse(call, Response.success(""));
        assertEquals("Dialing failed", info.getText().toString());
        assertEquals("Response error. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        info.setText("");
        // A network failure shows the same text, and the alert adds the exception's message after
        // its fixed sentence.
        main.onFailure(call, new IOException("offline"));
        assertEquals("Dialing failed", info.getText().toString());
        assertEquals("Network error. Please try again. offline", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertEquals("", main.getWifiMacAddress()); // the host has no wlan0
    }

    @Test
    public void constantPreferencesFirstLaunchAndEmail() {
        Context context = RuntimeEnvironment.getApplication();
        // An unset key reads as "", and a null context also yields "" instead of an error.
        assertEquals("", Constant.getPreference(context, "EMAIL"));
        assertEquals("", Constant.getPreference(null, "EMAIL"));
        assertTrue(Constant.setPreference(context, "a@b.io", "EMAIL"));
        // A null value is refused with false, and the earlier value stays.
        assertFalse(Constant.setPreference(context, null, "EMAIL"));
        assertEquals("a@b.io", Constant.getPreference(context, "EMAIL"));

        Constant constant = new Constant(context);
        // A fresh Constant reports a first launch until setFirstTimeLaunch(false) is called. A new
        // instance then reads false, so the flag is stored, not held in memory.
        assertTrue(constant.isFirstTimeLaunch());
        constant.setFirstTimeLaunch(false);
        assertFalse(new Constant(context).isFirstTimeLaunch());

        assertTrue(Constant.isValidEmail("demo@example.com"));
        assertFalse(Constant.isValidEmail("demo@"));
        assertFalse(Constant.isValidEmail(""));
    }
}
