/*
 * Returns the configured default language as a single xs:language value. It takes no arguments and
 * does not use the context item. The language string is read from the dynamic context's
 * configuration, wrapped as an xs:string, and converted through XS_language.newInstance.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_language;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_default_language implements XPathFunction {
    private static final QName TheName = new QName("http://www.w3.org/2005/xpath-functions", "default-language");
    /**
     * The empty parameter table matches the only accepted arity, 0.
     */
    private static final SequenceType[] EmptyPars = new SequenceType[0];
    /**
     * The result type is built from the xs:language item class, with a single occurrence.
     */
    private static final SequenceType LangOne = SequenceType.makeSequenceType(XS_language.class);

    @Override
    public QName getName() {
	return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float version) {
	return arity == 0;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float version) {
	return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float version) {
	return EmptyPars;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> parType) {
	return LangOne;
    }

    @Override
    public XdmSequence call(List<XdmSequence> parVal, DynamicXQueryContext dynContext) throws XPathException {
	String defaultLang = dynContext.getConfiguration().getDefaultLanguage();
	return XS_language.newInstance(new XS_String(defaultLang));
    }
}
