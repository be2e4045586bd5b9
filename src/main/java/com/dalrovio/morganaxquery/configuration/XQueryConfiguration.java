package com.dalrovio.morganaxquery.configuration;

import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_dayTimeDuration;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ValueList;
import com.dalrovio.morganaxpath.functions.FunctionResolver;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.standard.StandardNodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XQueryModule;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * XQueryConfiguration - configuration environment.
 * This class is the central configuration center for a XQueryEngine.
 */
public class XQueryConfiguration {

    // Defaults. XPath 4.0 is supported
    public final static float DEFAULT_XPATH_VERSION = 3.1f;
    public final static float DEFAULT_XQUERY_VERSION = 1.0f;
    public final static String DEFAULT_LANGUAGE = "en";
    public final static String DEFAULT_CALENDAR = "AD";
    public final static String DEFAULT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
    public final static String UCA_COLLATION_URI = "http://www.w3.org/2013/collation/UCA";

    // Predefined decimalformats. The 'default' decimalformat which is used
    // by the format-xxx functions.
    public final static DecimalFormatProvider StandardDecimalFormat = new DecimalFormatProvider() {
        @Override
        public int getDecimalSeparator() { return '.'; }
        @Override
        public int getExponentSeparator() { return 'e'; }
        @Override
        public int getGroupingSeparator() { return ','; }
        @Override
        public int getPercent() { return '%'; }
        @Override
        public int getPermille() { return 8240; } // Unicode for per mille is dec 8240
        @Override
        public int getZeroDigit() { return '0'; }
        @Override
        public int getDigitSign() { return '#'; }
        @Override
        public int getPatternSeparator() { return ';'; }
        @Override
        public String getInfinity() { return "Infinity"; }
        @Override
        public String getNaN() { return "NaN"; }
        @Override
        public int getMinusSign() { return '-'; };
    };

    // Implicit timezone - Time zone use is set up upon configuration initialisation (this is NOT dynamically changed afterwards
    // unless you set it yourself, in which case you are responsible for setting the timezone correctly (e.g., daylight
    // savings).
    private XS_dayTimeDuration theImplicitTimezone = makeImplicitTimezone();

    private final static XS_dayTimeDuration makeImplicitTimezone() {
        TimeZone theTimeZone = java.util.TimeZone.getDefault();
        // The offset is computed once, when the configuration is built. It is the zone's offset at
        // that moment, including the DST amount only when DST applies. For example, a raw offset
        // of 3600000 ms gives 7200000 ms, two hours, only while a saving of 3600000 ms is in effect.
        return XS_dayTimeDuration.newInstance(theTimeZone.getOffset(System.currentTimeMillis()));
    }

    /**
     * Base collation for 'http://www.w3.org/2005/xpath-functions/collation/codepoint' only
     *
     */
    public final static CodePointCollation CodePointCollation = new CodePointCollation();

    // Resolvers that are not supplied (e.g., a VariableResolver and a
    // NamespaceResolver) fall back to a 'dummy' class that resolves nothing.

    private final DummyResolver dummyResolver = new DummyResolver();
    // Module support
    private final ArrayList<XQueryModule> theModules;

    // Named decimal formats are global in the prolog
    private final HashMap<QName, DecimalFormatProvider> theDecimalFormats;

    /**
     * Constructor for custom message listener
     * 
     * @param theListener MessageListener for all messages needed and from the engine
     */
    public XQueryConfiguration(MessageListener theListener) {
        theModules = new ArrayList<>();
        theDecimalFormats = new HashMap<>();
        // The listener may be null. The dummy resolver then drops its warnings.
        theMessageListener = theListener;
    }

    /**
     * Default constructor
     * 
     */
    public XQueryConfiguration() {
        // No listener, so dummy-resolver warnings are not reported anywhere.
        this(null);
    }

    /**
     * Returns the MessageListener
     * 
     * @return MessageListener class available from the configuration
     */
    public MessageListener getMessageListener() {
        return this.theMessageListener;
    }

    /*
     * The resolvers
     */
    // Documents and collections are resolved by the same standard resolver
    // unless replaced.
    private DocumentURIResolver theDocumentURIResolver = new StandardURIResolver();
    /**
     * The collection resolver starts as the same object as the document resolver. Replacing one
     * later through its setter leaves the other unchanged.
     */
    private CollectionURIResolver theCollectionURIResolver = (CollectionURIResolver) theDocumentURIResolver;
    private ErrorListener theErrorListener = new StandardErrorListener();
    private FunctionResolver theFunctionResolver = dummyResolver;
    private NamespaceResolver theNamespaceResolver = dummyResolver;
    private ModuleURIResolver theModuleURIResolver = dummyResolver;
    private ItemTypeResolver theItemTypeResolver = dummyResolver;
    private NodeModel theNodeModel = new StandardNodeModel();
    /**
     * Unlike the other resolvers this starts as null, so its getter returns null until a provider
     * is set. Setting null installs the dummy instead.
     */
    private VariableDeclarationProvider variableDeclarationProvider = null;
    /**
     * The text resolver is a separate StandardURIResolver instance, not shared with the document
     * resolver.
     */
    private TextURIResolver theTextURIResolver = new StandardURIResolver();
    private String theDefaultCollation = DEFAULT_COLLATION_URI;
    private XdmSequence theDefaultURICollection = null;
    private final MessageListener theMessageListener;

    // Multiple collections ...
    private HashMap<URI, XdmSequence> theURICollections = new HashMap<>();

    // The 'default' decimalformat is the 'undefined' decimal format. It has
    // nothing to do with the
    // named decimal formats.
    private DecimalFormatProvider theUnnamedDecimalFormat = XQueryConfiguration.StandardDecimalFormat;

    private CollationURIResolver theCollationURIResolver = new StandardCollationURIResolver();

    // Should we be dumping detailed info regarding internal
    // tokenizing / parsers / etc?
    private boolean dumpMode = false;

    // Tracer instance
    private Tracer theTracer = null;

    // By default XPath 3.1 is used.
    private float theXPathVersion = DEFAULT_XPATH_VERSION;
    // XQueryVersion is kept separately
    private float theXQueryVersion = DEFAULT_XQUERY_VERSION;

    // Whether XPath whitespace is normalized
    private boolean normalizeXPathWhitespace = false;

    // Default language and calendar. Defaults to 'en' and 'AD' unless changed
    private String theDefaultLanguage = "en";
    private String theDefaultCalendar = "AD";

    /**
     * Add a module-declaration
     * 
     * @param theModule XQueryModule to add
     */
    public void addModule(XQueryModule theModule) {
        // Membership uses equals, so adding a module that is already present does nothing.
        if (!this.theModules.contains(theModule)) {
            this.theModules.add(theModule);
        }
    }

    /**
     * Add a module-declaration
     * 
     * @param theModules List of XQueryModule instances to add
     */
    private void addModules(List<XQueryModule> theModules) {
        for (XQueryModule module : theModules) {
            this.addModule(module);
        }
    }

    /**
     * Remove a module-declaration
     * 
     * @param theModule XQueryModule to remove
     */
    public void removeModule(XQueryModule theModule) {
        // Remove module if present
        if (this.theModules.contains(theModule)) {
            // Only the first equal element is removed.
            this.theModules.remove(theModule);
        }
    }

    public void setDefaultLanguage(String theLang) {
        if (theLang != null && theLang.trim().length() != 0) {
            // Null or blank input is ignored. Otherwise the value is trimmed and lowercased, e.g.
            // " EN " becomes "en".
            this.theDefaultLanguage = theLang.trim().toLowerCase();
        }
    }

    // Sets the implicit timezone; on failure the system default is restored
    // and the error is rethrown.
    public void setImplicitTimezone(String theTimezone) throws XPathException {
        // On a parse failure the timezone is reset to the system default, not to the previous
        // value, and then the error is rethrown.
        try {
            this.theImplicitTimezone = XS_dayTimeDuration.newInstance(new XS_String(theTimezone));
        } catch (XPathException e) {
            theImplicitTimezone = makeImplicitTimezone();
            throw e;
        }
    }

    public void setNodeModel(NodeModel theNodeModel) {
        if (theNodeModel != null) {
            this.theNodeModel = theNodeModel;
        }
    }

    public void setCollationURIResolver(CollationURIResolver theCollationURIResolver) {
        // Null is ignored and the current resolver is kept. The same holds for the other resolver
        // setters below, apart from the namespace resolver and the variable provider.
        if (theCollationURIResolver != null) {
            this.theCollationURIResolver = theCollationURIResolver;
        }
    }

    public void setDecimalFormat(DecimalFormatProvider theFormat) {
        if (theFormat != null) {
            theUnnamedDecimalFormat = theFormat;
        }
    }

    public void setDecimalFormat(QName theName, DecimalFormatProvider theFormat) {
        if (theName != null && theFormat != null) {
            theDecimalFormats.put(theName, theFormat);
        }
    }

    public void setDefaultCollation(String theCollation) {
        if (theCollation != null) {
            theDefaultCollation = theCollation;
        }
    }

    public void setDefaultURICollection(URI[] theCollection) {
        // A null or empty array clears the default collection. If every URI fails conversion, the
        // result is an empty sequence, not null.
        if (theCollection != null && theCollection.length != 0) {
            theDefaultURICollection = makeURISequence(theCollection);
        } else {
            // Delete whatever we have globally
            theDefaultURICollection = null;
        }
    }

    /**
     * Set a DocumentURIResolver which resolves locations to sources.
     * 
     * Default is 'standard' handling done in StandardURIResolver.
     * 
     * @param theDocumentURIResolver the resolver to use; null is ignored
     */
    public void setDocumentURIResolver(DocumentURIResolver theDocumentURIResolver) {
        if (theDocumentURIResolver != null) {
            this.theDocumentURIResolver = theDocumentURIResolver;
        }
    }

    /**
     * Set a CollectionURIResolver which resolve URIs to e.g., directories.
     * 
     * The default is the same resolver as the default DocumentURIResolver.
     * 
     * @param theCollectionURIResolver the resolver to use; null is ignored
     */
    public void setCollectionURIResolver(CollectionURIResolver theCollectionURIResolver) {
        if (theCollectionURIResolver != null) {
            this.theCollectionURIResolver = theCollectionURIResolver;
        }
    }

    public void setDumpMode(boolean setting) {
        this.dumpMode = setting;
    }

    public void setErrorListener(ErrorListener theErrorListener) {
        if (theErrorListener != null) {
            this.theErrorListener = theErrorListener;
        }
    }

    public void setFunctionResolver(FunctionResolver theResolver) {
        if (theResolver != null) {
            this.theFunctionResolver = theResolver;
        }
    }

    public void setModuleURIResolver(ModuleURIResolver theResolver) {
        if (theResolver != null) {
            this.theModuleURIResolver = theResolver;
        }
    }

    public void setItemTypeResolver(ItemTypeResolver theResolver) {
        if (theResolver != null) {
            this.theItemTypeResolver = theResolver;
        }
    }

    /**
     * Unlike most setters, null does not keep the old value here but restores the dummy, so a
     * namespace resolver is always present.
     */
    public void setNamespaceResolver(NamespaceResolver theResolver) {
        if (theResolver != null) {
            this.theNamespaceResolver = theResolver;
        } else {
            // We always need a resolver.
            theNamespaceResolver = this.dummyResolver;
        }
    }

    public void setTextURIResolver(TextURIResolver theResolver) {
        if (theResolver != null) {
            this.theTextURIResolver = theResolver;
        }
    }

    /**
     * Any running tracer is closed first, even when the same tracer is set again. Passing null
     * closes the old one and leaves no tracer.
     */
    public void setTracer(Tracer theTracer) {
        // IF there is a Tracer running already we close() it before placing a
        // new Tracer
        if (this.theTracer != null)
            this.theTracer.close();
        this.theTracer = theTracer;
    }

    public void setURICollection(URI theURI, URI[] theCollection) {
        if (theURI != null) {
            // A null URI is ignored. A null or empty array removes the entry for that URI.
            if (theCollection == null || theCollection.length == 0) {
                theURICollections.remove(theURI);
            } else {
                theURICollections.put(theURI, makeURISequence(theCollection));
            }
        }
    }

    /**
     * Null installs the dummy, so after any call to this setter the provider is non-null.
     */
    public void setVariableDeclarationProvider(VariableDeclarationProvider theProvider) {
        if (theProvider != null) {
            this.variableDeclarationProvider = theProvider;
        } else {
            // We always need a new resolver.
            this.variableDeclarationProvider = this.dummyResolver;
        }
    }

    public void setXPathNormalizeWhitespace(boolean setting) {
        this.normalizeXPathWhitespace = setting;
    }

    public void setXPathVersion(float theVersion) {
        if (isSupportedXPathVersion(theVersion)) {
            this.theXPathVersion = theVersion;
        }
    }

    /**
     * An unsupported version is ignored, and the XPath version is then left unchanged as well.
     */
    public void setXQueryVersion(float theVersion) {
        if (isSupportedXQueryVersion(theVersion)) {
            theXQueryVersion = theVersion;
            // For XQuery 1.0 the related XPath is 2.0. For later XQueries the
            // XPath version is the same
            if (this.theXQueryVersion == XQueryConfiguration.DEFAULT_XQUERY_VERSION) {
                this.setXPathVersion(2.0f);
            } else {
                this.setXPathVersion(theVersion);
            }
        }
    }

    /**
     * Getters
     */
    public XS_dayTimeDuration getImplicitTimezone() {
        return this.theImplicitTimezone;
    }

    public NodeModel getNodeModel() {
        return this.theNodeModel;
    }

    public CollationURIResolver getCollationURIResolver() {
        return this.theCollationURIResolver;
    }

    public boolean getCompatibilityMode() {
        // Compatibility mode holds only while the XPath version is exactly 1.0.
        return (this.theXPathVersion == 1.0f);
    }

    public DecimalFormatProvider getDecimalFormat() {
        // Never null, since the setter ignores null and the field starts with the standard format.
        return this.theUnnamedDecimalFormat;
    }

    public DecimalFormatProvider getDecimalFormat(QName theName) {
        // Returns null when no format is registered under the name.
        return theDecimalFormats.get(theName);
    }

    public String getDefaultCollation() {
        return this.theDefaultCollation;
    }

    public String getDefaultCalendar() {
        return this.theDefaultCalendar;
    }

    public String getDefaultLanguage() {
        return this.theDefaultLanguage;
    }

    /**
     * Returns the DocumentURIResolver.
     * 
     * @return implementation of DocumentURIResolver.
     */
    public DocumentURIResolver getDocumentURIResolver() {
        return this.theDocumentURIResolver;
    }

    /**
     * Returns the CollectionURIResolver
     * 
     * @return implementation of CollectionURIResolver.
     */
    public CollectionURIResolver getCollectionURIResolver() {
        return this.theCollectionURIResolver;
    }

    /**
     * Returns the dump mode
     * 
     * @return boolean
     */
    public boolean getDumpMode() {
        return this.dumpMode;
    }

    /**
     * Returns the ErrorListener
     * 
     * @return ErrorListener implementation
     */
    public ErrorListener getErrorListener() {
        return this.theErrorListener;
    }

    public FunctionResolver getFunctionResolver() {
        return this.theFunctionResolver;
    }

    public List<XQueryModule> getDeclaredModules() {
        // This returns the live list, so changes made by callers affect this configuration.
        return this.theModules;
    }

    public ModuleURIResolver getModuleURIResolver() {
        return this.theModuleURIResolver;
    }

    public ItemTypeResolver getItemTypeResolver() {
        return this.theItemTypeResolver;
    }

    public NamespaceResolver getNamespaceResolver() {
        return this.theNamespaceResolver;
    }

    public TextURIResolver getTextURIResolver() {
        return this.theTextURIResolver;
    }

    public Tracer getTracer() {
        return theTracer;
    }

    public XdmSequence getURICollection(URI theURI) {
        // A null URI selects the default collection. An unknown URI returns null.
        if (theURI == null) {
            return theDefaultURICollection;
        } else {
            return theURICollections.get(theURI);
        }
    }

    public VariableDeclarationProvider getVariableDeclarationProvider() {
        return this.variableDeclarationProvider;
    }

    public boolean getXPathNormalizeWhitespace() {
        return this.normalizeXPathWhitespace;
    }

    public float getXPathVersion() {
        return this.theXPathVersion;
    }

    public float getXQueryVersion() {
        return this.theXQueryVersion;
    }

    /**
     * isSupportedXPathVersion
     * 
     * @param theVersion float
     * @return boolean true if the supplied XPath version is supported by this
     *         engine.
     */
    public boolean isSupportedXPathVersion(float theVersion) {
        // These are exact float comparisons, so only these literal values pass. Any other value
        // makes the setter a no-op.
        if (theVersion == 1.0f ||
                theVersion == 2.0f ||
                theVersion == 3.0f ||
                theVersion == 3.1f ||
                theVersion == 4.0f) {
            return true;
        }
        return false;
    }

    /**
     * isSupportedXQueryVersion
     * 
     * @param theVersion float
     * @return boolean true if the supplied XQuery version is supported by this
     *         engine.
     */
    public boolean isSupportedXQueryVersion(float theVersion) {
        if (theVersion == 1.0f ||
                theVersion == 3.0f ||
                theVersion == 3.1f) {
            return true;
        }
        return false;
    }

    public XQueryConfiguration copy() {

        // Resolvers that are still this instance's dummy are passed on as they are. The copy then
        // holds this configuration's DummyResolver rather than its own.
        XQueryConfiguration theConfiguration = new XQueryConfiguration(this.theMessageListener);

        theConfiguration.setDocumentURIResolver(this.getDocumentURIResolver());
        theConfiguration.setCollectionURIResolver(this.getCollectionURIResolver());
        theConfiguration.setErrorListener(this.getErrorListener());
        theConfiguration.setNamespaceResolver(this.getNamespaceResolver());
        // If this configuration never had a provider, passing null here gives the copy the dummy.
        // The copy then differs from a fresh configuration, which holds null.
        theConfiguration.setVariableDeclarationProvider(this.getVariableDeclarationProvider());
        theConfiguration.setFunctionResolver(this.getFunctionResolver());
        theConfiguration.setDumpMode(this.getDumpMode());
        theConfiguration.setNodeModel(this.getNodeModel());
        theConfiguration.setCollationURIResolver(this.getCollationURIResolver());
        theConfiguration.setModuleURIResolver(this.getModuleURIResolver());
        // XQuery is set before XPath on purpose. Setting the XQuery version also changes the XPath
        // version, and the next line then restores the source's own XPath version.
        theConfiguration.setXQueryVersion(this.getXQueryVersion());
        theConfiguration.setXPathVersion(this.getXPathVersion());
        theConfiguration.setXPathNormalizeWhitespace(this.getXPathNormalizeWhitespace());
        // Modules go through addModule, so duplicates are skipped. The copy gets its own list, but
        // the module objects are shared.
        theConfiguration.addModules(this.getDeclaredModules());
        theConfiguration.setTextURIResolver(this.getTextURIResolver());
        theConfiguration.setDecimalFormat(this.getDecimalFormat());
        theConfiguration.setXPathNormalizeWhitespace(this.getXPathNormalizeWhitespace());
        theConfiguration.setDefaultLanguage(this.getDefaultLanguage());
        theConfiguration.setItemTypeResolver(this.getItemTypeResolver());
        theConfiguration.setDefaultCollation(this.getDefaultCollation());
        try {
            // The timezone travels as its string value. If that fails, setImplicitTimezone has
            // already put the system default into the copy, and the error is dropped here.
            theConfiguration.setImplicitTimezone(this.getImplicitTimezone().getStringValue());
        } catch (XPathException e) {
            // Do nothing
        }

        // Both branches end with the copy referring to the same sequence object as this
        // configuration.
        if (theDefaultURICollection == null) {
            theConfiguration.theDefaultURICollection = null;
        } else {
            theConfiguration.theDefaultURICollection = this.theDefaultURICollection;
        }
        // The map is the copy's own, but each collection sequence is shared with this
        // configuration.
        for (URI theURI : theURICollections.keySet()) {
            theConfiguration.theURICollections.put(theURI, theURICollections.get(theURI));
        }

        // Named formats are copied into the copy's own map, so later additions on either side stay
        // separate.
        for (QName theName : this.theDecimalFormats.keySet()) {
            theConfiguration.setDecimalFormat(theName, this.theDecimalFormats.get(theName));
        }

        return theConfiguration;
    }

    // Wraps the URIs as xs:anyURI values; URIs that fail are skipped.
    private XdmSequence makeURISequence(URI[] theCollection) {
        ValueList theURIs = new ValueList();
        // Make AnyURIs and add the sequence to the collection
        for (URI theURI : theCollection) {
            try {
                // URIs that cannot become xs:anyURI are skipped, so the sequence may be shorter
                // than the array.
                theURIs.add(new XS_AnyURI(theURI));
            } catch (Exception e) {
                // Do nothing
            }
        }
        return XdmSequence.wrap(theURIs);
    }

    /*
     * The Dummy Resolver used in cases where a resolver is 'required' but none
     * is available/supplied.
     */
    private class DummyResolver implements VariableDeclarationProvider, NamespaceResolver, FunctionResolver, ModuleURIResolver, ItemTypeResolver {

        private void writeInfo(String theInfoText) {
            // The listener is optional, so warnings are written only when one was supplied.
            if (theMessageListener != null) {
                theMessageListener.writeMessage(theInfoText);
            }
        }

        @Override
        public String getNamespaceForPrefix(String thePrefix) {
            this.writeInfo("Warning: Using dummy NamespaceResolver which resolves NOTHING! Set your own resolver!");
            // A null return means the prefix could not be resolved. Every dummy method returns
            // null after writing its warning.
            return null;
        }

        @Override
        public SequenceType getVariableType(QName theVariable) {
            this.writeInfo("Warning: Using dummy VariableResolver which resolves NOTHING! Set your own resolver!");
            return null;
        }

        @Override
        public XPathFunction getFunction(QName theFunction, int theArity) {
            this.writeInfo("Warning: Using dummy FunctionResolver which resolves NOTHING! Set your own resolver!");
            return null;
        }

        @Override
        public List<StreamSource> resolveModule(String moduleNamespace, List<String> locations, String locationHint) {
            this.writeInfo("Warning: Using dummy ModuleURIResolver which resolves NOTHING! Set your own resolver!");
            return null;
        }

        @Override
        public SequenceType resolveItemType(QName theType) {
            this.writeInfo("Warning: Using dummy ItemTypeResolver which resolved NOTHING! Set your own resolver!");
            return null;
        }

    }
}
