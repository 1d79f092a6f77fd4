/*
 * Holds a profile's name and a random UUID made once at construction; ProfileManager keys the
 * profile by that UUID's string.
 */
package app.ixbeFen;

import java.util.UUID;

/** A VPN profile: its name is the stripped server config, that is the gateway address. */
public class VpnProfile {
    public String mName;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
