/*
 * Keeps or drops the leading lines of one text document, steered by the integer option "count".
 * run reads the source, strips one trailing newline, splits it into lines, turns count into an
 * inclusive start and end index, and hands these to getLines to rebuild the text. The result is a
 * text document that keeps the source's content type and properties.
 */
package com.dalrovio.morganaxproc3.steplibraries.standardsteps;

import co.paralleluniverse.fibers.SuspendExecution;

import com.dalrovio.mopl.quasar.MessageSupplier;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxproc3.binding.MediatypeChecker;
import com.dalrovio.morganaxproc3.compiler.OptionDeclaration;
import com.dalrovio.morganaxproc3.compiler.PortDeclaration;
import com.dalrovio.morganaxproc3.compiler.StepSignature;
import com.dalrovio.morganaxproc3.documents.TextDocument;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStep;
import com.dalrovio.morganaxproc3.steplibraries.AtomicXProcStepImplementation;

import javax.xml.namespace.QName;

/**
 * Implementation of the [p:]text-head step.
 */
public class TextHeadStep extends AtomicXProcStep {
    /** The step's name. */
    final static QName theStepName = new QName("http://www.w3.org/ns/xproc", "text-head");
    private static final QName Option_Count = new QName("count");
    private final StepSignature theSignature = new StepSignature();

    TextHeadStep() {
        theSignature.setType(theStepName);
        theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Text_MediatypeChecker));
        theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Text_MediatypeChecker));
        // Declared as exactly one integer, which is why run can cast the value straight to
        // XS_Integer.
        theSignature.addDynamicOption(new OptionDeclaration(TextHeadStep.Option_Count, true, SequenceType.INTEGER_ONE));
    }

    @Override
    public StepSignature getSignature() {
        return theSignature;
    }

    @Override
    public AtomicXProcStepImplementation getImplementation() {
        return new AtomicXProcStepImplementation() {
            @Override
            public void run(MessageSupplier inputMessages) throws SuspendExecution {
                TextDocument source = (TextDocument) this.getXProcDocument(inputMessages, "source");
                String content = source.getStringValue();


                XS_Integer count = (XS_Integer) this.getOptionValue(inputMessages, TextHeadStep.Option_Count);
                int countvalue = count.getValue().intValue();

                int start = 0;
                int end = 0;
                StringBuilder newcontent = new StringBuilder();
                // Empty content skips the split, and the result document is empty.
                if (content.length() != 0) {
                    content = TextDocument.normalizeString(content);
                    // A final newline ends the last line and opens no empty one.
                    if (content.endsWith("\n"))
                        content = content.substring(0, content.length() - 1);
                    String[] lines = TextDocument.splitLines(content);
                    // With lines a, b, c: count 0 keeps all three (0..2); count 2 gives 0..1, so
                    // "a\nb\n"; count -1 gives 1..2, so "b\nc\n". A negative count therefore drops
                    // that many leading lines.
                    if (countvalue == 0) {
                        start = 0;
                        end = lines.length - 1;
                    } else if (countvalue < 0) {
                        start = countvalue * -1;
                        end = lines.length - 1;
                    } else {
                        start = 0;
                        // A count above the number of lines sets end past the array; getLines
                        // stops at the last line, so count 5 on three lines returns all three.
                        end = countvalue - 1;
                    }
                    newcontent = TextHeadStep.getLines(lines, start, end);
                }
                this.putXProcDocument(inputMessages, "result", TextDocument.makeTextDocument(source.getContentType(), this.getNodeModel(inputMessages), newcontent.toString(), source.getProperties(), null));
            }
        };
    }


    /**
     * Copies lines[start..end] inclusive and never reads past the array. A "\n" goes before each
     * line after the first. One trailing "\n" is added only if at least one line was selected,
     * so an empty selection gives an empty string.
     */
    public static StringBuilder getLines(final String[] lines, final int start, final int end) {
        StringBuilder result = new StringBuilder();
        for (int i = start; i <= end && i < lines.length; i++) {
            if (i != start) {
                result.append("\n" + lines[i]);
            } else {
                result.append(lines[i]);
            }
        }
        // For start 5 on three lines the loop never runs and this test fails, so dropping more
        // lines than exist yields "" rather than "\n".
        if (start <= end && start < lines.length) {
            result.append("\n");
        }
        return result;
    }


}
