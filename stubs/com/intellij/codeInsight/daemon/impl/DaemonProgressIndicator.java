// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.openapi.progress.EmptyProgressIndicator;

public class DaemonProgressIndicator extends EmptyProgressIndicator {
}
