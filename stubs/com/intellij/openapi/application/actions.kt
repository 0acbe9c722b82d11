// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.application

fun <T> runWriteAction(action: () -> T): T = WriteAction.computeAndWait<T, RuntimeException>(action)
fun <T> runReadActionBlocking(action: () -> T): T = ReadAction.computeBlocking<T, RuntimeException>(action)
