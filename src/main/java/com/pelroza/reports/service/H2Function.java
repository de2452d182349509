/*
 * Marker annotation for methods, kept at runtime so reflection can find the marked methods.
 */
package com.pelroza.reports.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface H2Function {

}
