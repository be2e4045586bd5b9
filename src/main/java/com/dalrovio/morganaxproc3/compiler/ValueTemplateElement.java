package com.dalrovio.morganaxproc3.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A single element of a value template: either a literal
 * segment or a variable part between braces.
 */
public class ValueTemplateElement {

    /**
     * The segment string. For literal segments, we
     * have already replaced all doubled braces by
     * single ones.
     */
    private final String segment;

    /**
     * Status information for the segment.
     * True, when the segment is between braces, false
     * if it is not.
     */
    private final boolean isVariablePart;

    /**
     * Cached empty list for every day's use.
     */
    public static final List<ValueTemplateElement> EmptyList = new ArrayList<ValueTemplateElement>(0);

    /**
     * Create a new element.
     * @param segment The value segment.
     * @param isVariablePart The status information.
     */
    public ValueTemplateElement(String segment, boolean isVariablePart) {
        this.segment = segment;
        this.isVariablePart = isVariablePart;
    }

    /**
     * Test, whether this element is a variable part.
     * @return Its status flag.
     */
    public boolean isVariablePart() {
        return isVariablePart;
    }

    /**
     * Get the segment string.
     * @return The string.
     */
    public String getSegment() {
        return segment;
    }
    /**
     * Parse a value template string into a list of literal and
     * variable value template elements. Unpaired curly brackets
     * are reported as XS0066 errors.
     *
     * @param context The compilation context to report errors to.
     * @param valueTemplate The value template string.
     * @param srcPos The source position for error reports.
     * @return The list of elements.
     */
    public static List<ValueTemplateElement> parse(CompilationContext context, String valueTemplate,
                                                   XProcEventSourcePosition srcPos) {
        List<ValueTemplateElement> elements = new ArrayList<ValueTemplateElement>();
        // variableModeFlag is true between an opening brace and its matching closing brace.
        // braceDepth counts the open braces within that part, and lastBasePosition is where the
        // current segment starts.
        boolean variableModeFlag = false;
        int braceDepth = 0;
        int lastBasePosition = 0;
        int basePosition = 0;

        while (basePosition < valueTemplate.length()) {
            char c = valueTemplate.charAt(basePosition);
            // Quotes matter only inside a variable part, where braces within a string literal must
            // not count, as in {concat("}", $a)}. In literal text a quote is an ordinary
            // character.
            if (c == '"') {
                /*
                 * Skip over the string literal ....
                 */
                if (variableModeFlag) {
                    char quote = c;
                    basePosition++;
                    boolean endQuoteNotFound = true;
                    while (basePosition < valueTemplate.length() && endQuoteNotFound) {
                        char q1 = valueTemplate.charAt(basePosition);
                        if (q1 == quote) {
                            /*
                             * A doubled quote sign stands for the quote itself
                             * inside the literal; any other quote sign ends it.
                             */
                            char q2 = ' ';
                            if (basePosition + 1 < valueTemplate.length()) {
                                q2 = valueTemplate.charAt(basePosition + 1);
                            }
                            // In "a""b" the doubled quote is skipped as a pair and scanning goes
                            // on. The loop stops on the closing quote, which the increment below
                            // steps over.
                            endQuoteNotFound = q2 == q1;
                            if (endQuoteNotFound) {
                                basePosition += 2;
                            }
                        } else {
                            basePosition++;
                        }
                    }
                }
                basePosition++;
            } else if (c == '\'') {
                /*
                 * Skip over the string literal ....
                 */
                if (variableModeFlag) {
                    char quote = c;
                    basePosition++;
                    boolean endQuoteNotFound = true;
                    while (basePosition < valueTemplate.length() && endQuoteNotFound) {
                        char q1 = valueTemplate.charAt(basePosition);
                        if (q1 == quote) {
                            char q2 = ' ';
                            if (basePosition + 1 < valueTemplate.length()) {
                                q2 = valueTemplate.charAt(basePosition + 1);
                            }
                            endQuoteNotFound = q2 == q1;
                            if (endQuoteNotFound) {
                                basePosition += 2;
                            }
                        } else {
                            basePosition++;
                        }
                    }
                }
                basePosition++;
            } else if (c == '{') {
                // A '{' as the last character is reported. In literal mode it then stays in the
                // trailing literal segment.
                if (basePosition + 1 == valueTemplate.length()) {
                    context.markError(StaticError.ErrorCode.XS0066, srcPos, "Unpaired curly brackets in " + valueTemplate + "'.");
                } else if (!variableModeFlag && valueTemplate.charAt(basePosition + 1) == '{') {
                    /*
                     * A doubled brace in literal text - jump over one character.
                     */
                    basePosition++;
                } else {
                    if (variableModeFlag) {
                        /*
                         * A nested brace inside a variable part.
                         */
                        braceDepth++;
                    } else {
                        // Flushes the literal text before the brace, even when it is empty. "{$x}"
                        // yields an empty literal followed by $x, and "a{$x}b" yields "a", $x and
                        // "b".
                        addElement(elements, valueTemplate, lastBasePosition, basePosition, variableModeFlag);
                        variableModeFlag = true;
                        // The variable segment starts after the brace, so the braces themselves
                        // are never part of it.
                        lastBasePosition = basePosition + 1;
                        braceDepth++;
                    }
                }
                basePosition++;
            } else if (c == '}') {
                // "}}" is an escaped pair only in literal text; inside a variable part each brace
                // counts.
                if (!variableModeFlag && basePosition + 1 < valueTemplate.length() && valueTemplate.charAt(basePosition + 1) == '}') {
                    /*
                     * A doubled brace in literal text - jump over one character.
                     */
                    basePosition++;
                } else {
                    // A stray '}' is reported but parsing continues. In literal mode the brace
                    // stays in the literal segment.
                    if (!variableModeFlag || braceDepth == 0) {
                        context.markError(StaticError.ErrorCode.XS0066, srcPos, "Unpaired curly brackets in " + valueTemplate + "'.");
                    } else {
                        braceDepth--;
                        if (braceDepth == 0) {
                            /*
                             * The closing brace of the variable part: back to literal mode.
                             */
                            addElement(elements, valueTemplate, lastBasePosition, basePosition, true);
                            variableModeFlag = false;
                            lastBasePosition = basePosition + 1;

                        }
                    }
                }
                basePosition++;
            } else if (c == '(' && variableModeFlag) {
                // XPath comments are recognized only inside a variable part. Braces and quotes
                // within "(: ... :)" are ignored, and nested comments are counted.
                if (basePosition + 1 < valueTemplate.length() && valueTemplate.charAt(basePosition + 1) == ':') {
                    /*
                     * Skip the (possibly nested) XPath comment.
                     */
                    basePosition += 2;
                    boolean commentOpenFlag = true;
                    int commentDepth = 1;
                    while (commentOpenFlag) {
                        if (basePosition >= valueTemplate.length()) {
                            /*
                             * Unterminated comment: take the rest of the string
                             * as variable part.
                             */
                            addElement(elements, valueTemplate, lastBasePosition, basePosition, true);
                            lastBasePosition = basePosition;
                            break;
                        }
                        if (valueTemplate.charAt(basePosition) == '(' && basePosition + 1 < valueTemplate.length() && valueTemplate.charAt(basePosition + 1) == ':') {
                            basePosition += 2;
                            commentDepth++;
                        } else if (valueTemplate.charAt(basePosition) == ':' && basePosition + 1 < valueTemplate.length() && valueTemplate.charAt(basePosition + 1) == ')') {
                            basePosition += 2;
                            commentDepth--;
                            commentOpenFlag = commentDepth > 0;
                        } else {
                            basePosition += 1;
                        }
                    }
                    if (commentOpenFlag) {
                        basePosition++;
                    }
                    // continue avoids the increment below, because the comment loop has already
                    // moved past the closing ":)".
                    continue;
                }
                basePosition++;
            } else {
                basePosition++;

            }
        }
        // An unclosed variable part is reported and yields no element. Remaining literal text
        // becomes the last element.
        if (lastBasePosition != basePosition) {
            if (variableModeFlag) {
                context.markError(StaticError.ErrorCode.XS0066, srcPos, "Unpaired curly brackets in " + valueTemplate + "'.");
            } else {
                addElement(elements, valueTemplate, lastBasePosition, basePosition, false);
            }
        }
        return elements;
    }

    /**
     * Add a string element to the given value template element list.
     * @param elements The collected elements up to now.
     * @param valueTemplate The value template string source.
     * @param offset The offset of the first character of the segment.
     * @param length The offset of the character one behind the last character of the segment.
     * @param variablePart True if we are dealing with a variable part.
     *
     */
    private static void addElement(List<ValueTemplateElement> elements, String valueTemplate, int offset, // inclusive
            int length, // exclusive
            boolean variablePart) {
        // An empty segment still produces an element, with the empty string as its text.
        if (offset == length) {
            elements.add(new ValueTemplateElement("", variablePart));
            return;
        }
        String segment = valueTemplate.substring(offset, length);
        if (!variablePart) {
            /*
             * In literal segments, doubled braces stand for single braces.
             */
            segment = segment.replaceAll("\\{\\{", "{").replaceAll("\\}\\}", "}");
        }

        elements.add(new ValueTemplateElement(segment, variablePart));
    }

}
