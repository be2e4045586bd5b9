package com.dalrovio.morganaxquery.configuration;

/**
 * Receives the output of fn:trace.
 */
public interface Tracer {

    void trace(String content, String label);

    void close();

}
