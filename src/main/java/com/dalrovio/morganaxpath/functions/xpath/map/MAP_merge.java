/*
 * Merges a sequence of maps into one map. An optional options map can name, under the "duplicates"
 * key, how clashing keys are handled. call turns that string into a MergeStrategy through
 * getMergeStrategy and passes the whole first argument plus the strategy to a Map constructor,
 * which does the merging. UseFirst applies when there is no options argument, no "duplicates"
 * entry, an empty value, or an unrecognised string.
 */
package com.dalrovio.morganaxpath.functions.xpath.map;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

//the signature is: map:merge($maps as map(*)* [, $options as map(*)]) as map(*)
public class MAP_merge implements XPathFunction {

	/**
	 * Key looked up in the options map. It is a public, mutable static field shared by every
	 * caller.
	 */
	public static XS_String StrategyLabel = new XS_String("duplicates");
	
	private final static QName theName = new QName("http://www.w3.org/2005/xpath-functions/map","merge");

	/**
	 * The first parameter takes zero or more maps, and the optional second takes exactly one
	 * options map.
	 */
	private final static SequenceType ParType[] = {
			SequenceType.makeSequenceType(MapType.ANY_MAP, SequenceType.OccurrenceIndicator.ZERO_OR_MORE),
			SequenceType.ANY_MAP
	};

	@Override
	public QName getName() {
		return theName;
	}

	@Override
	public boolean acceptsArity(int arity, float defaultXPathVersion) {
		return arity==1 || arity==2;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float defaultXPathVersion) {
		return false;
	}

	@Override
	public SequenceType[] getParameterDefinitions(float defaultXPathVersion) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> arguments) {
		return SequenceType.ANY_MAP;
	}

	@Override
	public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext dcontext) throws XPathException {
		MergeStrategy theStrategy = MergeStrategy.UseFirst;
		if (arguments.size() == 2) {
			Map anyMapItem = (Map)arguments.get(1);
			XdmSequence $stratValue = anyMapItem.get(StrategyLabel);
			// A null result and an empty value both leave the UseFirst default in place.
			if ($stratValue != null) {
				if (!$stratValue.isEmpty()) {					
					// Only the string value of the first item counts, so "use-last" selects
					// UseLast.
					String stratAsString = $stratValue.first().getStringValue();
					theStrategy = getMergeStrategy (stratAsString);
				}
			}
		}
				
		// The whole first argument goes to the constructor, which also covers zero maps.
		return new Map(arguments.get(0), theStrategy);
	}

	/**
	 * Matches are exact and case-sensitive, so "Use-Last" falls through every test to UseFirst.
	 */
	public static MergeStrategy getMergeStrategy(String stratAsString) {
		if (stratAsString.equals("reject")) {
			return MergeStrategy.Reject;
		}
		if (stratAsString.equals("use-first")) {
			return MergeStrategy.UseFirst;
		}
		if (stratAsString.equals("use-last")) {
			return MergeStrategy.UseLast;
		}
		if (stratAsString.equals("use-any")) {
			return MergeStrategy.UseAny;
		}
		if (stratAsString.equals("combine")) {
			return MergeStrategy.Combine;
		}
		else return MergeStrategy.UseFirst;
	}

/**
 * The five strategies correspond one to one to the option strings that getMergeStrategy
 * recognises.
 */
public enum MergeStrategy {
	Reject, UseFirst, UseLast, UseAny, Combine;
}
}
