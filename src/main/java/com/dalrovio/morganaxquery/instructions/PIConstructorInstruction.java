package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.ValueFactory;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

/**
 * Instruction to evaluate a PI constructor.
 * 
 *
 */
public class PIConstructorInstruction extends Instruction {
	// The instruction list with target instructions. 
	// Note: These instructions deliver a singleton sequence
	// so they can be executed without any context from the surrounding placement
	private final InstructionList theTargetInstructions;
	
	// The target, if it is not dynamic
	private final String theTargetName;
	
	// The content instructions. Same as with target instructions,
	// these instruction lists deliver a singleton sequence
	private final InstructionList theContentInstructions;
	
	// The content value as string, in case of a literal template
	private final String theContentValue;
	
	/**
	 * Constructor: Setup the data structure for a dynamic process instruction constructor
	 * @param theTargetInstructions Instruction list to compute a name
	 * @param theTargetName The optional name, if it is known at compile time
	 * @param theContentInstructions Te instruction list to compute the content
	 */
	public PIConstructorInstruction(InstructionList theTargetInstructions,
			String theTargetName, InstructionList theContentInstructions) {
		// A null theTargetName means the target is computed at run time. Content always comes from
		// the instruction list here.
		super();
		this.theTargetInstructions = theTargetInstructions;
		this.theTargetName = theTargetName;
		this.theContentInstructions = theContentInstructions;
		this.theContentValue=null;
	}

	/**
	 * Constructor for a literal template.
	 * 
	 * Compile time checks for illegal targets:
	 * 
	 * PITarget::=Qname NCName PITargetCaseInsensitive
	 * NCName::=NCName versus noncolonizedname
	 * PITargetCaseInsensitive::=[xX][mM][lL]
	 *
	 * @param targetName The name of the PI
	 * @param contentValue The content value string
	 * 
	 * TODO: Add content string to rewriter for checks
	 * TODO: Implement the rewriter check for "?>" in value
	 * 
	 */
	public PIConstructorInstruction(String targetName,
			String contentValue) {
		// No instruction lists are used. The target is still cast to NCName and checked against
		// "xml" at every exec.
		super();
		this.theTargetInstructions = null;
		this.theContentInstructions=null;
		this.theTargetName = targetName;
		this.theContentValue = contentValue;
	}

	/**
	 * Resolves the target to an NCName and rejects any case of "xml". It then computes the content
	 * and pushes one processing-instruction node built by the configuration's node model.
	 */
	public void exec(ValueStack valueStack, DynamicXQueryContext context)
			throws XPathException {
		XS_NCName name=null;
		if (theTargetName==null) {
			// Dynamic evaluation of name expression
			theTargetInstructions.exec(valueStack, context);
			// The target must atomize to exactly one value; empty or several values give XPTY0004.
			// It is evaluated on the caller's stack and popped again right away.
			AtomizingIterator ai=valueStack.pop().atomize();
			// Deal with empty arguments!
			if (!ai.hasNext()) error(
					new XPathException(XPathException.ExceptionCode.XPTY0004,
							"A sequence of exactly one item of type xs:string, xs:untypedAtomic or xs:NCName is expected as target for processing instruction"), 
					context.getConfiguration());
			// get the datatype of the target
			XdmValue value=ai.next();
			// Deal with sequences ...
			if (ai.hasNext()) error(
					new XPathException(XPathException.ExceptionCode.XPTY0004,
							"A sequence of exactly one item of type xs:string, xs:untypedAtomic or xs:NCName is expected as target for processing instruction"), 
					context.getConfiguration());
			
			// Dynamic checks for illegal targets:
			//
			// PITarget::=Qname NCName PITargetCaseInsensitive
			// NCName::=NCName versus noncolonizedname
			// PITargetCaseInsensitive::=[xX][mM][lL]
			if (!SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) value,XS_String.class) 
				&& !SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) value,XS_NCName.class) 
				&& !SchemaTypeTools.isInstanceOf((XS_AnyAtomicType) value, XS_UntypedAtomic.class)) {
				// Only string, NCName or untyped atomic values are accepted; everything else is
				// XPTY0004.
				error(
						new XPathException(XPathException.ExceptionCode.XPTY0004,
								"A sequence of exactly one item of type xs:string, xs:untypedAtomic or xs:NCName is expected as target for processing instruction"), 
						context.getConfiguration());
			} else {
				// Whitespace is trimmed before the cast, so " foo " becomes "foo". Any cast
				// failure, such as a name containing a colon, is reported as XQDY0041.
				try {
					// trim whitespace
					String target=value.getStringValue().trim();
					// and cast to NCName (beware of xs:QName)
					name=(XS_NCName) ValueFactory.castSingleValue(new XS_String(target), XS_NCName.class);
				} catch (Exception e) {
					error(new XPathException(XPathException.ExceptionCode.XQDY0041,
							"'"+value.getStringValue()+"' is no valid NCName for target of processing instruction"), context.getConfiguration());
				}
			}
		} else {
			// Static name case ...
			/*
			 * Dynamic checks for illegal targets:
			 *
			 * PITarget::=Qname NCName PITargetCaseInsensitive
			 * NCName::=NCName versus noncolonizedname
			 * PITargetCaseInsensitive::=[xX][mM][lL]
			 */
			try {
				// The static name is cast without trimming, and the cast is repeated on every
				// exec.
				name=(XS_NCName) ValueFactory.castSingleValue(new XS_String(theTargetName), XS_NCName.class);
			} catch (Exception e) {
				error(new XPathException(XPathException.ExceptionCode.XQDY0041,
						"'"+theTargetName+"' is no valid NCName for target of processing instruction"), context.getConfiguration());
			}
		}

		// Illegal target name?
		// PITargetCaseInsensitive::=[xX][mM][lL]
		//
		if (name.getStringValue().toUpperCase().equals("XML"))
			error(new XPathException(XPathException.ExceptionCode.XQDY0064,
					"'XML\u2018 is not allowed as target name of processing instruction. Found:"+name.getStringValue()), context.getConfiguration());
		// Create model
		NodeModel nm=context.getConfiguration().getNodeModel();
		// Instant creation, as we have a content value here ...
		String contentValue=null;
		// If no content instructions are available, we compute the data
		// directly from the string literal:
		if (theContentInstructions!=null) {
			// An empty content list yields empty content without running anything.
			if (0!=theContentInstructions.size()) {
				theContentInstructions.exec(valueStack, context);
				AtomizingIterator iter=valueStack.pop().atomize();
				// An empty content result gives an empty string.
				if (iter.hasNext())
					contentValue=iter.getStringValue();
				else
					contentValue="";
				/*
				 * Dynamic check for "?>" in content value
				 */
				if (contentValue.contains("?>"))
					error(new XPathException(XPathException.ExceptionCode.XQDY0026,
							"Content of processing instruction may not contain '?>'. Found text:"+contentValue), 
							context.getConfiguration());
				/* Dynamic: Remove leading whitespace: */
				while (true) {
					// The "?>" check runs before this step. Only leading space, tab, newline and
					// carriage return are stripped, so "\n  data " becomes "data ".
					if (contentValue.startsWith(" ") || contentValue.startsWith("\t") || contentValue.startsWith("\n") || contentValue.startsWith("\r"))
						contentValue=contentValue.substring(1);
					else
						break;
				}
			} else
				contentValue="";
		} else
			contentValue=theContentValue;
		// No content value given: use empty content
		if (contentValue==null) contentValue="";
		// Literal content is used as given, without the "?>" check or the whitespace stripping
		// that computed content gets.
		valueStack.push(nm.makeProcessingInstruction(name.getStringValue(),contentValue));
	}

	public void dump(int level) {
		tab(level);
		System.out.println("Processing instruction constructor");
		//TODO Implement me
	}

	@Override
	public void rewrite() {
		// theContentValue is not examined here; only the instruction lists are passed on.
		if (theTargetInstructions!=null) theTargetInstructions.rewrite();
		if (theContentInstructions!=null) theContentInstructions.rewrite();
		// TODO Check "theContentValue" for "?>"
	}
}
