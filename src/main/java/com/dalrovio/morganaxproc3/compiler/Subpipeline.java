/*
 * Holds the ordered sub-steps and variable bindings of one compound step and runs the compile
 * passes over them, recursing into nested compound and multi-container steps. Steps are indexed by
 * display name so that a pipe can be resolved in this scope first; lookups that miss walk outward
 * through getOuterScope. fixConnections resolves shortcut pipes and default readable ports in
 * document order. checkStepNames, checkAtomicStepSignatures and checkPipeConnections report static
 * errors and build the dependency graph. invert rewrites each consumer-side binding into target
 * and incoming registrations on the producer, adding derived incoming ports where a pipe crosses
 * scopes; convertToMoPL emits the result. Several passes change the shared PipeBinding objects in
 * place (fixShortCut, setStructuralName), so later passes see names resolved by earlier ones.
 */
package com.dalrovio.morganaxproc3.compiler;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.morganaxproc3.XProcConfiguration;
import com.dalrovio.morganaxproc3.binding.Binding;
import com.dalrovio.morganaxproc3.binding.BindingSequence;
import com.dalrovio.morganaxproc3.binding.DocumentBinding;
import com.dalrovio.morganaxproc3.binding.InlineBinding;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.binding.OptionBinding;
import com.dalrovio.morganaxproc3.binding.PipeBinding;
import com.dalrovio.morganaxproc3.binding.VariableBinding;
import com.dalrovio.morganaxproc3.intermediate.AtomicXProcStepCall;
import com.dalrovio.morganaxproc3.intermediate.ComplexStep;
import com.dalrovio.morganaxproc3.intermediate.CompoundStep;
import com.dalrovio.morganaxproc3.intermediate.ForEachStep;
import com.dalrovio.morganaxproc3.intermediate.GroupStep;
import com.dalrovio.morganaxproc3.intermediate.Intermediate;
import com.dalrovio.morganaxproc3.intermediate.MultiContainerStep;
import com.dalrovio.morganaxproc3.intermediate.NonStepWrapper;
import com.dalrovio.morganaxproc3.intermediate.OutputPortOwner;
import com.dalrovio.morganaxproc3.intermediate.Step;
import com.dalrovio.morganaxproc3.intermediate.StepWithOptions;
import com.dalrovio.morganaxproc3.intermediate.ViewportStep;
import com.dalrovio.morganaxproc3.runtime.EnhancedStaticXProcContext;
import com.dalrovio.morganaxproc3.xpath.XPathEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Container for keeping the list of sub-steps of a compound step.  <br>
 * The sub-steps are stored in the order in which they appear in the XPL script.  <br>
 */

public class Subpipeline implements Iterable<Intermediate> {

    /**
     * Step type of the identity pseudo-steps that invert inserts when an owner output port is
     * piped from a step outside this subpipeline.
     */
    public static final QName IdentityStepName = new QName("http://www.w3.org/ns/xproc", "identity");

    /**
     * Scope this list belongs to: its display name prefixes generated variable names, and
     * checkStepNames compares step names against it and its outer scopes. The passes that take an
     * owner argument use that argument instead.
     */
    private final SubpipelineOwner theOwner;
    /**
     * Only ever incremented, so variable names stay unique inside this subpipeline even across
     * owners with the same display name.
     */
    private int varCounter = 0;
    /**
     * Steps and variable bindings in document order. fixConnections passes the default readable
     * port from one step to the next in this order, and lastStep reads from the end.
     */
    private final List<Intermediate> theSubpipeline = new ArrayList<Intermediate>();
    /**
     * Only steps are indexed, never variable bindings. Because addStep refuses duplicates, each
     * name maps to the first step added under it.
     */
    private final HashMap<String, Step> stepsByName = new HashMap<String, Step>();

    public Subpipeline(SubpipelineOwner theOwner) {
        this.theOwner = theOwner;
    }

    /**
     * Returns false and leaves both collections unchanged when a step with the same display name
     * already exists; reporting the duplicate is left to the caller. On success the step goes to
     * the end of the document order.
     */
    public boolean addStep(Step aStep) {
        if (stepsByName.containsKey(aStep.getDisplayName())) {
            return false;
        }
        theSubpipeline.add(aStep);
        stepsByName.put(aStep.getDisplayName(), aStep);
        return true;
    }

    public void addVariableBinding(VariableBinding newBinding) {
        // Post-increment: with owner "main", the first variable becomes "main-var-0" and the next
        // "main-var-1". Variables are not put into stepsByName, so a pipe can never resolve to
        // them.
        newBinding.setIntermediateName(theOwner.getDisplayName() + "-var-" + varCounter++);
        theSubpipeline.add(newBinding);
    }

    /**
     * Only steps check their input ports; variable bindings are skipped.
     */
    public void checkInputPortsConnected(CompilationContext theContext) {
        for (Intermediate item : theSubpipeline) {
            if (item.isStep()) {
                ((Step) item).checkInputPortsConnected(theContext);
            }
        }
    }

    /**
     * Nested compound steps recurse through their own subpipeline, multi-container steps handle
     * their branches, and atomic steps with options check against the step declarations.
     */
    public void checkAtomicStepSignatures(StepDeclaration theStepDecs, CompilationContext theContext) {
        for (Intermediate item : theSubpipeline) {
            if (item instanceof CompoundStep) {
                ((CompoundStep) item).getSubpipeline().checkAtomicStepSignatures(theStepDecs, theContext);
            } else if (item instanceof MultiContainerStep) {
                ((MultiContainerStep) item).checkAtomicStepSignatures(theStepDecs, theContext);
            } else if (item instanceof StepWithOptions) {
                ((StepWithOptions) item).checkStepSignature(theStepDecs, theContext);
            } else if (item instanceof VariableBinding) {
                // do nothing
            } else {
                // Any intermediate kind not covered by the branches above stops compilation with
                // an unchecked exception instead of a static error.
                throw new RuntimeException ("We missed something: " + item.getClass().getName());
            }
        }
    }

    /**
     * Starts with the owner itself, so a name equal to the current owner's matches at once.
     * Returns null once the outermost scope, whose getOuterScope is null, has been tried.
     */
    private SubpipelineOwner findAncestorByName (SubpipelineOwner theOwner, String name) {
        if (theOwner.getDisplayName().contentEquals(name)) {
            return theOwner;
        } else if (theOwner.getOuterScope() != null) {
            return findAncestorByName(theOwner.getOuterScope(), name);
        } else {
            return null;
        }
    }

    /**
     * Accepts either a port in the owner's signature or one of a compound step's inner port names,
     * because a pipe to an ancestor reads its input side.
     */
    private boolean hasDeclaredOrImplicitInputPort (SubpipelineOwner theOwner, String portName) {
        if (theOwner.getSignature().hasInputPort(portName)) {
            return true;
        }

        // An inner implicit input port should be treated as an input port declared inside the compound step.
        if (theOwner instanceof CompoundStep) {
            String[] innerPortNames = ((CompoundStep) theOwner).getInnerPortNames();
            for (String p : innerPortNames) {
                if (p.equals(portName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Registers graph nodes and edges for the owner's ports and for every item in this scope,
     * reports XS0022 for unresolved pipes, and recurses into nested scopes inside
     * startSubGraph/endSubGraph pairs. The graph is built from the same PipeBinding objects that
     * checkPipe and fixShortCut change.
     */
    public void checkPipeConnections(SubpipelineOwner theOwner, CompilationContext theContext, Graph theGraph) {

        for (String name : theOwner.getSignature().getInputPortNames()) {
            // The owner's own input ports are registered as input nodes with the compound flag
            // set.
            theGraph.registerNode(theOwner.getStructuralName(), name, true, true,
                    theOwner.getDisplayName(), theOwner.getSignature(), theOwner.getPosition());
        }

        for (String name : theOwner.getSignature().getOutputPortNames()) {
            theGraph.registerNode(theOwner.getStructuralName(), name, false, true,
                    theOwner.getDisplayName(), theOwner.getSignature(), theOwner.getPosition());
            // A synthetic pipe from each owner input to each owner output makes every output node
            // depend on all the owner's inputs in the graph.
            for (String target : theOwner.getSignature().getInputPortNames()) {
                PipeBinding when = new PipeBinding(theOwner.getDisplayName(), target);
                when.setStructuralName(theOwner.getStructuralName());
                theGraph.registerConnection(theOwner.getStructuralName(), theOwner.getDisplayName(), name, when, theOwner.getPosition());
            }

            // The owner's output ports are bound to inner steps, so each pipe here must name a
            // step of this scope, an ancestor, or a step visible further out.
            for (Binding b : theOwner.getSignature().getOutputPort(name).getBinding().getBindings()) {
                if (b instanceof PipeBinding) {
                    boolean failed = false;
                    PipeBinding p = (PipeBinding) b;
                    Step s = stepsByName.get(p.getStepName());
                    // No sibling with this name: first try an enclosing owner (reading its input
                    // side), then any step visible in an outer scope.
                    if (s == null) {
                        // If we have no step with that name in our direct scope,
                        // then we are looking for a step name in a parent scope
                        SubpipelineOwner ancestor = findAncestorByName(theOwner, p.getStepName());
                        // A pipe to an ancestor with no port uses the ancestor's implicit primary
                        // input; without one, or with an unknown port name, XS0022 is reported.
                        if (ancestor != null && ancestor.getDisplayName().equals(p.getStepName())) {
                            // We have a name of a parent step!
                            if ((p.getPortName() == null) && (ancestor.getSignature().getImplicitPrimaryInputPort() != null)) {
                                // name shortcut, fix it
                                p.fixShortCut(p.getStepName(), p.getStructuralName(), ancestor.getSignature().getImplicitPrimaryInputPort().getName());
                            } else if (p.getPortName() == null) {
                                theContext.markError(StaticError.ErrorCode.XS0022, theOwner.getPosition(),
                                        "Step '" + ancestor.getDisplayName() + "' does not have a primary input port to connect shortcut.");
                                failed = true;
                            } else if (!hasDeclaredOrImplicitInputPort(ancestor, p.getPortName())) {
                                theContext.markError(StaticError.ErrorCode.XS0022, theOwner.getPosition(),
                                        "Step '" + ancestor.getDisplayName() + "' does not have an input port '" + p.getPortName() + "'.");
                                failed = true;
                            }
                        } else {
                            // Not an ancestor name: look for a step anywhere in the enclosing
                            // scopes. A step found this way is connected below without checking
                            // its port name.
                            s = findVisibleStepByName (theOwner, p.getStepName());
                            if (s == null) {
                                theContext.markError(StaticError.ErrorCode.XS0022, theOwner.getPosition(),
                                    "No visible step '" + p.getStepName() + "', but it is piped in output port of '" + theOwner.getDisplayName() + "/" + name + ".");
                                failed = true;
                            }
                        }
                    } else {
                        // A sibling without a port name is fixed to that sibling's primary output
                        // port; with a port name, the port must exist unless the sibling has no
                        // signature.
                        if (p.getPortName() == null) {
                            PortDeclaration primary = s.getSignature().getImplicitPrimaryOutputPort();
                            if (primary == null) {
                                theContext.markError(StaticError.ErrorCode.XS0022, theOwner.getPosition(),
                                        "Step '" + s.getDisplayName() + "' does not have a primary output port.");
                                failed = true;
                            } else {
                                p.fixShortCut(p.getStepName(), s.getStructuralName(), primary.getName());
                            }
                        } else if (s.getSignature() != null && !s.getSignature().hasOutputPort(p.getPortName())) {
                            theContext.markError(StaticError.ErrorCode.XS0022, theOwner.getPosition(),
                                    "Step '" + s.getDisplayName() + "' does not have an output port '" + p.getPortName() + "'.");
                            failed = true;
                        }
                    }
                    // Only pipes that resolved to a step produce an edge. Pipes resolved to an
                    // ancestor leave s null and are not registered here.
                    if (!failed && (s != null)) {
                        p.setStructuralName(s.getStructuralName());
                        theGraph.registerConnection(theOwner.getStructuralName(), theOwner.getDisplayName(), name, p, theOwner.getPosition());
                    }
                }
            }
        }

        // A viewport's own output port is registered under the fixed port name "result" in
        // addition to its declared output ports.
        if (theOwner instanceof ViewportStep) {
            ViewportStep vp = (ViewportStep) theOwner;
            if (vp.getOutputPort() != null) {
                for (Binding b : vp.getOutputPort().getBinding().getBindings()) {
                    if (b instanceof PipeBinding) {
                        theGraph.registerConnection(vp.getStructuralName(), vp.getDisplayName(), "result", (PipeBinding) b, vp.getPosition());
                    }
                }
            }
        }

        // Walks the items in document order; nested scopes are handled in the branches at the end
        // of each step's iteration.
        for (Intermediate item : theSubpipeline) {
            if (item instanceof VariableBinding) {
                VariableBinding vb = (VariableBinding) item;
                BindingSequence vbbs = vb.getBinding();
                // A variable is registered by its variable name with a "!context" input node, and
                // each pipe in its binding is checked and connected to that node.
                theGraph.registerNode(vb.getName().toString(), "!context", true, false, vb.getName().toString(), null, vb.getPosition());
                if (vbbs != null) {
                    for (Binding b : vbbs.getBindings()) {
                        if (b instanceof PipeBinding) {
                            PipeBinding bindingTo = (PipeBinding) b;
                            checkPipe(bindingTo, null, vb.getPosition(), theContext, theOwner);
                            theGraph.registerConnection(vb.getName().toString(), vb.getName().toString(), "!context", bindingTo, vb.getPosition());
                        }
                    }
                }
            }

            // From here on only steps are handled, and steps without a signature are skipped
            // entirely.
            if (!item.isStep()) {
                continue;
            }
            Step s = (Step) item;
            if (s.getSignature() == null) {
                continue;
            }

            for (String name : s.getSignature().getInputPortNames()) {
                // Input nodes carry the compound flag only for compound steps, unlike the owner's
                // ports, which always set it.
                theGraph.registerNode(s.getStructuralName(), name, true, s instanceof CompoundStep, s.getDisplayName(), s.getSignature(), s.getPosition());

                BindingSequence bs = s.getPortBinding(name);
                if (bs != null) {
                    for (Binding b : bs.getBindings()) {
                        if (b instanceof PipeBinding) {
                            PipeBinding bindingTo = (PipeBinding) b;
                            checkPipe(bindingTo, s, s.getPosition(), theContext, theOwner);
                            theGraph.registerConnection(s.getStructuralName(), s.getDisplayName(), name, bindingTo, s.getPosition());
                        } else if (b instanceof InlineBinding) {
                            InlineBinding ib = (InlineBinding) b;
                            PipeBinding binding = ib.getContextItemSupplier();
                            if (binding != null) {
                                checkPipe(binding, s, s.getPosition(), theContext, theOwner);
                                theGraph.registerConnection(s.getStructuralName(), s.getDisplayName(), name, binding, s.getPosition());
                            }
                        }
                    }
                }
            }

            for (String name : s.getSignature().getOutputPortNames()) {
                theGraph.registerNode(s.getStructuralName(), name, false, s instanceof CompoundStep,
                        s.getDisplayName(), s.getSignature(), s.getPosition());
                // As for the owner, each output node of a step depends on all of that step's input
                // ports.
                for (String target : s.getSignature().getInputPortNames()) {
                    PipeBinding when = new PipeBinding(s.getDisplayName(), target);
                    when.setStructuralName(s.getStructuralName());
                    theGraph.registerConnection(s.getStructuralName(), s.getDisplayName(), name, when, s.getPosition());
                }
            }

            if (s instanceof StepWithOptions) {
                StepWithOptions swo = (StepWithOptions) s;
                // For each dynamic option whose select expression reads the context item, a
                // "!context" node is added; its pipes feed it, and every output port of the step
                // is made to depend on it.
                for (OptionDeclaration opt : swo.getSignature().getDeclaredDynamicOptions()) {
                    OptionBinding ob = swo.getOptionBinding(opt.getName());
                    if (ob != null) {
                        boolean contextUsed = false;
                        if (ob.hasSelector()) {
                            XPathEngine.XPathSelectorCapsule sel = ob.getSelect();
                            contextUsed = sel.dependsOnContextItem();
                        }
                        if (contextUsed) {
                            theGraph.registerNode(s.getStructuralName(), "!context", true, false, s.getDisplayName(), s.getSignature(), s.getPosition());
                        }

                        BindingSequence bs = ob.getBinding();
                        if (bs != null) {
                            for (Binding b : bs.getBindings()) {
                                if (b instanceof PipeBinding) {
                                    PipeBinding bindingTo = (PipeBinding) b;
                                    checkPipe(bindingTo, s, s.getPosition(), theContext, theOwner);
                                    if (contextUsed) {
                                        theGraph.registerConnection(s.getStructuralName(), s.getDisplayName(), "!context", bindingTo, s.getPosition());
                                        for (String name : s.getOutputPortNames()) {
                                            PipeBinding when = new PipeBinding(s.getDisplayName(), "!context");
                                            when.setStructuralName(s.getStructuralName());
                                            theGraph.registerConnection(s.getStructuralName(), s.getDisplayName(), name, when, s.getPosition());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (s instanceof CompoundStep) {
                // Compound steps open a subgraph, register their inner ports as input nodes of the
                // compound step, then check their inner pipeline with the compound step as owner.
                theGraph.startSubGraph();
                CompoundStep cs = (CompoundStep) s;

                for (String name : cs.getInnerPortNames()) {
                    theGraph.registerNode(s.getStructuralName(), name, true, true, s.getDisplayName(), s.getSignature(), s.getPosition());
                }

                cs.getSubpipeline().checkPipeConnections(cs, theContext, theGraph);

                theGraph.endSubGraph();
            } else if (s instanceof MultiContainerStep) {
                // Multi-container steps run the check themselves, also inside their own subgraph.
                theGraph.startSubGraph();
                ((MultiContainerStep)s).checkPipeConnections(theContext, theGraph);
                theGraph.endSubGraph();
            }
        }
    }

    /**
     * Checks that no step name collides with its parent, one of its ancestors or a step in an enclosing scope.
     * @param theContext the compilation environment for reporting errors
     */
    public void checkStepNames(CompilationContext theContext) {
        // Nested scopes are checked first, then this step against its parent and every enclosing
        // scope.
        for (Intermediate item : theSubpipeline) {
            if (item.isStep()) {
                if (item instanceof SubpipelineOwner) {
                    ((SubpipelineOwner) item).checkStepNames(theContext);
                } else if (item instanceof MultiContainerStep) {
                    ((MultiContainerStep) item).checkStepNames(theContext);
                }

                Step theStep = (Step) item;
                // XS0002 when a step shares its name with the owner of this subpipeline.
                if (theOwner.getDisplayName().equals(theStep.getDisplayName())) {
                    theContext.markError(StaticError.ErrorCode.XS0002, theStep.getPosition(),
                            "Step '" + theStep.getDisplayName() + "' may not have the same name as its parent.");
                }
                SubpipelineOwner outerScope = theOwner.getOuterScope();
                // Walks every enclosing scope up to the root, so one step can report XS0002
                // several times, once for each scope where it collides.
                while (outerScope != null) {
                    if (outerScope.getStep(theStep.getDisplayName()) != null) {
                        theContext.markError(StaticError.ErrorCode.XS0002, theStep.getPosition(),
                                "Step '" + theStep.getDisplayName() + "' may not have the same name as a sibling of one of its ancestors.");
                    }
                    if (outerScope.getDisplayName().equals(theStep.getDisplayName())) {
                        theContext.markError(StaticError.ErrorCode.XS0002, theStep.getPosition(),
                                "Step '" + theStep.getDisplayName() + "' may not have the same name as one of its ancestors.");
                    }
                    outerScope = outerScope.getOuterScope();
                }
            }
        }
    }

    /**
     * Validates one pipe read by step s (null for a variable) in the scope of owner. Steps visible
     * in this or an outer scope are tried before enclosing owners. On success it sets the
     * structural name and fills in a missing port name from the primary port.
     */
    public static void checkPipe(PipeBinding p, Step s, XProcEventSourcePosition pos, CompilationContext theContext, SubpipelineOwner owner) {
        // A pipe with no step name means no default readable port was available; markPipeError
        // reports XS0067 for it.
        if (p.getStepName() == null) {
            markPipeError(p, theContext, pos);
        } else {
            Step step = findVisibleStepByName(owner, p.getStepName());
            if (step == null) {
                // It could be the name of an ancestor
                SubpipelineOwner ancestor = findOwnerByName (owner, p.getStepName());

                // Only reached when no visible step has this name; an ancestor without a signature
                // falls to the "no visible step" error below.
                if ((ancestor != null) && (ancestor.getSignature() != null)) {
                    // Piping from an ancestor reads one of its input ports
                    p.setStructuralName(ancestor.getStructuralName());

                    // The shortcut is filled from the ancestor's implicit primary input. Without
                    // one the port name stays null and the hasInputPort test that follows decides
                    // the error.
                    if (p.getPortName() == null && ancestor.getSignature().getImplicitPrimaryInputPort() != null) {
                        p.fixShortCut(p.getStepName(), ancestor.getStructuralName(), ancestor.getSignature().getImplicitPrimaryInputPort().getName());
                    }

                    if (!ancestor.getSignature().hasInputPort(p.getPortName())) {
                        theContext.markError(StaticError.ErrorCode.XS0022, pos,
                                "Step '" + ancestor.getDisplayName() + "' does not have an input port named '" + p.getPortName() + "'.");
                    }
                } else {
                    // "!depends-on-all" is an impossible value for port names in user documents. If there is an attempt to use this
                    // name, then it's because within the lexical scope there is no visible step name, so make it an error
                    if ("!depends-on-all".equals(p.getPortName())) {
                        // The internal "!depends-on-all" port gets XS0073; any other unresolved
                        // name gets XS0022.
                        theContext.markError(StaticError.ErrorCode.XS0073, pos, "No visible step '" + p.getStepName() + "'.");
                    } else {
                        theContext.markError(StaticError.ErrorCode.XS0022, pos, "No visible step '" + p.getStepName() + "'.");
                    }
                }
            } else {
                // s is null for variable bindings, so the self-reference error can only come from
                // a step.
                if (step == s) {
                    // No self references allowed.
                    theContext.markError(StaticError.ErrorCode.XS0001, pos, "Steps cannot refer to themself.");
                }
                // Steps without a signature get no structural name and no port checks.
                if (step.getSignature() != null) {
                    p.setStructuralName(step.getStructuralName());

                    // Make sure that the piped-from port is of the proper sort
                    // If we have no port, use the primary output port
                    if (p.getPortName() == null) {
                        PortDeclaration primary = step.getSignature().getImplicitPrimaryOutputPort();
                        if (primary != null) {
                            p.fixShortCut(p.getStepName(), step.getStructuralName(), primary.getName());
                        } else {
                            theContext.markError(StaticError.ErrorCode.XS0068, pos,
                                    "Step '" + step.getDisplayName() + "' does not have a primary output port.");
                        }
                    }
                    // Checked again because the shortcut fix above may have filled the port name;
                    // if it stayed null, XS0068 has already been reported.
                    if (p.getPortName() != null) {
                        // When the step found is the owner or one of its enclosing owners, the
                        // pipe reads an input port, or the inner primary input of that compound
                        // step, rather than an output.
                        if (isParentOf(owner, step)) {
                            if (!step.getSignature().hasInputPort(p.getPortName())) {
                                // Check if we are trying to pipe from an inner step
                                PortDeclaration innerPrimary = ((CompoundStep) step).getInnerPrimaryInputPort();
                                if ((innerPrimary == null) || (!innerPrimary.getName().equals(p.getPortName()))) {
                                    theContext.markError(StaticError.ErrorCode.XS0022, pos,
                                            "Step '" + step.getDisplayName() + "' does not have an input port '" + p.getPortName() + "'.");
                                }
                            }
                        } else if ((!step.getSignature().hasOutputPort(p.getPortName())) &&
                                (! ((step instanceof ViewportStep) && ("!anonymous".equals(p.getPortName())))) ) {
                            theContext.markError(StaticError.ErrorCode.XS0022, pos,
                                    "Step '" + step.getDisplayName() + "' does not have an output port '" + p.getPortName() + "'.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares by reference along the chain owner, owner.getOuterScope(), and so on; true when
     * step is any of them.
     */
    public static boolean isParentOf(SubpipelineOwner owner, Step step) {
        if (owner == step) {
            return true;
        }
        if (owner.getOuterScope() == null) {
            return false;
        }
        return isParentOf(owner.getOuterScope(), step);
    }

    public Step getStep (String name) {
        return stepsByName.get(name);
    }

    /**
     * Returns owner itself if it matches, otherwise the nearest enclosing owner with that display
     * name, or null after the root.
     */
    private static SubpipelineOwner findOwnerByName (SubpipelineOwner owner, String name) {
        SubpipelineOwner o = owner;

        while ((o != null) && (!o.getDisplayName().equals(name)) ) {
            o = o.getOuterScope();
        }

        return o;
    }

    /**
     * Looks in this scope's steps and then each outer scope's steps, returning the innermost
     * match. The do-while calls getStep before testing for null, so owner must not be null.
     */
    private static Step findVisibleStepByName (SubpipelineOwner owner, String name) {
        SubpipelineOwner o = owner;

        do {
            Step s = o.getStep(name);
            if (s != null) {
                return s;
            }
            o = o.getOuterScope();
        } while (o != null);

        return null;
    }

    /**
     * No default output port on a named step gives XS0068; a pipe with no step name gives XS0067;
     * when both names are set nothing is reported.
     */
    private static void markPipeError(PipeBinding p, CompilationContext theContext, XProcEventSourcePosition pos) {
        if ((p.getPortName() == null) && (p.getStepName() != null)) {
            theContext.markError(StaticError.ErrorCode.XS0068, pos,
                            "Error in pipe-binding: Step '" + p.getStepName()
                            + "' does not have a default readable port.");
        } else if (p.getStepName() == null) {
            theContext.markError(StaticError.ErrorCode.XS0067, pos,
                            "Error in pipe-binding: No default readable port found.");
        }

    }

    public static void fixOutputPipes() {
    }

    /**
     * Turns pull-style bindings (the consumer names its producer) into push-style registrations on
     * the producer: addOutgoing and addTarget on steps in this scope, addIncoming on owners for
     * values entering from outside. The owner's output ports are handled first, then every item,
     * recursing into nested scopes.
     */
    public void invert(SubpipelineOwner theOwner, XProcConfiguration theConfig, CompilationContext theContext) {
        for (String portName : theOwner.getOutputPortNames()) {
            for (Binding b : theOwner.getOutputPort(portName).getBinding().getBindings()) {
                if (b instanceof PipeBinding) {
                    PipeBinding p = (PipeBinding) b;
                    // Producer in this scope: that step sends its port straight to the owner's
                    // output port portName.
                    Step s = stepsByName.get(p.getStepName());
                    if (s != null) {
                        s.addOutgoing(p.getPortName(), portName);
                    } else {
                        // If the step is not in this scope, insert an identity pseudo-step and connect it to that.
                        String portID = theOwner.nextIncomingName();
                        // A wrapper inside a multi-container step is not a step of the outer
                        // scope, so the route takes an extra hop: the parent gets its own incoming
                        // port that forwards to the wrapper's portID.
                        if (theOwner instanceof NonStepWrapper) {
                            // generate a second-level derivative ID
                            MultiContainerStep parent = ((NonStepWrapper) theOwner).getParent();
                            String portID2 = parent.nextIncomingName();
                            parent.addIncoming(portID2, theOwner.getDisplayName(), portID);
                            redirect (parent.getOuterScope(), p, parent.getDisplayName(), portID2);
                        } else {
                            redirect(theOwner.getOuterScope(), p, theOwner.getDisplayName(), portID);
                        }
                        String stepID = theOwner.nextStepName();
                        // At the root there is no outer scope to route from, so the identity step
                        // reads the owner's incoming port under the pipe's own port name instead
                        // of the generated one.
                        if (theOwner.getOuterScope() == null) {
                            theOwner.addIncoming(p.getPortName(), stepID, "source");
                        } else {
                            theOwner.addIncoming(portID, stepID, "source");
                        }
                        AtomicXProcStepCall ass = new AtomicXProcStepCall(null, stepID, IdentityStepName, theOwner.getPosition(),
                                new EnhancedStaticXProcContext(theOwner.getStaticContext(), theContext.getXPathVersion()), null, null, theContext.getConfiguration(), 0L);
                        // The identity call is checked with no declarations so that it has a
                        // signature, which the later passes require.
                        ass.checkStepSignature(null, theContext);
                        ass.addOutgoing("result", portName);
                        // One expected message, matching the single incoming connection made just
                        // above.
                        ass.setExpectedMessages(1);
                        theOwner.addStep(ass);
                        // Records that output portName, first bound to pipe p, is now produced by
                        // the identity step stepID.
                        theOwner.addRetarget(portName, p, stepID);
                    }
                }
            }
        }
        for (Intermediate item : theSubpipeline) {
            if (item.isStep()) {
                Step theStep = (Step) item;
                if (theStep.getSignature() == null) {
                    continue;
                }

                // Read once per step: it is passed to markConnections and also wired to each
                // option evaluation further down.
                BindingSequence dep = theStep.getPortBinding("!depends");
                for (String name : theStep.getSignature().getInputPortNames()) {
                    BindingSequence bs = theStep.getPortBinding(name);
                    if (bs != null) {
                        // An explicit binding is connected under the step's display name and the
                        // port name; for a selector binding the ids get a per-binding suffix
                        // inside markConnections.
                        markConnections(theStep, bs, theOwner, dep, theStep.getDisplayName(), name);
                    } else {
                        // With no explicit binding, the port's declared default binding is used,
                        // but only the variables read by its selector are registered, as consumers
                        // named "<step>-<port>".
                        PortDeclaration portDeclaration = theStep.getSignature().getInputPort(name);
                        bs = portDeclaration.getBinding();
                        if (bs != null) {
                            if (bs.hasSelector()) {
                                for (VarOrOptionDeclaration v : bs.getSelector().getValueSuppliers()) {
                                    v.registerConsumer(theOwner, theStep.getDisplayName() + "-" + name);
                                }
                            }
                        }
                    }
                }

                // steps with a static message expression have an accompanying !message-evaluator step
                if (item instanceof ComplexStep) {
                    ComplexStep cs = (ComplexStep) item;
                    if (cs.getCommonAttributes().getStaticMessageExpression() != null) {
                        cs.fixCommonVariables(theConfig, theOwner);

                        PipeBinding pb = cs.getPipeBinding();
                        if (pb != null) {
                            markConnection(pb, (Step) item, theOwner, theStep.getDisplayName() + "-" + "!message-evaluator", "-context");
                        }
                    }
                }

                if (item instanceof CompoundStep) {
                    CompoundStep cs = (CompoundStep) item;
                    if (item instanceof ViewportStep) {
                        ((ViewportStep) item).fixMatchVariables(theConfig);
                    }
                    cs.getSubpipeline().invert(cs, theConfig, theContext);
                } else if (item instanceof MultiContainerStep) {
                    ((MultiContainerStep)item).invert(theConfig, theContext);
                } else if (item instanceof StepWithOptions) {
                    // Each option gets its own target id from the step and option names; only
                    // options with a select expression are wired.
                    for (OptionBinding b : ((StepWithOptions) item).getOptionBindings()) {
                        String newOwnerName = CompilationContext.makeMoPLStepName(theStep.getDisplayName(), b.getName());
                        if (b != null) {
                            if (b.hasSelector()) {
                                // Connect the step's dependencies to the option evaluation
                                if (dep != null) {
                                    for (Binding dep_b : dep.getBindings()) {
                                        // Every "!depends" pipe of the step also feeds the option
                                        // evaluation, so it waits for the same steps as the step
                                        // itself.
                                        markConnection((PipeBinding) dep_b, (Step) item, theOwner, newOwnerName, "!depends");
                                    }
                                }

                                if (b.getSelect().dependsOnContextItem()) {
                                    markConnections((Step) item, b.getBinding(), theOwner, dep, newOwnerName, "-context");
                                }

                                for (VarOrOptionDeclaration v : b.getSelect().getValueSuppliers()) {
                                    v.registerConsumer(theOwner, newOwnerName);
                                }
                                for (VarOrOptionDeclaration v : b.getCollectionVariables()) {
                                    // Collection variables register under the option's id plus the
                                    // CollectionBox local name, separate from the plain value
                                    // suppliers.
                                    v.registerConsumer(theOwner, newOwnerName + VariableBinding.CollectionBox.getLocalPart());
                                }
                            }
                        }
                    }
                }
            } else if (item instanceof VariableBinding) {
                VariableBinding vb = (VariableBinding) item;
                // A variable needs its input connected only when its select reads the context item
                // or it has a collection; the target is its generated intermediate name with port
                // "-context".
                if (vb.hasSelector() && (vb.getSelect().dependsOnContextItem() || (vb.getCollection() != null))) {
                    markConnections(vb, vb.getBinding(), theOwner, null, vb.getIntermediateName(), "-context");

                }
                if (vb.hasSelector()) {
                    for (VarOrOptionDeclaration v : vb.getSelect().getValueSuppliers()) {
                        // Variables register their suppliers against their own parent rather than
                        // theOwner.
                        v.registerConsumer(vb.getParent(), vb.getIntermediateName());
                    }
                    for (VarOrOptionDeclaration v : vb.getCollectionVariables()) {
                        v.registerConsumer(vb.getParent(), vb.getIntermediateName() + VariableBinding.CollectionBox.getLocalPart());
                    }
                }
            }
        }
    }

    /**
     * Routes one pipe to targetPortID/targetPortName. A producer in this scope gets a target; a
     * pipe reading the owner's input or inner primary input becomes an incoming connection;
     * anything else is tunnelled in through a new incoming port on the owner.
     */
    public void markConnection(PipeBinding p, Intermediate fromStep, SubpipelineOwner owner, String targetPortID, String targetPortName) {
        // time to dish out the pipe:
        // If in this scope, leave it here
        Step s = stepsByName.get(p.getStepName());
        if (s != null) {
            s.addTarget(p.getPortName(), targetPortID, targetPortName);
        } else {
            // Reading the owner's declared input is valid, and so is reading a compound owner's
            // inner primary input port.
            boolean bindingIsValid = (owner.getSignature().hasInputPort(p.getPortName()));
            // I guess parent compound steps can pipe to the nested primary
            if (!bindingIsValid && (owner instanceof CompoundStep)) {
                PortDeclaration inner = ((CompoundStep) owner).getInnerPrimaryInputPort();
                bindingIsValid = ((inner != null) && (inner.getName().equals(p.getPortName())));
            }
            if (bindingIsValid) {
                owner.addIncoming(p.getPortName(), targetPortID, targetPortName);
            } else {
                // generate a derivative ID, if we have to pipe it through
                String portID = owner.nextIncomingName();
                owner.addIncoming(portID, targetPortID, targetPortName);
                owner.setExpectedMessages(owner.getExpectedMessages() + 1);

                // but run it to the corresponding port of the parent owner
                if (owner instanceof NonStepWrapper) {
                    // generate a second-level derivative ID
                    MultiContainerStep parent = ((NonStepWrapper) owner).getParent();
                    String portID2 =  parent.nextIncomingName();
                    parent.addIncoming(portID2, owner.getDisplayName(), portID);
                    redirect(parent.getOuterScope(), p, parent.getDisplayName(), portID2);
                    // The consumer records the address it now reads from: the parent's display
                    // name with the wrapper-level port id.
                    markRedirect(fromStep, targetPortName, p, new Address(parent.getDisplayName(), portID));
                } else {
                    redirect(owner.getOuterScope(), p, owner.getDisplayName(), portID);
                    markRedirect(fromStep, targetPortName, p, new Address(owner.getDisplayName(), portID));
                }
            }
        }
    }

    /**
     * A step records the redirect for its input port, a variable for its context.
     */
    private static void markRedirect(Intermediate from, String targetPortName, PipeBinding p, Address reference) {
        // Other intermediate kinds record nothing.
        if (from instanceof Step) {
            ((Step) from).markRedirect(targetPortName, p, reference);
        } else if (from instanceof VariableBinding) {
            ((VariableBinding) from).markPipeConnection(p, reference);
        }
    }

    /**
     * Connects every binding in bs for one consumer port. i counts all bindings, not only pipes,
     * so the generated ids match positions: with bindings [inline, pipe] on step "x" port "in",
     * the inline gets "x-in-0" and the pipe "x-in-1".
     */
    public void markConnections(Intermediate s, BindingSequence bs, SubpipelineOwner owner, BindingSequence dep, String portID, String targetPortName) {
        if (bs == null) {
            return;
        }
        int i = 0;
        for (Binding b : bs.getBindings()) {
            if (b instanceof PipeBinding) {
                String targetPortID = portID;
                String targetPortName2 = targetPortName;
                PipeBinding p = (PipeBinding) b;
                // With a selector, each pipe goes to its own selector node "<portID>-<port>-<i>"
                // on port "source" instead of to the port directly, and that node consumes the
                // selector's variables.
                if (bs.hasSelector()) {
                    XPathEngine.XPathSelectorCapsule sel = bs.getSelector();
                    targetPortID = portID + "-" + targetPortName + "-" + i;
                    targetPortName2 = "source";
                    for (VarOrOptionDeclaration v : sel.getValueSuppliers()) {
                        v.registerConsumer(owner, targetPortID);
                    }
                }
                markConnection(p, s, owner, targetPortID, targetPortName2);
            } else if (b instanceof InlineBinding) {
                InlineBinding ib = (InlineBinding) b;
                String targetPortID = portID + "-" + targetPortName + "-" + i;
                // Inline documents are evaluated at their own node, so the step's "!depends" pipes
                // are wired to that node as well.
                if (dep != null) {
                    for (Binding b_dep : dep.getBindings()) {
                        markConnection((PipeBinding) b_dep, s, owner, targetPortID, "!depends");
                    }
                }
                // The context item and document-properties suppliers are routed to the "-context"
                // port of the inline node and of its "-document-properties" node respectively.
                redirectXPathConnection(ib.getContextItemSupplier(), owner, targetPortID, "-context");
                redirectXPathConnection(ib.getDocumentPropertiesSupplier(), owner, targetPortID + "-document-properties", "-context");
                if (ib.getDocumentProperties() != null) {
                    for (VarOrOptionDeclaration v : ib.getDocumentProperties().getValueSuppliers()) {
                        v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i + "-document-properties");
                    }
                }
                for (VarOrOptionDeclaration v : ib.getDocument().getUsedVariables()) {
                    v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i);
                }
                if (bs.hasSelector()) {
                    XPathEngine.XPathSelectorCapsule sel = bs.getSelector();
                    for (VarOrOptionDeclaration v : sel.getValueSuppliers()) {
                        v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i);
                    }
                }
            } else if (b instanceof DocumentBinding) {
                DocumentBinding db = (DocumentBinding) b;
                XPathEngine.XPathSelectorCapsule ci = db.getHRef();
                String targetPortID = portID + "-" + targetPortName + "-" + i;
                if (dep != null) {
                    for (Binding b_dep : dep.getBindings()) {
                        markConnection((PipeBinding) b_dep, s, owner, targetPortID, "!depends");
                    }
                }
                // The context supplier and href variables are wired only when the document has an
                // href expression.
                if (ci != null) {
                    redirectXPathConnection(db.getContextItemSupplier(), owner, targetPortID, "-context");
                    for (VarOrOptionDeclaration v : ci.getValueSuppliers()) {
                        v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i);
                    }
                }
                redirectXPathConnection(db.getDocumentPropertiesSupplier(), owner, targetPortID + "-document-properties", "-context");
                if (db.getDocumentProperties() != null) {
                    for (VarOrOptionDeclaration v : db.getDocumentProperties().getValueSuppliers()) {
                        v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i + "-document-properties");
                    }
                }
                if (db.getParameters() != null) {
                    for (VarOrOptionDeclaration v : db.getParameters().getValueSuppliers()) {
                        v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i + "-parameters");
                    }
                }
                if (bs.hasSelector()) {
                    for (VarOrOptionDeclaration v : bs.getSelector().getValueSuppliers()) {
                        v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i);
                    }
                }
            } else if (bs.hasSelector()) {
                // Otherwise, read the selector and bind to all suppliers
                for (VarOrOptionDeclaration v : bs.getSelector().getValueSuppliers()) {
                    v.registerConsumer(owner, portID + "-" + targetPortName + "-" + i);
                }
            }
            i++;
        }
    }

    /**
     * Routes an XPath context supplier; a null binding does nothing. It follows the same cases as
     * markConnection, but the pipe-through branch neither raises expected messages on this owner
     * nor records a redirect on the consumer.
     */
    private void redirectXPathConnection(PipeBinding binding, SubpipelineOwner owner, String stepID, String portName) {
        if (binding != null) {
            // Is it in this scope? Just reconnect it
            Step t = stepsByName.get(binding.getStepName());
            if (t != null) {
                t.addTarget (binding.getPortName(), stepID, portName);
            } // Is it a declared input of this owner? Add it to the incoming values
            else if (owner.getSignature().hasInputPort(binding.getPortName())) {
                owner.addIncoming (binding.getPortName(), stepID, portName);
            } // Is it an inner primary input port that we need to see going in ?
            else if ((owner instanceof CompoundStep) && (((CompoundStep) owner).getInnerPrimaryInputPort() != null) &&
                    (((CompoundStep) owner).getInnerPrimaryInputPort().getName().equals(binding.getPortName())) ) {
                owner.addIncoming (binding.getPortName(), stepID, portName);
            } // Otherwise, pipe through
            else {
                String glueStepID = owner.nextIncomingName();
                owner.addIncoming(glueStepID, stepID, portName);
                if (owner instanceof NonStepWrapper) {
                    // generate a second-level derivative ID
                    MultiContainerStep parent = ((NonStepWrapper) owner).getParent();
                    String portID2 =  parent.nextIncomingName();
                    parent.addIncoming(portID2, owner.getDisplayName(), glueStepID);
                    redirect(parent.getOuterScope(), binding, parent.getDisplayName(), portID2);
                } else {
                    redirect(owner.getOuterScope(), binding, owner.getDisplayName(), glueStepID);
                }
            }
        }
    }

    /**
     * Climbs outward one scope per call until it finds the producing step or an owner with that
     * name. At each level without a match it adds a new incoming port and one expected message and
     * forwards to the scope below. When owner becomes null the route ends with no target.
     */
    private void redirect(SubpipelineOwner owner, PipeBinding p, String portID, String targetPortName) {
        if (owner != null) {
            Step t = owner.getStep(p.getStepName());
            if (t != null) {
                t.addTarget(p.getPortName(), portID, targetPortName);
            } else if (owner.getDisplayName().equals(p.getStepName())) {
                // The link is to the owner itself; read it from its incoming port.
                owner.addIncoming(p.getPortName(), portID, targetPortName);
            } else {
                // generate a derivative ID, if we have to pipe it through
                String myPortID = owner.nextIncomingName();
                owner.addIncoming(myPortID, portID, targetPortName);
                owner.setExpectedMessages(owner.getExpectedMessages() + 1);

                // but run it to the corresponding port of the parent owner
                if (owner instanceof NonStepWrapper) {
                    // generate a second-level derivative ID
                    MultiContainerStep parent = ((NonStepWrapper) owner).getParent();
                    String portID2 =  parent.nextIncomingName();
                    parent.addIncoming(portID2, owner.getDisplayName(), myPortID);
                    redirect(owner.getOuterScope(), p, parent.getDisplayName(), portID2);
                } else {
                    redirect(owner.getOuterScope(), p, owner.getDisplayName(), myPortID);
                }
            }
        }
    }

    /**
     * Walks the items in document order carrying a default readable port: p with display name d
     * and structural name s, starting from the feed. Each step gets unbound primary inputs and
     * shortcut pipes filled from it, then p moves to that step's primary output. A null primary
     * output turns off these fixes for the next step.
     */
    public void fixConnections(
            CompilationContext theContext,
            PortDeclaration feedPort, SubpipelineOwner feedOwner, OutputPortOwner targetPort, String feedOwnerDName, String feedOwnerSName) {
        PortDeclaration p = feedPort;
        String d = feedOwnerDName, s = feedOwnerSName;
        for (Intermediate item : theSubpipeline) {
            if (!item.isStep()) {
                if (item instanceof VariableBinding) {
                    VariableBinding vb = (VariableBinding) item;
                    // Variables take the current default readable port but do not advance it.
                    if (p != null) {
                        // A variable with no binding reads the default readable port; otherwise
                        // its shortcuts are fixed and every one of its bindings gets that port as
                        // context item.
                        if (!vb.getBinding().hasBinding()) {
                            vb.getBinding().addBinding(new PipeBinding(d, p.getName()));
                        } else {
                            vb.getBinding().fixPipeShortCuts(d, s, p.getName());
                            PipeBinding cbind = new PipeBinding(d, p.getName());
                            for (Binding cb : vb.getBinding().getBindings()) {
                                cb.setContextItem(cbind);
                            }
                        }
                    }
                }
                continue;
            }
            Step currStep = (Step) item;
            if (currStep.getSignature() == null) {
                continue;
            }

            String csd = currStep.getDisplayName(), css = currStep.getStructuralName();

            // If this is a multiplexing complex step, fix it with the same feed step
            if (currStep instanceof  MultiContainerStep) {
                ((MultiContainerStep) currStep).fixConnections(theContext, p, d, s);
            }

            if (currStep instanceof CompoundStep) {
                CompoundStep cs = (CompoundStep) currStep;
                // make the shortcuts inside valid
                Step.fixCompoundOutputPipes (cs.getSignature(), cs.getSubpipeline(), currStep.getPosition(), theContext);
                if (currStep instanceof ViewportStep) {
                    ViewportStep vs = (ViewportStep) currStep;
                    for (String outPort : vs.getOutputPortNames()) {
                        Step.fixOutputPortBinding (vs.getOutputPort(outPort).getBinding(), cs.getSubpipeline(), currStep.getPosition(), theContext);
                    }
                }

                // if there is a primary input, use it for fixing
                // if not, use the feed of this step.
                PortDeclaration po = cs.getInnerPrimaryInputPort();
                String d2 = csd, s2 = css;
                if (po == null) {
                    po = p;
                    d2 = d;
                    s2 = s;
                }

                cs.getSubpipeline().fixConnections(theContext, po, (CompoundStep) currStep, currStep, d2, s2);

                // After we fixed all the output ports of the sub-pipeline, we can fix the step.
                // But only if there is no output port, and there is a primary one in the subpipeline
                if (!currStep.getSignature().getOutputPortNames().iterator().hasNext()) {
                    Step lastStep = cs.getSubpipeline().lastStep();
                    if ((lastStep != null) && (lastStep.getSignature() != null)) {
                        PortDeclaration fromThere = lastStep.getSignature().getImplicitPrimaryOutputPort();
                        if (fromThere != null) {
                            boolean sq = fromThere.isSequence();

                            if ((currStep instanceof ForEachStep) || (currStep instanceof GroupStep)) {
                                sq = true;
                            }
                            PortDeclaration newPort = new PortDeclaration(PortDeclaration.UnnamedPortName,
                                    sq,
                                    true, fromThere.getMediatype());
                            newPort.getBinding().addBinding(new PipeBinding(lastStep.getDisplayName(), fromThere.getName()));
                            currStep.getSignature().addOutputPort(newPort);
                        }
                    }
                }
            }

            // Connect all pipes from !depends port with their actual referents.
            // Use all the output ports of the referent, or a !finished port if it has none.
            if (currStep.portBindingProvided("!depends")) {
                BindingSequence bs = new BindingSequence();
                for (Binding b_dep : currStep.getPortBinding("!depends").getBindings()) {
                    PipeBinding db = (PipeBinding) b_dep;
                    String refName = db.getStepName();

                    Step refStep = findVisibleStepByName(feedOwner, refName);
                    if ((refStep == null) || (refStep.getOutputPortNames() == null)) {
                        // keep the binding as it is
                        bs.addBinding(db);
                    } else {
                        boolean done = false;
                        for (String opName : refStep.getOutputPortNames()) {
                            bs.addBinding(new PipeBinding(refName, opName));
                            done = true;
                        }
                        if (!done) {
                            // This step doesn't have any outputs.
                            bs.addBinding(new PipeBinding(refName, "!finished"));
                            refStep.getSignature().addOutputPort(new PortDeclaration("!finished", true, false, MediatypeChecker.Any_Mediatype));
                        }
                    }
                }
                currStep.replaceDependsBinding(bs);
            }

            // Only shortcut the primary port
            PortDeclaration currPort = currStep.getSignature().getImplicitPrimaryInputPort();
            if (currPort != null) {
                if (p != null) {
                    // I can't inspect shortcuts at this point, so just force it
                    if (!currStep.portBindingProvided(currPort.getName())) {
                        currStep.addUncheckedPipeConnection(currPort.getName(), new PipeBinding(d, p.getName()));
                    } else {
                        currStep.getPortBinding(currPort.getName()).fixPipeShortCuts(d, s, p.getName());
                    }
                }
            }

            // fix the shortcut connections of all input ports
            if (p != null) {
                for (String currPortName : currStep.getSignature().getInputPortNames()) {
                    BindingSequence bs = currStep.getPortBinding(currPortName);
                    if (bs != null) {
                        bs.fixPipeShortCuts(d, s, p.getName());
                    }
                }
            }

            if (p != null) {
                // Use the default readable port as context item for all input bindings
                supplyDRPasContextItem(currStep, new PipeBinding(d, p.getName()));
            }

            if (currStep instanceof StepWithOptions && (p != null)) {
                ((StepWithOptions) currStep).fixOptionConnections(d, s, p.getName());
            }
            if (currStep instanceof ComplexStep && (p != null)) {
                ComplexStep complexStep = (ComplexStep) currStep;
                complexStep.setDefaultReadablePort(new PipeBinding(d, p.getName()));
            }


            // The default readable port advances to this step's primary output even when it is
            // null.
            d = csd;
            s = css;
            p = currStep.getSignature().getImplicitPrimaryOutputPort();
        }

        // fromThere is holding the primary output port of the pipeline, if there is any.
        // portFromHere is holding the primary output port of the owner.
        // If there is a target port and an available primary port,
        // try to connect them

        Step lastStep = lastStep();
        PortDeclaration fromThere = null;
        if (lastStep != null && (lastStep.getSignature() != null)) {
            fromThere = lastStep.getSignature().getImplicitPrimaryOutputPort();
        }

        PortDeclaration portFromHere = null;
        if (targetPort != null) {
            portFromHere = targetPort.getImplicitPrimaryOutputPort();
        }

        // There is a known way only if the primary ports of the containing and contained steps are known
        if (portFromHere != null && fromThere != null) {
            // An unbound primary output of the owner is bound to the last step's primary output; a
            // bound one only has its shortcuts fixed.
            if (!portFromHere.getBinding().hasBinding()) {
                portFromHere.getBinding().addBinding(new PipeBinding(lastStep.getDisplayName(), fromThere.getName()));
            } else {
                portFromHere.getBinding().fixPipeShortCuts(lastStep.getDisplayName(),
                            lastStep.getStructuralName(), fromThere.getName());
            }
        }
        // Shortcut pipes on every output port of the owner are resolved against the last step's
        // primary output.
        if (fromThere != null && targetPort != null) {
            for (String currPortName : targetPort.getOutputPortNames()) {
                targetPort.getOutputPort(currPortName).getBinding().fixPipeShortCuts(lastStep.getDisplayName(),
                        lastStep.getStructuralName(), fromThere.getName());
            }
        }
    }

    /**
     * Sets the same pipe as context item on every binding of every bound input port of the step;
     * unbound ports are skipped.
     */
    private void supplyDRPasContextItem(Step currStep, PipeBinding dbs) {
        for (String currPortName : currStep.getSignature().getInputPortNames()) {
            BindingSequence bs = currStep.getPortBinding(currPortName);
            if (bs != null) {
                for (Binding binding : bs.getBindings()) {
                    binding.setContextItem(dbs);
                }
            }
        }
    }

    @Override
    public Iterator<Intermediate> iterator() {
        return theSubpipeline.iterator();
    }

    /**
     * Scans back over trailing variable bindings: for [stepA, var1] it returns stepA. Returns null
     * for an empty list or one with only variables.
     */
    public Step lastStep() {
        if (theSubpipeline.isEmpty()) {
            return null;
        }

        int i = (theSubpipeline.size() - 1);
        while ((i >= 0) && (!theSubpipeline.get(i).isStep())){
            i--;
        }
        if (i < 0) {
            return null;
        }
        return (Step) theSubpipeline.get(i);
    }

    public boolean isEmpty() {
        return theSubpipeline.isEmpty();
    }

    /**
     * Converts in document order and appends the results to the owner. Variables use the context's
     * lazy-evaluation flag and XPath version; any other non-step item raises an unchecked
     * exception.
     */
    public void convertToMoPL(MoPLCompoundStep moplOwner, CompilationContext theContext, MoPLPipeline mopl) {
        for (Intermediate item : theSubpipeline) {
            if (item.isStep()) {
                moplOwner.addSteps (((Step) item).convertToMoPL(theContext, mopl));
            } else if (item instanceof VariableBinding) {
                moplOwner.addSteps (((VariableBinding) item).convertToMoPL(theContext.doLazyEvaluation(), theContext.getXPathVersion()));
            } else {
                throw new RuntimeException("Unknown component in intermediate pipeline: " + item.getClass().getName());
            }
        }
    }
}
