/*
 * Implements fn:format-date. call turns the two-argument form into the five-argument one by
 * passing empty sequences. formatDate handles an empty date and an empty picture itself. Otherwise
 * it passes the date as an XS_Calendar, together with the picture string, language, calendar and
 * place, to FN_format_dateTime.formatCalendar.
 */
package com.dalrovio.morganaxpath.functions.xpath30;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_Calendar;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_Date;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:format-date with two or five arguments. The work is delegated to
 * FN_format_dateTime.formatCalendar.
 */
public class FN_format_date implements XPathFunction {

    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "format-date");

    /**
     * The first entry is an optional xs:date. Entries three to five, language, calendar and place,
     * may be empty and are supplied only in the five-argument form.
     */
    private static final SequenceType[] TheParameters = {
            SequenceType.makeSequenceType(XS_Date.class, SequenceType.OccurrenceIndicator.ZERO_OR_ONE),
            SequenceType.STRING_ONE,
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.STRING_ZERO_OR_ONE

    };

    public QName getName() {
        return TheName;
    }

    public boolean acceptsArity(int i, float xsl_version) {
        // Three or four arguments are refused: only the date-plus-picture form and the full form
        // exist.
        return i == 2 || i == 5;

    }

    public boolean dependsOnContextItem(int arity, float xslVersion) {
        return false;
    }

    public SequenceType[] getParameterDefinitions(float xslVersion) {
        return TheParameters;
    }

    public SequenceType getResultType(List<SequenceType> arguments) {
        // Zero-or-one, because an empty date argument yields the empty sequence.
        return SequenceType.STRING_ZERO_OR_ONE;
    }


    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext ctx) throws XPathException {

        if (arguments.size() == 2) {
            // The two-argument form passes empty sequences for language, calendar and place.
            return formatDate(arguments.get(0), arguments.get(1), EmptySequence.EmptySequence, EmptySequence.EmptySequence, EmptySequence.EmptySequence, ctx);
        } else {
            // The optional arguments are passed on exactly as given, whether empty or not.
            return formatDate(arguments.get(0), arguments.get(1), arguments.get(2), arguments.get(3), arguments.get(4), ctx);
        }
    }

    private XdmSequence formatDate(XdmSequence date, XdmSequence picture, XdmSequence language, XdmSequence calendar, XdmSequence place, DynamicXQueryContext iDynamicContext) throws XPathException {

        // An empty date gives the empty sequence before the picture is read at all.
        if (date.isEmpty()) {
            return EmptySequence.EmptySequence;
        } else if (picture.get(1L).getStringValue().length() == 0) {
            return XS_String.EMPTY_STRING;
        } else {


            // The date item is handed over as an XS_Calendar, the type formatCalendar takes.
            // Language, calendar and place are not inspected here.
            return FN_format_dateTime.formatCalendar((XS_Calendar) date.get(1L), picture.get(1L).getStringValue(), language, calendar, place, iDynamicContext);
        }
    }

}
