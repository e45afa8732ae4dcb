/*
 * Callback contracts for SDK results, and the glue between Bolts tasks and them. callbackContinue
 * turns a finished task into exactly one success/failure or complete/error call, with any error
 * normalized by VpnException.cast. ProxyExecutor lets the executor behind callbacks be swapped at
 * runtime, and SdkInitProvider holds one process-wide global.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Continuation
import java.util.concurrent.Executor

interface Callback<T> {
    fun success(data: T)

    fun failure(e: VpnException)
}

interface CompletableCallback {
    fun complete()

    fun error(e: VpnException)

    companion object {
        val EMPTY: CompletableCallback = object : CompletableCallback {
            override fun complete() {}

            override fun error(e: VpnException) {}
        }
    }
}

open class VpnException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        /**
         * An existing VpnException is returned as it is; any other throwable becomes the cause of
         * a new one, and a null message falls back to toString(), so an IOException without a
         * message yields one whose message is its class name.
         */
        fun cast(e: Throwable): VpnException = e as? VpnException ?: VpnException(e.message ?: e.toString(), e)
    }
}

class BoltsExtensions {
    companion object {
        /** Hands a task's result, or its error as a VpnException, to the callback. */
        fun <T> callbackContinue(callback: Callback<T>): Continuation<T, Void?> = Continuation {
            if (it.isFaulted) callback.failure(VpnException.cast(it.error)) else callback.success(it.result)
            // A Continuation must return Void?, so null follows the callback.
            null
        }

        fun <T> callbackContinue(callback: CompletableCallback): Continuation<T, Void?> = Continuation {
            if (it.isFaulted) callback.error(VpnException.cast(it.error)) else callback.complete()
            null
        }
    }
}

/** Runs each command on the executor it holds now. */
class ProxyExecutor(@Volatile private var executor: Executor) : Executor {
    /**
     * The field is volatile, so the next execute() on any thread sees the swap; commands already
     * handed on stay with the old executor.
     */
    fun setExecutor(executor: Executor) {
        this.executor = executor
    }

    override fun execute(command: Runnable) = executor.execute(command)
}

object SdkInitProvider {
    @Volatile
    var global: UnifiedSdkGlobal? = null
}
