// Stand-in for the host IDE's class; holds only the members this project calls.
// Thrown where a running task is cancelled.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
