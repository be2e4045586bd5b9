/*
 * Carries the state shared while compiling a pipeline. This includes the engine configuration,
 * collected static errors and hints, default option values, the XPath function resolver, cached
 * input assertions per step signature, a default name generator and a stack of XPath versions.
 * Errors are recorded, not thrown, so callers check hasErrors afterwards. newXPathEnvironment and
 * endXPathEnvironment must be called in pairs, and getXPathEngine always answers for the version
 * on top of that stack. Static helpers build option names, MoPL step names and the port assertions
 * checked at run time.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.assertion.MessageBoxAssertion;
import com.dalrovio.mopl.data.MessageChunk;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.quasar.MoPLRuntimeException;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.FunctionResolver;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.StaticOptionValueMap;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.XProcEngine;
import com.dalrovio.morganaxproc3.compiler.XMLLexer.XProcLexer;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.XProc_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.namespace.QName;

/*
 * Holds the information used by the compiler, like the configuration of the engine,
 * the static errors and hints, the default option values and the XPath environments.
 */

public class CompilationContext implements FunctionResolver  {

	/**
	 * All function lookups are delegated to the libraries the configuration makes visible.
	 */
	private FunctionResolver theXProcFunctions = null;

	private XS_AnyURI theURI;


	private final XProcConfiguration theConfig;

	private final DefaultNameGenerator nameGenerator = new DefaultNameGenerator();

	private final List<StaticError> theStaticErrors = new ArrayList<StaticError>();
	private final List<CompilerHint> theCompilerHints = new ArrayList<>();
	/**
	 * Input assertions are cached per signature; output assertions are rebuilt on every call.
	 */
	private final Map<StepSignature, List<MessageBoxAssertion>> theStepAssertionMap = new HashMap<StepSignature, List<MessageBoxAssertion>>();

	private final StaticOptionValueMap theDefaultOptionValues;

	private XPathEngineStack xpathEngineStack;

	public CompilationContext(XProcConfiguration conf, StaticOptionValueMap defaultOptionValues) {
		theConfig = conf;
		// The version stack starts with the engine's default XPath version.
		this.xpathEngineStack = new XPathEngineStack(XProcEngine.TheDefaultXPathVersion, conf);
		this.theXProcFunctions = conf.getVisibleFunctionsLibraries(); 

		// Without supplied defaults, an empty map is built on the engine for that initial version.
		if (defaultOptionValues == null) {
			this.theDefaultOptionValues = new StaticOptionValueMap(xpathEngineStack.getXPathEngine());
		}
		else {
			this.theDefaultOptionValues = defaultOptionValues;
		}
	}


	public XdmSequence getDefaultOptionValue(OptionDeclaration option) throws XPathException {
		return this.theDefaultOptionValues.get(option);
	}

	public StaticOptionValueMap getStaticOptionValueMap() {
		return this.theDefaultOptionValues;
	}

	public boolean doLazyEvaluation() {
		return theConfig.doLazyEvaluation();
	}

	public boolean hasErrors () {
		return theStaticErrors.size() != 0;
	}

	public void markError(StaticError.ErrorCode errCode, XProcEventSourcePosition position, String description) {
		this.theStaticErrors.add(new StaticError(errCode, position, description));
	}

	public void markError(StaticError staticError) {
		this.theStaticErrors.add(staticError);
	}

	public void markErrors(List<StaticError> staticErrors) {
		this.theStaticErrors.addAll(staticErrors);
	}
	
	public void raiseHint(XProcEventSourcePosition position, String hint) {
		this.theCompilerHints.add(new CompilerHint(position,  hint));
	}

	public String getErrorText() {
		StringBuilder errors = new StringBuilder();

		for (StaticError error : theStaticErrors)
			errors.append(error.toString() + '\n');

		return errors.toString();
	}
	
	
	public String getHintText() {
		StringBuilder hints = new StringBuilder();

		for (CompilerHint hint : theCompilerHints)
			hints.append(hint.toString() + '\n');

		return hints.toString();
	}

	public List<StaticError> getStaticErrors() {
		return theStaticErrors;
	}
	
	public List<CompilerHint> getCompilerHints() {
		return theCompilerHints;
	}


	public void notImplemented(String feature) {
		if (!theConfig.shouldRunSilently())
			System.err.println(feature);
	}

	public XProcConfiguration getConfiguration() {
		return this.theConfig;
	}

	public void newXPathEnvironment() {
		xpathEngineStack.newEnvironment();
	}
	public void newXPathEnvironment(XS_Decimal version) {
		xpathEngineStack.newEnvironment(version);
	}

	public XPathEngine getXPathEngine() {
		return xpathEngineStack.getXPathEngine();
	}

	public XS_Decimal getXPathVersion() {
		return this.xpathEngineStack.getXPathVersion();
	}

	public void endXPathEnvironment() {
		xpathEngineStack.endEnvironment();
	}

	public void setURI(XS_AnyURI uri) {
		theURI = uri;
	}
	public XS_AnyURI getURI() {
		return theURI;
	}

	/**
	 * For step name "s", the result is "valueproducer-s-" followed by the name's EQName form.
	 */
	public static String makeMoPLStepName(String stepname, QName name) {
		return "valueproducer-"+stepname+"-"+Address.makeToEQName(name);
	}

	public DefaultNameGenerator getNameGenerator(){
		return nameGenerator;
	}


	/**
	 * Parses via XS_Boolean; an unparsable value gives null there, which becomes an
	 * IllegalArgumentException.
	 */
	public static boolean makeBoolean(String booleanValue) throws IllegalArgumentException {
		XS_Boolean bval = XS_Boolean.makeXS_Boolean(booleanValue);
		if (bval != null)
			return bval.getBooleanValue();
		else throw new IllegalArgumentException("Not a boolean.");
	}

	/**
	 * Accepts three forms: an EQName starting with "Q{", a prefixed name resolved against the
	 * symbol's in-scope namespaces, or a plain local name. An unbound prefix marks XS0087, and an
	 * empty or blank local part marks XS0077. In both cases a QName is still returned.
	 */
	public QName makeOptionOrVariableName(String name, XProcLexer symbol, XProcEventSourcePosition loc, boolean force) {
		QName theName = null;
		if (name.startsWith("Q{")) {
			// make an EQName from the name, to keep the lexical properties of the original value
			theName = convertEQName(name);
		}
		else if (name.contains(":")) {
			// The limit of -1 keeps trailing empty parts, so "p:" yields an empty local part and
			// is then reported as XS0077.
			String [] names = name.split("\\:", -1);
			String incopeNS = symbol.getSymbol().getIncopeNamespaceURI(names[0]);
			if (incopeNS == null) this.markError(StaticError.ErrorCode.XS0087, loc, "Unbound prefix used in @name '" + name + "'.");
			theName = new QName(incopeNS, names[1]); 
		}
		else {
			theName  = new QName(name);
		}
		if (theName.getLocalPart().trim().length() == 0)
			this.markError(StaticError.ErrorCode.XS0077, loc, "Not a valid EQName: '" + name + "'.");

		return theName;
	}	

	/**
	 * Searches for the closing brace from index 2. For "Q{urn:x}y" the brace is at 7, giving
	 * namespace "urn:x" and local part "y". For "Q{}y" the brace is at 2 and only "y" is used,
	 * with no namespace. With no brace, the whole string becomes the local name.
	 */
	public static QName convertEQName(String name) {
		QName theName = null;
		int opcurly = name.indexOf('}', 2);
		if (opcurly == -1) {
			//awkward: the EQName doesn't contain an NS...
			theName = new QName(name);
		}
		else {
			if (opcurly == 2) { //a Q{}ncname with no namespace
				theName  = new QName(name.substring(3)); //consider the EQName to be a qname
			}
			else {
				theName = new QName(name.substring(2, opcurly),name.substring(opcurly + 1));
			}
		}
		return theName;
	}


	/*
	 * Returns a function that accepts 'argcount' arguments. 
	 */
	@Override
	public XPathFunction getFunction(QName name, int argcount) {

		return this.theXProcFunctions.getFunction(name, argcount);
	}

	/**
	 * The first call for a signature builds one assertion per input port, using XD0006 for
	 * cardinality and XD0038 for content type, and caches the list. Later calls return the same
	 * list.
	 */
	public List<MessageBoxAssertion> getInputAssertions(final StepSignature step) {
		List<MessageBoxAssertion> assertions = this.theStepAssertionMap.get(step);
		if (assertions == null) {
			assertions = new LinkedList<MessageBoxAssertion>();
			for (PortDeclaration port : step.getInputPorts()) {
				MessageBoxAssertion coc = makeBoxAssertion(step.getType(), port, XProcRuntimeException.DynamicErrors.XD0006, XProcRuntimeException.DynamicErrors.XD0038, this.getConfiguration().getNodeModel(), false);
				assertions.add(coc);
			}
			this.theStepAssertionMap.put(step, assertions);
		}

		return assertions;
	}

	/**
	 * Uses XD0007 for cardinality and XD0042 for content type, with one assertion per output port
	 * name.
	 */
	public List<MessageBoxAssertion> getOutputAssertions(final StepSignature step) {
		List<MessageBoxAssertion> assertions = new LinkedList<MessageBoxAssertion>();
		for (String name : step.getOutputPortNames()) {
			PortDeclaration port = step.getOutputPort(name);
			MessageBoxAssertion coc = makeBoxAssertion(step.getType(), port, XProcRuntimeException.DynamicErrors.XD0007, XProcRuntimeException.DynamicErrors.XD0042, this.getConfiguration().getNodeModel(), false);
			assertions.add(coc);
		}

		return assertions;
	}

	/**
	 * Unless cardinality checks are suppressed, a port not declared as a sequence rejects an empty
	 * message and any message that does not hold exactly one document. Every XProc_Message chunk
	 * must then have a content type contained in the port's media types; otherwise
	 * contentTypeError is raised. EmptyMessageSequence skips the content check.
	 */
	public static MessageBoxAssertion makeBoxAssertion(final QName theStepType, final PortDeclaration decl, final  XProcRuntimeException.DynamicErrors cardinalityError, final XProcRuntimeException.DynamicErrors contentTypeError, final NodeModel nodeModel,final boolean suppressCardinalityAssertion) {
		MessageBoxAssertion coc = new MessageBoxAssertion() {

			@Override
			public String getBoxName() {
				return decl.getName();
			}

			@Override
			public QName getStepType() {
				return theStepType;
			}

			@Override
			public void doAssert(MoPLMessage message, String stepName, MoPLLocator locator) throws MoPLRuntimeException {
				if (!suppressCardinalityAssertion) {
					// The empty case is tested first so it gets its own message; a size of 0 would
					// also fail the size-one test below.
					if (decl.isSequence()==false && (message==MoPLMessage.EmptyMessageSequence || message.size() == 0)) {
						throw DynamicXProcError.makeError(cardinalityError, theStepType, stepName, locator, "No value (p:empty) found for port '" + this.getBoxName() + "', but port is not declared as a sequence.", nodeModel);
					}           

					if (decl.isSequence()==false && message.size() != 1) {
						throw DynamicXProcError.makeError(cardinalityError, theStepType, stepName, locator, "More than one document (" + message.size() + " documents) found for port '" + this.getBoxName() + "', but port is not declared as a sequence.", nodeModel);
					}
				}
				if (message==MoPLMessage.EmptyMessageSequence) return;
				//check message
				for (MessageChunk chunk : message) {
					//check content type
					if (chunk instanceof XProc_Message) {
						String cType = ((XProc_Message)chunk).getDocument().getContentType();
						if (!decl.getMediatype().contains(cType))
							throw DynamicXProcError.makeError(contentTypeError, theStepType, stepName, locator, "Document with mediatype '" + cType + "' is not accepted by port '" + this.getBoxName() + "'.", nodeModel);
					}
				}
			}
		};
		return coc;
	}




	/**
	 * Issues names "!1", "!2", and so on. nextScope saves the prefix and counter and extends the
	 * prefix with the last number issued. After "!1" and "!2", the prefix becomes "!2." and the
	 * next name is "!2.1". prevScope restores the saved state and does nothing on an empty stack.
	 */
	public class DefaultNameGenerator {


		private String currentNamePrefix = "!";
		
		private int currentCounter = 1;

		Stack<Object[]> theStack = new Stack<Object[]>();

		public DefaultNameGenerator() {

		}

		public String nextName() {
			return currentNamePrefix + currentCounter++;
		}

		public void nextScope() {
			theStack.push(new Object[] {currentNamePrefix, currentCounter});
			currentNamePrefix = currentNamePrefix + (currentCounter - 1) + ".";
			currentCounter = 1;
		}

		public void prevScope() {
			if (theStack.isEmpty()) return;
			Object [] scope = theStack.pop();
			currentNamePrefix = (String )scope[0];
			currentCounter = (Integer)scope[1];			
		}
	}

	/**
	 * Keeps a stack of XPath versions and creates at most one engine per version family, lazily. A
	 * top value of 4.0 selects the 4.0 engine, and every other value selects the 3.1 engine. Each
	 * endEnvironment must match an earlier newEnvironment; popping the initial version leaves
	 * later peeks to throw EmptyStackException.
	 */
	class XPathEngineStack {

		private final Stack<XS_Decimal> theStack = new Stack<XS_Decimal> ();

		private XPathEngine xpath31Engine = null;
		private XPathEngine xpath40Engine = null;

		private final XProcConfiguration theConfiguration;


		XPathEngineStack(XS_Decimal initialXPathVersion, XProcConfiguration config) {
			this.theStack.push(initialXPathVersion);
			this.theConfiguration = config;
		}

		public void newEnvironment() {
			// Without an explicit version, the new environment repeats the current one.
			theStack.push(theStack.peek());
		}

		public void newEnvironment(XS_Decimal xpathVersion) {
			theStack.push(xpathVersion);
		}

		public void endEnvironment() {
			theStack.pop();
		}

		public XS_Decimal getXPathVersion() {
			return theStack.peek();
		}

		public XPathEngine getXPathEngine() {
			// The comparison casts the decimal's value to BigDecimal and compares it as a float.
			if (((BigDecimal)theStack.peek().getValue()).floatValue() == 4.0f) {
				return makeXPath40Engine();
			}
			return makeXPath31Engine();
		}


		private XPathEngine makeXPath40Engine () {
			if (this.xpath40Engine == null) {
				this.xpath40Engine = new XPathEngine(this.theConfiguration, 4.0f);
			}
			return xpath40Engine;
		}

		private XPathEngine makeXPath31Engine () {
			if (this.xpath31Engine == null) {
				this.xpath31Engine = new XPathEngine(this.theConfiguration, 3.1f);
			}
			return xpath31Engine;
		}
	}
}
