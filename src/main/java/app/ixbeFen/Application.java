/*
 * Runs once when the app process starts: it gives PropertiesService the application context, then
 * starts ForegroundService with a "VPN check" extra, so the check starts with the process.
 */
package app.ixbeFen;

import android.content.Intent;

import app.ixbeFen.util.PropertiesService;

/**
 * The app's application class: holds the VPN credentials of the current connection and starts the
 * background check.
 */
public class Application extends android.app.Application {
    public static String User;
    public static String Pass;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else runs, because PropertiesService reads through this context and
        // gets "" while it is still null.
        PropertiesService.context = this;
        startService(new Intent(this, ForegroundService.class).putExtra("inputExtra", "VPN check"));
    }
}
