// Stand-in for the host IDE's class; holds only the members this project calls.
// The stand-in's tree is made of tokens, so it defines no element types.
package com.jetbrains.cidr.lang.parser;

public interface OCElementTypes {
}
