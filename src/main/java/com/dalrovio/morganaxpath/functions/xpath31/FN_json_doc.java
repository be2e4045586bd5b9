/*
 * Implements fn:json-doc by loading the text behind a URI and handing it to the fn:parse-json
 * logic. Text loading is delegated to FN_unparsed_text.loadString. Parsing is delegated to
 * FN_parse_json, with or without the options map depending on the arity.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.functions.xpath30.FN_unparsed_text;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_json_doc implements XPathFunction {


    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions","json-doc");
    /**
     * The map type applies only to the second argument of the two-argument form.
     */
    private static final SequenceType[] TheParTypes = {
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.ANY_MAP
    };


    @Override
    public QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xPathVersion) {
        // The one-argument form uses default parse options.
        return arity == 1 || arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xPathVersion) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xPathVersion) {
        return TheParTypes;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> arguments) {
        // Zero or one item, because parsed JSON can be a map, an array, an atomic value or
        // nothing.
        return SequenceType.ITEM_ZERO_OR_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext DynamicContext) throws XPathException {
        // fn:json-doc($href as xs:string?, $options as map(xs:string, item()*)) as item()?
        // Attempt to read the JSON from an external resource.
        XdmSequence jsonSource = FN_unparsed_text.loadString(arguments.get(0), EmptySequence.EmptySequence, DynamicContext);
        // The argument count, not the contents of the map, decides whether options are applied.
        if (arguments.size() == 2) {
            // The cast relies on the second argument being exactly one map.
            return FN_parse_json.parseJSON(jsonSource, (Map) arguments.get(1).first(), DynamicContext);
        } else {
            // This path uses the default JSON options.
            return FN_parse_json.parseJSON(jsonSource);
        }
    }
}
