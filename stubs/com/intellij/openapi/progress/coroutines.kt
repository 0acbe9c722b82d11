// Stand-in for the host IDE's functions; holds only the members this project calls.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** Runs the action in a new coroutine and blocks the thread until it completes; its result. */
fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
