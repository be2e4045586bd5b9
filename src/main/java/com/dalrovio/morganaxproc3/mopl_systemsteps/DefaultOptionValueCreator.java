package com.dalrovio.morganaxproc3.mopl_systemsteps;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.info.MoPLLocator;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.quasar.DynamicMoPLContext;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.DefaultMessageProvider;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcContext;
import com.dalrovio.morganaxproc3.runtime.DynamicXProcError;
import com.dalrovio.morganaxproc3.runtime.XProcRuntimeException;
import com.dalrovio.morganaxproc3.runtime.datamodel.XDM_Message;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;
import com.dalrovio.morganaxquery.XPathException;
import com.dalrovio.morganaxquery.configuration.VariableValueProvider;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

import javax.xml.namespace.QName;

/**
 * This messageprovider evaluates the default value of an option from its
 * XPath-expression; if that is not possible, it provides a MoPLMessage with
 * an exception.
 * 
 */
public class DefaultOptionValueCreator implements DefaultMessageProvider {

    private final String theBoxName;
    private final XPathEngine.XPathSelectorCapsule theSelector;
    private final SequenceType theTargetType;

    /**
     * The option name doubles as the name of the message box this provider fills.
     */
    public DefaultOptionValueCreator(String optionName, XPathEngine.XPathSelectorCapsule defaultSelector, SequenceType optionType) {
        theSelector = defaultSelector;
        theBoxName = optionName;
        theTargetType = optionType;        
    }

    @Override
    public String getBoxName() {
        return theBoxName;
    }

    @Override
    public MoPLMessage createDefaultmessage(MessageBox messageBox, DynamicMoPLContext context, String stepName, MoPLLocator locator, NodeModel anodemodel) throws DynamicXProcError {
        // A missing default expression is not an error.
        if (theSelector == null) {
            // Without a default expression the default is the empty sequence
            return new MoPLMessage(new XDM_Message(EmptySequence.EmptySequence));
        } else {
            XdmSequence theInitialValue = null;
            // Evaluate the Xpath Expression, and if successful provide result.
            try {
                // The default is evaluated without a context item (null). Variables come only from
                // message boxes already filled in this scope.
                theInitialValue = theSelector.evaluate(null, new VariableValueProvider() {

                    @Override
                    public XdmSequence resolveVariable(QName name, XQueryConfiguration xqueryconfiguration) {
                        String eqName = Address.makeToEQName(name);
                        XdmSequence theValue = null;
                        // Only the first message of the box is read, and it must be an
                        // XDM_Message.
                        if (messageBox.hasMessageBox(eqName)) {
                            // This value is already known from earlier evaluation
                            // (in this scope of course); try to reuse it..
                            theValue = ((XDM_Message) messageBox.getMessages(eqName).first()).getSequence();
                        }
                        return theValue;
                    }
                }, context.getIterationPosition(), context.getIterationSize());
            } catch (XPathException xe) {
                XProcRuntimeException.DynamicErrors errorcode = null;
                    // XPDY0002 means the expression needed the absent context item, so it maps to
                    // XD0001; every other XPath error maps to XD0030.
                    if (xe.getExceptionCode() == XPathException.ExceptionCode.XPDY0002) {
                        errorcode = XProcRuntimeException.DynamicErrors.XD0001;
                    } else {
                        errorcode = XProcRuntimeException.DynamicErrors.XD0030;
                    }
                    // The error is returned as an exception message rather than thrown, so
                    // whatever consumes this box receives it.
                    DynamicXProcError dxe = DynamicXProcError.makeError(
                            errorcode,
                            new QName("outer-pipeline"),
                            "p:option",
                            locator,
                            "Unable to evaluate XPath expression '"
                            + theSelector.getExpression() + "' as default value for option '"
                            + theBoxName + "': " + xe.getMessage(),
                            anodemodel);
                    return new MoPLMessage(new ExceptionMessage(dxe));
                }            
            try {
                // A matching value is passed on unchanged. Only a mismatch triggers a cast to the
                // option's declared type.
                if (theTargetType.matches(theInitialValue)) {
                    // This match does not cause a conversion of the value,
                    // we are going to let it be processed by the 
                    // actual port (or whatever consumes this messagebox.)
                } else {
                    // The cast resolves names with the namespaces in scope of the default
                    // expression.
                    theInitialValue = ValueProducer.castXdmSequence(
                            theInitialValue,
                            theTargetType,
                            theSelector.getStaticContext().getStaticallyKnownNamespaces(),
                            ((DynamicXProcContext)context).getStaticXQueryContext(),
                            new QName("default"),
                            stepName,
                            locator,
                            ((DynamicXProcContext)context).getNodeModel(),
                            theSelector.getExpression());
                }
            } catch (XPathException typeException) {
                // A value that cannot be checked or cast is passed on unchanged
            }
            // If the cast threw an XPathException, this still holds the uncast value.
            return new MoPLMessage(new XDM_Message(theInitialValue));

        }
    }
}
