// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.openapi.progress;

/** An indicator whose cancel and isCanceled keep their plain meaning. */
public interface StandardProgressIndicator extends ProgressIndicator {
}
