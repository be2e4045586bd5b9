package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxdm.sequences.ValueList;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * fn:unparsed-text-lines Read a text resource and chop it into lines, returning
 * them as a sequence of strings. Only 'plain' text is allowed (e.g. not control characters).
 * CR LF (0x0D 0x0A) and CR (0x0D) line endings are normalized to a single
 * Line Feed (0x0a).
 */
public class FN_unparsed_text_lines implements XPathFunction {


    private static final javax.xml.namespace.QName theName = new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "unparsed-text-lines");
    private static final SequenceType[] Par_Type = {SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ONE};

    public FN_unparsed_text_lines() {
    }

    @Override
    public QName getName() {
        return theName;

    }

    @Override
    public boolean acceptsArity(int arity, float version) {
        return ((arity == 1 || arity == 2));
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
        return false;
    }


    @Override
    public SequenceType[] getParameterDefinitions(float version) {
        return Par_Type;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> par) {
        return SequenceType.STRING_ZERO_OR_MORE;
    }

    @Override
    public XdmSequence call(List<XdmSequence> par, DynamicXQueryContext context) throws XPathException {
        if (par.get(0).isEmpty()) {
            return EmptySequence.EmptySequence;
        }
 
        XdmSequence enc = EmptySequence.EmptySequence;
        if (par.size() == 2) {
            enc = par.get(1);
        }
        // The href is non-empty at this point, so loadString returns exactly one string.
        String txt = FN_unparsed_text.loadString(par.get(0), enc, context).first().getStringValue();
        // first we clean up any possible CR LF's
        
        txt = txt.replace("\r\n", "\n");
        // This must run after the CR LF replacement. In the other order each CR LF would become
        // two LFs and add an empty line.
        txt = txt.replace("\r", "\n");
        // we can now search for LF and load lines.
        ValueList lines = new ValueList();
        int cur=0;
        // Example: "a\n\nb\n" yields "a", "", "b". A trailing LF adds no empty last line, and
        // empty text yields the empty sequence.
        while (cur<txt.length()) {
            int next = txt.indexOf('\n', cur);
            if (next==-1) {
                lines.add(new XS_String(txt.substring(cur)));
                cur=txt.length();
            } else {
                lines.add(new XS_String(txt.substring(cur,next)));
                // Moves past the LF so it does not appear in the next line.
                cur=next+1;
            }
        }
        return XdmSequence.wrap(lines);
    }
}
