package com.jetbrains.cidr.execution.debugger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a debugger test as basic: with the property cidr.test.disable&lt;kind&gt;=nonBasic only the tests so marked run. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BasicDebuggerTest {
}
