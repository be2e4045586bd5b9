/*
 * Declares an empty public class without fields, methods or constructors.
 */
package com.dalrovio.morganaxproc3.steplibraries.morganasteps;

public class MorganaRuntimeException {

}
