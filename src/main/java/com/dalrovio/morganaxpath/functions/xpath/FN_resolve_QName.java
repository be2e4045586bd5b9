/*
 * Implements fn:resolve-QName. It takes a lexical QName string and an element, checks the string's
 * syntax, and expands it into an xs:QName using the namespaces in scope on that element. A
 * prefixed name gets its URI from the element's prefix bindings, and falls back to the static
 * context's known namespaces if the element has none for that prefix. An unprefixed name takes the
 * element's default namespace, or no namespace if there is none. The function accepts exactly two
 * arguments and does not depend on the context item.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.FOCA0002;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.FONS0004;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.tools.Verifier;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.util.List;

import javax.xml.namespace.QName;

public class FN_resolve_QName implements XPathFunction {

  private static final SequenceType[] ParType = { SequenceType.STRING_ZERO_OR_ONE, SequenceType.makeSequenceType(ElementTest.ElementTest) };
  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_QName.class, ZERO_OR_ONE);
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "resolve-QName");

  public QName getName() {
    return name;
  }

  public boolean acceptsArity(int number, float version) {
    return number == 2;
  }

  public boolean dependsOnContextItem(int number, float version) {
    return false;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    return ParType;
  }

  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {

    // An empty first argument yields the empty sequence before the element argument is ever read.
    if (xargs.get(0).isEmpty())
      return EmptySequence.EmptySequence;

    String rqname = xargs.get(0).first().getStringValue();
    // checkValue accepts one or two NCName parts separated by colons; for example "a:b:c" splits
    // into three parts and is rejected here with FOCA0002.
    if (!checkValue(rqname))
      throw new XPathException(FOCA0002, "Value '" + rqname + "' is not a valid QName.");

    ModelNode ctxelem = (ModelNode)xargs.get(1).first();
    // With limit 2, "p:local" splits into ["p","local"] and an unprefixed name gives one part.
    // Unlike checkValue's split, trailing empty parts are kept, so "p:" becomes ["p",""] and the
    // check below rejects it.
    String[] sp = rqname.split(":", 2);

    if (sp.length > 2 || (sp.length == 2 && (sp[0].equals("") || sp[1].equals("") || sp[1].contains(":"))))
      throw new XPathException(FOCA0002, "Parameter '" + rqname + "' is not a valid QName in fn:resolve-QName");

    if (sp.length == 2) {

      String ns = ctxelem.getUriForPrefix(sp[0]);
      // Bindings on the element win; the static context is consulted only when the element has no
      // binding for this prefix.
      if (ns == null)
        ns = context.getStaticContext().getStaticallyKnownNamespaces().getNamespaceForPrefix(sp[0]);
      if (ns == null)
        throw new XPathException(FONS0004, "No namespace found for QName '" + rqname + "' in fn:resolve-QName");
      return new XS_QName(new QName(ns, sp[1], sp[0]));
    }

    // An unprefixed name looks up the element's default namespace through the empty prefix; when
    // that is null the QName is built without a namespace.
    String ns = ctxelem.getUriForPrefix("");
    if (ns == null)
      return new XS_QName(new QName(rqname));
    return new XS_QName(new QName(ns, rqname));
  }

  private boolean checkValue(String value) {
    // String.split drops trailing empty strings, so "p:" yields a single part here and passes when
    // "p" is an NCName; call depends on its own split to reject that form.
    String[] sp = value.split("\\:");
    if (sp.length == 1)
      return Verifier.isNCName(sp[0]);
    if (sp.length == 2)
      return Verifier.isNCName(sp[0]) && Verifier.isNCName(sp[1]);
    return false;
  }
}
