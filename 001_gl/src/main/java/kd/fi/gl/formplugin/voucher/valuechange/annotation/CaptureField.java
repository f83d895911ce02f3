/*
 * Marks a listener's onUpdate method with the property keys it reacts to; runtime retention lets
 * the dispatcher read it by reflection.
 */
package kd.fi.gl.formplugin.voucher.valuechange.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 监听字段
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface CaptureField {
	String[] fields();
}
