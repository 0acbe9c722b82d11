// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.workspace.compiler

/** The macro whose definition answers __has_feature(id). */
fun clangFeatureMacro(id: String): String = "__has_feature_$id"
