package com.dalrovio.mopl.quasar;

import co.paralleluniverse.actors.ActorRef;
import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.addresses.Address;
import com.dalrovio.mopl.data.MessageBox;
import com.dalrovio.mopl.data.MoPLMessage;
import com.dalrovio.mopl.data.SignedMoPLMessage;
import com.dalrovio.mopl.messages.ExceptionMessage;
import com.dalrovio.mopl.messages.MessageFactory;
import com.dalrovio.mopl.messages.PayloadMessage;
import com.dalrovio.mopl.messages.SignedMessage;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLGroupStep;
import com.dalrovio.mopl.steps.MoPLTryStep;

import java.util.HashMap;

/**
 * A {@link TryActor} handles the group beneath a {@code try} element. It starts up its group and
 * collects the exceptions to determine if there is a matching catch group to which it forwards the messages
 * received so far and later incoming messages. A finally group is spawned in any case for cleaning up
 * resources; if no exception remains unhandled, the {@link TryActor} afterwards forwards the collected
 * output messages to the following steps.
 */
public class TryActor extends AbstractActor implements ErrorRaiser {

  private static final long serialVersionUID = 1L;

  /**
   * The try actor passes through these phases in order: GroupState, then CatchState if an
   * exception matches a catch group, and always FinallyState last. Null means not started or
   * already finished.
   */
  private enum TryStates {
    GroupState,
    CatchState,
    FinallyState;
  }

  final private MoPLTryStep theStep;

  private ActorRef<SignedMessage> theParent = null;

  private ActorRef<SignedMessage> theGroupActor = null;

  private ActorRef<SignedMessage> theCatchActor = null;

  private ActorRef<SignedMessage> theFinallyActor = null;

  private MoPLCompoundStep theSelectedCatch = null;

  /**
   * Set only when an exception found no matching catch. It is forwarded to the parent once the
   * finally phase ends, instead of the collected outbox.
   */
  private SignedMessage unhandledException = null;

  /**
   * Created only if the step has catch groups. It caches inbox messages per catch step name until
   * a catch group is chosen, because no catch actor exists before that.
   */
  private HashMap<String, MessageBox> theCatchInboxes = null;

  /**
   * Created only if the step has a finally group. It collects messages, including the "error"
   * message, until the finally actor is started.
   */
  private MessageBox theFinallyInbox = null;

  private MessageBox theOutbox = null;

  private TryStates theState = null;

  private boolean errorRaised = false;


  /**
   * The constructor for the {@link TryActor} 
   *
   * @param step    this actor's step 
   * @param context This actor's context
   */
  public TryActor(MoPLTryStep step, DynamicMoPLContext context) {
    super(step, context);
    theStep = step;
  }

  /**
   * Drops all references on every exit path, so a finished actor holds no children, boxes or
   * exception.
   */
  private void finish() {
    theParent = null;
    theGroupActor = null;
    theCatchActor = null;
    theFinallyActor = null;
    theCatchInboxes = null;
    theFinallyInbox = null;
    theOutbox = null;
    theSelectedCatch = null;
    theState = null;
    unhandledException = null;
  }

  @Override
  protected Void doRun() throws InterruptedException, SuspendExecution {
    while(true) {
      SignedMessage msg = receive();
      monitor(msg);
      // Must come before any payload, since the outbox and inbox caches are created here.
      if(MessageFactory.StartMessage.equals(msg.getMessage())) {

        // memorize the parent
        theParent = msg.getSender();

        // Handle a static initializer
        MoPLMessage staticMessage = theStep.getStaticMessage("Q{}message");
        if(staticMessage != null) {
          MessageBox msgBox = new MessageBox();
          msgBox.add("Q{}message",
                     new SignedMoPLMessage(new Address(getStepName(), ""), staticMessage));
          processStartupHooks(msgBox, this);
          if(errorRaised) {
            return null;
          }
        }

        // spawn the group actor and inject the start message
        theGroupActor =
            createActor(theStep.getGroupStep(), getDynamicContext()).spawn();
        theGroupActor.send(new SignedMessage(self(), MessageFactory.StartMessage));

        if(theStep.hasCatchGroup()) {
          theCatchInboxes = new HashMap<String, MessageBox>();
        }
        if(theStep.hasFinallyGroup()) {
          theFinallyInbox = new MessageBox();
        }
        theOutbox = new MessageBox();
        theState = TryStates.GroupState;
      } else if(msg.getMessage() instanceof PayloadMessage) {
        PayloadMessage payload = (PayloadMessage) msg.getMessage();
        // Messages sent into the try are routed to the group, a catch or the finally step. Outputs
        // are only collected and are released after the finally phase.
        if(payload.getDirection() == PayloadMessage.Direction.toInbox) {
          dispatchIncomings(payload);
          if(errorRaised) {
            return null;
          }
        } else if(payload.getDirection() == PayloadMessage.Direction.toOutbox) {
          theOutbox.add(payload.getTarget().getBoxName(),
                        payload.getPayload());
        } else {
          unhandled(msg);
        }
      } else if(MessageFactory.TerminateMessage.equals(msg.getMessage())) {
        // Only children that were actually spawned are told to terminate. Then the actor stops
        // without sending anything to its parent.
        terminateChildren();
        finish();
        return null;
      } else if(msg.getMessage() instanceof ExceptionMessage) {
        // All messages the actors have sent so far will be ignored since the handling
        // of the exception will deliver all state/knowledge available.
        theOutbox.clear();
        // Exceptions are caught only during GroupState. An exception from a catch or finally group
        // always goes down the unhandled path.
        if(!handleException(msg)) {
          // It is not good to start the finally actor right away, but we must
          // ensures delivery in the correct order. Hence take a detour with
          // the EndMessage.
          unhandledException = msg;
          if(theState != TryStates.FinallyState) {
            activateFinallyActor();
          } else {
            // The finally actor is already running. The self-sent EndMessage reaches the
            // FinallyState branch, which passes this exception to the parent.
            self().send(new SignedMessage(self(), MessageFactory.EndMessage));
          }
        }
      } else if(MessageFactory.EndMessage.equals(msg.getMessage())) {
        // Outside FinallyState, an EndMessage means the group or the chosen catch has ended, so
        // the finally phase starts next.
        if(theState != TryStates.FinallyState) {
          activateFinallyActor();
        } else {
          // The try's finally group has ended.
          if(unhandledException != null) {
            // An unhandled exception wins over the collected output. The outbox is not distributed
            // and no EndMessage goes to the parent.
            theParent.send(unhandledException);
            finish();
            return null;
          } else if(checkOutbox(theOutbox)) {
            // The messages so far are delivered to the next steps, then
            // terminate gracefully.
            break;
          }
        }
      } else {
        unhandled(msg);
      }
    }
    super.distributeOutbox(theOutbox, theParent);
    theParent.send(new SignedMessage(self(), MessageFactory.EndMessage));
    finish();
    return null;
  }

  // Activate the second phase in the handling of a try step: the cleaning group.
  private void activateFinallyActor() throws SuspendExecution {
    // The state is switched first, so later EndMessages and incoming finally messages are treated
    // as belonging to the finally phase.
    theState = TryStates.FinallyState;
    MoPLGroupStep finallyStep = theStep.getFinally();
    if(finallyStep != null) {
      theFinallyActor =
          createActor(finallyStep, getDynamicContext())
              .spawn();
      theFinallyActor.send(new SignedMessage(self(), MessageFactory.StartMessage));

      // If the forwarding of exceptions is not provided use an empty message
      // in the errorBox
      if(!theFinallyInbox.hasMessageBox("error")) {
        theFinallyInbox.add("error", new SignedMoPLMessage(new Address(getStepName(), "anonymous"),
                                                           new MoPLMessage()));
      }

      distributeToActor(theFinallyActor, finallyStep, theFinallyInbox);
    } else {
      // Without a finally group, a self-sent EndMessage takes the same path as a finished finally
      // actor.
      self().send(new SignedMessage(self(), MessageFactory.EndMessage));
    }
  }

  /*
   * Selects the matching catch group (if any) and forwards the messages cached so far to
   * this step.
   *
   * @return 	true if a matching catcher group exists, false otherwise
   */
  private boolean handleException(SignedMessage msg) throws SuspendExecution {
    // A second exception, or one raised in the catch or finally phase, never selects a catch
    // group.
    if(theState != TryStates.GroupState) {
      return false;
    }
    final ExceptionMessage except = (ExceptionMessage) msg.getMessage();
    theSelectedCatch = theStep.getCatchGroup(except.getException().getErrorCodeAsString());
    if(theSelectedCatch == null) {
      return false;
    }
    activateCatchActor(except);
    return true;
  }

  private void activateCatchActor(ExceptionMessage except) throws SuspendExecution {
    // start the catch group
    theState = TryStates.CatchState;
    theCatchActor = createActor(theSelectedCatch, getDynamicContext()).spawn();
    theCatchActor.send(new SignedMessage(self(), MessageFactory.StartMessage));

    // Distribute the inbox box
    MessageBox inbox = theCatchInboxes.get(theSelectedCatch.getStepName());
    if(inbox == null) {
      inbox = new MessageBox();
    }

    SignedMoPLMessage mopl = new SignedMoPLMessage(new Address(getStepName(), "error"),
                                                   new MoPLMessage(except.toData()));
    // The same error message goes to the catch inbox and the finally inbox, so a finally group
    // also sees an exception that was caught.
    inbox.add("error", mopl);
    if(theFinallyInbox != null) {
      theFinallyInbox.add("error", mopl);
    }

    distributeToActor(theCatchActor, theSelectedCatch, inbox);
    // Cached messages for catch groups that were not selected are discarded here.
    theCatchInboxes.clear();
  }

  // Deliver the messages from a MessageBox to the inboxes of an actor
  private void distributeToActor(ActorRef<SignedMessage> actor,
                                 MoPLCompoundStep step,
                                 MessageBox box) throws SuspendExecution {
    // One PayloadMessage per box carries all of that box's messages. It is addressed to the child
    // step and signed with this try's step name.
    for(String boxName: box.getBoxNames()) {
      actor.send(new SignedMessage(self(),
                                   new PayloadMessage(PayloadMessage.Direction.toInbox, new Address(step.getStepName(), boxName),
                                                      new SignedMoPLMessage(new Address(getStepName(), boxName),
                                                                            box.getMessages(boxName)))));
    }
  }

  // Dispatch incoming messages to the appropriate group:
  // - the try group
  // - the catch groups or
  // - the finally group
  private void dispatchIncomings(PayloadMessage payload) throws SuspendExecution {
    // Messages for "Q{}message" run the startup hooks and are not routed to any group.
    if(payload.getTarget().getBoxName().equals("Q{}message")) {
      MessageBox msgBox = new MessageBox();
      msgBox.add("Q{}message", payload.getPayload());
      processStartupHooks(msgBox, this);
    } else {
      final Address receiver = payload.getTarget();
      Iterable<Address> targets = theStep.getIncomings(receiver.getBoxName());
      for(Address target: targets) {
        // The try group runs from the start, so its messages are always sent straight on.
        if(target.getStepName().equals(theStep.getGroupStep().getStepName())) {
          theGroupActor.send(new SignedMessage(self(),
                                               payload.detour(target, new Address(getStepName(),
                                                                                  target.getBoxName()))));
        } else if(theStep.getFinally() != null
                  && target.getStepName().equals(theStep.getFinally().getStepName())) {
          // Before the finally phase, messages for the finally group are cached and delivered all
          // at once when it starts.
          if(theState == TryStates.FinallyState) {
            theFinallyActor.send(new SignedMessage(self(),
                                                   payload.detour(target, new Address(getStepName(),
                                                                                      target.getBoxName()))));
          } else {
            theFinallyInbox.add(target.getBoxName(),
                                payload.getPayload());
          }
        } else if(theState == TryStates.CatchState) {
          theCatchActor.send(new SignedMessage(self(),
                                               payload.detour(target, new Address(getStepName(),
                                                                                  target.getBoxName()))));
        } else {
          // still in the phase up-to-catch or finally group so cache the messages
          MessageBox catchInbox = theCatchInboxes.get(target.getStepName());
          // Messages for the same catch step accumulate in one MessageBox, keyed by step name.
          if(catchInbox != null) {
            catchInbox.add(target.getBoxName(), payload.getPayload());
          } else {
            catchInbox = new MessageBox();
            catchInbox.add(target.getBoxName(), payload.getPayload());
            theCatchInboxes.put(target.getStepName(), catchInbox);
          }
        }
      }
    }
  }

  @Override
  public void raiseError(MoPLRuntimeException exception) throws SuspendExecution {
    // The exception is reported to the parent, the spawned children are told to terminate and the
    // actor's state is cleared. No finally group is started on this path.
    ExceptionMessage toSend = new ExceptionMessage(exception);
    theParent.send(new SignedMessage(self(), toSend));
    terminateChildren();
    errorRaised = true;
    finish();
  }

  // Only children that were actually spawned are told to terminate.
  private void terminateChildren() throws SuspendExecution {
    if(theGroupActor != null) {
      theGroupActor.send(new SignedMessage(self(), MessageFactory.TerminateMessage));
    }
    if(theCatchActor != null) {
      theCatchActor.send(new SignedMessage(self(), MessageFactory.TerminateMessage));
    }
    if(theFinallyActor != null) {
      theFinallyActor.send(new SignedMessage(self(), MessageFactory.TerminateMessage));
    }
  }
}
