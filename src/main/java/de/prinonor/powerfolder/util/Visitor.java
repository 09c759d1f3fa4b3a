/*
 * Callback for code that walks a set of objects (expired editor sessions, running downloads) and
 * hands each one to the caller. What the returned boolean means is said by the walking method,
 * e.g. "abort this one".
 */
package de.prinonor.powerfolder.util;

public interface Visitor<T> {

    boolean visit(T object);
}
