package com.dalrovio.morganaxquery.instructions;

import com.dalrovio.morganaxdm.AtomizingIterator;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_UntypedAtomic;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxpath.instructions.Instruction;
import com.dalrovio.morganaxpath.instructions.InstructionList;
import com.dalrovio.morganaxpath.instructions.ValueStack;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import javax.xml.namespace.QName;

/**
 * Base class for naming constructors. Deals with the handling of either 
 * a static qname or a dynamically computed name.
 * 
 *
 */
public abstract class NamedConstructorInstruction extends Instruction {
	
	// The name or null, if the expression is used
	private final QName theName;
	
	// The name expression or null, if the name is used
	private final InstructionList theNameExpression;
	
	/**
	 * Base constructor for naming constructors
	 * @param theName The name, if it is static.
	 * @param theNameExpression The optional name expression for a dynamic name 
	 */
	protected NamedConstructorInstruction(QName theName,
			InstructionList theNameExpression) {
		super();
		this.theName = theName;
		this.theNameExpression = theNameExpression;
	}
	
	/**
	 * Does this instruction have a name (prefix + localPart) or a name expression?
	 * @return true, if a name is present, false, if a expression which must be evaluated
	 */
	protected boolean hasName() { return theName!=null; }

	/**
	 * Return a name for this element, evaluating the expression, if necessary.
	 * 
	 * @param context The dynamic context.
	 * @param instruction A short description of the current instruction for error messages.
	 * @param strict True, if XQDY0096 instead of XQDY0044 is reported for illegal namespace combinations
	 * @return The name of the current element to be created.
	 * @throws XPathException in case of errors, e.g. wrong expression results.
	 */
	protected QName makeNodeName(DynamicXQueryContext context,
			String instruction, boolean strict) throws XPathException {
		// A static name wins. Otherwise the name expression runs on its own fresh stack and must
		// atomize to exactly one value; empty and multi-item results are both XPTY0004.
		QName result=null;
		if (theName!=null) result=theName;
			else {
			// Evaluate the name expression ...
			ValueStack vs=new ValueStack();
			theNameExpression.exec(vs, context);
			// Atomize the result and dismiss the atomizing iterator, if no value is found:
			AtomizingIterator ai=vs.pop().atomize();
			if (!ai.hasNext()) 
				error(new XPathException(XPathException.ExceptionCode.XPTY0004,"Singleton expected as name for "+instruction), context.getConfiguration());
			XdmValue name=ai.next();
			// Check for singleton:
			if (ai.hasNext())
				error(new XPathException(XPathException.ExceptionCode.XPTY0004,"Singleton expected as name for "+instruction), context.getConfiguration());
			// Construct qualified name from sources
			if (name instanceof XS_String || name instanceof XS_UntypedAtomic) {
				// Strings and untyped atomics are parsed as lexical QNames against the namespace
				// bindings of the static context.
				String qname=name.getStringValue();
				// This is a long way, but make sure, that the namespaces are correctly bound
				// to types in the schema:
				XS_QName xsName=XS_QName.makeQName(qname, context.getStaticContext(),true);
				// null means the string was not a valid QName or its prefix is unbound. Only an
				// "xmlns:" name in an element constructor reports XQDY0096; all other cases report
				// XQDY0074.
				if (null==xsName) {
					// There was an illegal QName string
					if (qname.startsWith("xmlns:") && "ElementConstructor".equals(instruction))
						error(new XPathException(XPathException.ExceptionCode.XQDY0096,"Illegal combination of qname: "+qname+"' as name in "+instruction), context.getConfiguration());
					else
						error(new XPathException(XPathException.ExceptionCode.XQDY0074,"Illegal QName or unknown namespace for prefix in '"+qname+"' in "+instruction+"."), context.getConfiguration());
				}
				result=xsName.getValue();
			} else if (name instanceof XS_QName) {
				result=((XS_QName) name).getValue();
			} else {
				error(new XPathException(XPathException.ExceptionCode.XPTY0004,"Either xs:qname, xs:string or xs:untyped atomic expected for name in "+
						instruction+", but found: "+name.getClass().getSimpleName()), context.getConfiguration());
			}
			
		}
		// A name in the XML namespace without a prefix gets the "xml" prefix, so the namespace
		// check below accepts it.
		if (result.getPrefix().equals("") && result.getNamespaceURI().equals("http://www.w3.org/XML/1998/namespace"))
			result=new QName("http://www.w3.org/XML/1998/namespace", result.getLocalPart(),"xml");
		// Additional checks for namespace constraints:
		if (
			result.getPrefix().equals("xmlns")
			|| result.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/")
			|| (result.getPrefix().equals("xml") && !result.getNamespaceURI().equals("http://www.w3.org/XML/1998/namespace"))
			|| (!result.getPrefix().equals("xml") && result.getNamespaceURI().equals("http://www.w3.org/XML/1998/namespace")))
		{
			// Rejected are the xmlns prefix, the xmlns namespace, the xml prefix bound to another
			// namespace, and the XML namespace under another prefix. strict selects XQDY0096
			// instead of XQDY0044.
			XPathException.ExceptionCode c=XPathException.ExceptionCode.XQDY0044;
			if (strict) c=XPathException.ExceptionCode.XQDY0096;
			error(new XPathException
				(c,"Illegal combination of qname: "+result.toString()+"' as name in "+instruction), context.getConfiguration());
		}
		return result;
	}

	public void dump(int i) {
		// A static name is printed on the caller's header line; an expression starts new lines.
		if (theName!=null) {
			System.out.println(" "+theName.toString());
		} else {
			System.out.println();
			tab(i);
			System.out.println("Name expression:");
			theNameExpression.dump(i+1);
		}
	}

}
