package com.dalrovio.morganaxproc3.compiler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An XProc compiler exception carrying the list of static errors
 * found in the compilation.
 */
public class XProcCompilerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final List<StaticError> theErrorList;

    public XProcCompilerException(List<StaticError> errorList) {
        // The list is stored as passed, so later changes to it by the caller show through.
        this.theErrorList = errorList;
    }

    /**
     * Wraps any exception as a single InternalError at position "source" with line and column -1,
     * which prints as just "source". The message is the wrapped exception's message.
     */
    public XProcCompilerException(java.lang.Exception e) {
        this.theErrorList = new ArrayList<StaticError>();
        theErrorList.add(new StaticError(StaticError.ErrorCode.InternalError, new XProcEventSourcePosition("source", -1, -1), e.getMessage()));
    }


    public List<StaticError> getErrorList() {
        return theErrorList;
    }

    /**
     * Get a list of the errors codes as QNames in the order how
     * they appear in the error list.
     * @return The list of error codes, in the same order as the
     * errors.
     */
    public List<QName> getErrorCodes() {
        List<QName> errorCodes = new ArrayList<QName>(theErrorList.size());
        for (StaticError error : getErrorList()) {
            errorCodes.add(error.getCode());
        }
        return errorCodes;
    }

    @Override
    public String getMessage() {
        // Errors are joined one per line with no trailing newline. An empty list gives "".
        StringBuilder messageBuilder = new StringBuilder();
        for (StaticError staticError: theErrorList) {
            if (messageBuilder.length() != 0) {
                messageBuilder.append("\n");
            }
            messageBuilder.append(staticError.toString());
        }
        return messageBuilder.toString();
    }
}
