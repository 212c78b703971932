/*
 * Marks a type with an annotation that reflection can read at run time; its id flag defaults to
 * true.
 */
package com.ralmefen.app.service.gson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface Active {
	boolean id() default true;
}
