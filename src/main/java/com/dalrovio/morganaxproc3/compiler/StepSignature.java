package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxproc3.XProcCompiler;
import com.dalrovio.morganaxproc3.binding.DefaultMessageProvider;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.intermediate.Step;
import com.dalrovio.morganaxproc3.mopl_systemsteps.DefaultDocumentCreator;
import com.dalrovio.morganaxproc3.mopl_systemsteps.DefaultOptionValueCreator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A step signature: the declared ports and options of a step.
 */
public class StepSignature {

    /**
     * A name prefix for manufactured step types of pipelines without a type.
     */
    public static final String ManufacturedTypePrefix = "!pipeline-without-type-";

    /**
     * The name of the implicit input port that leads through dependencies. This
     * string is used as a port name and must not clash with user port names.
     */
    public final static String DependsPortName = "!depends";

    /**
     * Like DependsPortName, this reserved name starts with "!".
     */
    public final static String FinishedPortName = "!finished";

    /**
     * Counter for the manufactured step type names.
     */
    private static int ManufacturedNameCounter = 0;

    /**
     * The step type, or null if none is set yet.
     */
    private QName stepType = null;

    /**
     * Keyed by port name. The input map always holds the !depends port from the constructor, so
     * its size is one more than the number of user input ports. HashMap iteration order is
     * unspecified, so nothing here may rely on the order of ports.
     */
    private final HashMap<String,PortDeclaration> theInputPortsMap = new HashMap<String,PortDeclaration>();
    private final HashMap<String,PortDeclaration> theOutputPortsMap = new HashMap<String,PortDeclaration>();


    /**
     * The static options as a simple name set.
     */
    private final HashSet<QName> theDeclaredStaticOptions = new HashSet<QName>();


    /**
     * The map of dynamic option declarations, mapped to their option name QNames.
     */
    private final HashMap<QName,OptionDeclaration> theDeclaredDynamicOptions = new HashMap<QName,OptionDeclaration>();

    /**
     * The list of declared dynamic option declarations, in order of declaration.
     */
    private final List<OptionDeclaration> theDeclaredDynamicOptionsInOrder = new ArrayList<OptionDeclaration>();

    /**
     * The list of default message providers for the declared inputs and options.
     */
    private final List<DefaultMessageProvider> theDefaultmessageProviders = new ArrayList<DefaultMessageProvider>();

    /**
     * The explicitly declared primary output port, or null.
     */
    private PortDeclaration thePrimaryOutputPort = null;

    /**
     * The explicitly declared primary input port, or null.
     */
    private PortDeclaration thePrimaryInputPort = null;

    /**
     * Create a new step signature.
     */
    public StepSignature() {
        // Add the !depends port. This port is used to lead through dependencies,
        // but it is not configurable by the user.
        theInputPortsMap.put(DependsPortName, new PortDeclaration(DependsPortName,true,false,MediatypeChecker.Any_Mediatype));
    }

    /**
     * Test, whether the signature has a definition of the step type set.
     * @return Do we have such a step type?
     */
    public boolean hasStepType() {
        // True once setType or getType has run, since getType assigns a manufactured type on first
        // use.
        return (stepType != null);
    }

    /**
     * Get the step type. If we have no assigned type at this point, create
     * a manufactured step type in the Morgana namespace and assign it.
     * @return The step type.
     */
    public QName getType() {
        // A type is assigned only on the first call, so repeated calls return the same name. The
        // counter is shared by all signatures, so successive manufactured types get distinct names
        // ending in 0, 1, 2 and so on. This path does not add the common step options that setType
        // adds.
        if (stepType == null) {
            stepType = new QName("http://www.xml-project.com/morganaxproc",
                                 ManufacturedTypePrefix + (ManufacturedNameCounter++));
        }
        return stepType;
    }

    /**
     * Set the step type and add the matching common step options as dynamic options:
     * for steps in the XProc namespace those outside of it, otherwise those inside of it.
     * @param type The step type.
     */
    public void setType(QName type) {
        this.stepType = type;

        // Add the common step options
        boolean userDefinedStep = "http://www.w3.org/ns/xproc".equals(type.getNamespaceURI());
        // userDefinedStep is true exactly when the type is in the XProc namespace.
        // addDynamicOption skips names already declared, so a second setType adds no duplicates,
        // and options added for an earlier type are kept.
        for (CommonAttributeDeclaration commonOption : XProcCompiler.getCommonAttributeDeclarations()) {
            if (userDefinedStep) {
                if (!"http://www.w3.org/ns/xproc".equals(commonOption.getName().getNamespaceURI())) {
                    addDynamicOption(commonOption);
                }
            } else {
                if ("http://www.w3.org/ns/xproc".equals(commonOption.getName().getNamespaceURI())) {
                    addDynamicOption(commonOption);
                }
            }
        }
    }

    /**
     * Dump all output ports declared in the step signature.
     * @param out The output writer.
     * @param indentLevel The indentation level in the output dump.
     * @param locator The node model used for the dump.
     */
    public void dumpOutputPorts(PrintWriter out, int indentLevel, NodeModel locator) {
        // Ports are dumped in HashMap order, not in declaration order.
        for (String port : theOutputPortsMap.keySet()) {
            out.println(Step.indent(indentLevel) + "output " + port);
            theOutputPortsMap.get(port).getBinding().dump(out,indentLevel,locator);
        }
    }

    /**
     * Register an option name as a static option.
     * @param optionName The option name.
     */
    public void registerStaticOption(QName optionName) {
        theDeclaredStaticOptions.add(optionName);
    }

    /**
     * Is the given QName a static option?
     * @param name The option name in question.
     * @return Is the option declared to be static.
     */
    public boolean isStaticOption(QName name) {
        return theDeclaredStaticOptions.contains(name);
    }

    /**
     * Add a dynamic option. If the option name is unique, that is,
     * there is no option declared yet with that name, return true,
     * else it returns false, and does not add it.
     * @param optionDeclaration The option's declaration, that is, default value and type. 
     * @return Did it add it?
     */
    public boolean addDynamicOption(OptionDeclaration optionDeclaration) {
        // The first declaration of a name wins. A duplicate is rejected before any of the three
        // structures changes, so the map, the ordered list and the provider list stay in step.
        if (theDeclaredDynamicOptions.containsKey(optionDeclaration.getName())) {
            return false;
        }
        theDeclaredDynamicOptions.put(optionDeclaration.getName(),optionDeclaration);
        theDeclaredDynamicOptionsInOrder.add(optionDeclaration);
        // One default value provider is added per option. It goes into the same list as the input
        // port providers, in order of registration.
        theDefaultmessageProviders.add(new DefaultOptionValueCreator(Address.makeToEQName(optionDeclaration.getName()),optionDeclaration.getDefaultValue(),optionDeclaration.getType()));
        return true;
    }

    /**
     * Test, whether a dynamic option with that name is declared.
     * @param optionName The option name in question.
     * @param countCommonStepOptions Whether common step options count.
     * @return Is there such an option?
     */
    public boolean hasDynamicOption(QName optionName, boolean countCommonStepOptions) {
        OptionDeclaration oDecl = theDeclaredDynamicOptions.get(optionName);
        if (oDecl == null) {
            return false;
        }
        // Common step options enter the map through setType as CommonAttributeDeclaration
        // instances. The flag lets callers ask about user-declared options only.
        if (oDecl instanceof CommonAttributeDeclaration && !countCommonStepOptions) {
            // If this is a common attribute declaration, and we don't want to count these ...
            return false;
        }
        return true;
    }

    /**
     * Get an option declaration by name, or if there is no option with
     * that name, return null.
     * @param optionName The option name in question.
     * @return The option declaration, or null.
     */
    public OptionDeclaration getDynamicOptionDeclaration(QName optionName) {
        return theDeclaredDynamicOptions.get(optionName);
    }
    
    /**
     * Returns the internal list itself. It holds option providers and input port providers in the
     * order they were added.
     */
    public Iterable<DefaultMessageProvider> getDefaultMessageProviders() {
        return theDefaultmessageProviders;
    }

    /**
     * Get the iterator over the declared dynamic options.
     * @return Its iterator.
     */
    public Iterable<OptionDeclaration> getDeclaredDynamicOptions() {
        // These come in HashMap order; use getDeclaredDynamicOptionsInOrder when the declaration
        // order matters.
        return theDeclaredDynamicOptions.values();
    }

    /**
     * Get the options of this scope in the order as they are declared.
     * @return The options in declaration order.
     */
    public Iterable<OptionDeclaration> getDeclaredDynamicOptionsInOrder() {
        return theDeclaredDynamicOptionsInOrder;
    }

    /**
     * Get the option names of the dynamic options as an iterator.
     * @return The dynamic option names.
     */
    public Iterable<QName> getDynamicOptionNames() {
        return theDeclaredDynamicOptions.keySet();
    }

    /**
     * Add a port declaration for an input port. Add and drop without complaint.
     * The semantic checks has to check for duplicates and primary flags.
     * @param portDeclaration The input port declaration.
     */
    public void addInputPort(PortDeclaration portDeclaration) {
        // A port with an existing name replaces the earlier map entry, yet another default
        // document provider is still appended, so the provider list gets one entry per call.
        // Adding an input named !depends would replace the implicit port.
        theInputPortsMap.put(portDeclaration.getName(),portDeclaration);
        if (portDeclaration.isPrimary()) {
            this.thePrimaryInputPort = portDeclaration;
        }

        // Register a default document provider for the port.
        theDefaultmessageProviders.add(new DefaultDocumentCreator(portDeclaration.getName(), portDeclaration.getBinding()));
    }
    
    /**
     * Sets the primary input port without adding it to the port map and without registering a
     * default document provider for it.
     */
    public void setPrimaryInputPortForRun(PortDeclaration portDeclaration) {
        this.thePrimaryInputPort = portDeclaration;
    }

    /**
     * Add a port declaration for an output port. Add and drop without complaint.
     * The semantic checks has to check for duplicates and primary flags.
     * @param portDeclaration The output port declaration.
     */
    public void addOutputPort(PortDeclaration portDeclaration) {
        // Unlike input ports, output ports register no default message provider.
        theOutputPortsMap.put(portDeclaration.getName(),portDeclaration);
        if (portDeclaration.isPrimary()) {
            this.thePrimaryOutputPort = portDeclaration;
        }
    }

    /**
     * Test, whether the signature has a port with that name.
     * @param portName The port name.
     * @return Do we have such a port?
     */
    public boolean hasPort(String portName) {
        return hasInputPort(portName) || hasOutputPort(portName);
    }

    /**
     * Test, whether the signature has an input port with that name.
     * @param portName The port name.
     * @return Do we have such an input port?
     */
    public boolean hasInputPort(String portName) {
        return theInputPortsMap.containsKey(portName);
    }

    /**
     * Test, whether the signature has an output port with that name.
     * @param portName The port name.
     * @return Do we have such an output port?
     */
    public boolean hasOutputPort(String portName) {
        return theOutputPortsMap.containsKey(portName);
    }

    /**
     * Get the explicitly declared primary output port.
     * @return The primary output port, or null.
     */
    public PortDeclaration getDeclaredPrimaryOutputPort() {
        return thePrimaryOutputPort;
    }

    /**
     * Get the explicitly declared primary input port.
     * @return The primary input port, or null.
     */
    public PortDeclaration getDeclaredPrimaryInputPort() {
        return thePrimaryInputPort;
    }

    /**
     * Get an input port declaration by port name. It the declaration for that port
     * name does not exist, it returns null.
     * @param portName The input port name.
     * @return Its port declaration, or null.
     */
    public PortDeclaration getInputPort(String portName) {
        return theInputPortsMap.get(portName);
    }

    /**
     * Get an output port declaration by port name. It the declaration for that port
     * name does not exist, it returns null.
     * @param portName The output port name.
     * @return Its port declaration, or null.
     */
    public PortDeclaration getOutputPort(String portName) {
        return theOutputPortsMap.get(portName);
    }

    /**
     * Get the iterator over the "map.values()" of the input port declarations.
     * @return Its iterator.
     */
    public Iterable<PortDeclaration> getInputPorts() {
        return theInputPortsMap.values();
    }

    /**
     * Get the iterator over the "map.values()" of the output port declarations.
     * @return Its iterator.
     */
    public Iterable<PortDeclaration> getOutputPorts() {
        return theOutputPortsMap.values();
    }

    /**
     * Get the implicitly declared primary input port, or
     * null. In the case we have exactly one input declaration
     * (we disregard the !depends port), we may have the primary
     * but undeclared port.
     * @return The primary input port, or maybe null.
     */
    public PortDeclaration getImplicitPrimaryInputPort() {
        if (thePrimaryInputPort != null) {
            // An explicitly declared primary input port
            // overrides the implicit port.
            return thePrimaryInputPort;
        }
        // Size 2 means the implicit !depends port plus exactly one user port. Since HashMap order
        // is unspecified, !depends may come first or second, so it is skipped by name. Example:
        // {!depends, source} yields source unless source is declared non-primary.
        if (theInputPortsMap.size() == 2) {
            Iterator<PortDeclaration> it = theInputPortsMap.values().iterator();
            PortDeclaration firstPort = it.next();
            if (firstPort.getName().equals(DependsPortName)) {
                // Drop the !depends port.
                firstPort = it.next();
            }
            // isNonPrimary is tested rather than isPrimary, so a port with no primary flag at all
            // still counts as primary here.
            if (firstPort != null && !firstPort.isNonPrimary()) {
                // There is only one port apart from !depends, and this port is not explicitly declared as "not primary".
                return firstPort;
            }
        }
        return null;
    }

    /**
     * Check, if this signature has a primary output port.
     * @return Is there a declared or implicit primary output port?
     */
    public boolean hasPrimaryOutputPort() {
        if (thePrimaryOutputPort != null) {
            return true;
        }
        // With no output ports this falls through to the loop and returns false. A single port is
        // primary unless it is explicitly declared non-primary. With several ports, only an
        // explicit primary flag counts.
        if (theOutputPortsMap.size() == 1) {
            // If there is only one port, we should look, whether it is explicitly excluded from being
            // primary. The default is primary.
            PortDeclaration firstPort = theOutputPortsMap.values().iterator().next();
            return (firstPort != null) && !firstPort.isNonPrimary();
        } else {
            // Otherwise look for one port that is explicitly declared as being primary.
            for (PortDeclaration declaration : theOutputPortsMap.values()) {
                if (declaration != null && declaration.isPrimary()) {
                    return true;
                }
            }
            return false;
        }

    }


    /**
     * Get the implicitly declared primary output port, or
     * null. In the case we have exactly one output declaration,
     * we may have the primary but undeclared port.
     * @return The primary output port, or maybe null.
     */
    public PortDeclaration getImplicitPrimaryOutputPort() {
        if (thePrimaryOutputPort != null) {
            // There is a primary output port declared.
            return thePrimaryOutputPort;
        }
        // This is the same single-port rule as in hasPrimaryOutputPort. With two or more ports and
        // none declared primary, the result is null.
        if (theOutputPortsMap.size() == 1) {
            PortDeclaration firstPort = theOutputPortsMap.values().iterator().next();
            if (firstPort != null && !firstPort.isNonPrimary()) {
                // There is only one port, and this port is not explicitly declared as "not primary".
                return firstPort;
            }
        }
        return null;
    }

    public Iterable<String> getOutputPortNames() {
        return theOutputPortsMap.keySet();
    }

    /**
     * The names include the implicit !depends port.
     */
    public Iterable<String> getInputPortNames() {
        return theInputPortsMap.keySet();
    }

}
