// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.refactoring;

import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;

public class OCSafeDeleteProcessorDelegateBase implements SafeDeleteProcessorDelegate {
}
