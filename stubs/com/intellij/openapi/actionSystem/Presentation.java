// Stand-in for the host IDE's class; holds only the members this project calls.
// How an action shows; the stand-in shows no actions, so it holds nothing.
package com.intellij.openapi.actionSystem;

public final class Presentation {
}
