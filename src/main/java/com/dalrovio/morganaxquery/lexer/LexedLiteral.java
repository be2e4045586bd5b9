/*
 * A lexer token that carries a literal's typed value next to its symbol and position. The parser
 * checks the value's runtime type through isLiteral(Class) and reads it through getValue, which
 * can expand character references in string literals when asked.
 */
package com.dalrovio.morganaxquery.lexer;

import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.XPathException;

public class LexedLiteral extends LexedSymbol {
    private final XdmValue theValue;
    
    public LexedLiteral(Symbols symbol, XdmValue value, int line, int col, int charPos) {
        super(symbol, line, col, charPos);
        theValue = value;
    }

    @Override
    public boolean isLiteral() {
        return true;
    }
    
    @Override
    public boolean isLiteral(Class<? extends XdmValue> type) {
        return type.isInstance(theValue);
    }

    public XdmValue getValue(boolean handleCharacterReferences) throws XPathException {
        if (theValue instanceof XS_String && handleCharacterReferences) {
            // Only string values are rewritten, and the token's own line and column are passed in
            // so that a bad character reference is reported at the literal.
            return new XS_String(Lexer.handleCharRef(theValue.getStringValue(), getPosition().getLine(), getPosition().getColumn()));
        }
        else {
            return theValue;
        }
    }
}
