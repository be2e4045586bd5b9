/*
 * Holds the settings that drive pipeline compilation and running (flags, output streams, connector
 * class names, catalogs, media type mappings, static option values and a free-form property map)
 * and hands out the connectors and helpers built from them. Settings arrive by two routes that
 * meet in setOption: an XML configuration file read by the constructor, and command-line strings
 * passed to setCLIOption. Each recognised name calls a setter. Every configuration file element,
 * and each unknown command-line option that has a value, is also stored in the property map.
 * Instances come from newConfiguration, which prefers an extended-edition subclass loaded by name.
 * XSLT, XQuery and invisible XML connectors are created lazily by reflection and cached,
 * validation adapters are built fresh on each request, and copy forks a configuration that shares
 * most objects with its parent.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.mopl.steps.StartupHook;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.nodes.standard.StandardNodeModel;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.CompilationContext;
import com.dalrovio.morganaxproc3.compiler.Graph;
import com.dalrovio.morganaxproc3.compiler.StepDeclaration;
import com.dalrovio.morganaxproc3.compiler.XProcLexerException;
import com.dalrovio.morganaxproc3.compiler.XProcParser;
import com.dalrovio.morganaxproc3.connectors.CompressorEngine;
import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XSLTConnector;
import com.dalrovio.morganaxproc3.filesystem.XProcFilesystem;
import com.dalrovio.morganaxproc3.functions.P_SystemProperty;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxproc3.functions.StandardXProcFunctionLibrary;
import com.dalrovio.morganaxproc3.functions.XProcFunctionLibraryManager;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.XProcStepLibraryManager;
import com.dalrovio.morganaxproc3.steplibraries.invisible_xml.InvisibleXMLConnector;
import com.dalrovio.morganaxproc3.tools.StandardCompressorEngine;
import com.dalrovio.morganaxproc3.validation.JsonSchemaValidationAdapter;
import com.dalrovio.morganaxproc3.validation.XMLValidationAdapter;
import com.dalrovio.morganaxproc3.validation.support.JingValidator;
import com.dalrovio.morganaxproc3.validation.support.NetworkNTAdapterForJsonValidation;
import com.dalrovio.morganaxproc3.validation.support.XMLSchemaValidator;
import com.dalrovio.morganaxproc3.xslt.jaxpconnector.JAXPXSLTConnector;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XProcConfiguration {
	
	/**
	 * Used only by setTripleOption to turn the name in "-static:name=value" into a QName; one
	 * instance, in XPath select mode, is shared by every configuration.
	 */
	private static final StaticXQueryContext StaticContext = new StaticXQueryContext(new XQueryConfiguration(), CompilerCommons.CompilerMode.XPATH_SELECT_MODE);    
    static {
    	// Runs once when the class loads, before any instance can reach setTripleOption, so option
    	// names are always resolved under XPath 3.1 rules.
    	StaticContext.getConfiguration().setXPathVersion(3.1f);
    }
	
    /**
     * One node model instance is the starting value for every configuration; copy then passes the
     * parent's model on to the fork.
     */
    private static final NodeModel TheDefaultNodeModel = new StandardNodeModel();
    
    /**
     * Same as newConfiguration(URI) with no file, so no configuration document is read; copy
     * relies on this to start a fork from defaults.
     */
    protected static XProcConfiguration newConfiguration() {
    	return newConfiguration(null);
    }
    
    /**
     * Tries the extended-edition subclass first and falls back to this class. Any exception,
     * including the subclass being absent from the class path or lacking a URI constructor, leads
     * to the fallback, so callers never see the reflection failure. In both cases the same URI
     * reaches the constructor that reads the file.
     */
    protected static XProcConfiguration newConfiguration(URI theConfigurationFile) {
    	try {
    		return makeConfiguration("com.dalrovio.morganaxproc3.extendededition.XProcConfigurationEE", theConfigurationFile);
		} catch (Exception e) {
			return new XProcConfiguration(theConfigurationFile);
		}
    }
    
    private static final XProcConfiguration makeConfiguration(String className, URI theConfigurationFile) throws Exception {
        // Loads through this class's own class loader, looks up the public constructor taking one
        // URI and invokes it; a class that does not extend XProcConfiguration fails the cast,
        // which newConfiguration also catches.
        return (XProcConfiguration)XProcConfiguration.class.getClassLoader().loadClass(className).getConstructor(URI.class).newInstance(theConfigurationFile);
    }

    /**
     * These flags start false and change only through their setters; copy carries every one of
     * them, and theMoPLMode, over to a fork.
     */
    private boolean theDebugMode = false;
    private boolean noThreads = false;
    private boolean theDumpMoPLMode = false;
    private boolean theRunSilentlyFlag = false;
    private boolean theDumpBinaryFlag = false;
    private boolean theSplitSequenceFlag = false;
    private boolean theNoRunMode = false;
    private boolean theIndentErrorsMode = false;
    /**
     * Null means the mode is chosen from the running Java version by getMoPLMode; setMoPLMode
     * stores it trimmed and lower-cased.
     */
    private String theMoPLMode = null;
    private boolean doLazyEvaluation = false;
        
    /**
     * Built with this instance before the constructor body runs. It is only the starting value of
     * theFileSystem; a fork made by copy switches to its parent's file system instead.
     */
    private final XProcFilesystem theDefaultFilesystem = new XProcFilesystem(this);
    private final CompressorEngine theCompressorEngine = new StandardCompressorEngine();
    /**
     * Final and created per instance, so copy cannot hand it over: a fork keeps the map its own
     * constructor made, not the parent's static option values.
     */
    private final StaticOptionValueMap theStaticOptionValues;
    
    /**
     * Shared by reference with forks, like the step libraries below.
     */
    private NodeModel theNodeModel              = TheDefaultNodeModel;    
    private XProcStepLibraryManager theVisibleLibraries    = new XProcStepLibraryManager();
    /**
     * Still null while the constructor reads the configuration file, so code reached from
     * setConfiguration must not rely on it.
     */
    private XProcFunctionLibraryManager theVisibleFunctions = null;
    
    
    /**
     * Media type mappings from the configuration file and catalogs are written into whatever
     * object this refers to, so configurations that share it through copy share those settings.
     */
    private XProcFilesystem theFileSystem       = theDefaultFilesystem;
        
    private boolean shouldCreatePathes          = false;
    /**
     * Null means no graph dump; the graph option sets it to standard output, to a file stream, or
     * back to null.
     */
    private PrintStream graphDumpStream         = null;
    
    /**
     * Expected to hold exactly two numbers; getMetrics substitutes {1, 0} when it is null or has
     * another length.
     */
    private int[] theMetrics         			= null;   

    /**
     * An array because a jaxp connector name carries extra colon-separated parts after the class
     * name; element 0 is the connector class name in every case.
     */
    private static final String[] DefaultXSLTConnectorClass          = new String[]{"com.dalrovio.morganaxproc3.saxon10connector.Saxon10XSLTConnector"};
    private static final String DefaultXQueryConnectorClass          = "com.dalrovio.morganaxproc3.saxon10connector.Saxon10XQueryConnector";
    private static final String DefaultSchematronConnectorClass      = "com.dalrovio.morganaxproc3.validation.support.SchXSLTAdapterForSchematron";
    private static final String DefaultXMLSchemaConnectorClass       = "com.dalrovio.morganaxproc3.validation.support.XMLSchemaValidator";
    
    /**
     * copy shares this array with the fork. setXSLTConnector always assigns a new array rather
     * than writing into the current one, so a later change on either side does not reach the
     * other.
     */
    private String[] XSLTConnectorClass  = DefaultXSLTConnectorClass;
    private String XQueryConnectorClass  = DefaultXQueryConnectorClass;
    
    private String SchematronConnectorClass = DefaultSchematronConnectorClass;
    private String XMLSchemaConnectorClass = DefaultXMLSchemaConnectorClass;
    
    /**
     * Null means no invisible XML connector is configured, and getInvisibleXMLConnector then
     * returns null.
     */
    private String theInvisibleXMLConnectorClass = null;
    
    /**
     * The path is a file URI string used as a template by receiveWarning, which opens
     * theWarningRecorder lazily on the first warning. Both are public and passed to forks by
     * reference, so a fork writes into the same open stream.
     */
    public String theWarningRecorderPath = null;
    public PrintStream theWarningRecorder = null;
    /**
     * Handed to XMLSchemaValidator instances as the schema factory class; setSchemaFactoryImpl
     * ignores blank input, so once set it cannot be emptied through the options.
     */
    private String SchemaFactoryImpl = "";
    
    /**
     * Cached connectors; each getter replaces its cache when the cached connector does not support
     * the requested version.
     */
    private XSLTConnector theXSLTConnector                  = null;
    private XQueryConnector theXQueryConnector              = null;
    private InvisibleXMLConnector theInvisibleXMLConnector  = null;    
        
    /**
     * Applied to a connector after it is created; the path options resolve these against the
     * configuration file's directory or the base given to setCLIOption.
     */
    private URI theXSLTConfiguration                = null;
    private URI theXQueryConfiguration              = null;
    private URI theLicenceFileURI   = null;
 
    /**
     * Messages go to standard error and errors to standard output by default. The messages option
     * can set this to null ("off"), which readers such as getTimeoutHook must handle.
     */
    private PrintStream theMessageStream        = System.err;
    private PrintStream theErrorStream        = System.out;
    
    /**
     * Only ever switched on, by the no-timestamps option through setNoTimestamps.
     */
    private boolean noTimestamps       = false;
        
    /**
     * Returned by getEpisode and published in getPropertyMap under the episode property name;
     * copy(String) replaces it for a fork.
     */
    private String theEpisode = "unknown-episode";
    private URI theExportURI = null;
    private String XSLTMessagePrefix = "[XSLT Message] ";
    
    /**
     * Keys are EQName strings "Q{namespace}local". Values are XS_String when they come from a
     * configuration file and plain String when they come from an unknown command-line option, so
     * getProperty callers must handle both types.
     */
    private final HashMap<String, Object> thePropertyMap = new HashMap<String, Object>();
    
    /**
     * Keys in the same EQName form that setConfiguration builds, so getProperty with one of them
     * returns the value of a matching element in the configuration file, or of a matching
     * "-name=value" command-line option.
     */
    public static final String Path_To_ISO_Skeleton_Schematron_1_Prop = "Q{http://www.xml-project.com/morganaxproc}path_to_iso_skeleton_schematron_1";
    public static final String Path_To_ISO_Skeleton_Schematron_2_Prop = "Q{http://www.xml-project.com/morganaxproc}path_to_iso_skeleton_schematron_2";
    public static final String Path_To_SchXSLT_1_Prop = "Q{http://www.xml-project.com/morganaxproc}path_to_SchXSLT_1";
    public static final String Path_To_SchXSLT_2_Prop = "Q{http://www.xml-project.com/morganaxproc}path_to_SchXSLT_2";
    public static final String Path_To_SchXSLT2_Transpiler_Prop = "Q{http://www.xml-project.com/morganaxproc}path_to_SchXSLT2_transpiler";
        
    /**
     * No-namespace attribute names read from each map element inside a mediatype-mapping element.
     */
    private static final XS_QName ExtensionAtt = new XS_QName(new QName("file-extension"));
    private static final XS_QName MediaAtt     = new XS_QName(new QName("media-type"));
    
    /**
     * Option names recognised by setOption, both as local names of configuration file elements and
     * as "-name" or "-name=value" on the command line.
     */
    private static final String CMD_Static           = "static";
    private static final String CMD_Statics          = "statics";
    private static final String CMD_Debug            = "debug";
    private static final String CMD_NoRun            = "no-run";
    private static final String CMD_Silent           = "silent";
    private static final String CMD_DumpBinary       = "dump-binary";
    private static final String CMD_SplitFiles       = "split-sequence";
    private static final String CMD_ListMopl         = "mopl";
    private static final String CMD_Graph            = "graph";
    private static final String CMD_CP               = "cp";
    
    public static final String CMD_SchematronConnector     = "schematron-connector";
    
    public static final String CMD_SchemaConnector  = "schema-connector";
    
    public static final String CMD_SchemafactoryImpl     = "schemafactory-impl";
    private static final String CMD_XMLSchemaConnector  = "xml-schema-connector";
    public static final String CMD_XSLTConnector          = "xslt-connector";
    public static final String CMD_XQueryConnector      = "xquery-connector";
    public static final String CMD_InvisibleXMLConnector = "ixml-connector";
    private static final String CMD_LicenceFileURI       = "licence-file-uri";
    /**
     * Both spellings select the same licence-file setting.
     */
    private static final String CMD_LicenseFileURI       = "license-file-uri";
    private static final String CMD_XSLTConfig           = "xslt-config";
    private static final String CMD_XQueryConfig         = "xquery-config";
    private static final String CMD_Catalogs             = "catalogs";
    private static final String CMD_Messages             = "messages";
    private static final String CMD_ErrorStream          = "error-stream";
    private static final String CMD_Indent_Errors        = "indent-errors";
    private static final String CMD_MoPL_Mode            = "mopl-mode";
    private static final String CMD_noTimestamps         = "no-timestamps";
    private static final String CMD_noThreads            = "no-threads";
    private static final String CMD_Export               = "export";
    private static final String CMD_WarningRecorder      = "warning-recorder";
    private static final String CMD_XSLTMessagePrefix    = "xslt-message-prefix";
      
    /**
     * Field initialisers (node model, filesystem, defaults) have already run here, so
     * setConfiguration can build the document and register media type mappings. The static option
     * map is assigned before the file is read, since a statics entry fills it; the function library
     * is assigned only after the file has been read.
     */
    protected XProcConfiguration(URI theConfigurationFile) {
        this.theStaticOptionValues = new StaticOptionValueMap(this);
        if (theConfigurationFile != null) {
            setConfiguration(theConfigurationFile);
        }
        this.theVisibleFunctions = new StandardXProcFunctionLibrary(this);
    }
    
    protected void setEpisode(String theEpisode) {
        this.theEpisode = theEpisode;
    }
    
    public String getEpisode() {
        return this.theEpisode;
    }
    
    public String getXSLTMessagePrefix() {
        return this.XSLTMessagePrefix;
    }
    
    protected void setXSLTMessagePrefix(String prefix) {
        XSLTMessagePrefix = prefix;
    }
    
    public Serializer newSerializer(SerializerOptions options) {
        return new Serializer(options);
    }
    
    /**
     * Opens the recorder file on the first warning after a path is set, adding a timestamp TS in
     * the pattern uuuu-MM-dd-HH-mm-ss. A path ending in "/" gives "xproc-warnings-TS.txt" in that
     * directory, ".../w.txt" gives ".../w-TS.txt", and a path without a dot gets "-TS" appended.
     * If opening fails, the message is printed, this warning is dropped and the next warning tries
     * again. With no path set, warnings are discarded.
     */
    public void receiveWarning(String warning) {
        if ((this.theWarningRecorder==null) && (this.theWarningRecorderPath != null)) {
            String filename = "";
            String ts = DateTimeFormatter.ofPattern("uuuu-MM-dd-HH-mm-ss").format(LocalDateTime.now());
            if (this.theWarningRecorderPath.endsWith("/")) filename = this.theWarningRecorderPath + "xproc-warnings-" + ts + ".txt";
            else {
                int pos = this.theWarningRecorderPath.lastIndexOf(".");
                if (pos!=-1) {
                    String ext = this.theWarningRecorderPath.substring(pos);
                    filename = this.theWarningRecorderPath.substring(0, pos) + "-" + ts + ext;
                } else {
                    filename = this.theWarningRecorderPath + "-" + ts;
                }
            }
            try {
                // new File(URI) needs an absolute file URI, which the warning-recorder option
                // checks before it stores the path.
                File theWarningFile = new File(new URI(filename));
                // Missing parent directories are created so the stream can open; an existing file
                // of that name is truncated, because FileOutputStream does that by default.
                if (!theWarningFile.exists()&&(!theWarningFile.getParentFile().exists())) theWarningFile.getParentFile().mkdirs();
                // Autoflush is on, so each println reaches the file even if closeWarningRecorder
                // is never called.
                this.theWarningRecorder = new PrintStream(new FileOutputStream(theWarningFile), true, "UTF-8");
            } catch (IOException | URISyntaxException e) {
                System.err.println(e.getMessage());
            }
        }
        if (this.theWarningRecorder != null) {
            this.theWarningRecorder.println(warning);
        }
    }
    
    /**
     * Clears the field after closing, so a later warning opens a new timestamped file. copy hands
     * the same stream to forks, so closing through one instance closes it for every holder while
     * their fields still point at it.
     */
    public void closeWarningRecorder() {
        if (this.theWarningRecorder != null) {
            this.theWarningRecorder.flush();
            this.theWarningRecorder.close();
            this.theWarningRecorder = null;            
        }
    }
    
    public boolean doLazyEvaluation() {
        return this.doLazyEvaluation;
    }
    
    public void setLazyEvaluation(boolean doLazyEvaluation) {
        this.doLazyEvaluation = doLazyEvaluation;
    }
    
    /**
     * Reports on the message stream, or on standard error when messages are off, that timeouts are
     * not available here, and returns null, so callers get no hook.
     */
    public StartupHook getTimeoutHook(long timeout, String exceptionName) {
    	PrintStream out = getMessageStream();
    	if (out==null) out = System.err;
        out.print("Attribute @timeout not supported in this edition.");
        return null;
    }
    
    public DynamicXProcContext makeDynamicContext(StaticXQueryContext context) {
    	return new DynamicXProcContext(context, this);
    }
    
    public String getEdition() {
    	return "se";
    }
    
    /**
     * An explicit mode wins. Otherwise a version starting with "1.8" gives "quasar"; other
     * versions are cut at the first dot and parsed, so "17.0.2" gives 17 and "11" gives 11, both
     * "linear". A major below 11, such as "9.0.4", or text that does not parse, such as "21-ea",
     * ends in the exception.
     */
    public String getMoPLMode() throws XProcInterfaceException {
        if (theMoPLMode != null) return theMoPLMode;
        String version = System.getProperty("java.version");
        if (version.startsWith("1.8")) {
            return "quasar";
        } else {
            try {
            	String majorVersion = version;
            	int pos = majorVersion.indexOf(".");
            	if (pos!=-1) {
            		majorVersion = version.substring(0, pos);
            	}
                int major = Integer.parseInt(majorVersion);
                if (major>=11) {
                    return "linear";
                }
            } catch (Exception ignored) { }
            throw new XProcInterfaceException(null, "Unknown or unsupported java version: " + version);
        }
    }
    
    public void setMoPLMode(String moplMode) {
        // Null or blank resets to automatic selection from the Java version.
        if ((moplMode == null) || (moplMode.trim().length() == 0)) {
            this.theMoPLMode = null;
        } else {
            this.theMoPLMode = moplMode.trim().toLowerCase();
        }
    }
    
    public PrintStream getGraphDumpStream() {
        return this.graphDumpStream;
    }
        
    public void setLicenceFileURI(URI theLicenceFileURI) {
        this.theLicenceFileURI = theLicenceFileURI;
    }
    
    public URI getLicenceFileURI() {
        return this.theLicenceFileURI;
    }
    
    public void setErrorStream(String theErrorStreamDest) {
        this.theErrorStream = System.out;
        // Any value other than "std:err", compared case-insensitively after trimming, selects
        // standard output.
        if ("std:err".equals(theErrorStreamDest.toLowerCase().trim())) {
            this.theErrorStream = System.err;
        }        
    }
    
    /**
     * "std:out", "std:err" and "off" (case-insensitive, trimmed) select a console stream or none.
     * Anything else is resolved by P_Urify.urify against baseURIString and opened as a UTF-8
     * autoflushing file stream. Exceptions from resolving or opening propagate, and setOption
     * reports them.
     */
    public void setMessageStream(String theStreamDest, String baseURIString) throws URISyntaxException, XPathException, UnsupportedEncodingException, FileNotFoundException {
        if ("std:out".equals(theStreamDest.toLowerCase().trim())) {
            this.theMessageStream = System.out;
        } else if ("std:err".equals(theStreamDest.toLowerCase().trim())) {
            this.theMessageStream = System.err;            
        } else if ("off".equals(theStreamDest.toLowerCase().trim())) {
            this.theMessageStream = null;
        } else {
            URI theStreamLocation = new URI(P_Urify.urify(theStreamDest, baseURIString));
            this.theMessageStream = new PrintStream(new FileOutputStream(new File(theStreamLocation)), true, "UTF-8");
        }
    }
    
    public PrintStream getMessageStream() {
        return this.theMessageStream;
    }
    
    public PrintStream getErrorStream() {
        return this.theErrorStream;
    }
    
    public StaticOptionValueMap getStaticOptionValues() {
        return this.theStaticOptionValues;
    }
    
    public void setGraphDumpStream(PrintStream stream) {
        this.graphDumpStream = stream;
    }
    
    public Graph makeGraph() {
        return new Graph();
    }
    
    /**
     * Shared by reference with forks made by copy, so libraries added on one side are visible on
     * the other.
     */
    public XProcStepLibraryManager getVisibleStepsLibraries() {
        return this.theVisibleLibraries;
    };
        
    public XProcFunctionLibraryManager getVisibleFunctionsLibraries() {
        return this.theVisibleFunctions;
    }
    
    public NodeModel getNodeModel() {
        return this.theNodeModel;
    }
    
    public XProcFilesystem getFileSystem() {
        return this.theFileSystem;
    }
    
    public CompressorEngine getCompressorEngine() {
        return this.theCompressorEngine;
    }
    
    /**
     * Goes to standard output, not to the message stream, and is suppressed in silent mode; the
     * connector getters use it to announce each connector they create.
     */
    public void writeMessage(String message) {
        if (!this.shouldRunSilently()) System.out.println(message);
    }
    
    public boolean isDebugMode() {
        return this.theDebugMode;
    }
    
    public boolean shouldDumpMoPL() {
        return this.theDumpMoPLMode;
    }
    
    public void setDebugMode(boolean debugMode) {
        this.theDebugMode = debugMode;
    }
    
    public void setDumpMoPL(boolean dumpMoPLEnabled) {
        this.theDumpMoPLMode = dumpMoPLEnabled;
    }
    
    public void setNoRun(boolean noRun) { 
        this.theNoRunMode = noRun;
    }
    
    public boolean noRun() {
        return this.theNoRunMode;
    }
    
    public void setXSLTConfiguration(URI xsltConfiguration) {
        this.theXSLTConfiguration = xsltConfiguration;
    }
    
    public void setXQueryConfiguration(URI xqueryConfiguration) {
        this.theXQueryConfiguration = xqueryConfiguration;
    }
    
    public boolean shouldRunSilently() {
        return this.theRunSilentlyFlag;
    }
    
    public void setSilentRunMode(boolean silentRunMode) { 
        this.theRunSilentlyFlag = silentRunMode;
    }
    
    public boolean shouldDumpBinary() {
        return this.theDumpBinaryFlag;
    }
    
    public void setDumpBinaryFlag(boolean dumpBinary) { 
        this.theDumpBinaryFlag = dumpBinary;
    }
    
    public boolean shouldSplitSequence() {
        return this.theSplitSequenceFlag;
    }
    
    public void setSplitSequenceFlag(boolean splitSequence) { 
        this.theSplitSequenceFlag = splitSequence;
    }
    
    public void setIndentErrors(boolean indentErrors) { 
        this.theIndentErrorsMode = indentErrors;
    }
    
    public boolean indentErrors() {
        return this.theIndentErrorsMode;
    }
    
    public boolean noTimestamps() {
        return this.noTimestamps;
    }
    
    public void setNoTimestamps() {
        this.noTimestamps = true;
    }
    
    public void setNoThreads(boolean noThreads) {
        this.noThreads = noThreads;
    }
    
    public boolean noThreads() {
        return this.noThreads;
    }
    
    public URI getXSLTConfiguration() {
        return this.theXSLTConfiguration;
    }
    
    public URI getXQueryConfiguration() {
        return this.theXQueryConfiguration;
    }
    
    /**
     * The short names "xerces" and "saxon" (case-insensitive) expand to fixed factory class names;
     * any other text is taken as a class name, and null or blank leaves the current value.
     */
    public void setSchemaFactoryImpl(String impl) {
        if (impl != null && impl.trim().length()!=0) {
            if ("xerces".equals(impl.toLowerCase())) {
                this.SchemaFactoryImpl = "org.apache.xerces.jaxp.validation.XMLSchemaFactory";
            } else if ("saxon".equals(impl.toLowerCase())) {
                this.SchemaFactoryImpl = "com.saxonica.ee.jaxp.SchemaFactoryImpl";
            } else {
                this.SchemaFactoryImpl = impl;
            }            
        }
    }
    
    public void setWarningRecorder(String recorder) {
        this.theWarningRecorderPath = recorder;
    }
    
    public void setExportURI(URI exportURI) {
        this.theExportURI = exportURI;
    }
    
    public URI getExportURI() {
        return this.theExportURI;
    }
    
    /**
     * Delegates to the current file system, which forks share, so catalogs set here reach them
     * too.
     */
    public void setCatalogs(List<String> catalogs) {
        this.getFileSystem().setCatalogs(catalogs);
    }
    
    public boolean functionImportable(String functionName) {
    	return false;
    }
    
    public void setInvisibleXMLConnector(String className) {
        this.theInvisibleXMLConnectorClass = className;
    }
    
    /**
     * Creates the connector once through the configured class's no-argument constructor and caches
     * it; later calls return the cached one even after the class name changes. A class name ending
     * in MarkupBlitzConnector is refused on Java versions starting with "1.". When the class does
     * not implement InvisibleXMLConnector nothing is cached, so each call tries again. Any
     * Throwable, including linkage errors, is printed and yields null.
     */
    public synchronized InvisibleXMLConnector getInvisibleXMLConnector() {
        if (this.theInvisibleXMLConnector != null) return this.theInvisibleXMLConnector;
        try {
            if (theInvisibleXMLConnectorClass != null) {
                final String Version = System.getProperty("java.version");
                if (theInvisibleXMLConnectorClass.endsWith("MarkupBlitzConnector") && Version.startsWith("1.")) {
                    System.err.println("MarkupBlitzConnector for p:ixml does not support Java 8.\nPlease choose a later Java version or another IXMLConnector.");
                    return null;
                }
                Object o = Class.forName(this.theInvisibleXMLConnectorClass).getDeclaredConstructor().newInstance();
                if (o instanceof InvisibleXMLConnector) {
                    theInvisibleXMLConnector = (InvisibleXMLConnector)o;
                    this.writeMessage(theInvisibleXMLConnector.getConnectorInfo());
                    return theInvisibleXMLConnector;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (Throwable e) {
            System.err.println("Check your configuration: Cannot initialize InvisibleXMLConnector with '" + this.theInvisibleXMLConnectorClass + "'. " +  e.getMessage());
            return null;
        }
    }
    
    /**
     * A cached connector is reused only if it supports the requested version. Otherwise a new one
     * is built from XSLTConnectorClass and the XSLT configuration. It replaces the cache even when
     * it also lacks that version; null is then returned without a message. Synchronized so two
     * threads never build connectors at the same time.
     */
    public synchronized XSLTConnector getXSLTConnector(XSLTConnector.KnownXSLTVersion version) {
        try {
            if ((this.theXSLTConnector != null) && (this.theXSLTConnector.isSupportedVersion(version))) {
                return this.theXSLTConnector;
            } else {
                this.theXSLTConnector = XSLTConnector.makeXSLTConnector(this.XSLTConnectorClass, this.getXSLTConfiguration());
                if ((this.theXSLTConnector != null) && (this.theXSLTConnector.isSupportedVersion(version))) {
                    // The configuration URI goes both to the factory and, when present, to
                    // setConfiguration on the new connector.
                    if (this.getXSLTConfiguration()!=null) this.theXSLTConnector.setConfiguration(this.getXSLTConfiguration());
                    this.writeMessage(this.theXSLTConnector.getConnectorInfo());
                    return this.theXSLTConnector;
                }
            }
            if (this.theXSLTConnector == null) {
                System.err.println("Check your configuration: Cannot initialize XSLTConnector with '" + this.XSLTConnectorClass[0] + "'.");
            }
        } catch (InvocationTargetException e) {
            // A failure inside the connector's constructor arrives wrapped, so the message of the
            // underlying exception is printed instead.
            System.err.println("Check your configuration: " + e.getTargetException().getMessage());
        } catch (Throwable e) {
            System.err.println("Check your configuration and make sure, the right JAR-file is on classpath: Cannot initialize XSLTConnector with '" + this.XSLTConnectorClass[0] + "': " +  e.getMessage() + " raised from " + e.getClass().getName());
        }
        return null;
    }
    
    /**
     * Follows the same caching rules as getXSLTConnector, but the factory receives only the class
     * name; the XQuery configuration is applied after creation when one is set, and every failure
     * shares one message.
     */
    public synchronized XQueryConnector getXQueryConnector(XQueryConnector.KnownXQueryVersion version) {
        try {
            if ((this.theXQueryConnector != null) && (this.theXQueryConnector.isSupportedVersion(version))) {
                return this.theXQueryConnector;
            } else {
                this.theXQueryConnector = XQueryConnector.makeXQueryConnector(XQueryConnectorClass);
                if ((this.theXQueryConnector != null) && (this.theXQueryConnector.isSupportedVersion(version))) {
                    if (this.getXQueryConfiguration()!=null) this.theXQueryConnector.setConfiguration(this.getXQueryConfiguration());
                    this.writeMessage(this.theXQueryConnector.getConnectorInfo());
                    return this.theXQueryConnector;
                }
            }
            if (this.theXQueryConnector == null) {
                System.err.println("Check your configuration: Cannot initialize XQueryConnector with '" + this.XQueryConnectorClass + "'.");
            }
        } catch (Throwable e) {
            System.err.println("Check your configuration and make sure, the right JAR-file is on classpath: Cannot initialize XQueryConnector with '" + this.XQueryConnectorClass + "': " +  e.getMessage());
        }
        return null;
    }
    
    /**
     * Names are matched case-insensitively. Blank restores the default, "jaxp" selects the JAXP
     * connector, and "jaxp:a:b" splits on every colon into {JAXP connector class, "a", "b"},
     * keeping the later parts as given. The saxon names map to connector classes in per-version
     * packages; any other value is used as a class name. The cached connector is kept, and
     * getXSLTConnector reuses it while it supports the requested version.
     */
    public void setXSLTConnector(String className) {
    	if (className==null || className.trim().length() == 0) {
    		this.XSLTConnectorClass = DefaultXSLTConnectorClass;
    	} else if ("jaxp".equals(className.toLowerCase())) {
            this.XSLTConnectorClass = new String[]{JAXPXSLTConnector.class.getName()};
        } else if (className.toLowerCase().startsWith("jaxp:")){
            this.XSLTConnectorClass = className.split("\\:");
            this.XSLTConnectorClass[0] = JAXPXSLTConnector.class.getName();
        } else if ("saxon99".equals(className.toLowerCase())) {
            this.XSLTConnectorClass = new String[]{"com.dalrovio.morganaxproc3.saxon99connector.Saxon99XSLTConnector"};
        } else if ("saxon10".equals(className.toLowerCase())) {
        	this.XSLTConnectorClass = new String[]{"com.dalrovio.morganaxproc3.saxon10connector.Saxon10XSLTConnector"};
        } else if ("saxon11".equals(className.toLowerCase())) {
        	this.XSLTConnectorClass = new String[]{"com.dalrovio.morganaxproc3.saxon11connector.Saxon11XSLTConnector"};
        } else if ("saxon12".equals(className.toLowerCase())) {
        	this.XSLTConnectorClass = new String[]{"com.dalrovio.morganaxproc3.saxon12connector.Saxon12XSLTConnector"};
        } else if ("saxon12-3".equals(className.toLowerCase())) {
            this.XSLTConnectorClass = new String[]{"com.dalrovio.morganaxproc3.saxon12_3connector.Saxon12_3XSLTConnector"};
        } else {
            this.XSLTConnectorClass = new String[]{className};
        }
    }
    
    /**
     * The same mapping as setXSLTConnector without the jaxp forms, so the result is a single class
     * name; a cached connector is likewise kept.
     */
    public void setXQueryConnector(String className) {
    	if (className==null ||className.trim().length() == 0) {
    		this.XQueryConnectorClass = DefaultXQueryConnectorClass;
    	} else if ("saxon99".equals(className.toLowerCase())) {
            this.XQueryConnectorClass = "com.dalrovio.morganaxproc3.saxon99connector.Saxon99XQueryConnector";
        } else if ("saxon10".equals(className.toLowerCase())) {
        	this.XQueryConnectorClass = "com.dalrovio.morganaxproc3.saxon10connector.Saxon10XQueryConnector";
        } else if ("saxon11".equals(className.toLowerCase())) {
        	this.XQueryConnectorClass = "com.dalrovio.morganaxproc3.saxon11connector.Saxon11XQueryConnector";
        } else if ("saxon12".equals(className.toLowerCase())) {
        	this.XQueryConnectorClass = "com.dalrovio.morganaxproc3.saxon12connector.Saxon12XQueryConnector";
        } else if ("saxon12-3".equals(className.toLowerCase())) {
            this.XQueryConnectorClass = "com.dalrovio.morganaxproc3.saxon12_3connector.Saxon12_3XQueryConnector";            
        } else {
            this.XQueryConnectorClass = className;
        }
    }
    
    /**
     * Returns null for an unknown id; see thePropertyMap for the two value types.
     */
    public Object getProperty(String id) {
        return this.thePropertyMap.get(id);
    }
    
    /**
     * A new adapter on each call; no connector setting applies to JSON schema validation.
     */
    public JsonSchemaValidationAdapter getJsonSchemaValidator() {
        return new NetworkNTAdapterForJsonValidation();
    }
    
    /**
     * XML Schema and Schematron adapters come from the configured class names, RelaxNG and NVDL
     * both get a new JingValidator, and any other type gives null. Each call returns a new
     * adapter; nothing is cached.
     */
    public synchronized XMLValidationAdapter getXMLValidationConnector(XMLValidationAdapter.SchemaTypes type) {
        if (type == XMLValidationAdapter.SchemaTypes.XMLSchema) {
            return getXMLSchemaConnector();
        } else if (type == XMLValidationAdapter.SchemaTypes.RelaxNG) {
            return new JingValidator();
        } else if (type == XMLValidationAdapter.SchemaTypes.NVDL) {
            return new JingValidator();
        } else if (type == XMLValidationAdapter.SchemaTypes.Schematron) {
            return getSchematronConnector();
        }
        return null;
    }
    
    public void setXMLSchemaConnector(String className) {
        // Null or blank restores the default; unlike the other connector setters, no short names
        // are recognised.
        if ((className != null) && (className.trim().length() != 0)) {
            this.XMLSchemaConnectorClass = className;
        } else {
            this.XMLSchemaConnectorClass = DefaultXMLSchemaConnectorClass;
        }        
    }
    
    /**
     * Instantiates the configured class on each call. It must implement XMLValidationAdapter and
     * accept the XMLSchema type, otherwise a message is printed and null is returned.
     */
    public synchronized XMLValidationAdapter getXMLSchemaConnector() {
        try {
            Object o = Class.forName(this.XMLSchemaConnectorClass).getDeclaredConstructor().newInstance();
            if (o instanceof XMLValidationAdapter) {
                XMLValidationAdapter adapter = (XMLValidationAdapter)o;
                if (adapter.canValidateWith(XMLValidationAdapter.SchemaTypes.XMLSchema)) {
                	// Only XMLSchemaValidator instances receive the schema factory setting; other
                	// adapter classes never see it.
                	if (adapter instanceof XMLSchemaValidator) ((XMLSchemaValidator)adapter).setValidationConnector(this.SchemaFactoryImpl);
                    return adapter;
                }
            } 
            System.err.println("Check your configuration: Unable to initialize XMLSchemaValidation adapter with '" + this.XMLSchemaConnectorClass + "': Is not a ValidationAdapter.");
            return null;
        } catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException  | IllegalAccessException | InstantiationException | NoClassDefFoundError e) {
            System.err.println("Check your configuration: Unable to initialize XMLSchemaValidation adapter with '" + this.XMLSchemaConnectorClass + "': " +  e.getMessage());
            return null;
        }        
    }
    
    /**
     * The case-insensitive names "schxslt" (also the default), "schxslt2" and "skeleton" map to
     * adapter classes in the validation support package; other values are used as class names.
     */
    public void setSchematronConnector(String className) {
        if ((className == null) || (className.trim().length()==0)) {
            this.SchematronConnectorClass = DefaultSchematronConnectorClass;
        } else if ("schxslt".equals(className.toLowerCase())) {
            this.SchematronConnectorClass = "com.dalrovio.morganaxproc3.validation.support.SchXSLTAdapterForSchematron";
        } else if ("schxslt2".equals(className.toLowerCase())) {
            this.SchematronConnectorClass = "com.dalrovio.morganaxproc3.validation.support.SchXSLT2AdapterForSchematron";
        } else if ("skeleton".equals(className.toLowerCase())) {
            this.SchematronConnectorClass = "com.dalrovio.morganaxproc3.validation.support.ISOSkeletonAdapterForSchematron";
        } else {
            this.SchematronConnectorClass = className;
        }
    }
    
    /**
     * A new instance on each call, with no capability check, unlike getXMLSchemaConnector.
     */
    public synchronized XMLValidationAdapter getSchematronConnector() {
        try {
            Object o = Class.forName(this.SchematronConnectorClass).getDeclaredConstructor().newInstance();
            if (o instanceof XMLValidationAdapter) {
                return (XMLValidationAdapter)o;
            } else {
                System.err.println("Check your configuration: Unable to initialize Schematron adapter with '" + this.SchematronConnectorClass + "': Is not a ValidationAdapter.");
                return null;
            }
        } catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException  | IllegalAccessException | InstantiationException | NoClassDefFoundError e) {
            System.err.println("Check your configuration: Unable to initialize Schematron adapter with '" + this.SchematronConnectorClass + "': " +  e.getMessage());
            return null;
        }
    }
    
    public boolean shouldCreatePathes() {
        return this.shouldCreatePathes;
    }
    
    public void setShouldCreatePathes(boolean flag) {
        this.shouldCreatePathes = flag;
    }
    
    /**
     * Returns null for every step here.
     */
    public AtomicXProcStepImplementation optimizeSubpipeline(StepDeclaration step) {
        return null;
    }
    
    public void exportPipeline(XProcPipeline pipeline) {
        System.err.println("Exporting pipeline requires MorganaXProc-IIIee.");
    }
        
    /**
     * Copies first and then sets the episode, so the new label replaces the one copy carried over.
     */
    public XProcConfiguration copy(String episode) {
        XProcConfiguration theFork = this.copy();
        theFork.setEpisode(episode);
        return theFork;
    }
       
    public XProcConfiguration copy() {
        // Goes through newConfiguration with no file, so the fork may be the extended-edition
        // subclass even when this instance is not, and it starts from defaults before the fields
        // below are overwritten. Its static option values and function library are the ones its
        // own constructor made.
        XProcConfiguration theFork = XProcConfiguration.newConfiguration();
        
        // These assignments share objects rather than duplicate them: step libraries, node model,
        // file system (with its catalogs and mappings), connectors, streams and the metrics array
        // are the same instances in both configurations.
        theFork.theVisibleLibraries = this.theVisibleLibraries;
        theFork.theNodeModel = this.theNodeModel;
        theFork.theFileSystem = this.theFileSystem;
        theFork.theDebugMode = this.theDebugMode;
        theFork.theDumpMoPLMode = this.theDumpMoPLMode;
        theFork.theRunSilentlyFlag = this.theRunSilentlyFlag;
        theFork.theDumpBinaryFlag = this.theDumpBinaryFlag;
        theFork.theSplitSequenceFlag = this.theSplitSequenceFlag;
        
        // The property map is copied entry by entry, so properties stored later on either side
        // stay separate.
        theFork.thePropertyMap.putAll(this.thePropertyMap);
        theFork.graphDumpStream = this.graphDumpStream;
        theFork.shouldCreatePathes = this.shouldCreatePathes;
        
        theFork.XSLTConnectorClass = this.XSLTConnectorClass;
        theFork.XQueryConnectorClass = this.XQueryConnectorClass;
        
        // Cached connectors go over too, so the fork builds new ones only when a version check
        // fails.
        theFork.theXQueryConnector = this.theXQueryConnector;
        theFork.theInvisibleXMLConnectorClass = this.theInvisibleXMLConnectorClass;
        theFork.theInvisibleXMLConnector = this.theInvisibleXMLConnector;
        theFork.theXSLTConnector = this.theXSLTConnector;
        theFork.theXSLTConfiguration = this.theXSLTConfiguration;
        theFork.theXQueryConfiguration = this.theXQueryConfiguration;
        
        theFork.SchematronConnectorClass = this.SchematronConnectorClass;
        theFork.XMLSchemaConnectorClass = this.XMLSchemaConnectorClass;
        theFork.theMessageStream = this.theMessageStream;
        theFork.theErrorStream = this.theErrorStream;
        theFork.theNoRunMode = this.theNoRunMode;
        theFork.theIndentErrorsMode = this.theIndentErrorsMode;
        theFork.theMoPLMode = this.theMoPLMode;
        theFork.theMetrics = this.theMetrics;
        theFork.theLicenceFileURI = this.theLicenceFileURI;
        theFork.doLazyEvaluation = this.doLazyEvaluation;
        
        theFork.theLicenceFileURI = this.theLicenceFileURI;
        
        theFork.SchemaFactoryImpl = this.SchemaFactoryImpl;
        theFork.noTimestamps = this.noTimestamps;
        theFork.noThreads = this.noThreads;
        
        theFork.theEpisode = this.theEpisode;
        theFork.theExportURI = this.theExportURI;
        theFork.theWarningRecorderPath = this.theWarningRecorderPath;
        theFork.theWarningRecorder = this.theWarningRecorder;
        theFork.XSLTMessagePrefix = this.XSLTMessagePrefix;
        
        return theFork;
    }
    
    public XProcParser makeParser(Reader reader, XS_AnyURI baseURI, CompilationContext context) throws IOException, XProcLexerException {
        return new XProcParser(reader, baseURI, context);
    }
    
    public XdmSequence getDeoptimizedRepresentation(XdmSequence sequence) {
    	return sequence;
    }
    
    /**
     * Accepts the document only if its root element is morgana-config in the configuration
     * namespace. Child elements are handled in document order, so a later element for the same
     * option overrides an earlier one. Every failure, from a missing file to a parse error, is
     * printed and leaves the instance with the settings applied before it.
     */
    private void setConfiguration(URI theConfigurationFileURL) {
        try {
            File theConfigurationFile = new File(theConfigurationFileURL);
            XS_AnyURI baseURI = new XS_AnyURI(theConfigurationFileURL);
            ModelNode document = this.getNodeModel().build(null, new InputSource(new FileInputStream(theConfigurationFile)), null, baseURI, baseURI, false, Map.EmptyMap);
            ModelNode root = document.getFirstChildElement();
            if (("http://www.xml-project.com/morganaxproc".equals(root.getNodeName().getValue().getNamespaceURI()))&&("morgana-config".equals(root.getNodeName().getValue().getLocalPart()))) {
            	// Path values are resolved against this directory URI rather than against the
            	// file's own URI.
            	String baseURIString = theConfigurationFile.getParentFile().toURI().toASCIIString();
            	// Kept under a fixed EQName key as the document's base URI, where getProperty can
            	// find it.
            	this.thePropertyMap.put("Q{http://www.xml-project.com/morganaxproc}base-uri", document.getBaseURI());
                for (XdmItem c : root.getChildElements()) {
                    ModelNode child = (ModelNode)c;
                    QName name = child.getNodeName().getValue();
                    if (("http://www.xml-project.com/morganaxproc".equals(name.getNamespaceURI()))&&("mediatype-mapping".equals(name.getLocalPart()))) {
                        this.setMappings(child);
                    } else {
                        // Option dispatch uses only the local name, so an element in any namespace
                        // whose local name matches an option sets that option; the property key
                        // keeps the namespace.
                        String key = "Q{" + name.getNamespaceURI() + "}" + name.getLocalPart();
                        // every child is kept as a property, whether or not it is a known option
                        setOption(name.getLocalPart(), child.getStringValue(), baseURIString);
                        this.thePropertyMap.put(key, child.getXS_StringValue());
                    }
                }
            } else {
                System.err.println("Unable to load configuration from " + theConfigurationFileURL + ".\n\tReason: Root element is not Q{http://www.xml-project.com/morganaxproc}morgana-config");
            }
        } catch (SAXParseException e) {
            System.err.println("Unable to load configuration from " + theConfigurationFileURL + ".\n\tParsing exception in " + e.getLineNumber() + "/" + e.getColumnNumber() + ": " + e.getMessage());
        } catch (IOException | SAXException | XPathException e) {
            System.err.println("Unable to load configuration from " + theConfigurationFileURL + ".\n\tReason: " + e.getMessage() + " [" + e.getClass().getSimpleName() + "]");
        }
    }
    
    /**
     * Only map elements in the configuration namespace count. A mapping is registered only when
     * both attributes are present, neither is blank and MediatypeChecker accepts the media type;
     * anything else is skipped without a message. Registration goes to the current file system,
     * which forks share.
     */
    private void setMappings(ModelNode mappings) throws XPathException {
        for (XdmItem c : mappings.getChildElements()) {
            ModelNode child = (ModelNode)c;
            QName name = child.getNodeName().getValue();
            if (("http://www.xml-project.com/morganaxproc".equals(name.getNamespaceURI()))&&("map".equals(name.getLocalPart()))) {
                ModelNode extAtt   = child.getAttribute(ExtensionAtt);
                ModelNode mediaAtt = child.getAttribute(MediaAtt);                
                if ((extAtt != null) && (mediaAtt != null)) {
                    String ext = extAtt.getStringValue();
                    String mediatype = mediaAtt.getStringValue();                    
                    if ((ext.trim().length()!=0) && (mediatype.trim().length()!=0) &&   MediatypeChecker.checkMediatype(mediatype)) {
                        this.theFileSystem.setMapping(ext, mediatype);
                    }                    
                }
            }
        }
    }
    
    /**
     * Builds the result by chaining: starting from the empty map, each new Map wraps the previous
     * one plus one entry. Null system property values become empty strings. A locale with language
     * en and no country gives "en", and language de with country DE gives "de-DE". The connector
     * entries report element 0 of the XSLT class array and the other configured class names.
     */
    public Map getPropertyMap() {
        Map propertyMap = Map.EmptyMap;
        for (QName qname : XProcEngine.TheSystemPropertiesMap.keySet()) {
            String propertyValue = XProcEngine.TheSystemPropertiesMap.get(qname);
            if (propertyValue == null) propertyValue = "";
            propertyMap = new Map(propertyMap, new XS_QName(qname), new XS_String(propertyValue));
        }
        propertyMap = new Map(propertyMap, new XS_QName(P_SystemProperty.The_Episode_Label), new XS_String(this.getEpisode()));
        propertyMap = new Map(propertyMap, new XS_QName(P_SystemProperty.The_Java_Version), new XS_String(System.getProperty("java.version")));     
        Locale loc = Locale.getDefault();
        XS_String val = null;
        if ("".equals(loc.getCountry())) {
            val = new XS_String(loc.getLanguage());
        } else {
            val = new XS_String(loc.getLanguage() + "-" + loc.getCountry());
        }
        propertyMap = new Map(propertyMap, new XS_QName(P_SystemProperty.The_Locale_Label), val);
        propertyMap = new Map(propertyMap, new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "xslt-connector", "mox")), new XS_String(this.XSLTConnectorClass[0]));
        propertyMap = new Map(propertyMap, new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "xquery-connector", "mox")), new XS_String(this.XQueryConnectorClass));
        propertyMap = new Map(propertyMap, new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "schematron-connector", "mox")), new XS_String(this.SchematronConnectorClass));
        propertyMap = new Map(propertyMap, new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "schema-connector", "mox")), new XS_String(this.XMLSchemaConnectorClass));
        // Null settings are added as the empty string rather than left out, so these keys are
        // present in every result.
        XS_String var = XS_String.EMPTY_STRING;
        if (this.SchemaFactoryImpl != null) {
            var = new XS_String(this.SchemaFactoryImpl);
        }
        propertyMap = new Map(propertyMap, new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "schemafactory-impl", "mox")), var);
        var = XS_String.EMPTY_STRING;
        if (this.theInvisibleXMLConnectorClass != null) {
            var = new XS_String(this.theInvisibleXMLConnectorClass);
        }
        propertyMap = new Map(propertyMap, new XS_QName(new QName("http://www.xml-project.com/morganaxproc", "ixml-connector", "mox")), var);
        return propertyMap;
    }
    
    /**
     * value is the base URI for resolving path options; the option's own value comes from
     * parameter. Text without a leading "-" is ignored. "-debug" turns debug on and "-debug=false"
     * turns it off. An unknown bare flag, including "-static:foo" without "=", is dropped, while
     * "-foo=bar" with an unknown name is stored as a String property "bar" under the configuration
     * namespace.
     */
    public void setCLIOption(String parameter, String value) {
        if (parameter.startsWith("-")) {
            // Only the text between the first and second "=" is used: "-a=b=c" sets a to "b"
            // (the value of a static option is the exception, see below).
            String[] cmd = parameter.substring(1).split("\\=");
            if (cmd.length==1) {
            	if (cmd[0].equals(CMD_XSLTMessagePrefix)) {
            		this.setOption(CMD_XSLTMessagePrefix, null, value);
            	} else {
            		this.setOption(cmd[0], "true", value);
            	}
            } else {
            	String[] subcmd = cmd[0].split("\\:", 2);
            	if (subcmd.length==1) {
            		// setOption returns false only for names it does not know, and only then is
            		// the raw value kept as a property.
            		if (!setOption(cmd[0], cmd[1], value)) {
            			this.thePropertyMap.put("Q{http://www.xml-project.com/morganaxproc}" + cmd[0], cmd[1]);
            		}
            	} else {
            		// "-static:foo=bar" gives subcmd {"static", "foo"}, so static option foo is
            		// set to "bar". The name is everything after the first colon, so an EQName
            		// such as "Q{http://example.com/ns}foo" stays whole, and the value is
            		// everything after the first "=", so "-static:foo=a=b" sets foo to "a=b".
            		String subcmdName = subcmd[0];
                	String subcmdValue = subcmd[1];
                	this.setTripleOption(subcmdName, subcmdValue, parameter.substring(parameter.indexOf('=') + 1));
            	}                
            }
        }
    }
        
	private void setMetrics(int[] metrics) {
    	this.theMetrics = metrics;
    }
    
    /**
     * Falls back to {1, 0} when the stored value is null or not of length two. Otherwise the
     * stored array itself is returned, the same one forks share.
     */
    public int[] getMetrics() {
    	if ((this.theMetrics==null)||(this.theMetrics.length!=2)) {
    		return new int[]{1, 0};
    	} else {
    		return this.theMetrics;
    	}
    }
    
    /**
     * Only the "static" prefix is acted on; any other prefix is ignored without a message. The
     * name is resolved through the shared XPath context, and the value goes into this instance's
     * static option map.
     */
    private void setTripleOption(String subcmdName, String subcmdValue, String value) {
    	if (CMD_Static.equals(subcmdName)) {
    		QName name = XS_QName.makeQName(subcmdValue, StaticContext , true).getValue();
    		this.theStaticOptionValues.setOption(name, value);    		
    	}
    }

    /**
     * Returns true when cmdName is a known option and false otherwise; a known option returns true
     * even when its value was rejected and only a message printed. Boolean options are on only for
     * the exact string "true", so "TRUE" or "yes" turn them off.
     */
    private boolean setOption(String cmdName, String cmdValue, String baseURIString) {
    	if (CMD_Debug.equals(cmdName)) {
            this.setDebugMode("true".equals(cmdValue));
        } else if (CMD_Indent_Errors.equals(cmdName)) {
        	this.setIndentErrors("true".equals(cmdValue));
        } else if (CMD_NoRun.equals(cmdName)) {
        	this.setNoRun("true".equals(cmdValue));
        } else if (CMD_Silent.equals(cmdName)) {
        	this.setSilentRunMode("true".equals(cmdValue));
        } else if (CMD_DumpBinary.equals(cmdName)) {
        	this.setDumpBinaryFlag("true".equals(cmdValue));
        } else if (CMD_SplitFiles.equals(cmdName)) {
        	this.setSplitSequenceFlag("true".equals(cmdValue));
        } else if (CMD_ListMopl.equals(cmdName)) {
            this.setDumpMoPL("true".equals(cmdValue));            
        } else if (CMD_Graph.equals(cmdName)) {
            // "true" sends the graph dump to standard output and "false" disables it; any other
            // value is a file path, and if that file cannot be opened the dump falls back to
            // standard output.
            if ("true".equals(cmdValue)) {
                this.setGraphDumpStream(System.out);
            } else if ("false".equals(cmdValue)) {
                this.setGraphDumpStream(null);
            } else {
                try {
                    this.setGraphDumpStream(new PrintStream(new FileOutputStream(new File(new URI(P_Urify.urify(cmdValue, baseURIString)))), true));
                } catch (Exception e) {
                    this.setGraphDumpStream(System.out);
                }
            }            
        } else if (CMD_CP.equals(cmdName)) {
            this.setShouldCreatePathes("true".equals(cmdValue));
        } else if (CMD_Statics.equals(cmdName)) {
        	try {
                // Resolved like the other path options: against the working directory (CLI) or
                // the directory of the configuration file.
                java.net.URI fileURL = new java.net.URI(P_Urify.urify(cmdValue, baseURIString)); 
                // Each statics entry starts with a new empty stack and writes into this instance's
                // static option map, the same map that "-static:name=value" fills.
                StaticOptionValueMap.getStaticOptionsFromFile(this.theStaticOptionValues, fileURL, this, new Stack<URI>());
            } catch (Exception e) {
                System.err.println("Error loading static options from '" + cmdValue + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
            }
        } else if (CMD_InvisibleXMLConnector.equals(cmdName)) {
            this.setInvisibleXMLConnector(cmdValue);
        } else if (CMD_XSLTConnector.equals(cmdName)) {
            this.setXSLTConnector(cmdValue);
        } else if (CMD_XQueryConnector.equals(cmdName)) {
            this.setXQueryConnector(cmdValue);
        } else if (CMD_LicenceFileURI.equals(cmdName) || CMD_LicenseFileURI.equals(cmdName)) {
            try {
                this.setLicenceFileURI(new URI(P_Urify.urify(cmdValue, baseURIString)));
            } catch (Exception e) {
                System.err.println("Cannot set licence-file-uri to '" + cmdValue + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
            }
        } else if (CMD_XSLTConfig.equals(cmdName)) {
            try {
                this.setXSLTConfiguration(new URI(P_Urify.urify(cmdValue, baseURIString)));
            } catch (Exception e) {
                System.err.println("Cannot set xslt-config to '" + cmdValue + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
            }
        } else if (CMD_XQueryConfig.equals(cmdName)) {
            try {
                this.setXQueryConfiguration(new URI(P_Urify.urify(cmdValue, baseURIString)));
            } catch (Exception e) {
                System.err.println("Cannot set xquery-config to '" + cmdValue + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
            }
        } else if (CMD_WarningRecorder.equals(cmdName)) {
            // The literal "null" clears the recorder path. Any other value must resolve to a
            // file-scheme URI, whose ASCII form receiveWarning later turns back into a file; a
            // recorder stream that is already open is left in use.
            if ("null".equals(cmdValue)) {
                this.setWarningRecorder(null);
            } else {
                try {
                    URI theWarningFile = new URI(P_Urify.urify(cmdValue, baseURIString));
                    if (!"file".equals(theWarningFile.getScheme())) {
                    	System.err.println("Cannot set WarningRecorder to '" + cmdValue + "' with '" + baseURIString + "':  Scheme has to be 'file'.");
                    } else {
                    	this.setWarningRecorder(theWarningFile.toASCIIString());
                    }
                } catch (Exception e) {
                    System.err.println("Cannot set WarningRecorder to '" + cmdValue + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
                }
            }
        } else if (CMD_Export.equals(cmdName)) {
            // The same rules as warning-recorder: "null" clears, and otherwise the resolved URI
            // must use the file scheme.
            if ("null".equals(cmdValue)) {
                this.setExportURI(null);
            } else {
                try {
                    URI theExportFile = new URI(P_Urify.urify(cmdValue, baseURIString));
                    if (!"file".equals(theExportFile.getScheme())) {
                    	System.err.println("Cannot set export uri to '" + cmdValue + "' with '" + baseURIString + "':  Scheme has to be 'file'.");
                    } else {
                    	 this.setExportURI(theExportFile);
                    }
                } catch (Exception e) {
                    System.err.println("Cannot set export uri to '" + cmdValue + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
                }
            }
        } else if (CMD_SchematronConnector.equals(cmdName)) {        
        	this.setSchematronConnector(cmdValue);        
        } else if (CMD_SchemafactoryImpl.equals(cmdName)) {
            this.setSchemaFactoryImpl(cmdValue);
        } else if (CMD_XMLSchemaConnector.equals(cmdName)) {            
            this.setXMLSchemaConnector(cmdValue);            
        } else if (CMD_Catalogs.equals(cmdName)) {
            // Entries are separated by ";", then trimmed and resolved one by one, so "a.xml;
            // b.xml" gives two resolved entries. An entry that fails is reported and skipped, and
            // the others are still passed to setCatalogs.
            final List<String> theCatalogs = new ArrayList<String>();
            for (String catalog : cmdValue.split("\\;")) {
                try {
                    theCatalogs.add(P_Urify.urify(catalog.trim(), baseURIString));
                } catch (Exception e) {
                    System.err.println("Cannot set catalog to '" + catalog + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
                }
            }
            this.setCatalogs(theCatalogs);            
        } else if (CMD_Messages.equals(cmdName)) {
        	try {
                this.setMessageStream(cmdValue, baseURIString);
            } catch (URISyntaxException | XPathException | IOException e) {
                System.err.println("Cannot set messages to '" + cmdValue + "' with '" + baseURIString + "': " + e.getMessage() + " [" + e.getClass().getName() + "]");
            }
        } else if (CMD_ErrorStream.equals(cmdName)) {
        	this.setErrorStream(cmdValue);
        }  else if (CMD_MoPL_Mode.equals(cmdName)) {
            this.setMoPLMode(cmdValue);
        } else if (CMD_noTimestamps.equals(cmdName)) {
            // The value is not read, so this option only ever switches timestamps off.
            this.setNoTimestamps();
        }  else if ("metrics".equals(cmdName)) {
            // "3/5" gives {3, 5} and "3" gives {3, 0}; unparsable input such as "x/5", or "3/"
            // whose split leaves only one part, falls back to {1, 0}.
            if (cmdValue.contains("/")) {
            	String[] vals = cmdValue.trim().split("/");
            	try {
            		this.setMetrics(new int[]{Integer.parseInt(vals[0]), Integer.parseInt(vals[1])});
            	} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            		this.setMetrics(new int[]{1, 0});
            	}            	
            } else {
            	try {
            		this.setMetrics(new int[]{Integer.parseInt(cmdValue.trim()), 0});
            	}  catch (NumberFormatException e) {
            		this.setMetrics(new int[]{1, 0});
            	} 
            }
        } else if (CMD_noThreads.equals(cmdName)) {
            // The value is not read; both "-no-threads" and any "-no-threads=..." set the flag.
            this.setNoThreads(true);
        } else if (CMD_XSLTMessagePrefix.equals(cmdName)) {        
        	this.setXSLTMessagePrefix(cmdValue);            
        } else {
        	// setCLIOption stores the value as a property for unknown names; setConfiguration
        	// ignores the result because it stores every element anyway.
        	return false;
        }
    	return true;
    }
    
}
