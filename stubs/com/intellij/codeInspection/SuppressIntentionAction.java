// Stand-in for the host IDE's class; holds only the members this project calls.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.IntentionAction;

public abstract class SuppressIntentionAction implements IntentionAction {
}
