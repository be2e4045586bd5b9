/*
 * Implements the XProc hash step. It hashes the value option string with crc (version 32 only), md
 * (default version 5) or sha (default version 1), giving a lowercase hex string. It then rebuilds
 * the source XML document, emitting that hash in place of every node matched by the match pattern.
 * The steps run in a fixed order: validate the algorithm, compute the hash, compile the pattern,
 * then walk the document. Each failure raises an error and returns before anything reaches the
 * result port. The hash is computed once, and every match callback reuses it through the final
 * hashValue.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.xpath.MatchAdapter;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxproc3.xpath.XPathMatchProcessor;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.XPathMatcher;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import javax.xml.namespace.QName;

public class HashStep extends AtomicXProcStep {
   private final StepSignature theSignature = new StepSignature();

   static final QName theStepName = new QName("http://www.w3.org/ns/xproc","hash");
   /**
    * Used when no match option is given. This pattern selects every child node of the document's
    * root element.
    */
   private static final XS_String Match_Default = new XS_String("/*/node()");
   private static final QName Option_Value = new QName("value");
   private static final QName Option_Algorithm = new QName("algorithm");
   private static final QName Option_Version = new QName("version");

   HashStep() {
      theSignature.setType(theStepName);
      theSignature.addInputPort(new PortDeclaration("source",false,true,MediatypeChecker.XML_HTML_MediatypeChecker));
      theSignature.addOutputPort(new PortDeclaration("result",false,true,MediatypeChecker.TEXT_XML_HTML_MediatypeChecker));
      theSignature.addDynamicOption(new OptionDeclaration(Option_Parameters,false,XProcCompiler.Optional_QNameMap));
      theSignature.addDynamicOption(new OptionDeclaration(Option_Value,true, SequenceType.STRING_ONE));
      theSignature.addDynamicOption(new OptionDeclaration(Option_Algorithm,true, SequenceType.QNAME_ONE));
      theSignature.addDynamicOption(new OptionDeclaration(Option_Match,false,SequenceType.STRING_ONE));
      // Version may be absent, in which case each algorithm branch picks its own default.
      theSignature.addDynamicOption(new OptionDeclaration(Option_Version,false,SequenceType.STRING_ZERO_OR_ONE));
   }

   @Override
   public StepSignature getSignature() {
      return theSignature;
   }

   @Override
   public AtomicXProcStepImplementation getImplementation() {
      return new AtomicXProcStepImplementation() {
         @Override
         public void run(final MessageSupplier controller)
                 throws SuspendExecution {
            // The actual implementation of hash
            XMLDocument source = getXMLDocument(controller,"source");

            // Determine the match pattern
            String matchExpression = getOptionValue(controller,Option_Match,Match_Default).getStringValue();

            final String valueOption = getOptionValue(controller,Option_Value).getStringValue();
            String algorithm = getOptionValue(controller,Option_Algorithm).getStringValue();

            // The algorithm option is compared by its string value, so only exactly "crc", "md" or
            // "sha" pass; anything else raises XC0036 before any hashing.
            if (!algorithm.equals("crc") && !algorithm.equals("md") && !algorithm.equals("sha")) {
               raiseError(controller,DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0036,theSignature.getType(),getStepName(controller),getLocator(controller),
                       "Algorithm '" + algorithm + "' not supported by p:hash.",getDynamicContext(controller).getNodeModel()));
               return;
            }

            String version = null;

            XdmItem versionOption = getOptionValue(controller,Option_Version);
            if (versionOption != null) {
               version = versionOption.getStringValue();
            }

            // Every branch below overwrites this value, because the check above already limits the
            // algorithm to the three handled names.
            String value = "not implemented";

            if (algorithm.equals("crc")) {
               // CRC accepts no version or exactly "32"; for example, version "64" raises XC0036.
               if (version != null && !version.equals("32")) {
                  raiseError(controller,DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0036,theSignature.getType(),getStepName(controller),getLocator(controller),
                          "Algorithm '" + algorithm + "' with version '" + version + "' not supported by p:hash.",getDynamicContext(controller).getNodeModel()));
                  return;
               }

               final CRC32 crc32 = new CRC32();
               crc32.update(getBytes(valueOption));

               // The hex string is not zero-padded, so a checksum of 0x0000ABCD becomes "abcd",
               // unlike the fixed-width md and sha output.
               value = Long.toHexString(crc32.getValue());
            } else if (algorithm.equals("md")) {
               if (version == null) {
                  version = "5";
               }

               try {
                  // The JCA algorithm name is built from the version: the default "5" gives "MD5".
                  // A name the platform's MessageDigest does not know throws
                  // NoSuchAlgorithmException, which is reported as XC0036.
                  value = makeHashKey("MD" + version,valueOption);
               } catch (NoSuchAlgorithmException nsae) {
                  raiseError(controller,DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0036,theSignature.getType(),getStepName(controller),getLocator(controller),
                          "Algorithm '" + algorithm + "' with version '" + version + "' not supported by p:hash.",getDynamicContext(controller).getNodeModel()));
                  return;
               }
            } else if (algorithm.equals("sha")) {
               if (version == null) {
                  version = "1";
               }

               try {
                  // Version "256" gives "SHA-256" and the default gives "SHA-1". An unknown name
                  // is reported as XC0036, as in the md branch.
                  value = makeHashKey("SHA-" + version,valueOption);
               } catch (NoSuchAlgorithmException nsae) {
                  raiseError(controller,DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0036,theSignature.getType(),getStepName(controller),getLocator(controller),
                          "Algorithm '" + algorithm + "' with version '" + version + "' not supported by p:hash.",getDynamicContext(controller).getNodeModel()));
                  return;
               }
            }

            final XS_String hashValue = new XS_String(value);
            XPathMatcher matcher = null;
            try {
               XPathEngine engine = getXPathEngine(controller);
               // The pattern resolves prefixes with the match option's namespace context. A syntax
               // error is reported as XD0030 with the pattern text.
               matcher = engine.compilePattern(matchExpression,null,null,getStaticContext(controller).getNamespaceContext(Option_Match));
            } catch (XPathException e) {
               raiseError(controller,DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,theSignature.getType(),getStepName(controller),getLocator(controller),
                       "Error in match XPath expression '" + matchExpression + "': " + e.getMessage(),getDynamicContext(controller).getNodeModel()));
               return;
            }

            // The processor walks the source and calls back into this adapter for each matched
            // node, writing through its emitter. Elements, comments, processing instructions, text
            // and the document node are all emitted as the hash text.
            XPathMatchProcessor matchProcessor = new XPathMatchProcessor(matcher, source.getValidURI(),new MatchAdapter() {
               public boolean matchedElement(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                  processor.getEmitter().addText(hashValue);
                  return false;
               }

               public void matchedProcessingInstruction(XPathMatchProcessor processor, ModelNode node) {
                  processor.getEmitter().addText(hashValue);
               }

               public void matchedComment(XPathMatchProcessor processor, ModelNode node) {
                  processor.getEmitter().addText(hashValue);
               }

               public void matchedText(XPathMatchProcessor processor, ModelNode node) {
                  processor.getEmitter().addText(hashValue);
               }

               public void matchedAttribute(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                  // An attribute match keeps the attribute's name and replaces only its value with
                  // the hash.
                  processor.getEmitter().addAttribute(node.getNodeName(),hashValue);
               }

               public boolean matchedDocument(XPathMatchProcessor processor, ModelNode node) throws DynamicXProcError {
                  processor.getEmitter().addText(hashValue);
                  return false;
               }

               // Signals XC0023 by throwing. The DynamicXProcError catch around match forwards it
               // unchanged.
               public void unexpectedNode(ModelNode node) throws DynamicXProcError {
                  throw DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XC0023,theSignature.getType(),getStepName(controller),getLocator(controller),
                          "You cannot replace the document-node with a p:hash.",getDynamicContext(controller).getNodeModel());
               }
            });

            try {
               ModelNode resultDoc = matchProcessor.match(source);

               // The rebuilt tree is published with the source document's properties.
               putXMLDocument(controller,"result",source.getProperties(),resultDoc);
            } catch (DynamicXProcError se) {
               raiseError(controller,se);
            } catch (Exception e) {
               raiseError(controller,DynamicXProcError.makeError(XProcRuntimeException.DynamicErrors.XD0030,theSignature.getType(),getStepName(controller),getLocator(controller),
                       "Internal error of type '" + e.getClass().getSimpleName() + "': " + e.getMessage(),getDynamicContext(controller).getNodeModel()));
            }
         }
      };
   }

   /**
    * The string is encoded as UTF-8 bytes. The Java platform must support UTF-8, so in practice
    * the platform-default fallback does not run.
    */
   private byte[] getBytes(String string) {
      try {
         return string.getBytes("UTF-8");
      } catch (UnsupportedEncodingException uee) {
         return string.getBytes();
      }
   }

   /**
    * The digest bytes are rendered as two lowercase hex digits each, so MD5 yields 32 characters
    * and SHA-1 yields 40.
    */
   private String makeHashKey(String algorithm, String string) throws NoSuchAlgorithmException {
      MessageDigest md = MessageDigest.getInstance(algorithm);

      byte [] digest = md.digest(getBytes(string));
      String hash = "";

      for (int i = 0; i < digest.length; i++) {
         // Masking with 0xff turns the signed byte into 0 to 255; for example, byte -16 becomes
         // 240, which is "f0".
         String bstr = Integer.toHexString(0xff & ((int) digest[i]));

         // Single-digit values are left-padded with a zero; for example, byte 10 gives "a" and is
         // emitted as "0a", keeping every byte two characters wide.
         if (bstr.length() < 2) {
            hash += "0" + bstr;
         } else {
            hash += bstr;
         }
      }

      return hash;
   }
}
