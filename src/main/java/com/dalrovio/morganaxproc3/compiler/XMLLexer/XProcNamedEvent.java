/*
 * Gives each named lexer event an enum tag beside its QName, so later stages can switch on a
 * constant instead of comparing strings. Two static tables, filled once when the class loads, map
 * XProc element local names and unprefixed attribute names to those tags. Lookups that miss fall
 * back to XProcName or NoName. One constructor derives the tag from a QName. The other derives the
 * QName from a tag by scanning the element table in reverse.
 */
package com.dalrovio.morganaxproc3.compiler.XMLLexer;

import com.dalrovio.morganaxproc3.compiler.XProcEventSourcePosition;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public abstract class XProcNamedEvent extends XProcEvent {
	
	/**
	 * NoName marks an element outside the XProc namespace, and XProcName marks an XProc-namespace
	 * element whose local part is not in the table. Every other constant has exactly one key in
	 * TheXProcNames.
	 */
	public static enum XProcNames {
		NoName,
		XProcName,
		
		CatchStep,
		ChooseStep,
		DeclareStep,
		Document,
		Empty,
		FinallyStep,
		ForEachStep,
		GroupStep,
		IfStep,
		Import,
		ImportFunctions,
		Inline,
		Input,
		Library,
		Option,
		OtherwiseStep,
		Output,
		Pipe,
		RunInput,
		RunOption,
		TryStep,
		Variable, 
		ViewportStep,
		WhenStep,
		WithInput,
		WithOption
	}
	
	/**
	 * NoName covers both namespaced attributes and unknown local names; every other constant has
	 * exactly one key in TheXProcAttributes.
	 */
	public static enum XProcAttributeNames {
		NoName,
		As,
		Code,
		Collection,
		ContentType,
		ContentTypes,
		Depends,
		DocumentProperties,
		Encoding,
		ExcludeInlinePrefixes,
		ExpandText,
		Href,
		Match,
		Message,
		Name,
		Namespace,
		Parameters,
		Pipe,
		Port,
		Primary,
		PSVIRequired,
		Required,
		Select,
		Sequence,
		Serialization,
		Static,
		Step,
		Test,
		TimeOut,
		Type,
		UseWhen,
		Values,
		Version,
		Visibility,
		XPathVersion
	}
	
	/**
	 * Both maps are keyed by local part only, with namespace checks left to the callers, and are
	 * written only in the static block.
	 */
	private static final HashMap<String, XProcNames> TheXProcNames = new HashMap<String, XProcNames>();
	private static final HashMap<String, XProcAttributeNames> TheXProcAttributes = new HashMap<String, XProcAttributeNames>();
	public static final String DeclareStep="declare-step";
	public static final String Library="library";
	public static final String Import="import";
	public static final String ImportFunctions="import-functions";
	public static final String Input="input";
	public static final String Option="option";
	public static final String Output="output";
	public static final String Variable="variable";
	public static final QName P_Documentation=new QName("http://www.w3.org/ns/xproc","documentation");
	public static final QName P_Pipeinfo=new QName("http://www.w3.org/ns/xproc","pipeinfo");
	public static final QName P_DeclareStep=new QName("http://www.w3.org/ns/xproc",DeclareStep);
	public static final QName P_Library=new QName("http://www.w3.org/ns/xproc",Library);
	public static final QName P_Import=new QName("http://www.w3.org/ns/xproc",Import);
	/**
	 * Depends.name().toLowerCase() yields "depends", matching its table key; this only lines up
	 * for one-word constants, since ContentType would give "contenttype", not "content-type". With
	 * no namespace it matches the plain attribute, while P_DependsAttribute matches the
	 * XProc-namespaced one.
	 */
	public static final QName DependsAttribute=new QName(XProcAttributeNames.Depends.name().toLowerCase());
	public static final QName P_DependsAttribute=new QName("http://www.w3.org/ns/xproc",XProcAttributeNames.Depends.name().toLowerCase());
	public static final QName VarElementName=new QName("http://www.w3.org/ns/xproc",Variable);
	public static final QName StaticAttributeName=new QName(XProcAttributeNames.Static.name().toLowerCase());
	
	
	static {
		// Adding an element tag needs both an enum constant and an entry here; without the entry
		// hashXProcName can never produce it.
		TheXProcNames.put("catch", XProcNames.CatchStep);
		TheXProcNames.put("choose", XProcNames.ChooseStep);
		TheXProcNames.put("declare-step", XProcNames.DeclareStep);
		TheXProcNames.put("document", XProcNames.Document);
		TheXProcNames.put("empty", XProcNames.Empty);
		TheXProcNames.put("finally", XProcNames.FinallyStep);
		TheXProcNames.put("for-each", XProcNames.ForEachStep);
		TheXProcNames.put("group", XProcNames.GroupStep);
		TheXProcNames.put("if", XProcNames.IfStep);
		TheXProcNames.put("import", XProcNames.Import);
		TheXProcNames.put("import-functions", XProcNames.ImportFunctions);
		TheXProcNames.put("inline", XProcNames.Inline);
		TheXProcNames.put("input", XProcNames.Input);
		TheXProcNames.put("library", XProcNames.Library);
		TheXProcNames.put("option", XProcNames.Option);
		TheXProcNames.put("otherwise", XProcNames.OtherwiseStep);
		TheXProcNames.put("output", XProcNames.Output);
		TheXProcNames.put("pipe", XProcNames.Pipe);
		TheXProcNames.put("run-input", XProcNames.RunInput);
		TheXProcNames.put("run-option", XProcNames.RunOption);
		TheXProcNames.put("try", XProcNames.TryStep);
		TheXProcNames.put("variable", XProcNames.Variable);
		TheXProcNames.put("viewport", XProcNames.ViewportStep);
		TheXProcNames.put("when", XProcNames.WhenStep);
		TheXProcNames.put("with-input", XProcNames.WithInput);
		TheXProcNames.put("with-option", XProcNames.WithOption);
		
		TheXProcAttributes.put("as",XProcAttributeNames.As);
		TheXProcAttributes.put("code",XProcAttributeNames.Code);
		TheXProcAttributes.put("collection",XProcAttributeNames.Collection);
		TheXProcAttributes.put("content-type",XProcAttributeNames.ContentType);
		TheXProcAttributes.put("content-types",XProcAttributeNames.ContentTypes);
		TheXProcAttributes.put("depends",XProcAttributeNames.Depends);
		TheXProcAttributes.put("document-properties",XProcAttributeNames.DocumentProperties);
		TheXProcAttributes.put("encoding",XProcAttributeNames.Encoding);
		TheXProcAttributes.put("exclude-inline-prefixes",XProcAttributeNames.ExcludeInlinePrefixes);
		TheXProcAttributes.put("expand-text",XProcAttributeNames.ExpandText);
		TheXProcAttributes.put("href",XProcAttributeNames.Href);
		TheXProcAttributes.put("match",XProcAttributeNames.Match);
		TheXProcAttributes.put("message",XProcAttributeNames.Message);
		TheXProcAttributes.put("name",XProcAttributeNames.Name);
		TheXProcAttributes.put("namespace",XProcAttributeNames.Namespace);
		TheXProcAttributes.put("parameters",XProcAttributeNames.Parameters);
		TheXProcAttributes.put("pipe",XProcAttributeNames.Pipe);
		TheXProcAttributes.put("port",XProcAttributeNames.Port);
		TheXProcAttributes.put("primary",XProcAttributeNames.Primary);
		TheXProcAttributes.put("psvi-required",XProcAttributeNames.PSVIRequired);
		TheXProcAttributes.put("required",XProcAttributeNames.Required);
		TheXProcAttributes.put("select",XProcAttributeNames.Select);
		TheXProcAttributes.put("sequence",XProcAttributeNames.Sequence);
		TheXProcAttributes.put("serialization",XProcAttributeNames.Serialization);
		TheXProcAttributes.put("static",XProcAttributeNames.Static);
		TheXProcAttributes.put("step",XProcAttributeNames.Step);
		TheXProcAttributes.put("test",XProcAttributeNames.Test);
		TheXProcAttributes.put("timeout",XProcAttributeNames.TimeOut);
		TheXProcAttributes.put("type",XProcAttributeNames.Type);
		TheXProcAttributes.put("use-when",XProcAttributeNames.UseWhen);
		TheXProcAttributes.put("values",XProcAttributeNames.Values);
		TheXProcAttributes.put("version",XProcAttributeNames.Version);
		TheXProcAttributes.put("visibility",XProcAttributeNames.Visibility);
		TheXProcAttributes.put("xpath-version",XProcAttributeNames.XPathVersion);
	}
	
	private final XProcNames theName;
	private final QName theQName;
	
	XProcNamedEvent(QName theName, XProcEventSourcePosition theEventPosition, XProcStartEvent theParent) {
		super(theEventPosition, theParent);
		this.theQName=theName;
		if("http://www.w3.org/ns/xproc".equals(theName.getNamespaceURI()))
			this.theName=hashXProcName(theName.getLocalPart());
		else
			this.theName=XProcNames.NoName;
	}
	
	/**
	 * The QName local part is the table key for the enum constant, so DeclareStep gives
	 * "declare-step". Constants without a key use the enum constant name verbatim.
	 */
	XProcNamedEvent(XProcNames theName, XProcEventSourcePosition theEventPosition, XProcStartEvent theParent) {
		super(theEventPosition, theParent);
		this.theName=theName;
		this.theQName=new QName("http://www.w3.org/ns/xproc",localNameOf(this.theName));
	}
	
	/**
	 * Linear scan over the 26 entries; because each tag is a value at most once, the first match
	 * is the only one. A null tag matches nothing and then fails on name().
	 */
	private static String localNameOf(XProcNames name) {
		for (Map.Entry<String, XProcNames> e : TheXProcNames.entrySet())
			if (e.getValue()==name)
				return e.getKey();
		return name.name();
	}
	
	@Override
	public XProcNames getName() {
		return this.theName;
	}
	
	@Override
	public QName getQName() {
		return this.theQName;
	}
	
	/****************************
	 * static useful definitions
	 *****************************/


	public static XProcAttributeNames hashAttributeName(QName name) {
		if (name.getNamespaceURI()==null || name.getNamespaceURI().trim().length()==0) {
			XProcAttributeNames result = TheXProcAttributes.get(name.getLocalPart());
			if (result!=null)
				return result;
			else 
				return XProcAttributeNames.NoName;
		} else
			return XProcAttributeNames.NoName;
	}
	
	/**
	 * Never returns NoName: "declare-step" gives DeclareStep and "foo" gives XProcName. The
	 * namespace is not checked here, so only XProc-namespace local parts give a meaningful tag.
	 */
	public static XProcNames hashXProcName(String name) {
		XProcNames result = TheXProcNames.get(name);
		if (result!=null)
			return result;
			
		return XProcNames.XProcName;
	}
	
	
	/**
	 * Starts as an empty array, so a loop over it visits nothing; the try variant below holds the
	 * catch and finally tags.
	 */
	public static XProcNames[] SubpipelineBreakingNames=new XProcNames[0];
	
	public static XProcNames[] TrySubpipelineBreakingNames={
		XProcNames.CatchStep,
		XProcNames.FinallyStep
	};
	/**
	 * Plain local names, not QNames, built from the string constants above.
	 */
	public final static String[] PrologElements={
			Import,
			ImportFunctions,
			Input,
			Option,
			Output
	}; 
	
	/**
	 * Case-sensitive linear match on the local part alone, with no namespace check. "input" gives
	 * true, "variable" gives false, and null gives false because String.equals(null) is false.
	 */
	public static boolean isPrologElement(String name) {
		for(String s: PrologElements)
			if (s.equals(name))
				return true;
		return false;
	}

}
