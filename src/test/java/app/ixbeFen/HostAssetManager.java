/*
 * Replaces Robolectric's resource-identifier lookup for SDK 34 and later with one that drops a
 * leading '@' before delegating. For example, "@drawable/ic_error" is looked up as
 * "drawable/ic_error", and names without '@' pass through unchanged.
 */
package app.ixbeFen;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * The host's part: Android's getIdentifier takes a name such as "@drawable/ic_error", as the app
 * uses it, but Robolectric's resource lookup does not skip the leading '@'.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class HostAssetManager extends ShadowArscAssetManager14 {
    @Implementation
    protected static int nativeGetResourceIdentifier(long ptr, String name, String defType, String defPackage) {
        return ShadowArscAssetManager14.nativeGetResourceIdentifier(ptr, name.startsWith("@") ? name.substring(1) : name, defType, defPackage);
    }
}
