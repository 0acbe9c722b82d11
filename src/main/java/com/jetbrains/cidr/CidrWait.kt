package com.jetbrains.cidr

import com.intellij.testFramework.PlatformTestUtil
import com.intellij.util.ui.EDT
import org.junit.Assert

/**
 * Polls the condition every 10 ms, dispatching pending events when called on the event dispatch thread, and fails
 * with the message once the timeout has passed.
 */
fun waitForEvent(condition: () -> Boolean, failMessage: () -> String, timeoutMs: Long) {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!condition()) {
    // The condition is asked before the clock, so one already true passes even with a timeout of
    // 0. Assert.fail throws, which ends the loop.
    if (System.currentTimeMillis() > deadline) Assert.fail(failMessage())
    // On the event dispatch thread, sleeping alone would keep queued events from running, and a
    // condition waiting on them would never turn true.
    if (EDT.isCurrentThreadEdt()) PlatformTestUtil.dispatchAllInvocationEventsInIdeEventQueue()
    Thread.sleep(10)
  }
}
