/*
 * Maps the four local names validate-with-relax-ng, validate-with-schematron,
 * validate-with-xml-schema and validate-with-json-schema to newly constructed step objects. It
 * returns a new instance on each call and null for any other name.
 */
package com.dalrovio.morganaxproc3.steplibraries.validationsteps;

import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.CachedXProcLibrary;

public class ValidationStepsLibrary extends CachedXProcLibrary {

   @Override
   public AtomicXProcStep revealAtomicStep(String aName) {
      if ("validate-with-relax-ng".equals(aName)) {
         return new ValidateWithRelaxNGStep();
      } else if ("validate-with-schematron".equals(aName)) {
          return new ValidateWithSchematronStep();
      } else if ("validate-with-xml-schema".equals(aName)) {
          return new ValidateWithXMLSchemaStep();
      } else if ("validate-with-json-schema".equals(aName)){
          return new ValidateWithJsonSchemaStep();
      }
      return null;
   }

   @Override
   public String getNamespaceURI() {
      // Matches the namespace of theStepName in the Schematron and XML Schema steps, so the local
      // names above resolve within the XProc namespace.
      return "http://www.w3.org/ns/xproc";
   }
}
