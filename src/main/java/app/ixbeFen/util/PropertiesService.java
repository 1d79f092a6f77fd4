/*
 * Reads the saved email and password through Constant.getPreference, using the context that
 * Application.onCreate puts in the static field. Until then the context is null, and getPreference
 * returns "" for it.
 */
package app.ixbeFen.util;

import android.content.Context;

import app.ixbeFen.Constant;

/**
 * The signed-in user's email and password, kept by LoginActivity through Constant's preferences;
 * "" when nobody has signed in.
 */
public class PropertiesService {
    public static final String EMAIL = "EMAIL";
    public static final String PASSWORD = "PASSWORD";
    public static Context context;

    public static String getEMAIL() {
        return Constant.getPreference(context, EMAIL);
    }

    public static String getPASSWORD() {
        return Constant.getPreference(context, PASSWORD);
    }
}
