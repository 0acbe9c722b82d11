// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.types;

import com.jetbrains.cidr.lang.symbols.OCSymbolReference;

public class OCReferenceTypeBuilder {
  private final OCSymbolReference myReference;
  private boolean myConst;
  private boolean myVolatile;
  private boolean myFunctionParameterType;
  private boolean myKindof;
  private OCNullability myNullability = OCNullability.UNSPECIFIED;

  public OCReferenceTypeBuilder(OCSymbolReference reference) {
    myReference = reference;
  }

  /** The stand-in's types carry no Objective-C protocol or ARC qualifiers, so there is nothing to take over. */
  public OCReferenceTypeBuilder setProtocolSubstitutionARCFromType(OCReferenceType type) {
    return this;
  }

  public OCReferenceTypeBuilder setConstVolatile(boolean isConst, boolean isVolatile) {
    myConst = isConst;
    myVolatile = isVolatile;
    return this;
  }

  public OCReferenceTypeBuilder setFunctionParameterType(boolean functionParameterType) {
    myFunctionParameterType = functionParameterType;
    return this;
  }

  public OCReferenceTypeBuilder setIsKindof(boolean kindof) {
    myKindof = kindof;
    return this;
  }

  public OCReferenceTypeBuilder setNullability(OCNullability nullability) {
    myNullability = nullability;
    return this;
  }

  public OCReferenceType build() {
    return new OCReferenceType(myReference, myConst, myVolatile, myFunctionParameterType, myKindof, myNullability);
  }
}
