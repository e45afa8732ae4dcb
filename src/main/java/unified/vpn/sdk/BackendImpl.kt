/*
 * Adapts CarrierBackend's task-returning calls to the callback-style Backend interface. Each
 * overload that omits extras fills in empty Bundles and forwards to the fullest overload, which
 * calls carrierBackend and hands the finished task to callbackContinue(callback), run on
 * callbackExecutor. Token queries go straight to accessTokenRepository: the synchronous variants
 * run on the caller's thread, and the callback variants first run the repository call on a Bolts
 * background thread. listenIsLoggedIn subscribes to repository changes and reports only changes of
 * the logged-in state.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.anchorfree.bolts.Task
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import unified.vpn.sdk.BoltsExtensions.Companion.callbackContinue

class BackendImpl(
    private val carrierBackend: CarrierBackend,
    private val accessTokenRepository: AccessTokenRepository,
    private val callbackExecutor: Executor
) : Backend {
    /**
     * A new empty Bundle is built for each omitted argument on every call, so no two calls share
     * an extras object.
     */
    override fun login(auth: AuthMethod, callback: Callback<User>) {
        login(auth, Bundle(), Bundle(), callback)
    }

    override fun login(
        auth: AuthMethod,
        extras: Bundle,
        callback: Callback<User>
    ) {
        login(auth, extras, Bundle(), callback)
    }

    override fun login(
        auth: AuthMethod,
        extras: Bundle,
        analyticsExtras: Bundle,
        callback: Callback<User>
    ) {
        // Returns at once without waiting; the continuation is scheduled on callbackExecutor once
        // the carrier task completes, so the callback runs on that executor, not on the thread
        // that finished the task.
        carrierBackend.login(
            auth,
            extras,
            analyticsExtras
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun logout(callback: CompletableCallback) {
        logout(Bundle(), callback)
    }

    override fun logout(analyticsExtras: Bundle, callback: CompletableCallback) {
        carrierBackend.logout(analyticsExtras).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun currentUser(callback: Callback<User>) {
        currentUser(Bundle(), callback)
    }

    override fun currentUser(analyticsExtras: Bundle, callback: Callback<User>) {
        carrierBackend.currentUser(analyticsExtras).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun remainingTraffic(callback: Callback<RemainingTraffic>) {
        remainingTraffic(Bundle(), callback)
    }

    override fun remainingTraffic(analyticsExtras: Bundle, callback: Callback<RemainingTraffic>) {
        carrierBackend.remainingTraffic(analyticsExtras).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun locations(connectionType: ConnectionType, callback: Callback<AvailableLocations>) {
        locations(connectionType, Bundle(), callback)
    }

    override fun locations(
        connectionType: ConnectionType,
        analyticsExtras: Bundle,
        callback: Callback<AvailableLocations>
    ) {
        carrierBackend.locations(
            connectionType,
            analyticsExtras
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun purchase(rawJson: String, callback: CompletableCallback) {
        // Both overloads without a type argument pass "google" as the purchase type; the overloads
        // that take a type pass the caller's string unchanged.
        purchase(rawJson, "google", Bundle(), callback)
    }

    override fun purchase(
        rawJson: String,
        analyticsExtras: Bundle,
        callback: CompletableCallback
    ) {
        purchase(rawJson, "google", analyticsExtras, callback)
    }

    override fun purchase(rawJson: String, type: String, callback: CompletableCallback) {
        purchase(rawJson, type, Bundle(), callback)
    }

    override fun purchase(
        rawJson: String,
        type: String,
        analyticsExtras: Bundle,
        callback: CompletableCallback
    ) {
        carrierBackend.purchase(
            rawJson,
            type,
            analyticsExtras
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun deletePurchase(purchaseId: Int, callback: CompletableCallback) {
        deletePurchase(
            purchaseId,
            Bundle(),
            callback
        )
    }

    override fun deletePurchase(
        purchaseId: Int,
        analyticsExtras: Bundle,
        callback: CompletableCallback
    ) {
        carrierBackend.deletePurchase(
            purchaseId,
            analyticsExtras
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun getAccessToken(callback: Callback<String>) {
        // Moves the repository read off the caller's thread; an exception thrown inside the
        // Callable faults the task, and that faulted task is what callbackContinue receives.
        Task.callInBackground(
            Callable {
                accessTokenRepository.getAccessToken()
            }
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    /**
     * Blocking variant: runs on the calling thread, and any exception from the repository
     * propagates straight to the caller.
     */
    override fun getAccessToken(): String {
        return accessTokenRepository.getAccessToken()
    }

    override fun isLoggedIn(callback: Callback<Boolean>) {
        Task.callInBackground(
            Callable {
                accessTokenRepository.isValid()
            }
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun isLoggedIn(): Boolean {
        return accessTokenRepository.isValid()
    }

    override fun listenIsLoggedIn(callback: Callback<Boolean>): ObservableSubscription {
        // The snapshot is taken before subscribing, so the first change event is compared against
        // the state at subscription time; no initial value is sent to the callback.
        var lastValue = isLoggedIn()
        return accessTokenRepository.listen(
            object : ObservableListener {
                override fun onChange(key: String) {
                    // Validity is re-read on every change event whatever the key, since the key
                    // argument is not examined.
                    val newValue = isLoggedIn()
                    // Notify only when the logged-in state actually changes
                    if (lastValue != newValue) {
                        // For example, lastValue false and newValue true posts success(true); a
                        // later event with the state still true posts nothing.
                        callbackExecutor.execute {
                            callback.success(newValue)
                        }
                    }
                    // Written after the comparison on every event, so the next event compares
                    // against the state seen by this one.
                    lastValue = newValue
                }
            }
        )
    }
}
