/*
 * Runtime-retained annotation that attaches a required description string to a class or other type
 * declaration.
 */
package rus.sketchpad.gui;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeDescription {
    String description();
}
