/*
 * Holds a snapshot of one filesystem entry, read once from a java.io.File when the object is
 * built: name, URI, content type and kind, plus hidden and permission flags, size and
 * last-modified time when requested. No field is refreshed later, so changes on disk after
 * construction are not seen. Directory entries get an empty child list that outside code fills
 * through addFSEntry and removeFSEntry to build a tree. Other entries have no list, so those two
 * calls do nothing for them.
 */
package com.dalrovio.morganaxproc3.filesystem;

import com.dalrovio.morganaxdm.XS_DateTime;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

public class FSEntry {
  /**
   * Children of a directory entry, kept in insertion order; null for any entry that is not a
   * directory.
   */
  private final List<FSEntry> content;
  private final String theLocalName;
  private final URI theURI;
  private final String theContentType;
  private final boolean isDirectory;
  private final boolean isFile;
  private final Boolean isHidden;
  /**
   * Both constructor branches assign this and the two flags below, so callers never see the
   * initial null.
   */
  private Boolean isExecutable = null;
  private Boolean isReadable = null;
  private Boolean isWriteable = null;
  private final Long theSize;
  private final XS_DateTime lastModified;
  
  /**
   * When baseStats is false, no filesystem call is made beyond name, URI and kind: hidden and
   * permission flags are false, size is 0 and lastModified is null. When it is true, they are
   * queried through java.nio.file.Files.
   */
  public FSEntry(File theFile, String theContentType, boolean baseStats) {
    Path p = theFile.toPath();
    theLocalName = theFile.getName();
    theURI = theFile.toURI();
    // A null content type is stored as an empty string, so getContentType never returns null.
    if (theContentType!=null)
      this.theContentType = theContentType; else this.theContentType = "";
    isDirectory = theFile.isDirectory();
    isFile = theFile.isFile();
    if (this.isDirectory)
      content = new LinkedList<>(); else
      content = null;
    
    if (!baseStats) {
      isHidden = false;
      
      isReadable = false;    // Can the file or directory be read?
      isWriteable = false;     // Can the file or directory be written?
      isExecutable = false;    // Can the file or directory be executed?
      
      theSize = 0l;
      
      lastModified = null;
    } else {
      boolean isHiddenTmp = false;
      try {
        // If the hidden check throws an IOException, the entry is treated as not hidden.
        isHiddenTmp = Files.isHidden(p);
      } catch (IOException e) {
      }
      isHidden = isHiddenTmp;
      
      Path theTargetPath = theFile.toPath();
      isReadable = Files.isReadable(theTargetPath);    // Can the file or directory be read?
      isWriteable = Files.isWritable(theTargetPath);     // Can the file or directory be written?
      isExecutable = Files.isExecutable(theTargetPath);    // Can the file or directory be executed?
      
      long creationTime = 0l;
      try {
        // Files.size gives the length in bytes; if it throws for any reason, such as a missing
        // file, the size stays 0.
        creationTime = Files.size(theTargetPath);
      } catch (Exception e) {
      }
      theSize = creationTime;
      
      long modTimeTemp = 0;
      try {
        modTimeTemp = Files.getLastModifiedTime(theTargetPath).toMillis();
      } catch (IOException e) {
      }
      // A value of 0 millis means unknown, whether it was read or left by a failed call, and
      // becomes null. Any other value is turned into an XS_DateTime adjusted to Z.
      if (modTimeTemp==0)
        lastModified = null; else
        lastModified = XS_DateTime.create(modTimeTemp).adjustToZ();
      
    }
  }
  
  public String getLocalName() {
    return theLocalName;
  }
  
  public URI getURI() {
    return theURI;
  }
  
  public String getContentType() {
    return theContentType;
  }
  
  public boolean isDirectory() {
    return isDirectory;
  }
  
  public boolean isFile() {
    return isFile;
  }
  
  /**
   * Counts only children added through addFSEntry, not what is on disk, so a freshly built
   * directory entry reports true.
   */
  public boolean isEmptyDirectory() {
    if (!isDirectory)
      return false;
    
    if (content==null)
      return true;
    
    return (content.size()==0);
    
  }
  
  public Boolean isHidden() {
    return isHidden;
  }
  
  public Boolean isReadable() {
    return isReadable;
  }
  
  public Boolean isWriteable() {
    return isWriteable;
  }
  
  public Boolean isExecutable() {
    return isExecutable;
  }
  
  public Long getSize() {
    return theSize;
  }
  
  public XS_DateTime lastModified() {
    return lastModified;
  }
  
  /**
   * Silently ignored for non-directories, since their content is null.
   */
  public void addFSEntry(FSEntry theFSEntry) {
    if (content!=null)
      content.add(theFSEntry);
  }
  
  public void removeFSEntry(FSEntry theFSEntry) {
    if (content!=null)
      content.remove(theFSEntry);
  }
  
  public List<FSEntry> getContent() {
    return content;
  }
  
}
