/*
 * Turns a command line into a configuration, a pipeline URI, input port bindings, option values
 * and output mappings for running a pipeline. parse must run first: it builds the configuration,
 * which addInput and getInput then hand to the lazily created XProcInput. Option values are kept
 * as untyped strings while parsing and are typed only in getInput, once a step signature supplies
 * declared types. convertOptionValue does that typing and is also used statically by other
 * callers. It tries XPath evaluation of the string before casting.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.AtomicType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathCompiler;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryEngine;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.io.PrintStream;
import java.net.URI;
import java.util.HashMap;

import javax.xml.namespace.QName;

public class CommandLineParser {

  private static final String CMD_Config = "-config=";
  private static final String CMD_Option = "-option:";
  private static final String CMD_Input = "-input:";
  private static final String CMD_Output = "-output:";
  
  /**
   * Used both to resolve option QNames during parsing and as the context for later type
   * conversion.
   */
  private final StaticXQueryContext theStaticContext;

  private XProcConfiguration theConfiguration = null;
  private XS_AnyURI         thePipelineURI    = null;
  private XProcInput        theInput          = null;

  /**
   * Keyed by resolved QName, so a repeated -option for the same name keeps only the last value.
   */
  private HashMap<QName, XdmSequence> theRawOptionValues = new HashMap<QName, XdmSequence>();
  /**
   * Maps port name to target (a filename or System.out). It is filled only from -output arguments
   * with exactly one '='.
   */
  private HashMap<String, String>     theOutputMap       = new HashMap<String, String>();

  public CommandLineParser(StaticXQueryContext sc) {
    theStaticContext = sc;
  }

  public XS_AnyURI getPipelineURI() {
    return this.thePipelineURI;
  }

  public XProcConfiguration getXProcConfiguration() {
    return this.theConfiguration;
  }

  public HashMap<String, String> getOutputMap() {
    return this.theOutputMap;
  }

  /**
   * Must follow parse, because the configuration passed to a new XProcInput is created there. Each
   * raw option is converted against the signature's declared type where one exists. The result is
   * written into the shared input object, so calling this again sets the same options again.
   */
  public XProcInput getInput(StepSignature sig) {
    if (this.theInput == null) {
      this.theInput = new XProcInput(theConfiguration);
    }
    for (QName qn : theRawOptionValues.keySet()) {
      OptionDeclaration od = sig.getDynamicOptionDeclaration(qn);
      XdmSequence value = EmptySequence.EmptySequence;
      XdmSequence raw = theRawOptionValues.get(qn);
      // An option the signature does not declare keeps its untyped string value with no
      // conversion.
      if (od == null) {
        value = raw;
      } else {
        SequenceType st = od.getType();
        try {
          // value starts as the empty sequence, so the concat yields just the converted sequence.
          value = value.concat(convertOptionValue(raw, st, null, theStaticContext));
        } catch (Exception e) {
          // An option value that cannot be converted is passed on unconverted.
          value = raw;
        }
      }

      this.theInput.setOption(qn, value);
    }
    return this.theInput;
  }

  /**
   * @return true if a pipeline was found, otherwise false.
   */
  public boolean parse(final String[] args, PrintStream out, final String systemID) throws XProcInterfaceException {
    // An empty command line is reported as "no pipeline" rather than as an error, letting the
    // caller show usage.
    if (args.length == 0) {
      return false;
    }
    int argnr = 0;
    URI configURI = null;
    // Only the first argument is checked for -config=; a URI error there falls back to the default
    // configuration instead of aborting.
    if (args[0].startsWith(CMD_Config)) { 
      try {
        XS_AnyURI configPath = makeURI(args[0].substring(CMD_Config.length()), systemID);
        configURI = configPath.getAsURI();
      } catch (XPathException e) {
        out.println("Unable to load configuration file '" +
            args[0].substring(CMD_Config.length())
            + "': URI syntax exception");
        out.println("Default configuration will be used.");
        configURI = null;
      }
      argnr = 1;
    }
    
    if (configURI == null) {
      this.theConfiguration = XProcConfiguration.newConfiguration();
    } else {
      this.theConfiguration = XProcConfiguration.newConfiguration(configURI);
    }
    
    // With "-config=x" as the only argument, argnr is 1 and args.length is 1, so there is no
    // pipeline to load.
    if (argnr >= args.length) {
      throw new XProcInterfaceException(null, "Unable to locate pipeline uri. Check out usage please.");
    }
    try {
      this.thePipelineURI = makeURI(args[argnr],systemID);
    } catch (XPathException e) {
      throw new XProcInterfaceException(null, 
          "Unable to load pipeline file '" +
          args[argnr]
          + "': URI syntax exception ("+e.toString()+")");
    }
    // Everything after the pipeline URI is a keyword argument; order among them only matters for
    // repeats, where later values overwrite earlier ones.
    argnr++;
    for (int i = argnr; i < args.length; i++) {
      var s = args[i];
      // Rejected here because the configuration has already been built from the first argument and
      // cannot be replaced.
      if (s.startsWith(CMD_Config)) {
        throw new XProcInterfaceException(null, "Please check your command line: '" 
            + CMD_Config + "' has to be the first element on the command line.");
      } else if (s.startsWith(CMD_Input)) {
        addInput(s.substring(CMD_Input.length()),systemID);
      } else if (s.startsWith(CMD_Option)) {
        addOption(s.substring(CMD_Option.length()));
      } else if (s.startsWith(CMD_Output)) {
        String _keyvalue = s.substring(CMD_Output.length()); 
        // "-output:result=out.xml" gives ["result","out.xml"]. A value with a further '=' gives
        // three parts, and a missing value gives one, so both are silently ignored.
        String[] _results = _keyvalue.split("\\=");
        if (_results.length == 2) {
          theOutputMap.put(_results[0], _results[1]);
        }
      } else {
        // Any other argument, including switches such as -debug, is handed to the configuration
        // together with the base for resolving paths.
        theConfiguration.setCLIOption(s,systemID);
      }
    }
    return true;
  }

  /**
   * The argument is first made into a URI string resolved against systemID, then validated as
   * xs:anyURI.
   */
  private XS_AnyURI makeURI(String s, String systemID) throws XPathException {
    var _urisource = P_Urify.urify(s,systemID);
    //If _urisource is already an uri, with # and/or ? straight through won't work (since XS_AnyURI will not find these). Before we give up
    //we just replace these chars (if we have a file uri). 
    if (_urisource.startsWith("file://")){
      _urisource = _urisource.replace("#","%23"); //Again: # is a reserved char for uri, as ? is. But hey, a file could have both!
      _urisource = _urisource.replace("?","%3F");
    }
    return XS_AnyURI.makeXS_AnyURI(_urisource);
  }
  
  /**
   * Splits on '=' and joins everything after the first part again with '=', so "-option:x=a=b"
   * stores "a=b" under x. Because split drops trailing empty strings, "x=" has one part and is
   * ignored. A name that makeQName cannot resolve to a QName is also skipped without an error.
   */
  private void addOption(String s) {
    String[] _keyvalue = s.split("\\=");
    QName qname = null;
    XS_QName key = null;
    XdmSequence value = null;
    if (_keyvalue.length > 1) {
      key = XS_QName.makeQName(_keyvalue[0], theStaticContext, true);
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i < _keyvalue.length; i++) {
        if (i != 1) {
          sb = sb.append("=");
        }
        sb = sb.append(_keyvalue[i]);
      }
      value = new XS_UntypedAtomic(sb.toString());
      if (key != null) {
        qname = key.getValue();
        this.theRawOptionValues.put(qname, value);
      }

    }

  }
  
  /**
   * Creates the shared input object on first use; it is the same one getInput later fills with
   * options.
   */
  private void addInput(String s, String systemID) throws XProcInterfaceException {
    if (this.theInput == null) {
      this.theInput = new XProcInput(theConfiguration);
    }
    try {
      String[] _keyvalue = s.split("\\=");
      // Only "port=uri" with exactly one '=' binds a port; other shapes are dropped without an
      // error.
      if (_keyvalue.length == 2) {
        this.theInput.addInput(_keyvalue[0], new XProcSource(makeURI(_keyvalue[1],systemID)));
      }
    } catch (Exception e) {
      // Any failure, including a bad URI, is reported as an interface error carrying only the
      // original message.
      throw new XProcInterfaceException(null, e.getMessage());
    }
  }

  /**
   * Convert an option value to a sequence of types value.
   * @param value the value to be converted into the sequencetype
   * @param type the sequencetype
   * @param ns an optional namespace context (!=null if the value is given n a declarative specification)
   * @param sc a static context
   * @return the converted value
   * @throws XPathException if the conversion fails
   */
  public static XdmSequence convertOptionValue(XdmSequence value, SequenceType type, NamespaceResolver ns, StaticXQueryContext sc) throws XPathException {
    
    // When ns is given, a copy of the configuration is used, so the caller's context keeps its own
    // namespace resolver. sc2 is used only for the cast path below; XPath evaluation does not use
    // it.
    var sc2 = sc;
    if (ns != null) {
      XQueryConfiguration c = sc.getConfiguration().copy();
      c.setNamespaceResolver(ns);
      sc2 = new StaticXQueryContext(c,CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
    }
    
    XdmSequence result = EmptySequence.EmptySequence;
    // For non-atomic types such as node or item sequences, the string is evaluated as an XPath
    // expression without a context item.
    if (!type.isAtomicType()) {
      //Here we give maximal freedom to the string!
      if (value.getStringValue().trim().length() == 0 && 
          (type.getOccurenceIndicator() == SequenceType.OccurrenceIndicator.ZERO_OR_MORE ||
           type.getOccurenceIndicator() == SequenceType.OccurrenceIndicator.ZERO_OR_ONE)) {
        return EmptySequence.EmptySequence;
      }
      XPathCompiler xpcomp = new XQueryEngine().newXPathCompiler(CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
      // The fresh compiler copies the XPath version of the given context so the expression is
      // parsed under the same language level.
      xpcomp.getConfiguration().setXPathVersion(sc.getConfiguration().getXPathVersion());
      result = xpcomp.compileXPath(value.getStringValue()).select(null, null);
    } else {
      // For atomic types allowing several items, evaluation as XPath comes first, so "1 to 3" for
      // xs:integer* gives (1, 2, 3).
      if (type.getOccurenceIndicator() == SequenceType.OccurrenceIndicator.ONE_OR_MORE ||
          type.getOccurenceIndicator() == SequenceType.OccurrenceIndicator.ZERO_OR_MORE) {
        try {
          XPathCompiler xpcomp = new XQueryEngine().newXPathCompiler(CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
          xpcomp.getConfiguration().setXPathVersion(sc.getConfiguration().getXPathVersion());
          result = xpcomp.compileXPath(value.getStringValue()).select(null, null);
          // This early return leaves the result without the type.matches check at the end of the
          // method.
          return result; //if everything went ok, just fine!
        } catch (XPathException e) {
          //Don't care. Will continue to try!
          //Since we go for maximal freedom here,
          //we eventually have to fall back to "string" conversions
        }
      }
      // Fallback for single atomic types or failed evaluation: each atomized item is cast to the
      // declared atomic class, and the results are concatenated in order.
      AtomizingIterator itr = value.atomize();
      Class cl = ((AtomicType) type.getItemType()).getAtomicType();
      while (itr.hasNext()) {
        result = result.concat(ValueFactory
            .castSingleValue(itr.next(), 
                             cl,
                             sc2
                             ));
      }
    }
    // Checks cardinality and item type together: an empty result for a type with occurrence one
    // fails here with XPTY0004.
    if (!type.matches(result)) {
      String _msg = "Cannot convert '"
          + value.getStringValue() + "' to '"
          + type.toString() + "'.";
      throw new XPathException(XPathException.ExceptionCode.XPTY0004, _msg);
    }
    return result;
  }

  /**
   * The edition suffix is shown only once parse has created a configuration; before that it is an
   * empty string.
   */
  public void showInfo() {
    String s = "";
    if (theConfiguration != null) {
      s = theConfiguration.getEdition();
    }
    System.out.println("MorganaXProc-III" + s + " " + "1.4.1");
    System.out.println("Copyright 2011-2024 by Example Vendor");
    System.out.println("Usage: [config]\u00a0filename (input | option |\u00a0output | static | statics | switch | controls)*");
    System.out.println();
    System.out.println("For detailed information please see: " + "https://www.product.example/manual/index.html");
    System.out.println();
    System.out.println("Overview:");
    System.out.println("config = -config=filename Sets the name of the configuration file (Resolved against 'user#dir').");
    System.out.println("filename = a file path, a relative or an absolute uri (Resolved against 'user#dir') ");
    System.out.println("input\t = -input:port-name=filename");
    System.out.println("output\t = -output:port-name= (filename | System.out)\t\tNote: If no -output at all is found, System.out is used.");
    System.out.println("option\t = -option:(Q{namespace-uri})?NCName=String-with-XPath-expression");
    System.out.println("static\t = -static:(Q{namespace-uri})?NCName=String-with-XPath-expression");
    System.out.println("statics\t = -statics=uri (: Sets static option values from a name/value document, resolved against 'user#dir'(CLI) or base-uri :)");
    System.out.println("");
    System.out.println("switch\t = (-debug | -silent |\u00a0-mopl | -graph | -cp |\u00a0-dump-binary | -split-sequence | -no-run |\u00a0-indent-errors)");
    System.out.println("controls\t = (catalogs | xslt-connector | xquery-connector | xslt-config | xquery-config | messages)");
    System.out.println("\tcatalogs = uris-or-paths-separated-by-; (: Paths are resolved against 'user#dir' or base-uri :)");
    System.out.println("\txslt-connector\t= -xslt-connector= (qualified-class-name | 'Saxon99' | 'Saxon10' )");
    System.out.println("\txquery-connector\t= -xquery-connector = (qualified-class-name | 'Saxon99' | 'Saxon10' )");
    System.out.println("\tschemafactory-impl\t= -schemafactory-impl = (qualified-class-name | 'Saxon' | 'Xerces'");
    System.out.println("\tschematron-connector\t= -schematron-connector = (qualified-class-name |\u00a0'SchXSLT' | 'Skeleton' )");
    System.out.println("\txslt-config = path (Resolves against 'user#dir' (CLI) or base-uri (config-file)");
    System.out.println("\txquery-config = path (Resolves against 'user#dir' (CLI) or base-uri (config-file)");
    System.out.println("\tmessages = ('std:out' | 'std:err' | 'off' | path )");

  }
}
