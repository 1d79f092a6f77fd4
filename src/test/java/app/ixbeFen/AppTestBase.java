/*
 * Gives every app test a fresh ApiStub server with the app's endpoints pointed at it, plus one
 * OpenVpnService instance that bindService hands out. The helpers drive screens as a user would.
 * waitFor lets answers from network threads, which arrive on the main looper, run before results
 * are checked. After each test the VPN and the server are stopped.
 */
package app.ixbeFen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import apistub.ApiStub;
import app.ixbeFen.activity.LoginActivity;
import app.ixbeFen.activity.MainActivity;
import app.ixbeFen.core.OpenVpnService;
import app.ixbeFen.popupSearchModal.ServerSearchDialogCompat;

/** Runs the app against the API stand-in, playing the Android host's part where Robolectric only records. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiStub api;
    protected OpenVpnService vpn;

    @Before
    public void startApi() throws Exception {
        api = new ApiStub("stubs/api/api-data.json");
        // Set before any activity is built, because the app reads these static fields when it
        // sends a request.
        Constant.API_ENDPOINT = api.endpoint();
        // Every entry gets the same server, so whichever one the app picks reaches it.
        Constant.API_ENDPOINT_MULTIPLE = new String[]{api.endpoint(), api.endpoint(), api.endpoint(), api.endpoint()};
        // The host creates the VPN service for the app's bindService and hands its binder back.
        vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        // onBind with a plain Intent has no action, so this registers the LocalBinder that
        // VPNConnector casts.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OpenVpnService.class), vpn.onBind(new Intent()));
    }

    @After
    public void stopApi() {
        // Ends any tunnel worker a test started before the server goes away.
        vpn.stopVPN();
        api.stop();
    }

    /** Runs the main looper until the condition holds, as answers from other threads arrive there. */
    protected static void waitFor(BooleanSupplier condition) {
        // A ten-second limit; the assertion fails the test instead of letting it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs everything queued on the main looper, such as HTTP callbacks, then sleeps
            // briefly so the other threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Builds the activity that the app last started, as the system would. */
    protected static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with the intent's text when the app started nothing or a different activity.
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // Building with the started intent passes its extras on.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the app as a new user, signs in and returns the main screen it lands on. */
    protected static MainActivity signedInMain() {
        // With no session, MainActivity redirects to login, and startNext picks up that redirect.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = startNext(LoginActivity.class);
        signIn(login, "demo@example.com", "demo-pass");
        waitFor(login::isFinishing);
        return startNext(MainActivity.class);
    }

    protected static ServerSearchDialogCompat openList(MainActivity main) {
        main.findViewById(R.id.serverSrcAble).performClick();
        // Polls until the search dialog is both the latest dialog and showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ServerSearchDialogCompat && ShadowDialog.getLatestDialog().isShowing());
        return (ServerSearchDialogCompat) ShadowDialog.getLatestDialog();
    }

    protected static View row(ServerSearchDialogCompat dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.rv_items);
        // An unspecified measure and a fixed 1000 by 2000 layout make the RecyclerView create its
        // view holders; without them, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the settings icon and chooses the popup menu's item. */
    protected static void chooseMenu(MainActivity main, int itemId) {
        main.findViewById(R.id.imgSetting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener with the chosen item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** The text of the app's latest custom toast. */
    protected static String toastText() {
        // The app's custom toasts keep their text in the R.id.txtvw view of their layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtvw)).getText().toString();
    }

    protected static void signIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Local validation toasts appear at once; a server's answer needs waitFor.
        login.findViewById(R.id.btnLogin).performClick();
    }
}
