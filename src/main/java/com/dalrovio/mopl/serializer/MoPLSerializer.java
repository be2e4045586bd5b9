/*
 * Writes a pipeline as an indented text listing: serialize writes the pipeline's own line, then
 * its nested pipelines one level deeper, then its steps through serializeSubpipeline, which
 * recurses into compound, choose and try steps. Every step line comes from serializeSimpleStep,
 * which writes a "- ClassName name=... messages=..." header and then passes a blank prefix one
 * level deeper to the step's own dump methods for its details. The shared indentLevel counter is
 * raised before and lowered after each nested part.
 */
package com.dalrovio.mopl.serializer;

import com.dalrovio.mopl.steps.MoPLCallStep;
import com.dalrovio.mopl.steps.MoPLChooseStep;
import com.dalrovio.mopl.steps.MoPLCompoundStep;
import com.dalrovio.mopl.steps.MoPLLibraryStep;
import com.dalrovio.mopl.steps.MoPLPipeline;
import com.dalrovio.mopl.steps.MoPLSimpleStep;
import com.dalrovio.mopl.steps.MoPLStepWrapper;
import com.dalrovio.mopl.steps.MoPLTryStep;

import java.io.PrintWriter;

/**
 * A serializer that writes a MoPL pipeline as an indented textual listing of its steps.
 *
 */
public class MoPLSerializer {
  private final PrintWriter theWriter;
  /**
   * Blanks per nesting level; it is read each time a line is indented, so setIndent affects
   * everything written afterwards.
   */
  private int theIndent = 3;
  /**
   * Current depth; every increment here is paired with a decrement, so it is back at its starting
   * value once serialize returns normally.
   */
  private int indentLevel = 0;

  /**
   * Constructor.
   *
   *
   * @param writer The output writer where the listing should be written.
   */
  public MoPLSerializer(PrintWriter writer) {
    theWriter = writer;
  }

  /**
   * Sets the number of blanks per indentation
   *
   * @param indentation The number of spaces per indentation level.
   */
  public void setIndent(int indentation) {
    theIndent = indentation;
  }

  /**
   * Serializes a {@link MoPLPipeline} and writes it to the output.
   *
   * @param pipeline The pipeline to serialize.
   */
  public void serialize(MoPLPipeline pipeline) {
    serializeSimpleStep(pipeline);
    for(MoPLPipeline inner: pipeline.getPipelines()) {
      // Nested pipelines are listed before the pipeline's own steps, one level deeper than its
      // header.
      ++indentLevel;
      serialize(inner);
      --indentLevel;
    }
    serializeSubpipeline(pipeline);
    // Flushing makes the listing visible even when the writer buffers its output.
    theWriter.flush();
  }

  private void serializeSubpipeline(MoPLCompoundStep compound) {
    // Steps sit one level below the header of the step that contains them.
    ++indentLevel;

    // first the steps
    for(MoPLSimpleStep step: compound.getStepSequenceSequential()) {
      serializeSimpleStep(step);

      // if the step is a compound step then serialize the pipeline
      if(step instanceof MoPLCompoundStep) {
        serializeSubpipeline((MoPLCompoundStep) step);
      } else if(step instanceof MoPLChooseStep) {
        MoPLChooseStep theChoose = (MoPLChooseStep) step;
        // The when and otherwise headers go one level below the choose line, and
        // serializeSubpipeline puts their steps one level further down.
        ++indentLevel;
        for(int i = 0; i < theChoose.getNumberOfWhens(); ++i) {
          MoPLCompoundStep when = theChoose.getWhen(i);
          serializeSimpleStep(when);
          serializeSubpipeline(when);
        }
        MoPLCompoundStep otherwise = theChoose.getOtherwise();
        if(otherwise != null) {
          serializeSimpleStep(otherwise);
          serializeSubpipeline(otherwise);
        }
        indentLevel--;
      } else if(step instanceof MoPLTryStep) {
        MoPLTryStep theTry = (MoPLTryStep) step;
        // The parts of a try are listed in a fixed order: the group, each catch group, then the
        // finally group.
        ++indentLevel;
        serializeSimpleStep(theTry.getGroupStep());
        serializeSubpipeline(theTry.getGroupStep());
        if(theTry.hasCatchGroup()) {
          for(MoPLTryStep.Catcher caught: theTry.getCatchGroups()) {
            serializeSimpleStep(caught.getGroup());
            serializeSubpipeline(caught.getGroup());
          }
        }
        if(theTry.hasFinallyGroup()) {
          serializeSimpleStep(theTry.getFinally());
          serializeSubpipeline(theTry.getFinally());
        }
        indentLevel--;
      }
    }
    indentLevel--;
  }

  private void serializeSimpleStep(MoPLSimpleStep step) {
    indent();
    theWriter.append("- " + step.getClass().getSimpleName() + " ");
    theWriter.append("name=\"" + step.getStepName() + "\" ");
    theWriter.append("messages=\"" + step.getExpectedMessages() + "\"");
    if(step instanceof MoPLLibraryStep) {
      theWriter.append(" library=\"" + ((MoPLLibraryStep) step).getLibraryStepName() + "\"");
    } else if(step instanceof MoPLCallStep) {
      theWriter.append(" step=\"" + ((MoPLCallStep) step).getPipelineName() + "\"");
    }
    theWriter.append("\n");
    ++indentLevel;
    // The detail prefix is one level deeper than the header; with theIndent 3 and indentLevel
    // raised to 2 it is 6 blanks.
    StringBuilder b = new StringBuilder();
    for(int i = 0; i < indentLevel * theIndent; i++) {
      b.append(" ");
    }
    step.dumpRecipes(theWriter, b.toString());
    // Only compound steps and step wrappers have their incomings listed.
    if(step instanceof MoPLCompoundStep) {
      ((MoPLCompoundStep) step).dumpIncomings(theWriter, b.toString());
    } else if(step instanceof MoPLStepWrapper) {
      ((MoPLStepWrapper) step).dumpIncomings(theWriter, b.toString());
    }
    step.dumpTargets(theWriter, b.toString());
    step.dumpOutgoings(theWriter, b.toString());
    --indentLevel;
  }

  private void indent() {
    for(int i = 0; i < indentLevel * theIndent; i++) {
      theWriter.append(' ');
    }
  }
}
