/*
 * Gets the user's consent to run a VPN, then starts OpenVpnService for one profile, and finishes
 * itself in every case.
 */
package app.ixbeFen.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.ixbeFen.core.OpenVpnService;

/** Asks the user to allow the VPN, then starts OpenVpnService with the profile's UUID. */
public class GrantPermissionsActivity extends Activity {
    private String mUUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because it is needed only after the consent screen returns; the key,
        // package name plus ".UUID", matches the one OpenVpnService reads.
        mUUID = getIntent().getStringExtra(getPackageName() + ".UUID");
        Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            startActivityForResult(prepare, 0);
        } else {
            // prepare returns null when consent was already given, so the same result path runs at
            // once, as if the user had accepted.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When consent is declined, the activity finishes without starting the service.
        if (resultCode == RESULT_OK) {
            startService(new Intent(this, OpenVpnService.class).putExtra(getPackageName() + ".UUID", mUUID));
        }
        finish();
    }
}
