/*
 * Implements fn:resolve-uri, turning a relative URI string into an absolute xs:anyURI. The base
 * comes from the second argument or, failing that, from the static base URI. call validates the
 * inputs and picks the base. The static resolve method then parses both strings with java.net.URI,
 * applies the fragment, absoluteness and hierarchy rules, and resolves. Malformed or unusable URIs
 * raise FORG0002, and a missing base raises FONS0005.
 */
package com.dalrovio.morganaxpath.functions.xpath;

import static com.dalrovio.morganaxpath.type.SequenceType.OccurrenceIndicator.ZERO_OR_ONE;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.FONS0005;
import static com.dalrovio.morganaxquery.XPathException.ExceptionCode.FORG0002;

import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.xml.namespace.QName;

public class FN_resolve_uri implements XPathFunction {

  private static final SequenceType[] ParTypeOld = { SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ONE };
  private static final SequenceType[] ParTypeNew = { SequenceType.STRING_ZERO_OR_ONE, SequenceType.STRING_ZERO_OR_ONE };
  private static final SequenceType ResultType = SequenceType.makeSequenceType(XS_AnyURI.class, ZERO_OR_ONE);
  private static final QName name = new QName("http://www.w3.org/2005/xpath-functions", "resolve-uri");

  public QName getName() {
    return name;
  }

  public boolean acceptsArity(int number, float version) {
    return number == 1 || number == 2;
  }

  public boolean dependsOnContextItem(int number, float version) {
    return false;
  }

  public SequenceType[] getParameterDefinitions(float version) {
    // Below version 4 the second argument must be exactly one string. From version 4 it may be
    // empty, in which case call falls back to the static base URI.
    if (version < 4)
      return ParTypeOld;
    return ParTypeNew;
  }

  public SequenceType getResultType(List<SequenceType> arguments) {
    return ResultType;
  }

  public XdmSequence call(List<XdmSequence> xargs, DynamicXQueryContext context) throws XPathException {

    if (xargs.get(0).isEmpty())
      return EmptySequence.EmptySequence;

    XS_AnyURI relative = XS_AnyURI.makeXS_AnyURI(((XS_String)xargs.get(0).first()).getStringValue());
    XS_AnyURI base = context.getStaticContext().getBaseURI();

    // Validity is checked on the relative URI and on the static base, if any, before a second
    // argument is considered. An invalid static base therefore fails even when an explicit base is
    // passed.
    if (relative.isValidURI() && (base == null || base.isValidURI())) {
      if (xargs.size() == 2 && !xargs.get(1).isEmpty()) {
        base = XS_AnyURI.makeXS_AnyURI(((XS_String)xargs.get(1).first()).getStringValue());
      } else {
        if (base == null)
          throw new XPathException(FONS0005, "No base uri found in fn:resolve-uri and no static base uri provided");
      }
    } else throw new XPathException(FORG0002, "Non valid uri in fn:resolve-uri");

    return resolve(relative, base);
  }

  public static XS_AnyURI resolve(XS_AnyURI relative, XS_AnyURI base) throws XPathException {
    URI urirel = null;
    URI uribase = null;

    if (relative.getStringValue() == null || relative.getStringValue().length()==0)
      return base;

    try {
      urirel = new URI(relative.getStringValue());
    } catch (URISyntaxException e) {
      throw new XPathException(FORG0002, "Non valid uri in fn:resolve-uri: '" + relative.getStringValue() + "'");
    }

    try {
      uribase = new URI(base.getStringValue());
    } catch (URISyntaxException e) {
      throw new XPathException(FORG0002, "Non valid uri in fn:resolve-uri: '" + base.getStringValue() + "'");
    }

    if (uribase.getFragment() != null)
      throw new XPathException(FORG0002, "Non valid base uri in fn:resolve-uri: '" + base.getStringValue() + "'. No fragment allowed");

    // An absolute relative argument is returned unchanged, before the base's absoluteness and
    // hierarchy are checked.
    if (urirel.isAbsolute())
      return relative;

    // This check must come before getScheme below, which returns null for a relative base.
    if (!uribase.isAbsolute())
      throw new XPathException(FORG0002, "Base uri in fn:resolve-uri is not absolute.");

    // Only a base with the file scheme or with an authority, and a non-null path, is resolved.
    // java.net.URI reports a null path for opaque URIs such as "mailto:x@y", so those fail here.
    if ((uribase.getScheme().equals("file") || uribase.getAuthority() != null) && uribase.getPath() != null) {

      URI ret = uribase.resolve(urirel);
      String uristr = ret.toASCIIString();
      // write file URIs in the "file://" form
      if (uristr.startsWith("file:/") && !uristr.startsWith("file://"))
        return XS_AnyURI.makeXS_AnyURI("file://" + uristr.substring("file:".length()));
      else
      return new XS_AnyURI(ret);

    } else throw new XPathException(FORG0002, "Non valid base uri in fn:resolve-uri: '" + base.getStringValue() + "'. Must be hierarchic.");

  }

}
