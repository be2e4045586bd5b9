/*
 * Implements substring-after, which returns the part of the first string that follows the first
 * match of the second; the collation does the search. Two shortcuts run before any collation
 * lookup. An empty or zero-length first string gives the zero-length string, and an empty or
 * zero-length second string returns the first string unchanged. A third argument names the
 * collation to use instead of the static context's default.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.Collation;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_substring_after implements XPathFunction {

    /**
     * The third slot is a single required string that names a collation.
     */
    private  final static SequenceType ParType[] = {
      SequenceType.STRING_ZERO_OR_ONE,
      SequenceType.STRING_ZERO_OR_ONE,
      SequenceType.STRING_ONE
    };

    private final static QName name =
            new QName("http://www.w3.org/2005/xpath-functions", "substring-after");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int n, float version) {
        return (( n == 2 ) ||( n == 3 ));
    }

    @Override
    public boolean dependsOnContextItem(int n, float version) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return SequenceType.STRING_ONE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
        if (args.get(0).isEmpty() || args.get(0).first().getStringValue().length() == 0 ) {
            return XS_String.EMPTY_STRING;
        }
        // An empty search string matches at the start, so the whole input is returned: ("abc", "")
        // gives "abc".
        if ( args.get(1).isEmpty() || args.get(1).first().getStringValue().length() == 0 ) {
            return new XS_String(args.get(0).first().getStringValue());
        }

        Collation collation = context.getStaticContext().getCollation(context.getStaticContext().getDefaultCollation());
        // The named collation replaces the default looked up just above.
        if ( args.size() == 3 ) {
            String cname = args.get(2).first().getStringValue();
            collation = context.getStaticContext().getCollation(cname);
        }

        return collation.substringAfter((XS_String)args.get(0).first(),(XS_String)args.get(1).first());
    }
}
