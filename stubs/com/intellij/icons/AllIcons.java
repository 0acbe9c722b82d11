// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in draws no icons, so it holds none.
package com.intellij.icons;

public final class AllIcons {
}
