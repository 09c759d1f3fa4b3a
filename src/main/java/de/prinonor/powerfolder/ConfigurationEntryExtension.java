/*
 * Marks a field of a settings object that is kept under an indexed config key, such as the
 * fields of LDAPConfiguration under "ldap.<index>.<name>". name is the key without the index
 * prefix. A renamed entry keeps its former name in oldName; when its type changed too, oldType
 * names the former type and migrationMethodName the public method of the settings object that
 * takes a value of that type and converts it.
 */
package de.prinonor.powerfolder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationEntryExtension {

    /** The key of the entry without the index prefix. */
    String name();

    /** The former key of a renamed entry, blank if never renamed. */
    String oldName() default "";

    /** The former type of the value; Object for an entry whose type never changed. */
    Class<?> oldType() default Object.class;

    /** The method that takes a value of the old type, blank if none. */
    String migrationMethodName() default "";
}
