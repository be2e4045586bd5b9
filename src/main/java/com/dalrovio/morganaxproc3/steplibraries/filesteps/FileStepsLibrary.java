package com.dalrovio.morganaxproc3.steplibraries.filesteps;

import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.XProcLibrary;

import java.util.HashMap;

/**
 * Library of the XProc file steps.
 *
 * Step implementations are created on first request and cached.
 */
public class FileStepsLibrary implements XProcLibrary {

  // A cache with generated steps
  private static final HashMap<String, AtomicXProcStep> theLibrary = new HashMap<String, AtomicXProcStep>();

  /**
   * Construct an atomic XProc step, or return one from the cache.
   */
  public AtomicXProcStep getStep(String name) {
    // Unknown names are never cached, so each request for one calls revealAtomicStep again and
    // returns null.
    AtomicXProcStep theStep = theLibrary.get(name);
    if (theStep == null) {
      theStep = revealAtomicStep(name);
      if (theStep != null)
        theLibrary.put(name, theStep);
    }
    return theStep;
  }

  /**
   * Actually create the step implementation
   */
  private static AtomicXProcStep revealAtomicStep(String name) {
    // Names are compared as plain local names such as "file-move". Any name not listed yields
    // null.
    if ("directory-list".equals(name)) {
      return new DirectoryListStep();
    } else if ("file-info".equals(name)) {
      return new FileInfoStep();
    } else if ("file-touch".equals(name)) {
      return new FileTouchStep();
    } else if ("file-create-tempfile".equals(name)) {
      return new FileCreateTempfileStep();
    } else if ("file-mkdir".equals(name)) {
      return new FileMkdirStep();
    } else if ("file-delete".equals(name)) {
      return new FileDeleteStep();
    } else if ("file-copy".equals(name)) {
      return new FileCopyStep();
    } else if ("file-move".equals(name)) {
      return new FileMoveStep();
    }
    return null;
  }

  /**
   * Matches the namespace of theStepName in FileMoveStep and FileTouchStep.
   */
  public String getNamespaceURI() {
    return "http://www.w3.org/ns/xproc";
  }

}
