/*
 * Declares one piece of a message, with a text form and a truth value.
 */
package com.dalrovio.mopl.data;

public interface MessageChunk 
{
    String toString();
    boolean isTrue();
}
