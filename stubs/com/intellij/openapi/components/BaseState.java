// Stand-in for the host IDE's class; holds only the members this project calls.
// The settings of a debug profile; the stand-in host has no debug profiles to keep them.
package com.intellij.openapi.components;

public abstract class BaseState {
}
