/*
 * Holds app-wide settings and two groups of SharedPreferences helpers. The static setPreference
 * and getPreference pair reads and writes strings in the VPNPREF file through any Context. The
 * instance methods use the snow-intro-slider file for the first-launch flag. The constructor
 * assigns the static pref and editor fields, so isFirstTimeLaunch and setFirstTimeLaunch need at
 * least one Constant to have been built first, and each new instance replaces those shared fields.
 */
package app.ixbeFen;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;

public class Constant
{
    // General sharedpref file name
    private static final String PREF_NAME = "snow-intro-slider";

    // All Shared Preferences Keys
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    public static final String IS_DOWNLOAD = "IsDownload";

    public static String API_ENDPOINT = "https://api-main.example/api/";
    /**
     * These are alternative base URLs, and each ends in /api/ like API_ENDPOINT.
     */
    public static String[] API_ENDPOINT_MULTIPLE = {"http://cdn-one.example/api/","http://cdn-two.example/api/","https://api-main.example/api/","http://cdn-three.example/api/","http://node-four.example/api/"};


    public static String VPN_TYPE = "open_connect";

    public static final String PREFS_NAME = "VPNPREF";

    /**
     * 0 equals Context.MODE_PRIVATE, so both preference files are opened in the same mode.
     */
    int PRIVATE_MODE = 0;
    Context _context;

    static SharedPreferences pref;
    static SharedPreferences.Editor editor;

    public Constant(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    // Stores the value under the key
    public static boolean setPreference(Context context, String value, String key) {
        // A null value is refused without touching the file. Otherwise the method returns commit's
        // result, so true means the write was stored synchronously, and any exception during the
        // edit also yields false.
        if (value != null) {
            try {
                SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(key, value);
                return editor.commit();
            }
            catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A missing key and a null context both give an empty string, so callers cannot tell an unset
     * key from one stored as empty.
     */
    public static String getPreference(Context context, String key) {
        if (context != null) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
        } else {
            return "";
        }

    }

    public boolean isFirstTimeLaunch() {
        // Returns true until setFirstTimeLaunch has stored a value.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        editor.commit();
    }

    public static final boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false before the Android email pattern is matched against
        // the whole sequence.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
