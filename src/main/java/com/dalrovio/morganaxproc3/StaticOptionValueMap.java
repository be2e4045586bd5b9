/*
 * Collects static option values by QName. They come either as plain strings from statics documents
 * or CLI text, or as ready sequences. A string is typed only when get is asked for it with an
 * option declaration. getStaticOptionsFromFile reads a statics XML document: it stores each option
 * entry and follows each statics link recursively into the same map. A stack of open files is used
 * to detect cycles. Entries read later overwrite earlier ones with the same name, including
 * entries imported through links.
 */
package com.dalrovio.morganaxproc3;

import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.functions.P_Urify;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.StaticXQueryContext;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.NamespaceResolver;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class StaticOptionValueMap {

  /**
   * Values are either a String (from setOption) or an XdmSequence (from setOptionValue); get
   * treats the two kinds differently.
   */
  private final HashMap<QName, Object> theValueMap = new HashMap<QName, Object>();
  private final XPathEngine            theXPathEngine;
  private final static QName StaticsRootElement    = new QName("http://www.xml-project.com/morganaxproc", "static-options");
  private final static QName StaticsEntry          = new QName("http://www.xml-project.com/morganaxproc", "option");
  private final static QName StaticsLink           = new QName("http://www.xml-project.com/morganaxproc", "statics");
  private final static XS_QName StaticsEntryName   = new XS_QName(new QName("name"));
  private final static XS_QName StaticsEntryValue  = new XS_QName(new QName("value"));
  private final static XS_QName StaticsLinkURI     = new XS_QName(new QName("uri"));
  
  
  public StaticOptionValueMap(XProcConfiguration config) {
    theXPathEngine = new XPathEngine(config);
  }
  
  public StaticOptionValueMap(XPathEngine xpe) {
    theXPathEngine = xpe;
  }
  
  /**
   * Returns null when no value was set, so callers can tell "absent" from an empty sequence.
   */
  public XdmSequence get(OptionDeclaration od) {
    //Just retrieve the value, if it exists!
    var value = theValueMap.get(od.getName());
    if (value == null) {
      return null;
    } 
    if (value instanceof XdmSequence v) {
      return v;
    }
    // A stored string is converted on each call against the declaration's type.
    var s = new XS_UntypedAtomic(value.toString());
    try {
      return CommandLineParser.convertOptionValue(s,od.getType(),null,theXPathEngine.getStaticXQueryContext());
    } catch (XPathException e) {
      // A string that cannot be converted to the declared type is returned as untyped atomic
      // rather than failing.
      return s;
    }
  }

  public void setOption(QName name, String value) {
    theValueMap.put(name,value);
  }

  public void setOptionValue(QName name, XdmSequence value) {
    theValueMap.put(name,value);
  }

  /**
   * file must be a file: URI, since java.io.File rejects other schemes. filestack holds the chain
   * of files being read, from the first down to this one.
   */
  public final static void getStaticOptionsFromFile(StaticOptionValueMap somap, URI file, XProcConfiguration config, Stack<URI> filestack) throws URISyntaxException, SAXException, IOException, RuntimeException, XPathException {
    // Only a file already on the current chain counts as recursive. A linked from B linked from A
    // is rejected, but two sibling links to the same file are allowed.
    if (filestack.indexOf(file) != -1) {
      throw new IllegalArgumentException("Recursive import found for '" + file.toString() + "'");
    }
    filestack.push(file);
    File f = new File(file);
    var fis = new FileInputStream(f);
    try {
    var is = new InputSource(fis);
    var builder = config.getNodeModel();
    // The first child element of the document node must be the fixed static-options root; its
    // element children are handled in document order.
    var rootdoc = builder.build(null, is, null, null, null, false, Map.EmptyMap);
    var rootels = rootdoc.getAxis(ModelNode.NodeAxis.CHILD, ElementTest.ElementTest);
    var rootel = (ModelNode) rootels.first(); 
    if (!rootel.getNodeName().getValue().equals(StaticsRootElement)) {
      throw new IllegalArgumentException("Root element of statics document must be '" + StaticsRootElement.toString() + "' in '" + f.toString() + "'.");
    }
    XdmItemIterator itr = rootel.getAxis(ModelNode.NodeAxis.CHILD, ElementTest.ElementTest).iterator();
    while (itr.hasNext()) {
      var entry = (ModelNode) itr.next();
      if (entry.getNodeName().getValue().equals(StaticsLink)) {
        ModelNode uriatt = entry.getAttribute(StaticsLinkURI);
        if (uriatt == null) {
          throw new IllegalArgumentException("All elements 'statics' must have an attribute 'uri' in '" +
              f.toString() + "'");
        }
        var uristr = uriatt.getStringValue();
        // A relative link is resolved against the URI of the file that contains it, not against
        // the working directory.
        var uristr2 = P_Urify.urify(uristr,file.toASCIIString()); 
        var niu = new URI(uristr2);
        if (!niu.isAbsolute()) {
          niu = file.resolve(niu);
        }
        // The linked file is read at this point in the loop, so option entries after the link in
        // this file override values it set.
        getStaticOptionsFromFile(somap,niu,config,filestack);
      } else if (entry.getNodeName().getValue().equals(StaticsEntry)) {
        ModelNode nameatt = entry.getAttribute(StaticsEntryName);
        ModelNode valueel = null;
        ModelNode valueatt = null;
        String valuestr = "";
        if (nameatt == null) {
          throw new IllegalArgumentException("All elements 'option' must have an attribute 'name' in '" +
              f.toString() + "'");
        }
        // A fresh XPath 3.1 context is used only to parse the name; prefixes are resolved by the
        // resolver below, not by this context.
        var xqc = new StaticXQueryContext(new XQueryConfiguration()
        ,CompilerCommons.CompilerMode.XPATH_SELECT_MODE); 
          xqc.getConfiguration().setXPathVersion(3.1f);
        // Prefixes are looked up in the namespaces in scope on the option element. A missing
        // prefix means the default namespace, so "p:x" uses the namespace that p is bound to at
        // that element.
        var key = XS_QName.makeQName(nameatt.getStringValue(),xqc,new NamespaceResolver() {
          @Override
          public String getNamespaceForPrefix(String prefix) {
            try {
              if (prefix == null) {
                return entry.getUriForPrefix("");
              }
              return entry.getUriForPrefix(prefix);
            } catch (XPathException e) {}
            // A prefix that cannot be resolved yields null, which leads to the "Could not resolve"
            // error below.
            return null;
          }
        }, true);
        if ( key == null) {
          throw new IllegalArgumentException("Could not resolve static option QName '" +
              nameatt.getStringValue() +
              "' in '" +
              f.toString() +
              "'.");
        }
        var keyv = key.getValue();
        valueatt = entry.getAttribute(StaticsEntryValue);
        if (valueatt == null) {
          throw new IllegalArgumentException("All elements 'option' must have an attribute 'value' in '" +
              f.toString() + "'");
        }
        var value = valueatt.getStringValue();
        // Stored as raw text; typing waits until get receives the option's declaration.
        somap.setOption(keyv,value);
        continue;
      } else {
        throw new IllegalArgumentException("All child elements of 'static-option' " +
            "must be named 'option' or 'statics', but found '" +
            entry.getNodeName().getStringValue() +
            "' in '" +
            f.toString() +
            "'.");
        
      }
    }
    // Popped after the whole file is processed, so later sibling links may read the same file
    // again.
    filestack.pop();
    } finally {
      // Closing in finally releases the stream even when the document is rejected or parsing
      // fails.
      fis.close();
    }
  }    
}
