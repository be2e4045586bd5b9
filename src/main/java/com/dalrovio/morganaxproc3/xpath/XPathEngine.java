/*
 * Compiles and evaluates XPath expressions, XSLT 3 match patterns and sequence types for XProc,
 * using one XPath compiler whose configuration is shared and changed by every compile call. Each
 * compile method first installs its variable declaration provider, function resolver and namespace
 * resolver on that configuration, then compiles, so a later call replaces what an earlier one set.
 * The compile methods that take a compilation context return capsules that act as the variable
 * declaration provider during compilation, recording which variables come from the static option
 * map and which come from dynamic declarations. Compile failures are stored in the capsule, and
 * reported to the context when one is given, instead of being thrown. The engine also serves as
 * the document and text resolver for fn:doc-like and text-reading functions, loading resources
 * through the XProc filesystem.
 */
package com.dalrovio.morganaxproc3.xpath;

import com.dalrovio.morganaxdm.Array;
import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.functions.FunctionResolver;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.DynamicVariableAndOptionProvider;
import com.dalrovio.morganaxproc3.compiler.StaticError;
import com.dalrovio.morganaxproc3.compiler.StaticOptionDeclarationMap;
import com.dalrovio.morganaxproc3.compiler.ValueTemplateElement;
import com.dalrovio.morganaxproc3.compiler.VarOrOptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcDeclaringEvent;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.event.XProcStepHolders;
import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.DynamicContextAugmenter;
import com.dalrovio.morganaxquery.SequenceTypeCompiler;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathCompiler;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;
import com.dalrovio.morganaxquery.XPathSelector;
import com.dalrovio.morganaxquery.XQueryEngine;
import com.dalrovio.morganaxquery.configuration.CollectionURIResolver;
import com.dalrovio.morganaxquery.configuration.DocumentURIResolver;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.TextURIResolver;
import com.dalrovio.morganaxquery.configuration.VariableDeclarationProvider;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Registers itself as the compiler's document and text URI resolver, so resources read from within
 * expressions go through the XProc configuration's filesystem.
 */
public class XPathEngine implements DocumentURIResolver, TextURIResolver {

  private final XProcConfiguration theXProcConfiguration;
  private final StaticXQueryContext theQueryContext;
  /**
   * One compiler per engine; its configuration is mutated by every compile method, so a compile
   * call must not run while another call on the same engine is still setting up its resolvers.
   */
  private final XPathCompiler compiler = (new XQueryEngine()).newXPathCompiler(CompilerCommons.CompilerMode.HOST_MODE);

  public XPathEngine(XProcConfiguration aConfig) {
    this(aConfig, XProcEngine.TheDefaultXPathVersion);
  }

  /**
   * Converts the decimal version to float, so a version of 3.1 becomes 3.1f before reaching the
   * main constructor.
   */
  public XPathEngine(XProcConfiguration aConfig, XS_Decimal aVersion) {
    this(aConfig, ((BigDecimal)aVersion.getValue()).floatValue());
  }

  /**
   * Version, resolvers and node model must be set on the configuration before the default static
   * context is built from it.
   */
  public XPathEngine(XProcConfiguration aConfig, float aVersion) {
    theXProcConfiguration = aConfig;
    compiler.getConfiguration().setXPathVersion(aVersion);
    compiler.getConfiguration().setDocumentURIResolver(this);
    compiler.getConfiguration().setTextURIResolver(this);
    compiler.getConfiguration().setNodeModel(aConfig.getNodeModel());
    // Default static context in XPATH_SELECT_MODE; capsules fall back to it when no compiled
    // selector or matcher supplies its own.
    theQueryContext = new StaticXQueryContext(compiler.getConfiguration(), CompilerCommons.CompilerMode.XPATH_SELECT_MODE);
  }

  public XQueryConfiguration getConfiguration() {
    return compiler.getConfiguration();
  }

  /**
   * Compiles a sequence type string against the given namespace context, for example resolving a
   * prefixed type such as xs:integer through namespaceContext.
   */
  public SequenceType compileSequenceType(final String expression, final NamespaceContext namespaceContext, XS_Decimal aVersion) throws XPathException {
    XQueryConfiguration config = compiler.getConfiguration();
    // The version and namespace resolver set here stay on the shared configuration and apply to
    // later compilations until another method replaces them.
    config.setXPathVersion((((BigDecimal)aVersion.getValue()).floatValue()));
    config.setNamespaceResolver(new NamespaceResolver() {
      @Override
      public String getNamespaceForPrefix(String aPrefix) {
        return namespaceContext.getNamespaceURI(aPrefix);
        }
      });
    // Uses a fresh host-mode static context, not the engine's default select-mode context.
    StaticXQueryContext ctx = new StaticXQueryContext(config, CompilerCommons.CompilerMode.HOST_MODE,false);
    return SequenceTypeCompiler.compileSequenceType(expression, ctx);
    }

  /**
   * Compiles an XSLT 3 pattern with no base URI; the namespace context is adapted to the
   * compiler's resolver interface by prefix lookup.
   */
  public XPathMatcher compilePattern(String aPattern, VariableDeclarationProvider aVariableProvider, FunctionResolver aFunctionResolver, final NamespaceContext namespaceContext ) throws XPathException {
    compiler.getConfiguration().setVariableDeclarationProvider(aVariableProvider);
    compiler.getConfiguration().setFunctionResolver(aFunctionResolver);
    compiler.getConfiguration().setNamespaceResolver(new NamespaceResolver() {
      @Override
      public String getNamespaceForPrefix(String aPrefix) {
        return namespaceContext.getNamespaceURI(aPrefix);
        }
      });
    return compiler.compilePattern(aPattern, CompilerCommons.PatternVersions.XSLT_3);
  }

  /**
   * Plain compilation that throws on failure, unlike the capsule-returning overloads below.
   */
  public XPathSelector compile(String aExpression, XS_AnyURI aBaseURI, VariableDeclarationProvider aVariableProvider, FunctionResolver aFunctionResolver, NamespaceResolver aNamespaceResolver) throws XPathException {
    compiler.getConfiguration().setVariableDeclarationProvider(aVariableProvider);
    compiler.getConfiguration().setFunctionResolver(aFunctionResolver);
    compiler.getConfiguration().setNamespaceResolver(aNamespaceResolver);
    return compiler.compileXPath(aExpression, aBaseURI);
    }

  /**
   * Same as the full overload with suppressErrors set to false, so non-type compile errors are
   * marked on the context.
   */
  public XPathSelectorCapsule compile(CompilationContext aContext,
                                XProcEventSourcePosition aPosition,
                                String aExpression,
                                List<ValueTemplateElement> aValueTemplate,
                                XS_AnyURI aBaseURI,
                                StaticOptionDeclarationMap aStaticMap,
                                DynamicVariableAndOptionProvider aVariableProvider,
                                FunctionResolver aFunctionResolver,
                                NamespaceResolver aNamespaceResolver,
                                VisibleStepResolver aStepResolver){
    return compile(aContext, aPosition, aExpression, aValueTemplate, aBaseURI, aStaticMap, aVariableProvider, aFunctionResolver, aNamespaceResolver, aStepResolver, false);
    }

  /**
   * Compiles either one expression or, when a value template is given, each variable part of the
   * template, collecting selectors and literal text in order into a capsule that never throws from
   * here.
   */
  public XPathSelectorCapsule compile(CompilationContext aContext,
                                XProcEventSourcePosition aPosition,
                                String aExpression,
                                List<ValueTemplateElement> aValueTemplate,
                                XS_AnyURI aBaseURI,
                                StaticOptionDeclarationMap aStaticMap,
                                DynamicVariableAndOptionProvider aVariableProvider,
                                FunctionResolver aFunctionResolver,
                                NamespaceResolver aNamespaceResolver,
                                VisibleStepResolver aStepResolver,
                                boolean suppressErrors){
    // A non-null value template makes the capsule an attribute value template, so its evaluation
    // yields one untyped string rather than a sequence.
    XPathSelectorCapsule capsule = new XPathSelectorCapsule(aExpression, aValueTemplate != null, aStaticMap, aVariableProvider, aStepResolver, theXProcConfiguration);
    String seenExpr = null;
    try {
      // The capsule becomes the variable declaration provider, so each variable referenced while
      // compiling is routed through its getVariableType and recorded.
      compiler.getConfiguration().setVariableDeclarationProvider(capsule);
      compiler.getConfiguration().setFunctionResolver(aFunctionResolver);
      compiler.getConfiguration().setNamespaceResolver(aNamespaceResolver);
      // seenExpr tracks the segment being compiled so an error message names the failing template
      // part rather than the whole template.
      if (aValueTemplate == null) {
          seenExpr = aExpression;
          XPathSelector selector = compiler.compileXPath(seenExpr, aBaseURI);
          capsule.addSelector(selector);
          }
      else {
          // Text parts are stored unchanged; for a template like text "x=" followed by variable
          // part "$n", the sequence holds the string then a selector.
          for (ValueTemplateElement el : aValueTemplate) {
              if (el.isVariablePart()){
                  seenExpr = el.getSegment();
                  XPathSelector selector = compiler.compileXPath(el.getSegment(), aBaseURI);
                  capsule.addSelector(selector);
                  }
              else
                  capsule.addText(el.getSegment());
              }
          }
      }
    catch (XPathException ex){
      if (aContext != null) {
          // XPTY0004 type errors only raise a hint, since isStaticException treats them as not
          // static; every other code is a static XS0107 error.
          if (ex.getExceptionCode() == XPathException.ExceptionCode.XPTY0004){
            aContext.raiseHint(aPosition, "Error in compiling XPath expression '" + seenExpr + "': " + ex.getMessage());
            }
          else {
            // With suppressErrors true the error is not marked, but it is still stored in the
            // capsule below.
            if (!suppressErrors)
                aContext.markError(StaticError.ErrorCode.XS0107, aPosition, "Error in compiling XPath expression '" + seenExpr + "': " + ex.getMessage());
            }
          }
      // Compilation stops at the first failure, so selectors for template parts after the failing
      // one are never added.
      capsule.setException(ex, aPosition);
      }
    return capsule;
    }

  /**
   * Any code other than XPTY0004 counts as static; for example FOTY0013 returns true and XPTY0004
   * returns false.
   */
  public static boolean isStaticException(XPathException pEx){
      return !(pEx.is(XPathException.ExceptionCode.XPTY0004));
      }

  /**
   * Pattern counterpart of the capsule compile; aBaseURI must be non-null because its string value
   * is read directly.
   */
  public XPathMatcherCapsule compilePattern(CompilationContext aContext,
                                XProcEventSourcePosition aPosition,
                                String aPattern,
                                XS_AnyURI aBaseURI,
                                StaticOptionDeclarationMap aStaticMap,
                                DynamicVariableAndOptionProvider aVariableProvider,
                                FunctionResolver aFunctionResolver,
                                NamespaceResolver aNamespaceResolver){
    // The matcher capsule records static values and dynamic suppliers while the pattern compiles.
    XPathMatcherCapsule capsule = new XPathMatcherCapsule(aPattern, aPosition, aStaticMap, aVariableProvider);
    try {
        compiler.getConfiguration().setVariableDeclarationProvider(capsule);
        compiler.getConfiguration().setFunctionResolver(aFunctionResolver);
        compiler.getConfiguration().setNamespaceResolver(aNamespaceResolver);
        XPathMatcher matcher = compiler.compilePattern(aPattern, aBaseURI.getStringValue(), CompilerCommons.PatternVersions.XSLT_3);
        capsule.setMatcher(matcher);
        }
    catch (XPathException ex){
      if (aContext != null) {
          // Type errors only raise a hint; all other codes are always marked as XS0107, with no
          // option to suppress them.
          if (ex.getExceptionCode() == XPathException.ExceptionCode.XPTY0004){
            aContext.raiseHint(aPosition, "Error in compiling XPath match expression '" + aPattern + "': " + ex.getMessage());
            }
          else {
            aContext.markError(StaticError.ErrorCode.XS0107, aPosition, "Error in compiling XPath match expression '" + aPattern + "': " + ex.getMessage());
            }
          }
      // On failure no matcher is set, so getMatcher returns null and dependsOnContextItem returns
      // false.
      capsule.setException(ex);
      }
    return capsule;
    }

  /**
   * Evaluates without a context item by passing null to the full overload.
   */
  public XdmValueCapsule evaluate(CompilationContext aContext,
                                XProcEventSourcePosition aPosition,
                                String aExpression,
                                List<ValueTemplateElement> aValueTemplate,
                                XS_AnyURI aBaseURI,
                                StaticOptionDeclarationMap aStaticMap,
                                DynamicVariableAndOptionProvider aVariableProvider,
                                int aPos,
                                int aSize,
                                FunctionResolver aFunctionResolver,
                                NamespaceResolver aNamespaceResolver,
                                VisibleStepResolver aStepResolver){
      return evaluate(aContext, aPosition, aExpression, aValueTemplate, aBaseURI, aStaticMap, aVariableProvider, aPos, aSize, aFunctionResolver, aNamespaceResolver, aStepResolver, null);
      }

  /**
   * Compiles then evaluates immediately, wrapping either the result or the failure in a value
   * capsule.
   */
  public XdmValueCapsule evaluate(CompilationContext aContext,
                                XProcEventSourcePosition aPosition,
                                String aExpression,
                                List<ValueTemplateElement> aValueTemplate,
                                XS_AnyURI aBaseURI,
                                StaticOptionDeclarationMap aStaticMap,
                                DynamicVariableAndOptionProvider aVariableProvider,
                                int aPos,
                                int aSize,
                                FunctionResolver aFunctionResolver,
                                NamespaceResolver aNamespaceResolver,
                                VisibleStepResolver aStepResolver,
                                XdmValue aContextItem){
      // Compile errors are already reported to the context by compile, so here they are only
      // wrapped.
      XPathSelectorCapsule selector = compile(aContext, aPosition, aExpression, aValueTemplate, aBaseURI, aStaticMap, aVariableProvider, aFunctionResolver, aNamespaceResolver, aStepResolver);
      if (selector.hasException())
          return new XdmValueCapsule(selector.getException(), aExpression);
      XdmSequence result;
      try {
          // The static option map doubles as the variable value provider for dynamic variables not
          // captured as static values.
          result = selector.evaluate(aContextItem, aStaticMap, aPos, aSize, null, false);
          return new XdmValueCapsule(result, aExpression, selector.getStaticContext());
          }
      catch (XPathException ex){
          // Evaluation failures are reported only as hints, never marked as errors.
          if (aContext != null)
              aContext.raiseHint(aPosition, "Error in compiling XPath expression '" + aExpression + "': " + ex.getMessage());
          return new XdmValueCapsule(ex, aExpression);
          }
      }

  public StaticXQueryContext getStaticXQueryContext() {
    return theQueryContext;
    }


  /**
   * Resolves the URI in the filesystem's resource space and parses it as an XML document with
   * empty property maps.
   */
  @Override
  public ModelNode resolve(URI aURI, XQueryConfiguration pConfig) throws XPathException {
    try {
      XProcFilesystem.ResourceDescriptor desc = theXProcConfiguration.getFileSystem().resolveResource(aURI, MorganaPKG.UriSpaces.RESOURCE);
      // The media type is fixed to application/xml, so the resource is always built as an XML
      // document whatever its content.
      return XProcDocument.makeXProcDocument(theXProcConfiguration.getNodeModel(), theXProcConfiguration.getFileSystem(), "application/xml", desc.getURI(), null, Map.EmptyMap, Map.EmptyMap, desc, null, false);
      }
    catch (Exception ex){
      // Every failure, including parse or lookup errors, is reported as FODC0002 with the original
      // message.
      throw new XPathException(XPathException.ExceptionCode.FODC0002, ex.getMessage());
      }
    }

  /**
   * Reads the whole resource as text in the given encoding.
   */
  @Override
  public String resolveText(URI aURI, String pEncoding) throws XPathException {
    try {
      String enc = pEncoding;
      // A null or blank encoding, such as "  ", falls back to UTF-8.
      if (enc == null || enc.trim().length() == 0)
          enc = "UTF-8";
      XProcFilesystem.ResourceDescriptor desc = theXProcConfiguration.getFileSystem().resolveResource(aURI, MorganaPKG.UriSpaces.RESOURCE);
      // The reader is closed by try-with-resources even when reading fails; characters are
      // appended one read at a time until end of stream at -1.
      try (InputStreamReader isr = new InputStreamReader(desc.getInputStream(), enc)) {
        int c = isr.read();
        StringBuilder sb = new StringBuilder();
        while (c != -1){
          sb.append((char)c);
          c = isr.read();
          }
        return sb.toString();
        }
      }
    catch (Exception ex){
      throw new XPathException(XPathException.ExceptionCode.FODC0002, ex.getMessage());
      }
    }

  /**
   * Availability means the resource can be resolved and parsed as a document; any XPathException
   * from resolve yields false.
   */
  @Override
  public boolean isAvailable(URI aURI, XQueryConfiguration pConfig){
    try {
      ModelNode doc = resolve(aURI, pConfig);
      return doc != null;
      }
    catch (XPathException ex){
      return false;
      }
    }

  /**
   * Holds either an evaluation result with its static context or the exception that prevented it;
   * exactly one of value and exception is set.
   */
  public class XdmValueCapsule {
    private final XdmSequence theValue;
    private final XPathException theException;
    private final String theExpression;
    private final StaticXQueryContext theContext;

    public XdmValueCapsule(XdmSequence pValue, String aExpression, StaticXQueryContext pContext){
      theValue = pValue;
      theExpression = aExpression;
      theException = null;
      theContext = pContext;
      }

    public XdmValueCapsule(XPathException pException, String aExpression){
      theValue = null;
      theExpression = aExpression;
      theException = pException;
      theContext = null;
      }

    /**
     * Rethrows the stored exception, so callers see compile or evaluation failures at the point
     * they ask for the value.
     */
    public XdmSequence getValue() throws XPathException {
      if (theException != null)
          throw theException;
      else
          return theValue;
      }

    public String getExpression(){
      return theExpression;
      }

    public StaticXQueryContext getStaticContext(){
      return theContext;
      }
    }

  /**
   * Wraps the compiled parts of one expression or value template, acts as the variable declaration
   * provider during compilation and as the step resolver during evaluation.
   */
  public class XPathSelectorCapsule implements VariableDeclarationProvider, VisibleStepResolver {
    private List<Object> theSelectorSequence = null; // This can hold Strings or XPathSelectors
    private XPathException theException = null;
    private XProcEventSourcePosition theSourcePosition = null;
    private final String theExpression;
    /**
     * True when built from a value template; decides whether evaluate returns a joined string or a
     * concatenated sequence.
     */
    private final boolean isAVT;
    private StaticXQueryContext theStaticQueryContext = null;
    /**
     * Set once any compiled selector reads the context item and never reset.
     */
    private boolean dependsOnContextItem = false;
    private final DynamicVariableAndOptionProvider theVariableProvider;
    private final StaticOptionDeclarationMap theStaticMap;
    /**
     * Dynamic declarations referenced by the expression, each recorded once, so callers can find
     * which variables must be available before evaluation.
     */
    private final List<VarOrOptionDeclaration> theValueSuppliers = new ArrayList<VarOrOptionDeclaration>();
    /**
     * Values of static options, resolved at compile time and preferred over the dynamic provider
     * at evaluation time.
     */
    private final HashMap<QName, XdmSequence> theStaticValues = new HashMap<QName, XdmSequence>(0);
    private final VisibleStepResolver theStepResolver;
    private final XProcConfiguration theXProcConfiguration;
    /**
     * Steps resolved during the latest evaluation, most recent first; cleared at the start of each
     * evaluate.
     */
    private final List<XProcDeclaringEvent> resolvedSteps = new ArrayList<XProcDeclaringEvent>();

    /**
     * Private, so capsules are created only by the engine's compile method.
     */
    private XPathSelectorCapsule(String aExpression, boolean pIsAVT, StaticOptionDeclarationMap aStaticMap,
                                 DynamicVariableAndOptionProvider aVariableProvider,
                                 VisibleStepResolver pStepResolver, XProcConfiguration pConfig){
      theExpression = aExpression;
      isAVT = pIsAVT;
      theVariableProvider = aVariableProvider;
      theStaticMap = aStaticMap;
      theStepResolver = pStepResolver;
      theXProcConfiguration = pConfig;
      }

    private void addSelector(XPathSelector pSelector){
      if (theSelectorSequence == null)
          theSelectorSequence = new ArrayList<Object>();
      theSelectorSequence.add(pSelector);
      // One selector that reads the context item marks the whole template as depending on it.
      if (pSelector.dependsOnContextItem())
          dependsOnContextItem = true;
      // Keeps the static context of the first selector added; later selectors do not replace it.
      if (theStaticQueryContext == null)
          theStaticQueryContext = pSelector.getStaticContext();
      }

    private void addText(String pText){
      if (theSelectorSequence == null)
          theSelectorSequence = new ArrayList<Object>();
      theSelectorSequence.add(pText);
      }

    /**
     * Only the first exception is kept, while the source position always takes the latest value
     * passed.
     */
    private void setException(XPathException pException, XProcEventSourcePosition pPosition){
      if (theException == null)
          theException = pException;
      theSourcePosition = pPosition;
      }

    public List<XProcDeclaringEvent> getResolvedSteps(){
        return resolvedSteps;
        }

    /**
     * Delegates to the outer resolver and records each successful lookup by inserting at index 0,
     * so the list is in reverse order of resolution.
     */
    @Override
    public XProcDeclaringEvent isVisibleStep(QName pName, boolean pStaticResolving) {
        XProcDeclaringEvent result = null;
        if (theStepResolver != null)
            result = theStepResolver.isVisibleStep(pName, pStaticResolving);
        if (result != null)
            resolvedSteps.add(0, result);
        return result;
        }

    /**
     * Static options are checked first, so a name declared in both the static map and the dynamic
     * provider is treated as static.
     */
    @Override
    public SequenceType getVariableType(QName pName){
      VarOrOptionDeclaration vor = null;
      if (theStaticMap != null){
          SequenceType type = theStaticMap.getVariableType(pName);
          if (type != null){
              // The static value is resolved now with a null configuration and cached for use
              // during evaluation.
              theStaticValues.put(pName, theStaticMap.resolveVariable(pName, null));
              return type;
              }
          }
      // Without a static map or provider match the name is unknown and null is returned to the
      // compiler.
      if (theVariableProvider != null) {
          VarOrOptionDeclaration decl = theVariableProvider.find(pName);
          if (decl != null) {
              // Avoids duplicate suppliers when the same variable is referenced more than once.
              if (!theValueSuppliers.contains(decl))
                  theValueSuppliers.add(decl);
              return decl.getType();
              }
          }
      return null;
      }

    /**
     * Falls back to the engine's default select-mode context when nothing was compiled.
     */
    public StaticXQueryContext getStaticContext(){
      return theStaticQueryContext != null ? theStaticQueryContext : theQueryContext;
      }

    /**
     * Evaluates with no collection resolver and without static resolving.
     */
    public XdmSequence evaluate(XdmItem pNode, final VariableValueProvider pProvider, int pPosition, int pSize) throws XPathException {
      return evaluate(pNode, pProvider, pPosition, pSize, null, false);
      }

    /**
     * Evaluates each stored part in order with the given context item, iteration position and
     * size, then joins the results as a string for templates or as a sequence otherwise.
     */
    public XdmSequence evaluate(XdmItem pNode, final VariableValueProvider pProvider, int pPosition, int pSize, CollectionURIResolver pResolver, boolean pStaticResolving) throws XPathException {
      // A stored compile error is rethrown on every evaluation attempt.
      if (theException != null)
          throw theException;
      // Nothing compiled, as with an empty template, gives the empty sequence rather than an empty
      // string.
      if (theSelectorSequence == null || theSelectorSequence.size() == 0)
          return EmptySequence.EmptySequence;
      resolvedSteps.clear();
      List<Object> result = new ArrayList<Object>();
      for (Object sel : theSelectorSequence){
          if (sel instanceof String){
              result.add(sel.toString());
              continue;
              }
          XPathSelector xpsel = (XPathSelector)sel;
          // Looks up cached static values first and otherwise asks the caller's provider, which
          // therefore must be non-null when a dynamic variable is read.
          VariableValueProvider varvalprov = new VariableValueProvider(){

              @Override
              public XdmSequence resolveVariable(QName pName, XQueryConfiguration pConfig) {
                  if (theStaticValues.containsKey(pName))
                      return theStaticValues.get(pName);
                  else
                      return pProvider.resolveVariable(pName, pConfig);
                  }
              };
          if (pResolver != null)
              xpsel.setCollectionURIResolver(pResolver);
          // A new augmenter per selector passes the iteration position and size and this capsule
          // as step resolver, so step lookups are recorded in resolvedSteps.
          DynamicContextAugmenter augmenter = new ContextAugmenter(pPosition, pSize, this, theXProcConfiguration, pStaticResolving);
          // For an XProc document the context item is the first item of its representation, or no
          // context item when the representation is empty.
          if (pNode instanceof XProcDocument){
              XdmSequence doc = ((XProcDocument)pNode).getRepresentation();
              if (doc == EmptySequence.EmptySequence || doc.isEmpty())
                  result.add(xpsel.select(null, varvalprov, augmenter));
              else
                  result.add(xpsel.select(doc.first(), varvalprov, augmenter));
              }
          else
              result.add(xpsel.select(pNode, varvalprov, augmenter));
          }
      // For example text "x=" with a selector yielding (1, 2) gives the untyped string "x=1 2".
      if (isAVT)
        return makeAVTString(result);
      else {
          XdmSequence val = EmptySequence.EmptySequence;
          // Text parts become xs:string items and selector results are appended in template order.
          for (Object o1 : result){
              if (o1 instanceof String){
                  XS_String s = new XS_String((String)o1);
                  val = val.concat(s);
                  }
              else {
                  val = val.concat((XdmSequence)o1);
                  }
              }
          return val;
          }
      }

    /**
     * Evaluates with no context item, position 1 of 1 and a null provider, so it only suits
     * expressions whose variables were captured as static values.
     */
    public XdmSequence evaluate() throws XPathException {
        return evaluate(null, null, 1, 1, null, false);
        }

    /**
     * As the no-argument form, but passes the static-resolving flag through to the step resolver.
     */
    public XdmSequence evaluate(boolean pStaticResolving) throws XPathException {
        return evaluate(null, null, 1, 1, null, pStaticResolving);
        }

    public Iterable<VarOrOptionDeclaration> getValueSuppliers(){
      return theValueSuppliers;
      }

    public int getNumberOfSuppliers(){
      return theValueSuppliers.size();
      }

    public boolean dependsOnContextItem(){
      return dependsOnContextItem;
      }

    public String getExpression(){
      return theExpression;
      }

    public boolean hasException(){
      return theException != null;
      }

    /**
     * True only for a stored error whose code is not XPTY0004.
     */
    public boolean hasStaticException(){
      return hasException() && isStaticException(theException);
      }

    public XPathException getException(){
      return theException;
      }

    public XProcEventSourcePosition getSourcePosition(){
      return theSourcePosition;
      }

    /**
     * Concatenates literal text and evaluated parts with no separator between adjacent parts.
     */
    private XS_UntypedAtomic makeAVTString(List<Object> pStrings) throws XPathException {
      StringBuilder sb = new StringBuilder();
      for (Object o : pStrings){
          if (o instanceof String)
              sb.append((String)o);
          else {
              XdmSequence seq = (XdmSequence)o;
              makeSequenceToAVTString(seq, sb);
              }
          }
      return new XS_UntypedAtomic(sb.toString());
      }

    /**
     * Converts one selector result to text following value-template rules, recursing over
     * multi-item sequences.
     */
    private void makeSequenceToAVTString(XdmSequence pSequence, StringBuilder pSB) throws XPathException {
      // Nodes are atomized and their typed values appended with no separator between them.
      if (pSequence instanceof ModelNode){
          AtomizingIterator encl = ((ModelNode)pSequence).atomize();
          while (encl.hasNext()){
              pSB.append(encl.next().getStringValue());
              }
          }
      else if (pSequence instanceof XS_AnyAtomicType){
          pSB.append(((XS_AnyAtomicType)pSequence).getStringValue());
          }
      else if (pSequence instanceof Map || pSequence instanceof Array || pSequence instanceof FunctionItem)
          throw new XPathException(XPathException.ExceptionCode.FOTY0013, "Maps and Array are not allowed in AVTs.");
      else {
          // Items are indexed from 1; a separating space goes between items but not after the
          // last, so (1, 2, 3) becomes "1 2 3".
          for (int i=1; i<=pSequence.size(); i++){
              XdmSequence item = pSequence.get(i);
              makeSequenceToAVTString(item, pSB);
              if (i != pSequence.size())
                  pSB.append(" ");
              }
          }
      }
    }

  /**
   * Pattern counterpart of the selector capsule: tracks static values and dynamic suppliers while
   * the pattern compiles and holds the matcher or the failure.
   */
  public class XPathMatcherCapsule implements VariableDeclarationProvider {
    private final StaticOptionDeclarationMap theStaticMap;    
    private final DynamicVariableAndOptionProvider theVariableProvider;
    /**
     * Static option values resolved at compile time, exposed through getStaticValues for use when
     * matching.
     */
    private final HashMap<QName, XdmSequence> theStaticValues = new HashMap<QName, XdmSequence>(0);
    private final List<VarOrOptionDeclaration> theValueSuppliers = new ArrayList<VarOrOptionDeclaration>();
    private final String theExpression;
    private final XProcEventSourcePosition thePosition;		// The position in the XProc document of the XPath expression
    private XPathMatcher theMatcher = null;
    private XPathException theException = null;

    private XPathMatcherCapsule(String aExpression, XProcEventSourcePosition pPosition, StaticOptionDeclarationMap aStaticMap, DynamicVariableAndOptionProvider aVariableProvider){
      theExpression = aExpression;
      thePosition = pPosition;
      theStaticMap = aStaticMap;
      theVariableProvider = aVariableProvider;
      }

    public void setMatcher(XPathMatcher pMatcher){
      theMatcher = pMatcher;
      }

    public void setException(XPathException pEx){
      theException = pEx;
      }

    public HashMap<QName, XdmSequence> getStaticValues(){
      return theStaticValues;
      }

    /**
     * Unlike the selector capsule, this reads the static map without a null check, so a static map
     * must be supplied.
     */
    @Override
    public SequenceType getVariableType(QName pName){
      SequenceType type = theStaticMap.getVariableType(pName);
      if (type != null){
          theStaticValues.put(pName, theStaticMap.resolveVariable(pName, null));
          return type;
          }
      if (theVariableProvider != null) {
          VarOrOptionDeclaration decl = theVariableProvider.find(pName);
          if (decl != null) {
              if (!theValueSuppliers.contains(decl))
                  theValueSuppliers.add(decl);
              return decl.getType();
              }
          }
      return null;
      }

    /**
     * Before a matcher is set, or after a failed compile, the engine's default context is
     * returned.
     */
    public StaticXQueryContext getStaticContext(){
      return theMatcher == null ? theQueryContext : theMatcher.getStaticContext();
      }

    public Iterable<VarOrOptionDeclaration> getValueSuppliers(){
      return theValueSuppliers;
      }

    public int getNumberOfSuppliers(){
      return theValueSuppliers.size();
      }

    /**
     * Without a compiled matcher the pattern is reported as not depending on the context item.
     */
    public boolean dependsOnContextItem(){
      return theMatcher != null ? theMatcher.dependsOnContextItem() : false;
      }

    public XPathMatcher getMatcher(){
      return theMatcher;
      }

    public String getExpression(){
      return theExpression;
      }

    public boolean hasException(){
      return theException != null;
      }

    public XPathException getException(){
      return theException;
      }

    public XProcEventSourcePosition getPosition(){
      return thePosition;
      }
    }

    /**
     * Adds XProc-specific data to the dynamic context of one evaluation: the iteration position
     * and size, the configuration and step lookup.
     */
    public class ContextAugmenter implements DynamicContextAugmenter {

        private final int iterationPosition;
    private final int iterationSize;
    private final VisibleStepResolver theStepResolver;
    private final XProcConfiguration theConfiguration;
    private final boolean isStaticAnalysis;

    /**
     * pStaticResolving is stored and forwarded on every step lookup, telling the resolver whether
     * this is static analysis.
     */
    public ContextAugmenter(int pPosition, int pSize, VisibleStepResolver pStepResolver, XProcConfiguration pConfig, boolean pStaticResolving) {
        iterationPosition = pPosition;
        iterationSize = pSize;
        theStepResolver = pStepResolver;
        theConfiguration = pConfig;
        isStaticAnalysis = pStaticResolving;
        }

    public int getIterationPosition() {
        return iterationPosition;
        }

    public int getIterationSize() {
        return iterationSize;
        }

    public XProcConfiguration getConfiguration() {
        return theConfiguration;
        }

        /**
         * With no step resolver every step reference is treated as not visible and null is
         * returned.
         */
        public XProcStepHolders isVisibleStep(QName pStepReference) {
        if (theStepResolver == null)
            return null;
        else
            return theStepResolver.isVisibleStep(pStepReference, isStaticAnalysis);
        }
    }
}
