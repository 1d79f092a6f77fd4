/*
 * Keeps every profile created during this process in memory, keyed by its UUID string and in
 * creation order. Nothing survives a restart, and get returns null for an unknown UUID.
 */
package app.ixbeFen.core;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ixbeFen.VpnProfile;

/** The VPN profiles of this run of the app, by UUID. */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static Collection<VpnProfile> getProfiles() {
        // A live view of the map's values, not a copy.
        return profiles.values();
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
