/*
 * Runs the VPN connection flow end to end under Robolectric. Each test picks a server, presses
 * connect and then plays the host's part, building GrantPermissionsActivity and handing the
 * recorded start intent to the service by hand. It then checks what MainActivity shows in txtInfo
 * and the tx counter, the updateUI lines it logs under MainActivity.TAG, and the connection state
 * that vpn reports. hostAllowsVpn prepares every test: it grants phone-state access, gives the
 * device an IMEI and makes VpnService.prepare need no consent, all before signing in.
 */
package app.ixbeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import app.ixbeFen.activity.MainActivity;
import app.ixbeFen.activity.SettingsActivity;
import app.ixbeFen.api.GrantPermissionsActivity;
import app.ixbeFen.util.PropertiesService;

public class VpnTest extends AppTestBase {
    /**
     * Set afresh for each test by hostAllowsVpn.
     */
    private MainActivity main;

    @Before
    public void hostAllowsVpn() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Reading the device ID needs the permission granted on the line before, so that grant
        // must come first.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("356938035643809");
        // A null prepare result is how VpnService signals that the user has already consented, so
        // no consent activity is started.
        ShadowVpnService.setPrepareResult(null);
        main = signedInMain();
    }

    private String info() {
        return ((TextView) main.findViewById(R.id.txtInfo)).getText().toString();
    }

    /**
     * position indexes the unfiltered list. The pick counts as done once the latest dialog has
     * closed.
     */
    private void pickServer(int position) {
        row(openList(main), position).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Plays the host: builds GrantPermissionsActivity and hands the service start to the bound service. */
    private void hostStartsVpn() {
        // The activity must be built first: the start and bind requests the loop reads are
        // recorded only once it has run.
        startNext(GrantPermissionsActivity.class);
        Intent start;
        // Started-service intents come out in the order they were recorded. An intent carrying the
        // package's ".UUID" extra marks the real start request. If none comes, the queue empties
        // and start becomes null.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.hasExtra(main.getPackageName() + ".UUID")); // bindService is recorded here too
        assertEquals(vpn.getClass().getName(), start.getComponent().getClassName());
        // Robolectric only records a service start, so the test delivers it to vpn itself.
        vpn.onStartCommand(start, 0, 1);
    }

    private boolean logged(String state) {
        // A state counts only on an exact "updateUI: " + state message.
        return ShadowLog.getLogsForTag(MainActivity.TAG).stream().anyMatch(l -> l.msg.equals("updateUI: " + state));
    }

    @Test
    public void connectShowsStatesAndBytesThenDisconnects() {
        main.findViewById(R.id.serverConnect).performClick();
        // Connecting before any server is picked gives only this toast.
        assertEquals("Please select server list", toastText());

        pickServer(0);
        main.findViewById(R.id.serverConnect).performClick();
        // The label changes as soon as connect is pressed, before the service has started.
        assertEquals("Dialing", info());
        hostStartsVpn();
        waitFor(() -> info().equals("Connected"));
        // The intermediate states pass too fast to see in the label, so the test checks them in
        // the log.
        assertTrue(logged("AUTHENTICATING") && logged("AUTHENTICATED") && logged("CONNECTING"));
        TextView tx = main.findViewById(R.id.tx);
        String firstCount = tx.getText().toString();
        // Matches text such as "12 bit/s, 340 B in all".
        assertTrue(firstCount, firstCount.matches("\\d+ bit/s, \\d+ B in all"));
        // A changing counter shows traffic still flows after the connection is made.
        waitFor(() -> !tx.getText().toString().equals(firstCount));
        assertEquals(5, vpn.getConnectionState());

        // Picking another server while connected reconnects to it.
        pickServer(1);
        // The new pick produces another start request, which the host must hand over again.
        hostStartsVpn();
        waitFor(() -> info().equals("Connected"));
        assertEquals("Amsterdam 1", ((TextView) main.findViewById(R.id.locationLabelName)).getText().toString());

        // While connected, the same button disconnects.
        main.findViewById(R.id.serverConnect).performClick();
        assertEquals("Disconnected", info());
        assertEquals(6, vpn.getConnectionState());
    }

    @Test
    public void cancelWhileAuthenticatingDisconnects() {
        pickServer(0);
        main.findViewById(R.id.serverConnect).performClick();
        hostStartsVpn();
        // Running one task at a time stops the looper right at authentication, so the cancel lands
        // in the middle of the handshake.
        while (!logged("AUTHENTICATING")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        main.findViewById(R.id.serverConnectCancel).performClick();
        assertEquals("Disconnected", info());
        // Two seconds of looper time let any delayed tasks run before the final state is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(6, vpn.getConnectionState());
    }

    @Test
    public void wrongCredentialsEndDisconnectedWithMessage() {
        // Stores "wrong" under the password key, so the gateway refuses the sign-in.
        Constant.setPreference(main, "wrong", PropertiesService.PASSWORD);
        pickServer(0);
        main.findViewById(R.id.serverConnect).performClick();
        hostStartsVpn();
        waitFor(() -> info().equals("Disconnected"));
        // The alert shows the text the gateway refused with.
        assertEquals("Login failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsClearSavedPasswordsOnOkOnly() {
        pickServer(0);
        main.findViewById(R.id.serverConnect).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Pressing connect is what saves the username read here.
        assertEquals("demo@example.com", prefs.getString(main.getString(R.string.un_key), null));

        chooseMenu(main, R.id.settings);
        SettingsActivity settings = startNext(SettingsActivity.class);
        ListView list = settings.getListView();
        // Cancel must come first: it checks that both values survive, and only then does OK clear
        // them.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // A click on the first preference opens the confirmation dialog whose button is
            // pressed next.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            String expected = button == AlertDialog.BUTTON_POSITIVE ? "" : "demo-pass";
            assertEquals(expected, prefs.getString(main.getString(R.string.p_key), null));
            assertEquals(expected.isEmpty() ? "" : "demo@example.com", prefs.getString(main.getString(R.string.un_key), null));
        }
    }
}
