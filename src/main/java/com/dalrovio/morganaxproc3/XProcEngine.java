/*
 * Runs the command-line processor and creates engines for embedding. `main` parses the arguments
 * against the shared `StaticContext` and prints a banner unless silent. It then builds an engine
 * and compiles the pipeline, optionally exporting it or stopping after static analysis. Next it
 * runs the pipeline for the configured number of turns, timing each, and hands the last turn's
 * output to `handleResults`. Each failure class ends the process with its own exit code. Engine
 * instances keep a copy of a configuration, and the first one constructed fills the shared
 * system-properties map; `silentMode` is shared by `main` and `writeMessage`.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.compiler.XProcCompilerException;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

public class XProcEngine {
	/**
	 *  the <b>human readable</b> version
	 */
	public final static String TheVersion = "1.4.1";
	/**
	 * the copy right string
	 */
	public final static String TheCopyright ="Copyright 2011-2024 by Example Vendor";
	
	/**
	 * Shared by every engine in select mode; both `main` and the constructor set XPath 3.1 on its
	 * configuration.
	 */
	private static final StaticXQueryContext StaticContext = 
			new StaticXQueryContext(new XQueryConfiguration(),CompilerCommons.CompilerMode.XPATH_SELECT_MODE);

	/**
	 * Filled by the constructor only while empty, so its product name comes from the edition of
	 * the first engine's configuration.
	 */
	public static final HashMap<QName, String> TheSystemPropertiesMap = new HashMap<QName, String>();
	public static final QName ProductNameProp = new QName("http://www.w3.org/ns/xproc","product-name");
	public static final QName ProductVersionProp = new QName("http://www.w3.org/ns/xproc","product-version");
	public static final QName VendorProp = new QName("http://www.w3.org/ns/xproc","vendor");
	public static final QName VendorURIProp = new QName("http://www.w3.org/ns/xproc","vendor-uri");
	public static final QName VersionProp = new QName("http://www.w3.org/ns/xproc","version");
	public static final QName XPathVersionProp = new QName("http://www.w3.org/ns/xproc","xpath-version");
	public static final QName PSVISupportedProp = new QName("http://www.w3.org/ns/xproc","psvi-supported");

	/**
	 * Built from the string "3.1" so the decimal value is exact rather than a binary float.
	 */
	public static final XS_Decimal TheDefaultXPathVersion = new XS_Decimal(new BigDecimal("3.1"));
	public static final String MorganaNamespace = "http://www.xml-project.com/morganaxproc";
	public static final String MorganaPrefix = "mox";
	/**
	 * The {@code main} method is the command line entry point.
	 * @param args the arguments to configure the engine.
	 */
	public static void main(String[] args){
		// Set before the parser is created, because the parser evaluates against this context.
		StaticContext.getConfiguration().setXPathVersion(3.1f);
		disableWarnings();
		System.setProperty("co.paralleluniverse.fibers.detectRunawayFibers", "false");
		
		CommandLineParser parser = new CommandLineParser(StaticContext);
		XProcConfiguration configuration;
		Writer writer;
		try {
			String user_dir = System.getProperty("user.dir");
			// The working directory becomes a file URI ending in "/", e.g. file:/home/u/ rather
			// than file:/home/u. Relative URIs then resolve inside the directory instead of
			// replacing its last segment.
			user_dir = new File(user_dir).toURI().toASCIIString();
			if (!user_dir.endsWith("/")){
				user_dir = user_dir+"/";
			}
			// On false, the parser has already written its complaints to System.err; usage info
			// follows and the process exits with 1.
			if (!parser.parse(args,System.err,user_dir)) {
				parser.showInfo();
				System.exit(EXIT_INTERFACE_ERROR);
			}
		} catch (XProcInterfaceException xde){
			System.err.println(xde.getMessage());
			System.exit(EXIT_INTERFACE_ERROR);
		}
		configuration = parser.getXProcConfiguration();
		// `silentMode` is set here so that `writeMessage` honours the same setting for the rest of
		// the run.
		if (!configuration.shouldRunSilently()){
			System.out.println(("=================================")); 
			System.out.println(("MorganaXProc-III"+configuration.getEdition()+" "+TheVersion));
			System.out.println(TheCopyright);
			System.out.println(("=================================")); 
			System.out.println();
			silentMode=false;
		} else {
			silentMode=true;
		}
		
		XProcEngine xproc = XProcEngine.newXProc(configuration);
		// The compiler receives its own copy of the engine's configuration.
		XProcCompiler compiler = xproc.newXProcCompiler();
		// Autoflushing writer on System.err that receives compiler messages.
		writer = new PrintWriter(System.err,true);
		try {
			XProcPipeline pipeline = compiler.compile(
					new XProcSource(parser.getPipelineURI()),
					configuration.getStaticOptionValues(),
					writer);
			// Export is done before the no-run check, so a pipeline can be exported without being
			// run.
			if (configuration.getExportURI()!=null){
				configuration.exportPipeline(pipeline);
			}
			if (configuration.noRun()) {
				if (!silentMode) {
					System.out.println("Static analysis was successful.");
				}
				// `System.exit` does not return, so the `finally` block below never runs; the
				// recorder must be closed explicitly first.
				configuration.closeWarningRecorder();
				System.exit(0);
			} 
			StepSignature signature = pipeline.getSignature(null);
			if (writer!=null){
				try {
					// Flushed so compiler warnings appear before any run output.
					writer.flush();
				} catch (IOException  e) {
					/*nothing to do*/
				}
			}
			// metrics[0] is the number of turns and metrics[1] the pause between turns in seconds.
			int turns = configuration.getMetrics()[0];
			int pause = configuration.getMetrics()[1];
			long[] millies = new long[turns];
			for (int turn=1;turn<=turns;turn++){
				long start = System.currentTimeMillis();
				if (turns!=1){
					System.out.println("Turn #"+turn);
				}
				// The parser builds fresh input for every turn.
				XProcOutput output = pipeline.run(parser.getInput(signature),null,turns!=1);
				millies[turn-1]=System.currentTimeMillis()-start;
		        if (output.wasSuccessful()) {
		        	// Only the final turn's results are written, e.g. with 5 turns the outputs of
		        	// turns 1 to 4 are discarded.
		        	if (turn == configuration.getMetrics()[0]){
		        		handleResults(output,parser,configuration,pipeline.getDynamicContext(),System.out,null);
		        	}
		        } else {
		        	// A failure in any turn prints the error document and stops the remaining
		        	// turns with exit code 3.
		        	configuration.getErrorStream().println(output.getErrorDocumentSerialized(configuration.indentErrors()));
		        	configuration.closeWarningRecorder();
					System.exit(EXIT_DYNAMIC_ERROR);
		        }
		        // The pause also follows the last turn.
		        if (pause!=0 && turns!=1){
		        	TimeUnit.SECONDS.sleep(pause); 
		        }
			}
			if (turns!=1){
				long average = 0;
				long fastest = Long.MAX_VALUE;
				long slowest = 0;
				// Turn 1 is printed but left out of the statistics as a warm-up. E.g. 500, 120 and
				// 100 ms give average (120+100)/2 = 110, fastest 100, slowest 120 and diff 20;
				// integer division truncates the average.
				for (int turn=0; turn<turns; turn++){
					System.out.println("Turn "+(turn+1)+"\ttook "+millies[turn]+" millies");
					if (turn!=0) {
						average += millies[turn];
						if (millies[turn]>slowest){
							slowest=millies[turn];
						}
						if (millies[turn]<fastest){
							fastest=millies[turn];
						}
					}
				}			
				System.out.println("Average 1..n:\t"+ (average / (turns-1)));
				System.out.println("Fastest: "+fastest+" Millies");
				System.out.println("Slowest: "+slowest+" Millies");
				System.out.println("Diff: "+(slowest-fastest)+" Millies");
			}
		} catch (XProcCompilerException xce) {
			System.err.println("Compilation error(s):");
			System.err.println(xce.getMessage());
			closeStreams(configuration);
			System.exit(EXIT_STATIC_ERROR);
		} catch (XProcInterfaceException e){
			System.err.println("Input error: "+e.getMessage());
			closeStreams(configuration);
			System.exit(EXIT_OTHER_ERROR);
		} catch (Exception e){
			e.printStackTrace();
			System.err.println("["+e.getClass().getSimpleName()+"]: "+e.getMessage());
			closeStreams(configuration);
			System.exit(EXIT_OTHER_ERROR);
		} finally {
			closeStreams(configuration);
		}
	}

	/**
	 * Exit codes: 1 for argument errors, 2 for compilation errors, 3 for dynamic errors and 99 for
	 * anything else, including input errors.
	 */
	public static int EXIT_INTERFACE_ERROR = 1;
	public static int EXIT_STATIC_ERROR = 2;
	public static int EXIT_DYNAMIC_ERROR = 3;
	public static int EXIT_OTHER_ERROR = 99;

	public static void handleResults(XProcOutput output, CommandLineParser parser,
			XProcConfiguration configuration, DynamicXProcContext context,
			PrintStream stream, String baseURI){
		// Ports are routed by the parser's output map. When that map is empty every port goes to
		// `stream`; otherwise ports missing from it are skipped.
		HashMap<String, String> outputMap = parser.getOutputMap();
		Iterable<String> portNames = output.getPortNames();
		for (String portName:portNames){ 
			String path = outputMap.get(portName);
			if (path==null && outputMap.size()==0){ 
				path = "System.out";
			}
			if (path!=null){ 
				List<XProcResult.SerializedResult> serResults;
				try {
					serResults = output.getResults(portName).serialize(context);
					for (int i=0; i<serResults.size(); i++){
						XProcResult.SerializedResult sr = serResults.get(i);
						// "System.out" is a marker meaning the `stream` argument, not necessarily
						// the real System.out.
						if (path.equals("System.out")){
							if (sr.isBinary()){
								// Raw bytes are written only when binary dumping is enabled;
								// otherwise the item's text form is printed.
								if (configuration.shouldDumpBinary()){
									try {
										BufferedOutputStream bOut = new BufferedOutputStream(stream);
										bOut.write(sr.getBytes());
										bOut.flush();
									} catch (IOException e){
									}
								} else {
									// A blank line separates items of a sequence.
									if (i!=0){
										stream.println();
									}								
									stream.println(sr.getText());
								}
							} else {
								if (i!=0){
									stream.println();
								}								
								stream.println(sr.getText());
							}
						} else {
							File file;
							URI furi = null;
							String path2 = path;
							try {
								// The path is made into a URI against `baseURI`, which `main`
								// passes as null.
								path2 = P_Urify.urify(path, baseURI);
								// Only with -split-sequence does each item of a multi-item sequence
								// get its own numbered file.
								if (serResults.size()>1 && configuration.shouldSplitSequence()){
									path2 = makeSplitName(path2,i);
								}
								furi = new URI(path2);
								file = new File(furi);
								// Missing parent directories are created only when the
								// configuration allows it; otherwise the write fails and is
								// reported below.
								if (!file.getParentFile().exists()&&configuration.shouldCreatePathes()){
									file.getParentFile().mkdirs();
								}
								if (sr.isBinary()){
									// sequence
									if (i>0 && !configuration.shouldSplitSequence()){
										// Printed to System.err when results go to System.out, so
										// the notice does not mix with document output.
										if (stream==System.out){
											System.err.println("Use -split-sequence to store sequences of binary documents appearing on one port." );
										} else {
											stream.println("Use -split-sequence to store sequences of binary documents appearing on one port.");
										}
									}
									sr.copyBinaryTo(file);
								} else {
									// Without splitting, item 0 truncates the file and later items
									// are appended after a CRLF; with splitting each item has its
									// own file.
									boolean append = (i>0 && !configuration.shouldSplitSequence());
									FileOutputStream fos = new FileOutputStream(file,append);
									try {
										// The writer uses the serialized result's own encoding,
										// and an unknown encoding surfaces as an IOException
										// caught below.
										OutputStreamWriter osw = new OutputStreamWriter(fos,sr.getEncoding());
										if (append){
											osw.append("\r\n");
										}
										osw.append(sr.getText());
										osw.flush();
									} finally {
										// The writer is flushed before this point, so closing the
										// byte stream loses no text; it is closed even when
										// writing throws.
										fos.close();
									}
								}
							} catch (URISyntaxException e) {
								stream.println("Cannot make urified version of '"+path+"' (='"+path2+"') into a URI: "+e.getMessage());
							} catch (IOException  | IllegalArgumentException e) {
								stream.println("Unable to output port '"+portName+"' to '"+furi.toString()+"': "+e.getMessage());
							}
						}
					}
				} catch (XPathException e) {
					// A port that cannot be serialized is reported with err:XD0020, and the
					// remaining ports are still processed.
					stream.println("err:XD0020: Unable to serialize result: "+e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Errors while closing the streams are ignored, so they cannot hide the outcome already
	 * reported. The recorder goes first, as the message stream is null under "-messages=off".
	 */
	private static void closeStreams(XProcConfiguration configuration){
		try {
			configuration.closeWarningRecorder();
			configuration.getMessageStream().close();
		} catch (Exception e){
		}
	}

	/**
	 * Inserts the 1-based counter before the last dot, e.g. ("out.xml", 0) gives "out-1.xml" and
	 * ("out", 2) gives "out-3".
	 */
	private static String makeSplitName(String originalPath, int counter){
		int pos = originalPath.lastIndexOf('.');
		if (pos==-1) {
			return originalPath+"-"+(counter+1);
		} else {
			return originalPath.substring(0, pos)+"-"+(counter+1)+originalPath.substring(pos);
		}
	}
	
	public static void disableWarnings(){
    }
	
	public static boolean silentMode = false;
	
	/**
	 * Prints to System.out only when the last `main` run was not silent.
	 */
	public static void writeMessage(String message){
		if (!silentMode){
			System.out.println(message);
		}
	}
	
	
	// ------------------------
	//	INSTANCE
	// ------------------------
	
	private final XProcConfiguration theConfiguration;
	
	private XProcEngine(XProcConfiguration theConfiguration) {
		// Stores a copy labelled "Episode-" plus the current milliseconds.
		this.theConfiguration = theConfiguration.copy("Episode-"+System.currentTimeMillis());
		// Within this constructor `theConfiguration` names the parameter, so the product name uses
		// the caller's edition.
		if (TheSystemPropertiesMap.isEmpty()){
			StaticContext.getConfiguration().setXPathVersion(3.1f);
			TheSystemPropertiesMap.put(ProductNameProp, "MorganaXProc-III"+theConfiguration.getEdition());
			TheSystemPropertiesMap.put(ProductVersionProp, TheVersion);
			TheSystemPropertiesMap.put(VendorProp,"Example Vendor");
			TheSystemPropertiesMap.put(VendorURIProp,"http://www.vendor.example");
			TheSystemPropertiesMap.put(VersionProp,"3.0"); // This is the XProc-Version
			TheSystemPropertiesMap.put(XPathVersionProp,"3.1");
			TheSystemPropertiesMap.put(PSVISupportedProp,"false");
		}
	}
	
	public final static XProcEngine newXProc(){
		return new XProcEngine(XProcConfiguration.newConfiguration());
	}
	
	public final static XProcEngine newXProc(URI configuration){
		return new XProcEngine(XProcConfiguration.newConfiguration(configuration));
	}
	
	public final static XProcEngine newXProc(XProcConfiguration configuration){
		return new XProcEngine(configuration);
	}
	
	public XProcConfiguration getConfiguration(){
		return theConfiguration;
	}
	
	/**
	 * 
	 * @return a {@link XProcCompiler} with a <i>current</i> copy of the configuration
	 */
	public XProcCompiler newXProcCompiler(){
		// Each call hands a new compiler a fresh copy of the engine's configuration.
		return this.newXProcCompiler(theConfiguration.copy());
	}
	
	/**
	 * 
	 * @param configuration
	 * @return a {@link XProcCompiler} with the given configuration
	 */
	public XProcCompiler newXProcCompiler(XProcConfiguration configuration){
		return new XProcCompiler(configuration);
	}
}
