/*
 * Builds, updates or prunes zip archives from a list of entries gathered before writing. Entries
 * come from the entry elements of an archive manifest read by the constructor, or from documents
 * passed to addDocument, which attaches each one to a manifest entry with the same href or appends
 * a new entry. process then writes a new archive to a temporary file. For Delete it copies every
 * source entry whose name is not listed; for the other commands it writes listed entries from
 * attached documents or resolved resources, then copies the untouched source entries. getReport
 * describes the current entry list as a manifest.
 */
package com.dalrovio.morganaxproc3.tools;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.documents.BinaryDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.Serialization;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.ArchiveManifestStep;
import com.dalrovio.morganaxproc3.steplibraries.standardsteps.ArchiveStep;
import com.dalrovio.morganaxquery.XPathException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.attribute.FileTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipProcessor
{
  /**
   * Ordered entry list. Its order sets the order in which process writes entries and getReport
   * emits them.
   */
  final List<ZipEntry> theEntries = new ArrayList<ZipEntry>();
  /**
   * Base against which manifest hrefs are resolved in writeEntry. It stays empty when the manifest
   * document has no valid URI.
   */
  private String manifestBaseURI = "";
  /**
   * Base that makeName relativizes document URIs against; null means names are taken from the URI
   * path instead.
   */
  private final XS_AnyURI relativeTo;
  private final NodeModel theNodeModel;
  private final String defaultMethod;
  private final int defaultLevel;

  /**
   * Starts with no entries. The default level is decoded once here; for example "fastest" becomes
   * Deflater.BEST_SPEED, and null or an unknown word becomes Deflater.DEFAULT_COMPRESSION.
   */
  public ZipProcessor(final XS_AnyURI relativeTo, final NodeModel theNodeModel, final String _defaultMethod, final String _defaultLevel)
  {
    this.relativeTo = relativeTo;
    this.theNodeModel = theNodeModel;
    defaultMethod = _defaultMethod;
    defaultLevel = decodeLevel(_defaultLevel);
  }

  /**
   * Only the first archive element among the document's children is read. Each entry child becomes
   * a ZipEntry built from its href and name attributes, and other children are ignored.
   */
  public ZipProcessor(final XS_AnyURI relativeTo, final NodeModel theNodeModel, final XMLDocument xmlDocument, final String _defaultMethod, final String _defaultLevel) throws XPathException
  {
    this(relativeTo, theNodeModel, _defaultMethod, _defaultLevel);
    if (xmlDocument.getValidURI() != null)
    {
      manifestBaseURI = xmlDocument.getValidURI().getStringValue();
    }

    try
    {
      final XdmItemIterator nodes = xmlDocument.getRepresentation().getAxis(ModelNode.NodeAxis.CHILD).iterator();
      while (nodes.hasNext())
      {
        final ModelNode next = (ModelNode) nodes.next();
        if (next.getNodeKind() == ModelNode.NodeKinds.ELEMENT && next.getNodeName().equals(ArchiveManifestStep.Archive_Element))
        {
          final XdmItemIterator reallyNodes = next.getAxis(ModelNode.NodeAxis.CHILD).iterator();
          while (reallyNodes.hasNext())
          {
            final ModelNode n2 = (ModelNode) reallyNodes.next();
            if (n2.getNodeKind() == ModelNode.NodeKinds.ELEMENT && n2.getNodeName().equals(ArchiveManifestStep.Entry_Element))
            {
              theEntries.add(new ZipEntry(n2));
            }
          }
          // Returning here means any later archive elements in the same document contribute no
          // entries.
          return;
        }
      }
    }
    catch (XPathException ex)
    {
      throw ex;
    }
  }

  /**
   * Matches on the exact href string. A document whose href already has a manifest entry keeps
   * that entry's name, method, level and comment. Adding a second document with the same href
   * replaces the first one's content.
   */
  public void addDocument(final XProcDocument doc)
  {
    ZipEntry mi = findEntry(doc.getValidURI().getStringValue());
    if (mi == null)
    {
      final String name = makeName(doc.getValidURI().getStringValue(), relativeTo);
      mi = new ZipEntry(doc.getValidURI().getStringValue(), name);
      theEntries.add(mi);
    }
    mi.setDocument(doc);
  }

  /**
   * With a base, URI.relativize gives the name: base file:/a/b/ and href file:/a/b/c/d.xml yield
   * c/d.xml. An href outside the base comes back unchanged, so the whole href string becomes the
   * name.
   */
  private String makeName(final String href, final XS_AnyURI relativeTo)
  {
    String result;
    if (relativeTo == null)
    {
      final URI uri = URI.create(href);
      result = uri.getPath();

      // On Windows a path such as /C:/dir/f.xml loses its drive prefix and becomes dir/f.xml.
      if (System.getProperty("os.name").startsWith("Windows") && result.charAt(0) == '/' && result.charAt(2) == ':' && result.charAt(3) == '/')
      {
        // Strip a leading /C:/ drive prefix
        result = result.substring(4);

        // Remove any remaining leading slashes
        while (result.startsWith("/"))
        {
          result = result.substring(1);
        }
      }
    }
    else
    {
      final URI baseUri = relativeTo.getAsURI();
      final URI uri = URI.create(href);
      final URI relative = baseUri.relativize(uri);
      result = relative.toString();
    }
    // Entry names do not start with a slash
    if (result.startsWith("/"))
    {
      // For example, /tmp/x.xml becomes tmp/x.xml.
      result = result.substring(1);
    }
    return result;
  }

  /**
   * Manifest-derived entries are emitted as their original nodes with all their attributes.
   * Entries added only through addDocument get an element carrying just href and name. Uses the
   * node model passed in, not the field.
   */
  public ModelNode getReport(final NodeModel theNodeModel)
  {
    final ModelNodeEmitter g = theNodeModel.newEmitter(null);
    g.startElement(ArchiveManifestStep.Archive_Element, null);
    for (final ZipEntry entry : theEntries)
    {
      entry.emitEntry(g);
    }
    g.endElement();
    return g.getDocument();
  }

  /**
   * Trimmed and case-insensitive, so " Smallest " maps to Deflater.BEST_COMPRESSION. Null and
   * unrecognised words both fall back to Deflater.DEFAULT_COMPRESSION.
   */
  private int decodeLevel(final String _level)
  {
    if (_level == null)
    {
      return Deflater.DEFAULT_COMPRESSION;
    }
    else
    {
      final String level = _level.trim().toLowerCase();
      if (level.equals("smallest"))
      {
        return Deflater.BEST_COMPRESSION;
      }
      else if (level.equals("fastest"))
      {
        return Deflater.BEST_SPEED;
      }
      else if (level.equals("huffman"))
      {
        return Deflater.HUFFMAN_ONLY;
      }
      else if (level.equals("none"))
      {
        return Deflater.NO_COMPRESSION;
      }
      else
      {
        return Deflater.DEFAULT_COMPRESSION;
      }

    }
  }

  /**
   * Drops each source entry whose name equals the name of any listed entry and copies all others.
   * The raw name is compared, not the bracket-corrected one.
   */
  private BinaryDocument delete(final BinaryDocument source, final DynamicXProcContext theContext) throws IOException
  {
    // The returned document refers to this file, which is removed only when the JVM exits.
    final File tmp = File.createTempFile("Morgana-ZipArchive", "zip");
    tmp.deleteOnExit();

    final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));
    final ZipFile zipSource = new ZipFile(source.getContentAsFile());
    final Enumeration<? extends java.util.zip.ZipEntry> entries = zipSource.entries();
    while (entries.hasMoreElements())
    {
      final java.util.zip.ZipEntry zipEntry = entries.nextElement();
      boolean elimit = false;
      for (final ZipEntry entry : theEntries)
      {
        if (entry.getName().equals(zipEntry.getName()))
        {
          elimit = true;
          break;
        }
      }

      if (!elimit)
      {
        final java.util.zip.ZipEntry newEntry = new java.util.zip.ZipEntry(zipEntry);
        // The compressed size copied from the source entry may not match the recompressed data.
        // Resetting it to -1 keeps ZipOutputStream from rejecting the entry when it is closed.
        newEntry.setCompressedSize(-1);
        out.putNextEntry(newEntry);

        final byte[] buffer = new byte[2048];
        final InputStream inputStream = zipSource.getInputStream(zipEntry);
        int read = inputStream.read(buffer);
        while (read != -1)
        {
          out.write(buffer, 0, read);
          read = inputStream.read(buffer);
        }
        out.closeEntry();
      }
    }
    out.close();
    zipSource.close();

    return BinaryDocument.makeBinaryDocument("application/zip", theNodeModel, tmp, Map.EmptyMap, null);
  }

  /**
   * Source entries are indexed by name first, so each listed entry can find the source entry it
   * replaces and the rest can be copied afterwards.
   */
  public BinaryDocument process(final ArchiveStep.ZipCommands command, final BinaryDocument source, final DynamicXProcContext theContext) throws IOException, XPathException, URISyntaxException
  {
    if (command == ArchiveStep.ZipCommands.Delete)
    {
      return delete(source, theContext);
    }
    final File tmp = File.createTempFile("Morgana-ZipArchive", "zip");
    tmp.deleteOnExit();

    final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp));

    ZipFile zipSource = null;
    final HashMap<String, java.util.zip.ZipEntry> existingEntries = new HashMap<String, java.util.zip.ZipEntry>();
    // Source may be null when a new archive is created. The map then stays empty, and Freshen
    // writes no entries at all.
    if (source != null)
    {
      zipSource = new ZipFile(source.getContentAsFile());
      final Enumeration<? extends java.util.zip.ZipEntry> entries = zipSource.entries();
      while (entries.hasMoreElements())
      {
        final java.util.zip.ZipEntry zipEntry = entries.nextElement();
        existingEntries.put(zipEntry.getName(), zipEntry);
      }
    }

    for (final ZipEntry entry : theEntries)
    {
      java.util.zip.ZipEntry existing = null;
      if (existingEntries.containsKey(entry.getName()))
      {
        existing = existingEntries.get(entry.getName());
        // Removing the match from the map keeps the final copy loop from writing this name a
        // second time.
        existingEntries.remove(entry.getName());
        writeEntry(command, entry, out, theContext, zipSource, existing);
      }
      else
      {
        // Freshen only touches names that already exist in the source. Other commands also write
        // entries that are new to the archive.
        if (command != ArchiveStep.ZipCommands.Freshen)
        {
          writeEntry(command, entry, out, theContext, zipSource, existing);
        }
      }
    }

    // Copy the remaining entries of the source archive unchanged
    for (final java.util.zip.ZipEntry copy : existingEntries.values())
    {
      final java.util.zip.ZipEntry newEntry = new java.util.zip.ZipEntry(copy);
      newEntry.setCompressedSize(-1);
      out.putNextEntry(newEntry);
      final byte[] buffer = new byte[2048];
      final InputStream inputStream = zipSource.getInputStream(copy);
      int read = inputStream.read(buffer);
      while (read != -1)
      {
        out.write(buffer, 0, read);
        read = inputStream.read(buffer);
      }
      out.closeEntry();
      inputStream.close();
    }

    out.close();

    // Closed only after the copy loop, because that loop still reads entry streams from it.
    if (zipSource != null)
    {
      zipSource.close();
    }

    return BinaryDocument.makeBinaryDocument("application/zip", theNodeModel, tmp, Map.EmptyMap, null);
  }

  /**
   * Uses the corrected name, so a%5B1%5D.txt is written as a[1].txt, while matching against source
   * entries elsewhere uses the raw name.
   */
  private java.util.zip.ZipEntry makeZipEntry(final ZipEntry entry)
  {
    final java.util.zip.ZipEntry zipEntry = new java.util.zip.ZipEntry(entry.getCorrectedName());

    final String comment = entry.getComment();
    if (comment != null)
    {
      zipEntry.setComment(comment);
    }
    return zipEntry;
  }

  /**
   * Takes one of two paths. An attached document is written from memory. Otherwise the href is
   * resolved as a resource, and depending on the command it is streamed in, the existing source
   * copy is kept, or the call fails.
   */
  private void writeEntry(final ArchiveStep.ZipCommands command, final ZipEntry entry, final ZipOutputStream out, final DynamicXProcContext context, final ZipFile zipSource, final java.util.zip.ZipEntry existing) throws IOException, XPathException, URISyntaxException
  {
    final XProcDocument document = entry.getDocument();
    if (document != null)
    {
      // Take care of serialization
      Map serialization = Map.EmptyMap;
      // A serialization property is used only when its first item is a map; otherwise an empty map
      // is used and default options apply.
      final XdmSequence m = document.getProperties().get(XProcCompiler.SerializationKey);
      if (m.isEmpty() == false)
      {
        if (m.first() instanceof Map)
        {
          serialization = (Map) m.first();
        }
      }
      byte[] content = null;
      // Binary content is written as is. Other documents are serialized with the derived options
      // and encoded in the requested encoding, or UTF-8 when none is given.
      if (document instanceof BinaryDocument)
      {
        content = ((BinaryDocument)document).getContentAsBytes();
      }
      else
      {
      final SerializerOptions options = Serialization.parseSerializationParameters(Serialization.checkSerializationMap(serialization, document.getContentType()));
      String enc = options.getEncoding();
      if (enc == null || enc.trim().length() == 0)
      {
        enc = "UTF-8";
      }
      final String theContent = document.getRepresentation().serialize(options);
      content = theContent.getBytes(enc);
      }

      // Write the zip entry itself
      out.setLevel(entry.getLevel());
      final java.util.zip.ZipEntry zipEntry = makeZipEntry(entry);
      // A STORED entry needs its size, compressed size and CRC set before putNextEntry, otherwise
      // ZipOutputStream rejects it. That is why the content is fully in memory first.
      if (entry.storeUncompressed())
      {
        zipEntry.setMethod(java.util.zip.ZipEntry.STORED);
        zipEntry.setSize(content.length);
        zipEntry.setCompressedSize(content.length);
        final CRC32 crc = new CRC32();
        crc.update(content);
        zipEntry.setCrc(crc.getValue());
        crc.reset();
      }
      out.putNextEntry(zipEntry);
      out.write(content);
      out.closeEntry();
    }
    else
    {
      // The entry's href is resolved against the manifest's base URI.
      final XProcFilesystem.ResourceDescriptor rd = context.getResourceDescriptor(entry.getHref(), manifestBaseURI, MorganaPKG.UriSpaces.RESOURCE);
      boolean go = true;

      // For "update" we need to check the last modified
      if (existing != null && command == ArchiveStep.ZipCommands.Update)
      {
        // When the source entry has no time, or its text fails to parse, the epoch is used, so any
        // resource with a later modification time wins.
        final FileTime ft = existing.getLastModifiedTime();
        XS_DateTime dt = XS_DateTime.create(0);
        if (ft != null)
        {
          try
          {
            dt = XS_DateTime.newInstance(new XS_String(ft.toString()));
          }
          catch (final XPathException ex)
          {
            // Keep the epoch as the entry's modification time
          }
        }
        // True only when the resource is strictly newer than the archived entry; equal times keep
        // the old copy.
        go = ( (XS_Boolean) rd.getLastModified().compareValue(XS_AnyAtomicType.ValueComparers.GT, dt, null, context.getXPathEngine(XProcEngine.TheDefaultXPathVersion).getConfiguration().getImplicitTimezone()).first()).getValue();
      }
      // Freshen and Update also require the resource to be available. When it is not, the existing
      // copy is kept, or a FileNotFoundException follows when no copy exists.
      if (go && (command == ArchiveStep.ZipCommands.Freshen || command == ArchiveStep.ZipCommands.Update))
      {
        go = rd.isAvailable();
      }

      if (go)
      {
        // Write the zip entry itself
        final java.util.zip.ZipEntry zipEntry = makeZipEntry(entry);
        if (entry.storeUncompressed())
        {
          // STORED needs the size and CRC in advance, so a local resource is read twice: once by
          // scanStream, then again for the copy.
          if ("file".equals(rd.getURI().getAsURI().getScheme()))
          {
            final long[] check = scanStream(rd.getInputStream());
            zipEntry.setMethod(java.util.zip.ZipEntry.STORED);
            zipEntry.setSize(check[0]);
            zipEntry.setCompressedSize(check[0]);
            zipEntry.setCrc(check[1]);
          }
          else
          {
            throw new IOException("Zip method 'none' is only supported for local resources (Scheme 'file:' required), but found: " + rd.getURI().toString());
          }
        }
        // The resource's modification time goes onto the entry. A time that cannot be converted is
        // skipped and the default time is kept.
        final XS_DateTime lm = rd.getLastModified();
        if (lm != null)
        {
          try
          {
            zipEntry.setLastModifiedTime(lm.asFileTime());
          }
          catch (final DateTimeParseException e1)
          {}
        }
        // ZipOutputStream applies its current level to the next deflated entry, so the level must
        // be set before putNextEntry.
        out.setLevel(entry.getLevel());
        out.putNextEntry(zipEntry);

        // Copy the resource into the entry
        final byte[] buffer = new byte[2048];
        final InputStream inputStream = rd.getInputStream();

        int read = inputStream.read(buffer);
        while (read != -1)
        {
          out.write(buffer, 0, read);
          read = inputStream.read(buffer);
        }
        inputStream.close();
        out.closeEntry();
      }
      else
      {
        // Reached when Update finds the resource not newer, or Freshen and Update find it
        // unavailable; the old bytes are then copied from the source.
        if (existing != null)
        {
          final java.util.zip.ZipEntry newEntry = new java.util.zip.ZipEntry(existing);
          newEntry.setCompressedSize(-1);
          out.putNextEntry(newEntry);

          final byte[] buffer = new byte[2048];
          final InputStream inputStream = zipSource.getInputStream(existing);
          int read = inputStream.read(buffer);
          while (read != -1)
          {
            out.write(buffer, 0, read);
            read = inputStream.read(buffer);
          }
          inputStream.close();

          out.closeEntry();
        }
        else
        {
          throw new FileNotFoundException("Unable to locate '" + entry.getHref() + "'.");
        }
      }
    }
  }

  /**
   * Returns an array with [0] = length, [1] = crc
   */
  private long[] scanStream(final InputStream inputStream) throws IOException
  {
    // Reads the stream to its end without closing it. A 5000-byte stream is read in chunks of
    // 2048, 2048 and 904 bytes, giving a size of 5000 and the CRC over all of them.
    final long[] result = new long[2];
    final byte[] buf = new byte[2048];
    final CRC32 crc = new CRC32();
    long size = 0L;
    int read = inputStream.read(buf);
    while (read != -1)
    {
      size += read;
      crc.update(buf, 0, read);
      read = inputStream.read(buf);
    }
    result[0] = size;
    result[1] = crc.getValue();
    return result;
  }

  /**
   * Returns the first entry whose href equals the argument exactly, or null when none matches.
   */
  private ZipEntry findEntry(final String toFind)
  {
    for (final ZipEntry zipEntry : theEntries)
    {
      if (zipEntry.getHref().equals(toFind))
      {
        return zipEntry;
      }
    }
    return null;
  }

  /**
   * Inner class, so its level and method fallbacks read the enclosing processor's defaults.
   */
  class ZipEntry
  {
    /**
     * Null for entries created from added documents. Every attribute lookup then returns null and
     * the defaults apply.
     */
    private final ModelNode theEntry;
    private final String href;
    private final String theName;
    private XProcDocument theDocument = null;

    // For a document
    public ZipEntry(final String href, final String name)
    {
      theEntry = null;
      this.href = href;
      theName = name;
    }

    // For a manifest entry
    public ZipEntry(final ModelNode theEntry) throws XPathException
    {
      this.theEntry = theEntry;
      href = theEntry.getAttribute(ArchiveManifestStep.Href_Attribute).getStringValue();
      theName = theEntry.getAttribute(ArchiveManifestStep.Name_Attribute).getStringValue();
    }

    public String getHref()
    {
      return href;
    }

    public String getName()
    {
      return theName;
    }

    /**
     * Only %5B and %5D are decoded; other percent escapes stay as written.
     */
    public String getCorrectedName()
    {
      // Decode percent-encoded square brackets
      return theName.replaceAll("\\%5B", "[").replaceAll("\\%5D", "]");
    }

    public void setDocument(final XProcDocument doc)
    {
      theDocument = doc;
    }

    /**
     * A level attribute is decoded like the default, so level="none" gives
     * Deflater.NO_COMPRESSION. Without the attribute the constructor's default is used.
     */
    public int getLevel()
    {
      final String v = getAttribute(ArchiveManifestStep.Level_Attribute);
      if (v != null)
      {
        return decodeLevel(v);
      }
      else
      {
        return defaultLevel;
      }
    }

    /**
     * The attribute is compared case-insensitively, so method="None" stores uncompressed. The
     * default method must equal "none" exactly; "NONE" as the default compresses.
     */
    public boolean storeUncompressed()
    {
      final String m = getMethod();
      if (m == null)
      {
        return defaultMethod.equals("none");
      }
      else
      {
        final String meth = m.trim().toUpperCase();
        if (meth.equals("NONE"))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
    }

    public String getMethod()
    {
      return getAttribute(ArchiveManifestStep.Method_Attribute);
    }

    public String getComment()
    {
      return getAttribute(ArchiveManifestStep.Comment_Attribute);
    }

    /**
     * Returns null both for document-only entries and for attributes absent from the manifest
     * entry.
     */
    private String getAttribute(final XS_QName qName)
    {
      if (theEntry == null)
      {
        return null;
      }
      else
      {
        final ModelNode n = theEntry.getAttribute(qName);
        if (n == null)
        {
          return null;
        }
        else
        {
          return n.getStringValue();
        }
      }
    }

    /**
     * Re-emits the manifest node when there is one, so the report keeps method, level and comment
     * attributes unchanged.
     */
    public void emitEntry(final ModelNodeEmitter g)
    {
      if (theEntry != null)
      {
        g.emit(theEntry);
      }
      else
      {
        g.startElement(ArchiveManifestStep.Entry_Element, null);
        g.addAttribute(ArchiveManifestStep.Href_Attribute, new XS_String(href));
        g.addAttribute(ArchiveManifestStep.Name_Attribute, new XS_String(theName));
        g.endElement();
      }
    }

    public XProcDocument getDocument()
    {
      return theDocument;
    }
  }
}
