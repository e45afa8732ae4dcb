/*
 * Wraps RemoteVpn in Bolts tasks. The getters call the delegate synchronously on the caller's
 * thread and return an already finished task, so an exception from the delegate reaches the caller
 * directly instead of faulting the task. Only start runs on a background thread.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;

/** Task-based access to the VPN service that runs in the app's :vpn process. */
public class RemoteVpnBolts {
    @NonNull
    private final RemoteVpn delegate;

    public RemoteVpnBolts(@NonNull RemoteVpn delegate) {
        this.delegate = delegate;
    }

    @NonNull
    public RemoteVpn getDelegate() {
        return delegate;
    }

    @NonNull
    public Task<VpnState> getState() {
        return Task.forResult(delegate.getState());
    }

    @NonNull
    public Task<TrafficStats> getTrafficStats() {
        return Task.forResult(delegate.getTrafficStats());
    }

    @NonNull
    public Task<ConnectionStatus> getConnectionStatus() {
        return Task.forResult(delegate.getConnectionStatus());
    }

    @NonNull
    public Task<Credentials> getLastCredentials() {
        return Task.forResult(delegate.getLastCredentials());
    }

    @NonNull
    public Task<Bundle> transportBundleOperation(int operation, @Nullable Bundle params) {
        return Task.forResult(delegate.transportBundleOperation(operation, params));
    }

    /** Connects in the background; the task fails with the connection's error. */
    @NonNull
    public Task<Void> start(@NonNull Credentials credentials) {
        return Task.callInBackground(() -> {
            // Any exception from the delegate becomes the task's error; on success the result is
            // null.
            delegate.start(credentials);
            return null;
        });
    }
}
