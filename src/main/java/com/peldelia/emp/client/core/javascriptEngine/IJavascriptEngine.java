package com.peldelia.emp.client.core.javascriptEngine;

/**
 * Runs the page's scripts.
 */
public interface IJavascriptEngine {

    /** Runs the script and gives back its result as a Java value. */
    Object evaluate(String script);

    /** Makes the Java object reachable in scripts under that name; they call its public methods. */
    void put(String name, Object value);
}
