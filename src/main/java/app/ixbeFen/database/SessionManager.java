/*
 * Stores the logged-in flag and the API token in the private "session" preferences file, so they
 * survive restarts. Both setters use commit, which writes before returning, so a read right after
 * sees the new value. When nothing was saved, isLoggedIn returns false and getLoginToken returns
 * null.
 */
package app.ixbeFen.database;

import android.content.Context;
import android.content.SharedPreferences;

/** The signed-in state and the API token, kept in SharedPreferences across restarts. */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLogin(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void setToken(String token) {
        pref.edit().putString(KEY_TOKEN, token).commit();
    }

    public String getLoginToken() {
        return pref.getString(KEY_TOKEN, null);
    }
}
