/*
 * Compiles an XProc pipeline source into an XProcPipeline and holds the shared constants that
 * compilation uses: namespace URIs, xml: attribute names, XPath sequence types, port names and
 * document property keys. The constructor stores the configuration and fills a static list of
 * common attribute declarations on first use. Every compile overload passes to the four-argument
 * form, which reads the source as UTF-8, parses it into a compilation unit and compiles that unit
 * into pipeline descriptors. It can then dump the descriptors or check them against an explain
 * writer, and it turns any recorded static errors into an XProcCompilerException.
 * implementationHint prints to standard error unless the configuration asks for silence.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.mopl.serializer.MoPLSerializer;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_nonNegativeInteger;
import com.dalrovio.morganaxpath.type.ArrayType;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.compiler.CommonAttributeDeclaration;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.CompilationUnit;
import com.dalrovio.morganaxproc3.compiler.PipelineDescriptor;
import com.dalrovio.morganaxproc3.compiler.XProcCompilerException;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.compiler.XProcParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

public class XProcCompiler
{
	
  public static final String XProcNamespace = "http://www.w3.org/ns/xproc";
  public static final String XProcStepNamespace = "http://www.w3.org/ns/xproc-step";
  public static final String XProcErrorNamespace = "http://www.w3.org/ns/xproc-error";
  public static final String XProcHttpNamespace = "http://www.w3.org/ns/xproc-http";
  
  public static final String XMLNamespace = "http://www.w3.org/XML/1998/namespace";
  public static final String XMLNamespaceURI = "http://www.w3.org/2000/xmlns/";
  public static final String XHTMLNamespaceURI = "http://www.w3.org/1999/xhtml";

  public static final String XVRLNamespace = "http://www.xproc.org/ns/xvrl";

  /**
   * Each of these names is bound to the XML namespace with the fixed prefix xml, as in xml:id,
   * xml:base and xml:lang.
   */
  public static final QName XML_ID = new QName(XMLNamespace, "id", "xml");
  public static final QName XML_BaseURI = new QName(XMLNamespace, "base", "xml");
  public static final QName XML_LANG = new QName(XMLNamespace,"lang","xml");
  
  /**
   * Names the c:result element in the step namespace, wrapped as an XDM QName value so it can be
   * used directly as an item.
   */
  public static     XS_QName C_ResultElement = new XS_QName(new QName(XProcStepNamespace,"result","c"));

  /**
   * Reuses the item type of ANY_MAP but allows an empty sequence, so this matches either no map or
   * one map of any key and value types.
   */
  public static final SequenceType OneOrZeroAnyMap = SequenceType.makeSequenceType(SequenceType.ANY_MAP.getItemType(), SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
  public static final SequenceType OneAnyAtomicType = SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ONE);
  public static final SequenceType OneOrZeroXSQName = SequenceType.makeSequenceType(XS_QName.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
  public static final SequenceType OneOrZeroXSAnyURI = SequenceType.makeSequenceType(XS_AnyURI.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
  public static final SequenceType OneOrZeroXSDatetime = SequenceType.makeSequenceType(XS_DateTime.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
  public static final SequenceType OneXSNonNegativeInteger = SequenceType.makeSequenceType(XS_nonNegativeInteger.class, SequenceType.OccurrenceIndicator.ONE);

	/**
	 * Map with xs:QName keys and values of any sequence type; no occurrence indicator is passed,
	 * unlike Optional_QNameMap below, which adds ZERO_OR_ONE to the same map type.
	 */
	public static final SequenceType QNameMap = SequenceType.makeSequenceType(
			new MapType(AtomicType.makeAtomicType(XS_QName.class),
					SequenceType.ANY_SEQUENCE));
	
	public static final SequenceType Optional_QNameMap = SequenceType.makeSequenceType(
			new MapType(AtomicType.makeAtomicType(XS_QName.class),
					SequenceType.ANY_SEQUENCE), SequenceType.OccurrenceIndicator.ZERO_OR_ONE);

  /**
   * Same QName keys as QNameMap, but each value must be exactly one atomic item.
   */
  public static final SequenceType QNameAnyAtomicMap = SequenceType.makeSequenceType(
			new MapType(AtomicType.makeAtomicType(XS_QName.class),
                        OneAnyAtomicType));

	/**
	 * String-keyed map whose values hold one or more atomic items, so an empty value sequence does
	 * not match.
	 */
	public static final SequenceType StringAnyAtomicSequenceMap
			= SequenceType.makeSequenceType(
					new MapType(
							AtomicType.makeAtomicType(XS_String.class),
							SequenceType.makeSequenceType(XS_AnyAtomicType.class, SequenceType.OccurrenceIndicator.ONE_OR_MORE)));

  /**
   * Zero or one array whose members are arrays of single strings.
   */
  public static final SequenceType ARRAY_OF_ARRAY_OF_STRINGS
          = SequenceType.makeSequenceType(
              new ArrayType(SequenceType.makeSequenceType(new ArrayType(SequenceType.STRING_ONE))),
                   SequenceType.OccurrenceIndicator.ZERO_OR_ONE);
	
  public static final String SourcePort = "source";
  public static final String ResultPort = "result";
  
  /**
   * Keys for document property maps; they are QNames with no namespace.
   */
  public static final XS_QName ContentTypeKey = new XS_QName(new QName("content-type"));
  public static final XS_QName BaseURIKey = new XS_QName(new QName("base-uri"));
  public static final XS_QName SerializationKey = new XS_QName(new QName("serialization"));

  /**
   * Each common attribute exists in two forms, with no namespace and in the XProc namespace, and
   * the constructor declares both.
   */
  public static final QName MessageAttributeName = new QName("message");
  public static final QName MessageAttributeQName = new QName(XProcNamespace, "message");
  public static final QName DependsAttributeName = new QName("depends");
  public static final QName DependsAttributeQName = new QName(XProcNamespace, "depends");
  public static final QName TimeoutAttributeName = new QName("timeout");
  public static final QName TimeoutAttributeQName = new QName(XProcNamespace, "timeout");

  public static final XS_Decimal VersionAsDecimal = new XS_Decimal(new BigDecimal(3));
  
  /**
   * XPath versions as decimals, 3.1 and 4.0, kept so they can be compared against a declared
   * version value.
   */
  public static final XS_Decimal[] XPathVersionsAsDecimal = {
	  new XS_Decimal(new BigDecimal("3.1")),
	  new XS_Decimal(new BigDecimal("4.0"))
	  };
  
  private final XProcConfiguration theConfig;

  /**
   * Static and shared by every compiler instance; it stays empty until the first constructor call
   * adds its six declarations.
   */
  private static final List<CommonAttributeDeclaration> theCommonAttributeDeclarations = new LinkedList<>();
 
  XProcCompiler(XProcConfiguration config)
  {
    theConfig = config;
    
    // Initialize the common attributes declaration list
    // We may get multiple compilers, hence the list is only filled once
    
    if (theCommonAttributeDeclarations.isEmpty()) {
    	theCommonAttributeDeclarations.add(new CommonAttributeDeclaration(MessageAttributeName, SequenceType.STRING_ONE));
    	theCommonAttributeDeclarations.add(new CommonAttributeDeclaration(MessageAttributeQName, SequenceType.STRING_ONE));
    	theCommonAttributeDeclarations.add(new CommonAttributeDeclaration(DependsAttributeName, SequenceType.STRING_ONE));
    	theCommonAttributeDeclarations.add(new CommonAttributeDeclaration(DependsAttributeQName, SequenceType.STRING_ONE));   
    	// timeout must be exactly one non-negative integer, while message and depends each take
    	// exactly one string.
    	theCommonAttributeDeclarations.add(new CommonAttributeDeclaration(TimeoutAttributeName, OneXSNonNegativeInteger));
    	theCommonAttributeDeclarations.add(new CommonAttributeDeclaration(TimeoutAttributeQName, OneXSNonNegativeInteger)); 	
    }
  }
  
  /**
   * Returns the shared list itself rather than a copy, so it is empty if no compiler has been
   * constructed yet.
   */
  static public Iterable<CommonAttributeDeclaration> getCommonAttributeDeclarations()
  {
	  return theCommonAttributeDeclarations;
  }
 
  /**
   * No static options and no explain writer, so the pipeline checking step is skipped.
   */
  public XProcPipeline compile(XProcSource stream) throws XProcCompilerException, XProcInterfaceException
  {
    return this.compile(stream, null, null);
  }

  public XProcPipeline compile(XProcSource stream, StaticOptionValueMap options) throws XProcCompilerException, XProcInterfaceException
  {
    return this.compile(stream, options, null);
  }

  public XProcPipeline compile(XProcSource stream, Writer explainWriter) throws XProcCompilerException, XProcInterfaceException
  {
    return this.compile(stream, null, explainWriter);
  }

  /**
   * Static options may be null; explainWriter decides whether checkPipeline runs at all.
   */
  public XProcPipeline compile(XProcSource stream, StaticOptionValueMap options, Writer explainWriter) throws XProcCompilerException, XProcInterfaceException
  {
	// Declared outside the try so that finally can close it; if opening the source fails it stays
	// null, and the catch in finally absorbs the failed close.
	Reader reader = null;
    // Created before the try because the XProcLexerException handler consults the errors this
    // context has collected.
    CompilationContext compileCtx = new CompilationContext(theConfig, options);

    try {
      compileCtx.setURI(stream.getURI());

      XProcPipeline pipeline = null;

      InputStream in;
      try {
        in = stream.getInputStream();
      } catch (IOException e) {
        // Thrown as an interface exception, which none of the outer catch clauses intercept, so it
        // reaches the caller unchanged.
        throw new XProcInterfaceException(null, "Unable to locate pipeline source: " + e.getMessage());
      }

      // The source is always decoded as UTF-8, whatever the underlying stream holds.
      reader = new InputStreamReader(in,"UTF-8");

      XProcParser parser = theConfig.makeParser(reader, stream.getURI(), compileCtx);
      // The guard set passed to parse starts with the source's own URI.
      HashSet parseGuard = new HashSet<>();
      parseGuard.add(stream.getURI());
      // parse may yield null; in that case nothing is compiled, pipeline stays null, and null is
      // returned unless errors were recorded.
      CompilationUnit unit = parser.parse(null, false, parseGuard);
      // force close parser to release resources
      parser.close();

      // Set only by checkPipeline results, never by static errors, which are tracked in
      // compileCtx.
      boolean anyErrors = false;
      if (unit != null) {
        List<PipelineDescriptor> descriptors = unit.compile(compileCtx, null);
        
        // Dumping, checking and building the pipeline all happen only when compiling the unit
        // recorded no static errors.
        if (!compileCtx.hasErrors()) {
          // Either flag prints every descriptor's pipeline as MoPL to standard output.
          if (theConfig.isDebugMode() || theConfig.shouldDumpMoPL()) {
            MoPLSerializer dumpSerializer = new MoPLSerializer(new PrintWriter(System.out));
            for (PipelineDescriptor desc : descriptors) {   	
              dumpSerializer.serialize(desc.getPipeline());
            }
          }

          // make sure the pipeline is ok
          if (explainWriter != null) {
            try {
              // The results are OR-ed and the loop never stops early, so every descriptor writes
              // its explanation, and one failing check marks the whole compilation as failed.
              for (PipelineDescriptor desc : descriptors) {
                anyErrors |= desc.getPipeline().checkPipeline(stream.getURI().getAsURI(), explainWriter);
              }
            } catch (IOException e) {
              throw new XProcCompilerException(e);
            }
          }

          // done
          pipeline = new XProcPipeline(descriptors,
                                       compileCtx.getConfiguration().makeDynamicContext(compileCtx.getXPathEngine().getStaticXQueryContext()));
    
        }
      }
      
      // force close stream to release resources
      reader.close();

      // Static errors take precedence; the generic check-failure exception is thrown only when
      // compilation itself was clean.
      if (compileCtx.hasErrors()) {
        throw new XProcCompilerException(compileCtx.getStaticErrors());
      } else if (anyErrors) {
        if (explainWriter != null) {
          // Flushed before throwing so the explanation already written reaches its destination.
          explainWriter.flush();
        }
        throw new XProcCompilerException(new Exception("The compilation process is not correct"));
      }
      
      return pipeline;
    } catch (IOException e) {
      throw new XProcCompilerException(e);
    } catch (XMLStreamException e) {
      throw new XProcCompilerException(e);
    } catch (XProcLexerException e) {
      // A lexer failure reports the context's collected static errors when there are any, and
      // otherwise wraps the lexer exception.
      if (compileCtx.hasErrors()) {
        throw new XProcCompilerException(compileCtx.getStaticErrors());
      } else {
        throw new XProcCompilerException(e);
      }
    } finally {
    	try {
			// Runs after the explicit close on success as well, so the reader may be closed twice;
			// any exception here is ignored.
			reader.close();
		} catch (Exception e) {
		}
    }
  }
  
  public void implementationHint(String message)
  {
    // Hints go to standard error with a fixed prefix, and nothing is printed when the
    // configuration runs silently.
    if (!theConfig.shouldRunSilently()) {
      System.err.println("### Implementation hint: " + message);
    }
  }
  
}
