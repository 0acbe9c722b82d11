// Stand-in for the host IDE's class; holds only the members this project calls.
// A number format a debugger value can be shown in.
package com.jetbrains.cidr.execution.debugger;

public enum CidrNumberFormat {
  HEX, DEC, OCT, BIN
}
