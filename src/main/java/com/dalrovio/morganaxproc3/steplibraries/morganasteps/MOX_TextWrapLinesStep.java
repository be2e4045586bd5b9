/*
 * Turns a text document into a sequence of XML documents, one per line, each a single wrapper
 * element holding the line's text and, optionally, a line-number attribute counted from 1. The
 * constructor declares a text source, an XML result port and three options; execute resolves each
 * option against its default, normalizes the text, drops one trailing newline, splits it into
 * lines and emits every line as its own application/xml document. Empty input gives a map without
 * a "result" entry.
 */
package com.dalrovio.morganaxproc3.steplibraries.morganasteps;

import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.documents.XMLDocument;
import com.dalrovio.morganaxproc3.documents.XProcDocument;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.InstallableStepException;
import com.dalrovio.morganaxproc3.steplibraries.InstallableStepImplementation;
import com.dalrovio.morganaxproc3.steplibraries.WrappedStepImplementation;
import com.dalrovio.morganaxquery.XPathException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A Morgana XProc Step that given a text document wraps every line in an XML element
 * <p>As options you can set:</p>
 * <ul>
 * <li>The name of the wrapper element (default is "line")</li>
 * <li>The wrapper attribute name (default is no) to contain the line number</li>
 * <li>A boolean value to state whether the attribute should be generated (default is true)</li> 
 * </ul>
 * 
 *
 */
public class MOX_TextWrapLinesStep extends AtomicXProcStep {

	/**
	 * Package-visible rather than private; getImplementation passes it to the wrapper.
	 */
	final StepSignature theSignature = new StepSignature();
	private static final QName theStepName = new QName("http://www.xml-project.com/morganaxproc", "text-wrap-lines");
	
	private static final QName WrapperOption = new QName("wrapper");
	private static final QName AttributeNameOption = new QName("attribute-name");
	private static final QName NumberOption = new QName("number");
	
	/**
	 * Defaults: the line-number attribute is "no" and the wrapper element is "line", both without
	 * a namespace.
	 */
	private static final XS_QName LineNumberAttName = new XS_QName(new QName("no"));
	private static final XS_QName DefaultWrapperValue = new XS_QName(new QName("line"));
			
	/**
	 * Constructor. Nothing special to see here!
	 */
	public MOX_TextWrapLinesStep() {
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Text_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", true, true, MediatypeChecker.XML_MediatypeChecker));
		theSignature.addDynamicOption(new OptionDeclaration(WrapperOption, false, SequenceType.QNAME_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(AttributeNameOption, false, SequenceType.QNAME_ONE));
		theSignature.addDynamicOption(new OptionDeclaration(NumberOption, false, SequenceType.BOOLEAN_ONE));
	}
	
	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new WrappedStepImplementation(theSignature, new InstallableStepImplementation() {			
			@Override
			public Map<String, List<XProcDocument>> execute(Map<String, List<XProcDocument>> inputs,
					Map<QName, XdmSequence> options, DynamicXProcContext context, String stepName, MoPLLocator locator) throws InstallableStepException {
				Map<String, List<XProcDocument>> ret = new HashMap<String, List<XProcDocument>>();
				// The first source document must be a TextDocument; the cast fails otherwise.
				String text = ((TextDocument)inputs.get("source").get(0)).getRepresentation().getStringValue();
				XS_QName wrapper = DefaultWrapperValue;
				// An option counts as given only when its key is present and its sequence is not
				// empty; otherwise the default stays.
				boolean wrapperOptionGiven = options.containsKey(WrapperOption) && !options.get(WrapperOption).isEmpty();
				if (wrapperOptionGiven) {
					wrapper = (XS_QName)options.get(WrapperOption).first(); 
				}
				// Line numbers are added unless the number option is given as false.
				boolean addNumbers = true;
				boolean numbersOptionGiven = options.containsKey(NumberOption) && !options.get(NumberOption).isEmpty();
				if (numbersOptionGiven) {
					addNumbers = ((XS_Boolean)options.get(NumberOption).first()).getBooleanValue();
				}
				XS_QName lineNameAtt = LineNumberAttName;
				boolean nameAttGiven = options.containsKey(AttributeNameOption) && !options.get(AttributeNameOption).isEmpty();
				if (nameAttGiven) {
					lineNameAtt = (XS_QName)options.get(AttributeNameOption).first();
				}
				
				// For empty text nothing is emitted and the returned map has no "result" key.
				if (text.length() != 0) {
					// Normalization happens before the trailing-newline check, so the check sees
					// the normalized text.
					text = TextDocument.normalizeString(text);
					// We remove the last EOL if any
					if (text.endsWith("\n")) {
						// Only one final "\n" is removed: "a\nb\n" becomes "a\nb" before
						// splitting.
						text = text.substring(0, text.length() - 1);
					}
					String[] lines = TextDocument.splitLines(text);
					List<XProcDocument> documents = new ArrayList<XProcDocument>();
					for (int q = 0; q < lines.length; q++) {
						// A fresh emitter per line makes each line a separate document, created
						// with a null base URI.
						ModelNodeEmitter emitter = context.getNodeModel().newEmitter(null);
						emitter.startElement(wrapper, null);
						if (addNumbers) {
							// q is zero-based, so the first line gets the value "1" and the third
							// gets "3".
							emitter.addAttribute(lineNameAtt, new XS_String("" + (q+1)));
						}
						emitter.addText(new XS_String(lines[q]));
						emitter.endElement();
						try {
							// XPath or runtime errors while building a line document become XD0030
							// with the original message.
							documents.add(XMLDocument.makeXProcDocument("application/xml",
									com.dalrovio.morganaxdm.Map.EmptyMap, emitter.getDocument(), null, null));
						} catch (XPathException | XProcRuntimeException e) {
							throw new InstallableStepException(XProcRuntimeException.DynamicErrors.XD0030, e.getMessage());
						}
					}
					// The result list keeps the lines in their original order.
					ret.put("result", documents);
				}
				return ret;
			}
		});	
	}
	
}
