package com.dalrovio.morganaxquery;

/**
 * Describes a context to apply when evaluating an XQuery
 */
public interface DynamicContextAugmenter {}
