package com.dalrovio.morganaxproc3.connectors;

public class ExtensionManager {

  // Returns null if the class cannot be loaded
  public static Class<?> loadClass(String theClassName)
   {
    try {
      return ExtensionManager.class.getClassLoader().loadClass(theClassName);
    } catch (Exception theException) {
    	
    }
    return null;
    
  }
 
}
