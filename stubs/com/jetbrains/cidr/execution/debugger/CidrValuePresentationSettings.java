// Stand-in for the host IDE's class; holds only the members this project calls.
// How a debugger value is shown: its padding and its number formats.
package com.jetbrains.cidr.execution.debugger;

import java.util.Set;

public record CidrValuePresentationSettings(CidrNumberPadding padding, Set<CidrNumberFormat> formats) {
}
