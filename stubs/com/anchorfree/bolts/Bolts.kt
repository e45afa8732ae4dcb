// Stand-in for the imported task package: hands on to the served bolts-tasks library.
package com.anchorfree.bolts

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

typealias Task<T> = bolts.Task<T>
typealias TaskCompletionSource<T> = bolts.TaskCompletionSource<T>
typealias Continuation<T, R> = bolts.Continuation<T, R>

/** Suspends until the task ends, giving its result or throwing its error. */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    continueWith {
        if (it.isFaulted) cont.resumeWithException(it.error) else cont.resume(it.result)
    }
}
