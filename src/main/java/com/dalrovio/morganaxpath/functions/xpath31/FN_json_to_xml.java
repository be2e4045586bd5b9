/*
 * Converts JSON text into an XML document whose elements in the functions namespace mirror the
 * JSON: map, array, string, number, boolean and null, with a key attribute on map members. The
 * call creates a fresh node emitter from the configured node model and the static base URI. The
 * option-reading overloads extract the liberal, duplicates, escape and fallback settings and pass
 * them to the core parseJSON. The core parseJSON drives a JSONParser, which pushes events into the
 * JSONtoXML handler. The handler writes elements through the emitter and keeps one key set per
 * open map to apply the duplicates policy. Parse errors become FOJS0001, duplicate keys become
 * FOJS0003, and invalid numbers are rethrown after parsing ends.
 */
package com.dalrovio.morganaxpath.functions.xpath31;

import com.dalrovio.morganajson.JSONDuplicateKeyException;
import com.dalrovio.morganajson.JSONParser;
import com.dalrovio.morganajson.JSONParserException;
import com.dalrovio.morganajson.JSONParserHandlerAdapter;
import com.dalrovio.morganaxdm.EmptySequence;
import com.dalrovio.morganaxdm.FunctionItem;
import com.dalrovio.morganaxdm.Map;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.functions.XPathFunction;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.ModelNodeEmitter;
import com.dalrovio.morganaxpath.type.SequenceType;
import com.dalrovio.morganaxquery.DynamicXQueryContext;
import com.dalrovio.morganaxquery.XPathException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import javax.xml.namespace.QName;

public class FN_json_to_xml implements XPathFunction {

    /**
     * These are the keys looked up in the user's options map; they are shared with the
     * same-package fn:parse-json code.
     */
    static final XS_String JSONLabel_Liberal = new XS_String("liberal");
    static final XS_String JSONLabel_Duplicates = new XS_String("duplicates");
    static final XS_String JSONLabel_Validate = new XS_String("validate");
    static final XS_String JSONLabel_Escape = new XS_String("escape");
    static final XS_String JSONLabel_Fallback = new XS_String("fallback");


    private static final javax.xml.namespace.QName TheName = new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "json-to-xml");
    /**
     * The options map applies only to the two-argument form.
     */
    private static final SequenceType[] ParType = new SequenceType[]{
            SequenceType.STRING_ZERO_OR_ONE,
            SequenceType.ANY_MAP
    };
    /**
     * Exactly one document node; the empty sequence is still returned for empty input.
     */
    private static final SequenceType ResType = SequenceType.makeSequenceType(
            DocumentNodeTest.DocumentNodeTest
    );


    @Override
    public javax.xml.namespace.QName getName() {
        return TheName;
    }

    @Override
    public boolean acceptsArity(int arity, float xPathVersion) {
        return arity == 1 || arity == 2;
    }

    @Override
    public boolean dependsOnContextItem(int arity, float xPathVersion) {
        return false;
    }

    @Override
    public SequenceType[] getParameterDefinitions(float xPathVersion) {
        return ParType;
    }

    @Override
    public SequenceType getResultType(List<SequenceType> arguments) {
        return ResType;
    }

    @Override
    public XdmSequence call(List<XdmSequence> arguments, DynamicXQueryContext DynamicContext) throws XPathException {
        if (arguments.size() == 2) {
            // A new emitter per call gives each call its own document, rooted at the static base
            // URI.
            return parseJSON(arguments.get(0), (Map) arguments.get(1).first(), DynamicContext, DynamicContext.getConfiguration().getNodeModel().newEmitter(DynamicContext.getStaticContext().getBaseURI()));
        } else {
            return parseJSON(arguments.get(0), DynamicContext.getConfiguration().getNodeModel().newEmitter(DynamicContext.getStaticContext().getBaseURI()));
        }
    }


    static XdmSequence parseJSON(XdmSequence jsonText, ModelNodeEmitter nodeBuilder) throws XPathException {
        // The one-argument defaults are strict parsing, duplicates retained, no escaping, no
        // fallback function and no dynamic context.
        return parseJSON(jsonText, false, DuplicatesPolicy.Retain, true, false, null, null, nodeBuilder);
    }


    /**
     * This entry point passes no dynamic context, so the parser receives a null context.
     */
    public static XdmSequence parseJSON(XdmSequence argument, Map options, ModelNodeEmitter nodeBuilder) throws XPathException {
        return parseJSON(argument, options, null, nodeBuilder);
    }


    private static XdmSequence parseJSON(XdmSequence argument, Map options, DynamicXQueryContext DynamicContext, ModelNodeEmitter nodeBuilder) throws XPathException {
        // The map is checked before any option is read.
        FN_parse_json.checkMap(options);
        boolean validate = FN_parse_json.getBooleanValue(options, JSONLabel_Validate, false);
        // A true validate is rejected with FOJS0004 before the remaining options are read, so
        // validate is always false past this point.
        if (validate)
            throw new XPathException(XPathException.ExceptionCode.FOJS0004, "validate='true' in JSON options not supported.");
        return parseJSON(argument,
                FN_parse_json.getBooleanValue(options, JSONLabel_Liberal, false),
                getDuplicatesPolicy(options, validate),
                validate,
                FN_parse_json.getBooleanValue(options, JSONLabel_Escape, false),
                FN_parse_json.getFallbackFunction(options),
                DynamicContext,
                nodeBuilder);
    }


    /**
     * An absent key gives Retain, or Reject when validating. A present key must hold one item
     * whose string value is "reject", "use-first", or "retain" (the last only when not
     * validating). For example, "retain" with validate true, or "first", fails with FOJS0005.
     */
    private static DuplicatesPolicy getDuplicatesPolicy(Map options, boolean validate)
            throws XPathException {
        DuplicatesPolicy duplicatesPolicy;
        if (!options.contains(JSONLabel_Duplicates)) {
            // No option in the map; take default
            duplicatesPolicy = validate ? DuplicatesPolicy.Reject : DuplicatesPolicy.Retain;
        } else {
            // Custom option
            XdmSequence o = options.get(JSONLabel_Duplicates);
            // An empty or multi-item value fails with XPTY0004 before the string is inspected.
            if (o.size() != 1)
                throw new XPathException(XPathException.ExceptionCode.XPTY0004, "Exactly one string value expected for '" +
                        JSONLabel_Duplicates.getStringValue() + "' in JSON options.");
            // Only the string value is compared, so any single atomic value is accepted as long as
            // its text matches one of the allowed words.
            String str = (o.first()).getStringValue();
            if ("reject".equals(str)) {
                duplicatesPolicy = DuplicatesPolicy.Reject;
            } else if ("retain".equals(str) && !validate) {
                duplicatesPolicy = DuplicatesPolicy.Retain;
            } else if (str.equals("use-first")) {
                duplicatesPolicy = DuplicatesPolicy.UseFirst;
            } else {
                throw new XPathException(XPathException.ExceptionCode.FOJS0005, "Illegal value '" + str +
                        "' for key '" + JSONLabel_Duplicates.getStringValue() + "'.");
            }
        }
        return duplicatesPolicy;
    }


    private static XdmSequence parseJSON(XdmSequence jsonText, boolean liberal, DuplicatesPolicy duplicatesPolicy, boolean validate, boolean escape, FunctionItem fallback, DynamicXQueryContext DynamicContext, ModelNodeEmitter nodeBuilder) throws XPathException {
        // Empty input gives the empty result; only the first item of the sequence is used.
        if (jsonText.isEmpty())
            return EmptySequence.EmptySequence;

        String json = jsonText.first().getStringValue();

        // Input that is blank after trimming fails with FOJS0001 before the parser is created.
        if (json.trim().length() == 0)
            throw new XPathException(XPathException.ExceptionCode.FOJS0001, "Error parsing JSON: empty input.");

        // Strip a leading byte order mark
        if (json.charAt(0) == (char) 65279)
            json = json.substring(1);

        // The parser receives the liberal, escape and fallback settings together with the possibly
        // null context.
        JSONParser parser = new JSONParser(json, liberal, escape, fallback, DynamicContext);
        // The handler needs the same escape flag as the parser, so that the text and keys it
        // receives are unescaped and flagged consistently.
        JSONtoXML json2xml = new JSONtoXML(nodeBuilder, duplicatesPolicy, escape);

        try {
            // Parsing is synchronous: every handler callback has run by the time this returns.
            parser.parse(json2xml);
            // Number errors are stored by the handler instead of being thrown from its callbacks.
            // Only the first stored error is rethrown here, after parsing has completed.
            if (json2xml.getException() != null)
                throw json2xml.getException();
            ModelNode document = json2xml.getDocument();
            // A null document from the emitter becomes the empty sequence.
            return document != null ? document : EmptySequence.EmptySequence;

        } catch (JSONParserException e) {
            throw new XPathException(XPathException.ExceptionCode.FOJS0001, "Error parsing JSON: " + e.getMessage());
        } catch (IOException e) {
            // An I/O failure during parsing produces the empty sequence instead of an error.
            return EmptySequence.EmptySequence;
        } catch (JSONDuplicateKeyException e) {
            // Thrown from startOfMember under the Reject policy; the key in the message is the key
            // after unescaping.
            throw new XPathException(XPathException.ExceptionCode.FOJS0003, "Duplicate key '" + e.getKey() + "' in JSON map.");
        }
    }


    private static boolean containsEscape(String key) {
        // Used to decide the escaped and escaped-key attributes. For example, the text a\nb (with
        // a literal backslash) contains an escape, while plain text does not.
        return key.indexOf('\\') != -1; // Contains a backslash
    }


    /**
     * Reject throws on the first repeated key, UseFirst drops later members with that key, and
     * Retain emits every member.
     */
    enum DuplicatesPolicy {
        Reject, UseFirst, Retain
    }


    /**
     * Receives parser events and builds the element tree. The skip state lets a whole duplicate
     * member, including nested content, be dropped without emitting anything.
     */
    static class JSONtoXML extends JSONParserHandlerAdapter {

        /**
         * Element names for each JSON kind, all in the functions namespace.
         */
        private static final XS_QName stringElement = new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "string"));
        private static final XS_QName booleanElement = new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "boolean"));
        private static final XS_QName numberElement = new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "number"));
        private static final XS_QName nullElement = new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "null"));
        private static final XS_QName mapElement = new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "map"));
        private static final XS_QName arrayElement = new XS_QName(new javax.xml.namespace.QName("http://www.w3.org/2005/xpath-functions", "array"));
        /**
         * The attributes are in no namespace.
         */
        private static final XS_QName keyAttribute = new XS_QName(new javax.xml.namespace.QName("key"));
        private static final XS_QName escapedAttribute = new XS_QName(new javax.xml.namespace.QName("escaped"));
        private static final XS_QName escapedKeyAttribute = new XS_QName(new javax.xml.namespace.QName("escaped-key"));
        private static final XS_String escapedTrue = new XS_String("true");


        private final ModelNodeEmitter theEmitter;
        /**
         * The top of the stack is the innermost open map, and only its key set is checked.
         */
        private final Stack<HashSet<String>> keyStack = new Stack<HashSet<String>>(); // one key set per open map to detect duplicates
        private final DuplicatesPolicy duplicatesPolicy;
        private final boolean escapePolicy;
        /**
         * Holds the first number error met while parsing; later errors are ignored.
         */
        private XPathException expectionRaised = null;

        /**
         * Holds the key of the current member until the next value element consumes it in makeKey.
         */
        private String theKey = null;
        /**
         * True while a duplicate member is being dropped under UseFirst.
         */
        private boolean skipMember = false;
        /**
         * Counts members nested inside a skipped value so that their endOfMember calls do not end
         * skipping early. For {"a":1,"a":{"b":2}}, the second "a" sets skip, "b" raises the count
         * to 1, its end lowers it to 0, and the end of the second "a" clears skip.
         */
        private int innerMembers = 0;


        public JSONtoXML(ModelNodeEmitter emitter, DuplicatesPolicy duplicatesPolicy, boolean escapePolicy) {
            this.duplicatesPolicy = duplicatesPolicy;
            this.escapePolicy = escapePolicy;
            theEmitter = emitter;
        }

        public XPathException getException() {
            return expectionRaised;
        }

        @Override
        public void handleException(JSONParserException e) throws JSONParserException {
            // Reset condition
            theKey = null;
            // The key is cleared so that no stale key attaches to later output, and the exception
            // is passed on to the parser.
            throw e;
        }


        public ModelNode getDocument() {
            return theEmitter.getDocument();
        }


        @Override
        public void reportBoolean(boolean value) {
            if (skipMember) return;
            // The key attribute must be added right after startElement and before any text.
            theEmitter.startElement(booleanElement, null);
            makeKey();
            // The text is written as "true" or "false".
            theEmitter.addText(new XS_String("" + value));
            theEmitter.endElement();
        }

        @Override
        public void reportNumber(String value) {
            if (skipMember) return;
            theEmitter.startElement(numberElement, null);
            makeKey();
            try {
                // Check for a valid double value
                XS_Double.makeXS_Double(value);
                theEmitter.addText(new XS_String(value));
            } catch (XPathException xpe) {
                // On failure the number element is closed with no text and the error is deferred
                // until parsing ends.
                if (expectionRaised == null) expectionRaised = xpe;
            }
            theEmitter.endElement();
        }

        @Override
        public void reportNull() {
            if (skipMember) return;
            theEmitter.startElement(nullElement, null);
            makeKey();
            theEmitter.endElement();
        }

        @Override
        public void reportString(String value) {
            if (skipMember) return;
            theEmitter.startElement(stringElement, null);
            makeKey();
            // The text is unescaped before the backslash check, so an escaped solidus alone does
            // not set the escaped attribute.
            String text = makeXMLString(value);
            if (escapePolicy && containsEscape(text)) {
                theEmitter.addAttribute(escapedAttribute, escapedTrue);
            }
            theEmitter.addText(new XS_String(text));
            theEmitter.endElement();
        }

        @Override
        public void startOfMap() {
            if (skipMember) return;
            theEmitter.startElement(mapElement, null);
            // The key set is pushed before makeKey; the map's own key belongs to the enclosing
            // map, while the new set tracks this map's members.
            keyStack.push(new HashSet<String>());
            makeKey();
        }

        @Override
        public void endOfMap() {
            if (skipMember) return;
            // Skipped maps neither push nor pop, so pushes and pops stay paired.
            keyStack.pop();
            theEmitter.endElement();
        }

        @Override
        public void startOfMember(String key) throws JSONDuplicateKeyException {
            if (skipMember) {
                // Keys inside a skipped value are neither checked nor recorded.
                innerMembers++;
                return; // Not interested in the key
            }
            // The key is compared after unescaping, so with escape on, "a\/b" and "a/b" count as
            // the same key.
            theKey = makeXMLString(key);
            // Checks for duplicate keys
            if (keyStack.peek().contains(theKey)) {
                // Found duplicate
                if (duplicatesPolicy == DuplicatesPolicy.Reject)
                    throw new JSONDuplicateKeyException(theKey);
                else skipMember = duplicatesPolicy == DuplicatesPolicy.UseFirst;
            } else {
                // Only the first occurrence is recorded; retained duplicates are emitted without
                // being added again.
                keyStack.peek().add(theKey);
            }
        }

        @Override
        public void endOfMember() {
            // Ends a nested member of a skipped value, not the skipped member itself.
            if (skipMember && innerMembers != 0) {
                innerMembers--;
                return;
            }
            // Reset key
            theKey = null;
            // Skipping stops only at the end of the member that started it.
            skipMember = false;
        }

        @Override
        public void startOfArray() {
            if (skipMember) return;
            theEmitter.startElement(arrayElement, null);
            makeKey();
        }

        @Override
        public void endOfArray() {
            if (skipMember) return;
            theEmitter.endElement();
        }


        /**
         * Called once per value element, right after it starts. Clearing the key stops nested
         * values from inheriting it, and array items never get one because no member precedes
         * them.
         */
        private void makeKey() {
            if (theKey != null) {
                theEmitter.addAttribute(keyAttribute, new XS_String(theKey));
                if (escapePolicy && containsEscape(theKey)) {
                    theEmitter.addAttribute(escapedKeyAttribute, escapedTrue);
                }
                theKey = null;
            }
        }


        private String makeXMLString(String value) {
            // Unescaping happens only when escape is on; otherwise the text passes through
            // unchanged.
            if (escapePolicy) { // Unescape
                return makeXMLStringEscaped(value);
            } else return value;
        }


        private String makeXMLStringEscaped(String str) {
            // The regex matches a backslash followed by a solidus, so "a\/b" becomes "a/b"; other
            // escapes are left as they are.
            return str.replaceAll("\\\\/", "/"); // Remove escaping on the solidus "/" char
        }

    }


}
