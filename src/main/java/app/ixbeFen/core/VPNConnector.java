/*
 * Connects a screen to OpenVpnService. The constructor binds at once; when the binding arrives, it
 * registers mUpdater with the service and runs a first update. Each update copies the service's
 * byte totals into newStats, optionally computes deltaStats from the previous copy, and calls the
 * subclass's onUpdate. unbind drops both the listener and the binding.
 */
package app.ixbeFen.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds to OpenVpnService and calls onUpdate with fresh byte counts on each of its changes. */
public abstract class VPNConnector {
    public static class Stats {
        public long txBytes, rxBytes;
    }

    public OpenVpnService service;
    public Stats newStats = new Stats();
    public Stats deltaStats = new Stats();
    private final Context mContext;
    private final boolean mTrackDeltas;
    /**
     * Created once and kept, so removeListener gets the very object that addListener was given; a
     * fresh this::update would not match it.
     */
    private final Runnable mUpdater = this::update;
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds for the LocalBinder that OpenVpnService returns for binds without the
            // VPN action.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addListener(mUpdater);
            // Runs once on connect, so the screen shows the current totals without waiting for the
            // next change.
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean trackDeltas) {
        mContext = context;
        mTrackDeltas = trackDeltas;
        mContext.bindService(new Intent(mContext, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void update() {
        Stats stats = new Stats();
        stats.txBytes = service.txBytes;
        stats.rxBytes = service.rxBytes;
        if (mTrackDeltas) {
            // newStats still holds the previous copy here. Example: previous tx 1000 and service
            // tx 1500 give a delta of 500. The first update compares against zeros, so its delta
            // is the whole total.
            deltaStats.txBytes = stats.txBytes - newStats.txBytes;
            deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
        }
        newStats = stats;
        onUpdate(service);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** Stops the VPN of the bound service; the service stays bound. */
    public void stop() {
        if (service != null) {
            service.stopVPN();
        }
    }

    public void stopActiveDialog() {
        if (service != null) {
            service.stopActiveDialog(mContext);
        }
    }

    /**
     * The listener is removed first, so the service stops calling this connector before the
     * binding is released.
     */
    public void unbind() {
        if (service != null) {
            service.removeListener(mUpdater);
        }
        mContext.unbindService(mConnection);
    }
}
