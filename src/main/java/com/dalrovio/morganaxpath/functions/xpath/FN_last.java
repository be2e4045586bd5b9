package com.dalrovio.morganaxpath.functions.xpath;

import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.FocusDependedXPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements fn:last, which reports the context size. It takes no arguments, so the
 * parameter definitions are null.
 */
public class FN_last implements FocusDependedXPathFunction {

    private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_Integer.class);
    private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "last");

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean acceptsArity(int arity, float xpathVersion) {
        return arity == 0;
    }
    
    @Override
    public boolean dependsOnContextItem(int arity, float xpathVersion) {
    	return true;
    }

  @Override
  public boolean dependsOnFocusPosition() {
    // Signals that this function needs the focus size, not only the context item.
    return true;
  }

    @Override
    public SequenceType[] getParameterDefinitions(float xpathVersion) {
        return null;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> args) {
        return ResultType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> args, DynamicXQueryContext context) throws XPathException {
    	// Both a missing context and a missing context item raise XPDY0002 before the size is
    	// read.
    	if (context == null || context.getContextItem() == null) {
    		throw new XPathException(XPathException.ExceptionCode.XPDY0002, "Context Items not defined for fn:last()");
    	}
         return XS_Integer.makeXS_Integer(context.getContextSize());
    }

}
