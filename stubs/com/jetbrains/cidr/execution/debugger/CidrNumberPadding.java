// Stand-in for the host IDE's class; holds only the members this project calls.
// How a number shown in a format is padded with leading zeros.
package com.jetbrains.cidr.execution.debugger;

public enum CidrNumberPadding {
  NONE, PAD_TO_BYTE, PAD_TO_SIZE
}
