/*
 * Drives MainActivity's server picker under Robolectric, starting each test from the activity that
 * signedInMain() returns. The first test makes one API endpoint refuse connections, then opens the
 * list, filters it, picks a row and checks that the choice is stored, shown and still there after
 * a fresh activity is built. The second test checks that an API error reaches the user as a toast.
 * Results are read from views, default shared preferences and Robolectric shadows, not from the
 * app's fields.
 */
package app.ixbeFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import app.ixbeFen.activity.MainActivity;
import app.ixbeFen.database.SessionManager;
import app.ixbeFen.popupSearchModal.ServerSearchDialogCompat;

public class ServerListTest extends AppTestBase {
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void listFallsBackFiltersPicksAndRestores() throws Exception {
        // Binding port 0 lets the OS pick a free port. Closing the socket at once leaves that port
        // with no listener, so connections to it are refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the fourth entry of the static endpoint array at the refused port, so the app's
        // walk over API_ENDPOINT_MULTIPLE meets a failing endpoint.
        Constant.API_ENDPOINT_MULTIPLE[3] = "http://127.0.0.1:" + closedPort + "/api/";
        MainActivity main = signedInMain();

        ServerSearchDialogCompat dialog = openList(main);
        // Four is the number of servers the list shows before any filter is applied.
        assertEquals("Select Server: Total 4", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txt_search)).setText("tok");
        RecyclerView list = dialog.findViewById(R.id.rv_items);
        // "tok" leaves a single row, Tokyo 1.
        assertEquals(1, list.getAdapter().getItemCount());
        Spanned title = (Spanned) ((TextView) row(dialog, 0).findViewById(R.id.text)).getText();
        assertEquals("Tokyo 1", title.toString());
        // One span per highlighted character: the query's t, o and k match the first three letters
        // of "Tokyo 1", so there are 3 spans.
        assertEquals(3, title.getSpans(0, title.length(), ForegroundColorSpan.class).length);

        row(dialog, 0).performClick();
        // The config is fetched over the network after the click, so the test waits for the
        // preference key instead of asserting at once.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(main).contains("current_selected_server_config_data"));
        // The stored value is the config the API answered for the picked server, here address plus
        // "/gateway/4".
        assertEquals(api.address() + "/gateway/4", PreferenceManager.getDefaultSharedPreferences(main).getString("current_selected_server_config_data", null));
        assertEquals("Japan", text(main, R.id.txtCountryName));
        assertEquals("Tokyo 1", text(main, R.id.locationLabelName));
        assertEquals(R.drawable.btn_go, shadowOf(((ImageView) main.findViewById(R.id.serverImg)).getDrawable()).getCreatedFromResId());

        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        // Runs the posted spinner callbacks so the selection is saved before the activity is
        // rebuilt.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // A fresh activity, so the country, label and spinner position below can only come from
        // saved state.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Japan", text(restarted, R.id.txtCountryName));
        assertEquals("Tokyo 1", text(restarted, R.id.locationLabelName));
        assertEquals(1, ((Spinner) restarted.findViewById(R.id.spinner)).getSelectedItemPosition());

        dialog = openList(restarted);
        // Unfiltered, Tokyo 1 is row 3 of 4 and is the only row marked with this background; row 0
        // keeps colour 0.
        assertEquals(0xFFE7EECC, ((ColorDrawable) row(dialog, 3).findViewById(R.id.currentSelectServer).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) row(dialog, 0).findViewById(R.id.currentSelectServer).getBackground()).getColor());

        // Each successful fetch starts the endpoint fallback over, so the list opens every time.
        for (int i = 0; i < Constant.API_ENDPOINT_MULTIPLE.length; i++) {
            // Each reopen follows a dismiss, so the rows read through openList always belong to
            // the newest dialog.
            dialog.dismiss();
            dialog = openList(restarted);
        }
    }

    @Test
    public void apiErrorShowsItsMessage() {
        MainActivity main = signedInMain();
        // A token the API never issued makes every call after login answer 401 with "Invalid
        // token".
        new SessionManager(main).setToken("expired");
        main.findViewById(R.id.serverSrcAble).performClick();
        // The toast only appears after the list request fails, so the test waits until a toast
        // with a view exists.
        waitFor(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        assertEquals("Invalid token", toastText());
    }
}
