/*
 * Runs one VPN tunnel at a time on a worker thread and publishes its state and byte counts on the
 * main thread. onStartCommand looks up the profile, reads the saved credentials and starts
 * runTunnel, which logs in, opens the tun interface and then exchanges a keepalive every second.
 * Each change from the worker goes through apply, which posts it to the main looper, drops it if
 * that worker is no longer mWorker, and then runs the listeners that VPNConnector registers.
 * stopVPN clears mWorker, which ends the loop and silences that worker.
 */
package app.ixbeFen.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ixbeFen.R;
import app.ixbeFen.VpnProfile;
import vpnstub.GatewayClient;

/**
 * The VPN service. Started with a profile's UUID, it signs in at the profile's gateway with the
 * credentials saved under R.string.un_key and R.string.p_key and keeps the tunnel up until stopVPN.
 * States: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {
    public static final String TAG = "OpenConnect";
    /**
     * Indexed by mConnectionState, so getConnectionStateName with state 6 gives "DISCONNECTED";
     * index 0 only fills the slot.
     */
    private static final String[] STATE_NAMES = {"", "AUTHENTICATING", "USER_INPUT", "AUTHENTICATED", "CONNECTING", "CONNECTED", "DISCONNECTED"};
    private static final int KEEPALIVE_MS = 1000;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> mListeners = new ArrayList<>();
    /**
     * The current worker. It is volatile because the worker reads it in its loop while the main
     * thread replaces or clears it.
     */
    private volatile Thread mWorker;
    private int mConnectionState = 6;
    private String mErrorMessage;
    private AlertDialog mDialog;
    /**
     * Running totals for the service's lifetime, updated inside apply on the main thread and read
     * by VPNConnector.update.
     */
    long txBytes, rxBytes;

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService.SERVICE_INTERFACE and gets the platform binder; any
        // other bind, such as VPNConnector's, gets LocalBinder so the caller can reach this
        // object.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String user = prefs.getString(getString(R.string.un_key), "");
        String password = prefs.getString(getString(R.string.p_key), "");
        // Gateway and credentials are read on the calling thread and captured. A new start
        // replaces mWorker, so the previous worker's loop ends and its queued changes are dropped.
        Thread worker = new Thread(() -> runTunnel(profile.mName, user, password));
        mWorker = worker;
        worker.start();
        return START_NOT_STICKY;
    }

    private void runTunnel(String gateway, String user, String password) {
        Thread self = Thread.currentThread();
        GatewayClient client = new GatewayClient(gateway);
        ParcelFileDescriptor tun = null;
        long sentTx = 0, sentRx = 0;
        try {
            setState(self, 1, null);
            String address = client.login(user, password);
            setState(self, 3, null);
            // Both states are posted in turn, so listeners see AUTHENTICATED and then CONNECTING
            // before the tunnel is established.
            setState(self, 4, null);
            // Uses the single address returned by login as a /32, with the gateway as the session
            // name.
            tun = new Builder().setSession(gateway).addAddress(InetAddress.getByName(address), 32).establish();
            // Ends once stopVPN, a disconnect or a newer start replaces mWorker.
            while (mWorker == self) {
                client.exchange(new byte[64]);
                // The client keeps lifetime totals, so subtracting what was already reported gives
                // this round's growth. Example: client.txBytes going from 100 to 164 gives tx 64,
                // and sentTx becomes 164.
                long tx = client.txBytes - sentTx, rx = client.rxBytes - sentRx;
                sentTx = client.txBytes;
                sentRx = client.rxBytes;
                // Every round also sets CONNECTED, so the first successful exchange is what moves
                // CONNECTING to CONNECTED.
                apply(self, () -> {
                    txBytes += tx;
                    rxBytes += rx;
                    mConnectionState = 5;
                });
                // An interrupt from stopVPN usually lands in this sleep and ends the thread
                // through the catch below.
                Thread.sleep(KEEPALIVE_MS);
            }
        } catch (Exception e) {
            Log.i(TAG, "runTunnel: " + e.getMessage());
            // For a stopped or replaced worker, apply drops this update, so a user stop shows no
            // error. For the current worker it records DISCONNECTED with the message that
            // startActiveDialog shows.
            setState(self, 6, e.getMessage());
        } finally {
            try {
                // Closed however the loop ends, so the interface does not outlive its worker.
                if (tun != null) tun.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Applies a worker's change on the main thread, unless that worker has been replaced or stopped. */
    private void apply(Thread worker, Runnable change) {
        mHandler.post(() -> {
            // Checked when the change runs on the main thread, not when it was posted, so changes
            // queued before a stop or restart are discarded.
            if (mWorker == worker) {
                change.run();
                notifyListeners();
            }
        });
    }

    private void setState(Thread worker, int state, String message) {
        apply(worker, () -> {
            mConnectionState = state;
            // A disconnect also clears mWorker, so any later posts from the same worker are
            // dropped; the message is kept for the dialog.
            if (state == 6) {
                mWorker = null;
                mErrorMessage = message;
            }
        });
    }

    private void notifyListeners() {
        // Iterates a copy, so a listener may add or remove listeners while it is being called.
        for (Runnable listener : new ArrayList<>(mListeners)) {
            listener.run();
        }
    }

    void addListener(Runnable listener) {
        mListeners.add(listener);
    }

    void removeListener(Runnable listener) {
        mListeners.remove(listener);
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public String getConnectionStateName() {
        return STATE_NAMES[mConnectionState];
    }

    public void stopVPN() {
        // mWorker is cleared before the interrupt, so the worker's failure path finds itself
        // replaced and reports nothing. State and listeners are updated at once on the caller's
        // thread.
        Thread worker = mWorker;
        mWorker = null;
        if (worker != null) {
            worker.interrupt();
        }
        mConnectionState = 6;
        notifyListeners();
    }

    /** Shows the message of a refused connection, once, on the given screen. */
    public void startActiveDialog(Context context) {
        // mErrorMessage is cleared once shown, so each refusal appears once; while a dialog is
        // showing, the message waits for a later call.
        if (mErrorMessage != null && (mDialog == null || !mDialog.isShowing())) {
            mDialog = new AlertDialog.Builder(context).setTitle("VPN").setMessage(mErrorMessage)
                    .setPositiveButton(android.R.string.ok, null).show();
            mErrorMessage = null;
        }
    }

    public void stopActiveDialog(Context context) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * With mbit the bytes become bits and units step by 1000, otherwise by 1024. Example: 1536
     * bytes gives "1.5 kB"; 1500 bytes with mbit is 12000 bits, giving "12.0 kbit"; below one unit
     * the plain count shows, as in "500 B".
     */
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        if (mbit) {
            bytes *= 8;
        }
        int unit = mbit ? 1000 : 1024;
        String suffix = mbit ? "bit" : "B";
        if (bytes < unit) {
            return bytes + " " + suffix;
        }
        // exp is the number of whole unit steps in the value and picks the prefix from "kMGTPE",
        // where exp 1 is k.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return String.format(Locale.US, "%.1f %c%s", bytes / Math.pow(unit, exp), "kMGTPE".charAt(exp - 1), suffix);
    }
}
