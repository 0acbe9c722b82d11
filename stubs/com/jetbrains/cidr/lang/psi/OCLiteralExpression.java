// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.psi;

public interface OCLiteralExpression extends OCExpression {
  /** The literal's value as text: a string or character without quotes and escapes, a number as written. */
  String getUnescapedLiteralText();
}
