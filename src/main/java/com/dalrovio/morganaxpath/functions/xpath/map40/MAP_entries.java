/*
 * Implements map:entries by turning a map into a sequence of single-entry maps, one per key, in
 * the order the map's key iterator yields them. For map{"a":1,"b":(2,3)} the result is
 * (map{"a":1}, map{"b":(2,3)}), with each value kept whole as one sequence.
 */
package com.dalrovio.morganaxpath.functions.xpath.map40;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.MapType;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * map:entries($input-map as map(*)) as map(*)* 
 */




public class MAP_entries implements XPathFunction {
    private final static QName TheName = new QName("http://www.w3.org/2005/xpath-functions/map", "entries");
    private static final SequenceType[] ParType = {SequenceType.ANY_MAP};
    /**
     * The declared result is zero or more maps of any type, matching one map per input entry.
     */
    private static final SequenceType ResType = SequenceType.makeSequenceType(MapType.ANY_MAP, SequenceType.OccurrenceIndicator.ZERO_OR_MORE);
    
	@Override
	public QName getName() {
		return TheName;
	}

	@Override
	public boolean acceptsArity(int arity,float version) {
        return arity==1;
	}

	@Override
	public boolean dependsOnContextItem(int arity, float version) {return false;}

	@Override
	public SequenceType[] getParameterDefinitions(float version) {
		return ParType;
	}

	@Override
	public SequenceType getResultType(List<SequenceType> argTypes) {
		return ResType;
	}

	@Override
	public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
		// The first argument is used directly as the map whose keys are walked.
		Map m = (Map)args.get(0);
		XdmSequence res = EmptySequence.EmptySequence;
		for (XdmItemIterator it = m.keys().iterator(); it.hasNext();) {
			XS_AnyAtomicType k = (XS_AnyAtomicType)it.next();
			XdmSequence val = m.get(k);
			// Each new map becomes one item appended to res, so an empty input map yields the
			// empty sequence.
			res = res.concat(new Map(k,val));
		}
		return res;
	}
}
