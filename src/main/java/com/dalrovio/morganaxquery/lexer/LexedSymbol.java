/*
 * The base token, holding the symbol kind, a line and column Position, and the starting character
 * offset. Its classification predicates return false here and are overridden by the name and
 * literal subclasses. This lets composite checks such as isStartOfFilterExpression and isComparer
 * mix symbol tests with those overrides and work on any token.
 */
package com.dalrovio.morganaxquery.lexer;

import com.dalrovio.morganaxdm.XdmValue;
import com.dalrovio.morganaxquery.CompilerCommons;
import com.dalrovio.morganaxquery.configuration.XQueryConfiguration;

// This class is a container for symbol, the postions in line and column, and
// the character index. The other lexer-symbols use this class.
public class LexedSymbol {
    private final Symbols theSymbol;
    private final Position thePosition;
    private final int theStartPos;

    
    protected LexedSymbol(Symbols symbol, int line, int col, int charPos) {
        theSymbol = symbol;
        thePosition = new Position(line, col);
        theStartPos = charPos;
    }

    public Symbols getSymbol() { 
        return theSymbol; 
    }
    
    public int getCharPos() {
        return theStartPos;
    }

    public Position getPosition() { 
        return thePosition; 
    }

    /**
     * An overload taking a Symbols, not an override of Object.equals; it compares the symbol by
     * reference.
     */
    public boolean equals(Symbols symbol) {
        return theSymbol == symbol;
    }

    public boolean isKeyword(String keyword) {
        return false;
    }    
    
    public boolean isFunctionName(CompilerCommons.CompilerMode mode, XQueryConfiguration configuration) {
        return false;
    }    

    public boolean isComparer() {
        // Value comparers depend on isKeyword, so "eq" and its siblings match only when lexed as
        // bare names.
        return this.isGeneralComparer() || this.isValueComparer() || this.isNodeComparer(); 
    }    
    
    public boolean isStartsOfRelativePathExpr(boolean allowDirectConstructor) {
        // && binds tighter than ||, so allowDirectConstructor gates only the Less_Then case: with
        // false, '<' never starts a relative path.
        return isStartOfFilterExpression() ||
               isAxis() ||
               allowDirectConstructor && equals(Symbols.Less_Then);
    }

    
    public boolean isStartOfFilterExpression() {
        // isName excludes names with an empty local part, so a bare braced URI literal does not
        // start a filter expression.
        return isLiteral() ||
                 equals(Symbols.Dollar) ||
                 equals(Symbols.Bracket_Open) ||
                 equals(Symbols.Dot) ||
                 isName() ||
                 equals(Symbols.Asterics);
    }
    
    public boolean isAxis() {
        return false;
    }

    public boolean isLiteral() {
        return false;
    }

    public boolean isLiteral(Class<? extends XdmValue> type) {
        return false;
    }

    public boolean isBracedURILiteral() {
        return false;
    }

    public boolean isName() {
        return false;
    }

    public boolean isWhitespace(boolean includeComments) {
        // Comment tokens count as whitespace only when includeComments is true.
        return theSymbol == Symbols.Whitespace ||
                includeComments && theSymbol == Symbols.Comment;
    }

    /**
     * A non-static inner class, so each Position belongs to the symbol that created it. Its fields
     * are final and package-visible.
     */
    public class Position {
        final int line;
        final int col;

        protected Position(int line, int col) {
            this.line = line;
            this.col = col;
        }

        public int getLine() { 
            return line; 
        }

        public int getColumn() { 
            return col; 
        }
    }
    
    @Override
    public String toString() {
        // Shows only the symbol kind, not the name text or literal value.
        return theSymbol.toString();
    }
    
    private boolean isGeneralComparer() {
        return equals(Symbols.Equals) ||
               equals(Symbols.Not_Equal) ||
               equals(Symbols.Less_Then) ||
               equals(Symbols.Less_Equal) ||
               equals(Symbols.Greater_Then) ||
               equals(Symbols.Greater_Equal);
    }

    
    private boolean isValueComparer() {
        return this.isKeyword("eq") ||
                this.isKeyword("ne") ||
                this.isKeyword("lt") ||
                this.isKeyword("le") ||
                this.isKeyword("gt") ||
                this.isKeyword("ge");
    }

    private boolean isNodeComparer() {
        // "is" is recognised as a keyword, while the other two node comparers are tested as
        // distinct symbols.
        return this.isKeyword("is") ||
                equals(Symbols.Precedes) ||
                equals(Symbols.Follows);
    }
}
