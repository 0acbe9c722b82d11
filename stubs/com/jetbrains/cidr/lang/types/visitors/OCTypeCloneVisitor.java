// Stand-in for the host IDE's class; holds only the members this project calls.
package com.jetbrains.cidr.lang.types.visitors;

import com.jetbrains.cidr.lang.types.OCReferenceType;
import com.jetbrains.cidr.lang.types.OCType;

/** Rebuilds a type; a subclass decides how each kind of type is rebuilt. */
public class OCTypeCloneVisitor {
  private final boolean myDropQualifiers;

  public OCTypeCloneVisitor(boolean dropQualifiers) {
    myDropQualifiers = dropQualifiers;
  }

  public static OCType cloneType(OCType type, OCTypeCloneVisitor visitor) {
    return type instanceof OCReferenceType referenceType ? visitor.visitReferenceType(referenceType) : type;
  }

  public OCType visitReferenceType(OCReferenceType type) {
    return type;
  }

  public boolean isConstCopy(OCType type) {
    return !myDropQualifiers && type.isConst();
  }

  public boolean isVolatileCopy(OCType type) {
    return !myDropQualifiers && type.isVolatile();
  }
}
