package com.jetbrains.cidr

import org.junit.Assume.assumeFalse

/** Stops the test, as skipped rather than failed, when a condition known to happen now and then holds: it cannot go on from there. */
fun flakyCondition(message: String, condition: Boolean) = assumeFalse(message, condition)
