package com.peldelia.emp.client.core.javascriptEngine;

/**
 * Runs the page's scripts.
 */
public interface IJavascriptEngine {

    /** Runs the script and gives back its result as a Java value. */
    Object evaluate(String script);
}
