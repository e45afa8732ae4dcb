/*
 * Keeps CnlConfig lists per carrier in key-value storage through a CnlLocalRepository. Every
 * repository access runs on bgExecutor and every callback on callbackExecutor. Loading hands back
 * the stored list, while storing and clearing post a NotificationUpdateEvent on the event bus
 * after the background step and then complete the callback. All three operations key on the
 * carrier string given at construction.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Task
import com.google.gson.Gson
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import unified.vpn.sdk.BoltsExtensions.Companion.callbackContinue

class CarrierCnl(
    gson: Gson,
    storeHelper: KeyValueStorage,
    val carrier: String,
    private val eventBus: EventBus,
    private val bgExecutor: Executor,
    private val callbackExecutor: Executor
) : Cnl {

    /**
     * Built once per instance from the injected Gson and storage; gson and storeHelper are not
     * kept as fields themselves.
     */
    private val localRepository = CnlLocalRepository(gson, storeHelper)

    override fun loadList(callback: Callback<List<CnlConfig>>) {
        Task.call(
            Callable {
                localRepository.load(carrier)
            },
            bgExecutor
        ).continueWith(
            callbackContinue(callback),
            callbackExecutor
        )
    }

    override fun updateList(configs: List<CnlConfig>, completableCallback: CompletableCallback) {
        Task.call(
            Callable {
                localRepository.store(carrier, configs)
                // The store itself is the only effect; null is just the task's result value.
                null
            },
            bgExecutor
        ).continueWithTask {
            // continueWithTask runs whether the store succeeded or failed, and returning it passes
            // the original task on, so its result or error reaches the callback unchanged.
            notifyUpdate()
            it
        }.continueWith(
            callbackContinue(completableCallback),
            callbackExecutor
        )
    }

    override fun clear(completableCallback: CompletableCallback) {
        Task.call(
            Callable {
                localRepository.clear(carrier)
                null
            },
            bgExecutor
        ).continueWithTask {
            // As in updateList, the event is posted even when clearing failed; the failure still
            // reaches the callback.
            notifyUpdate()
            it
        }.continueWith(
            callbackContinue(completableCallback),
            callbackExecutor
        )
    }

    /**
     * Returns true. The value is not read here.
     */
    private fun notifyUpdate(): Boolean {
        eventBus.post(NotificationUpdateEvent())
        return true
    }
}
