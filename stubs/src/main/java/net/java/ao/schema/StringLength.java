/* Stand-in for a type the served ORM (activeobjects 0.8.2) lacks: only what this plug-in uses. */
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Column length of a String property; UNLIMITED (-1) asks for an unbounded text column. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
