// Stand-in for the host IDE's test functions; holds only the members this project calls.
package com.intellij.testFramework

/** Fails unless the value is a T; the value as a T. */
inline fun <reified T> assertInstanceOf(o: Any?): T = UsefulTestCase.assertInstanceOf(o, T::class.java)
