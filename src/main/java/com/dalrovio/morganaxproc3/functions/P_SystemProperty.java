/*
 * Implements p:system-property. The one string argument is parsed into a QName with the static
 * context's prefixes, and the value stored under that QName in the configuration's property map is
 * returned. A name that cannot be parsed raises XD0015, and a name with no stored property gives
 * the empty string. Three public QName constants name the episode, locale and java-version
 * properties.
 */
package com.dalrovio.morganaxproc3.functions;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class P_SystemProperty extends XProcFunction {
	public static final QName The_Episode_Label = new QName("http://www.w3.org/ns/xproc", "episode");
	public static final QName The_Locale_Label = new QName("http://www.w3.org/ns/xproc", "locale");
	/**
	 * Unlike the two XProc constants above, this QName carries an explicit prefix, "mox".
	 */
	public static final QName The_Java_Version = new QName("http://www.vendor.example/xproc-ext", "java-version", "mox");

	private static final QName THE_NAME =  new QName("http://www.w3.org/ns/xproc", "system-property");
	
	static final String[] THE_LABELS =  { THE_NAME.toString()+"#1"};


	private static final SequenceType[] THE_PARAMS = new SequenceType[] {
		SequenceType.STRING_ONE
	};


	public P_SystemProperty(XProcConfiguration conf) {
		super(conf);
	}

	
	@Override
	public QName getName() {
		return THE_NAME;
	}


	@Override
	public boolean acceptsArity(int arity, float version) {
		return arity == 1;
	}


	@Override
	public boolean dependsOnContextItem(int arity, float version) {
		return false;
	}

	
	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return THE_PARAMS;
	}
	
	@Override
	public SequenceType getResultType(List<SequenceType> staticArgumentType) {
		return SequenceType.STRING_ONE;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments,
			DynamicXQueryContext xpc) throws XPathException {
		XdmItem item = arguments.get(0).first();
		// For example, "p:episode" is resolved with whatever prefix bindings the static context
		// holds for p.
		XS_QName qname = XS_QName.makeQName(item.getStringValue(), xpc.getStaticContext(), false);
		if (qname == null) {
			throw new XPathException(new XS_QName (new QName("http://www.w3.org/ns/xproc-error", "XD0015")),
					"Key '"+item.getStringValue() +"' cannot be made into a QName.", null
					);
		}
		XProcConfiguration conf = getXProcConfiguration();
		Map properties = conf.getPropertyMap();
		// Testing contains first lets a missing key return the empty string instead of calling get
		// on an absent entry.
		if (properties.contains(qname)) {
			// The stored value is returned as it is held in the map.
			return properties.get(qname);
		}
		return XS_String.EMPTY_STRING;
	}
}
