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
 * p:text-tail step
 * 
 */
public class TextTailStep extends AtomicXProcStep {

	static final QName theStepName = new QName("http://www.w3.org/ns/xproc", "text-tail");

	private static final QName Option_Count = new QName("count");

	private final StepSignature theSignature;

	TextTailStep() {
		theSignature = new StepSignature();
		theSignature.setType(theStepName);
		theSignature.addInputPort(new PortDeclaration("source", false, true, MediatypeChecker.Text_MediatypeChecker));
		theSignature.addOutputPort(new PortDeclaration("result", false, true, MediatypeChecker.Text_MediatypeChecker));
		// Options
		theSignature.addDynamicOption(new OptionDeclaration(Option_Count, true, SequenceType.INTEGER_ONE));
	}

	@Override
	public StepSignature getSignature() {
		return theSignature;
	}

	@Override
	public AtomicXProcStepImplementation getImplementation() {
		return new AtomicXProcStepImplementation() {
			@Override
			public void run(final MessageSupplier controller) throws SuspendExecution {
				TextDocument source = (TextDocument) getXProcDocument(controller, "source");
				String content = source.getStringValue();
				int count = ((XS_Integer) getOptionValue(controller, Option_Count)).getValue().intValue();
				StringBuilder buffer = new StringBuilder();
				// Empty content skips the split entirely and produces an empty result.
				if (content.length() != 0) {
					String normalized = TextDocument.normalizeString(content);
					// A final newline ends the last line and opens no empty one.
					if (normalized.endsWith("\n"))
						normalized = normalized.substring(0, normalized.length() - 1);
					String[] lines = TextDocument.splitLines(normalized);
					int start = 0;
					int end = 0;
					// Zero keeps every line.
					if (count == 0) {
						start = 0;
						end = lines.length - 1;
					} else if (count < 0) {
						start = 0;
						end = lines.length - 1 + count;
					} else {
						// A positive count keeps the last count lines: with 5 lines and count 2,
						// start is 3.
						start = lines.length - count;
						end = lines.length - 1;
					}
					// A count larger than the line count would give a negative start. Clamping it
					// to 0 returns the whole text.
					if (start < 0)
						start = 0;
					// When end falls below start, as with count -7 on 5 lines, getLines returns an
					// empty buffer.
					buffer = getLines(lines, start, end);
				}
				putXProcDocument(controller, "result", TextDocument.makeTextDocument(source.getContentType(),
						getNodeModel(controller), buffer.toString(), source.getProperties(), null));
			}
		};
	}

	/**
	 * Joins lines[start..end] inclusive with "\n", clipping end to the array. A non-empty range
	 * gets one trailing newline, and an empty range yields an empty buffer.
	 */
	public static StringBuilder getLines(String[] lines, int start, int end) {
		StringBuilder buffer = new StringBuilder();
		for (int i = start; i <= end && i < lines.length; i++) {
			if (i > start) {
				buffer.append("\n" + lines[i]);
			} else {
				buffer.append(lines[i]);
			}
		}
		// The same test as the loop's first pass, so exactly one newline follows a non-empty
		// range.
		if (start <= end && start < lines.length)
			buffer.append("\n");
		return buffer;
	}
}
