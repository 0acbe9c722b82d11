// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCSymbolReference;

/** A type named by a reference, such as a class, struct or typedef. */
public class OCReferenceType extends OCType {
  private final OCSymbolReference myReference;
  private final boolean myFunctionParameterType;
  private final boolean myKindof;
  private final OCNullability myNullability;

  OCReferenceType(OCSymbolReference reference, boolean isConst, boolean isVolatile, boolean functionParameterType, boolean kindof,
                  OCNullability nullability) {
    super(isConst, isVolatile);
    myReference = reference;
    myFunctionParameterType = functionParameterType;
    myKindof = kindof;
    myNullability = nullability;
  }

  public OCSymbolReference getReference() {
    return myReference;
  }

  public boolean isFunctionParameterType() {
    return myFunctionParameterType;
  }

  public boolean isKindof() {
    return myKindof;
  }

  public OCNullability getNullability() {
    return myNullability;
  }
}
