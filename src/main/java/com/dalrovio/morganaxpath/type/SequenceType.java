/*
 * Models an XPath sequence type as an item type paired with an occurrence indicator, and checks
 * both runtime sequences and other static types against it. Instances come from the pooled
 * makeSequenceType factories, and the public constants are built through that pool while the class
 * initializes. matches tests a sequence's cardinality first and then each item's type. fulfilledBy
 * decides whether an argument type may be passed where this type is declared. subtype and the
 * subtypeItemtype overloads compare two types, first by occurrence indicator and then by item
 * type, handing atomic derivation to SchemaTypeTools and kind, function, map and array cases to
 * those types.
 */
package com.dalrovio.morganaxpath.type;

import com.dalrovio.morganaxdm.SchemaTypeTools;
import com.dalrovio.morganaxdm.XS_AnyAtomicType;
import com.dalrovio.morganaxdm.XS_AnyType;
import com.dalrovio.morganaxdm.XS_AnyURI;
import com.dalrovio.morganaxdm.XS_Boolean;
import com.dalrovio.morganaxdm.XS_DateTime;
import com.dalrovio.morganaxdm.XS_Decimal;
import com.dalrovio.morganaxdm.XS_Double;
import com.dalrovio.morganaxdm.XS_Float;
import com.dalrovio.morganaxdm.XS_Integer;
import com.dalrovio.morganaxdm.XS_NCName;
import com.dalrovio.morganaxdm.XS_Numeric;
import com.dalrovio.morganaxdm.XS_QName;
import com.dalrovio.morganaxdm.XS_String;
import com.dalrovio.morganaxdm.XS_Token;
import com.dalrovio.morganaxdm.XS_positiveInteger;
import com.dalrovio.morganaxdm.XdmItem;
import com.dalrovio.morganaxdm.XdmItemIterator;
import com.dalrovio.morganaxdm.XdmSequence;
import com.dalrovio.morganaxpath.kindtest.AttributeTest;
import com.dalrovio.morganaxpath.kindtest.CommentTest;
import com.dalrovio.morganaxpath.kindtest.DocumentNodeTest;
import com.dalrovio.morganaxpath.kindtest.ElementTest;
import com.dalrovio.morganaxpath.kindtest.NamespaceTest;
import com.dalrovio.morganaxpath.kindtest.NodeTest;
import com.dalrovio.morganaxpath.kindtest.PITest;
import com.dalrovio.morganaxpath.kindtest.TextTest;
import com.dalrovio.morganaxquery.XPathException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A Sequence type is a combination of item type plus occurrence indicator. The empty sequence is defined by the
 * empty sequence type; the ? and * occurrence indicators also accept the empty sequence.
 */
public class SequenceType {
    /**
     * The ordinals (ONE 0, ZERO_OR_ONE 1, ONE_OR_MORE 2, ZERO_OR_MORE 3, EMPTY 4) form part of the
     * pool key in makeSequenceType, so reordering the constants changes keys but not behaviour
     * within one run.
     */
    public enum OccurrenceIndicator {
        ONE,
        ZERO_OR_ONE, // ?
        ONE_OR_MORE, // +
        ZERO_OR_MORE, // *
        EMPTY // empty sequence
    }

    /**
     * Null only in EMPTY_TYPE and NONE; every factory-built instance has a non-null item type,
     * because a null one throws while the pool key is built.
     */
    private final ItemType theItemType;
    private final OccurrenceIndicator theOccurenceIndicator;

    /**
     * Must stay declared above the first factory-built constant, since static initializers run in
     * source order and makeSequenceType would otherwise find this map still null during class
     * initialization.
     */
    private static final HashMap<String, SequenceType> SequenceTypePool = new HashMap<>();

    /**
     * EMPTY_TYPE and NONE share the same null fields but are distinct instances, and callers tell
     * them apart by identity; fulfilledBy accepts NONE as an argument for any target.
     */
    public static final SequenceType EMPTY_TYPE = new SequenceType(null, null);
    public static final SequenceType NONE = new SequenceType(null, null);
    /**
     * These three bypass the pool, so makeSequenceType(AnItem.AnItem, OccurrenceIndicator.EMPTY)
     * returns a different instance; the identity tests against EMPTY_SEQUENCE in matches and
     * fulfilledBy hold only for this constant.
     */
    public static final SequenceType EMPTY_SEQUENCE = new SequenceType(AnItem.AnItem, OccurrenceIndicator.EMPTY);
    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnItem.AnItem, OccurrenceIndicator.ZERO_OR_MORE);
    public static final SequenceType NON_EMPTY_SEQUENCE = new SequenceType(AnItem.AnItem,
            OccurrenceIndicator.ONE_OR_MORE);

    /**
     * From here on every constant is pooled, so a later factory call with the same item type and
     * indicator returns the same instance.
     */
    public static final SequenceType ITEM_ONE = makeSequenceType(AnItem.AnItem);
    public static final SequenceType ITEM_ZERO_OR_ONE = makeSequenceType(AnItem.AnItem, OccurrenceIndicator.ZERO_OR_ONE);

    public static final SequenceType BOOLEAN_ONE = makeSequenceType(XS_Boolean.class);
    public static final SequenceType BOOLEAN_ZERO_OR_ONE = makeSequenceType(XS_Boolean.class,
            OccurrenceIndicator.ZERO_OR_ONE);

    public static final SequenceType INTEGER_ONE = makeSequenceType(XS_Integer.class);
    public static final SequenceType INTEGER_ZERO_OR_ONE = makeSequenceType(XS_Integer.class,
            OccurrenceIndicator.ZERO_OR_ONE);
    public static final SequenceType INTEGER_ZERO_OR_MORE = makeSequenceType(XS_Integer.class,
            OccurrenceIndicator.ZERO_OR_MORE);
    public static final SequenceType POSITIVE_INTEGER_ZERO_OR_ONE = makeSequenceType(XS_positiveInteger.class,
            OccurrenceIndicator.ZERO_OR_ONE);

    public static final SequenceType DOUBLE_ONE = makeSequenceType(XS_Double.class);
    public static final SequenceType DOUBLE_ZERO_OR_ONE = makeSequenceType(XS_Double.class,
            OccurrenceIndicator.ZERO_OR_ONE);

    public static final SequenceType NODE_ZERO_OR_ONE = makeSequenceType(NodeTest.NodeTest,
            OccurrenceIndicator.ZERO_OR_ONE);
    public static final SequenceType NODE_ONE = makeSequenceType(NodeTest.NodeTest);
    public static final SequenceType NODE_ZERO_OR_MORE = makeSequenceType(NodeTest.NodeTest,
            OccurrenceIndicator.ZERO_OR_MORE);
    public static final SequenceType NODE_ONE_OR_MORE = makeSequenceType(NodeTest.NodeTest,
            OccurrenceIndicator.ONE_OR_MORE);

    public static final SequenceType STRING_ZERO_OR_ONE = makeSequenceType(XS_String.class,
            OccurrenceIndicator.ZERO_OR_ONE);
    public static final SequenceType STRING_ONE = makeSequenceType(XS_String.class);
    public static final SequenceType STRING_ZERO_OR_MORE = makeSequenceType(XS_String.class,
            OccurrenceIndicator.ZERO_OR_MORE);
    public static final SequenceType STRING_ONE_OR_MORE = makeSequenceType(XS_String.class,
            OccurrenceIndicator.ONE_OR_MORE);

    public static final SequenceType QNAME_ONE = makeSequenceType(XS_QName.class);
    public static final SequenceType QNAME_ZERO_OR_ONE = makeSequenceType(XS_QName.class, OccurrenceIndicator.ZERO_OR_ONE);

    public static final SequenceType NCNAME_ONE = makeSequenceType(XS_NCName.class);
    public static final SequenceType ANYURI_ONE = makeSequenceType(XS_AnyURI.class);
    public static final SequenceType TOKEN_ONE = makeSequenceType(XS_Token.class);

    public static final SequenceType DATE_TIME_ONE = makeSequenceType(XS_DateTime.class);
    public static final SequenceType DATE_TIME_ZERO_OR_ONE = makeSequenceType(XS_DateTime.class,
            OccurrenceIndicator.ZERO_OR_ONE);

    public static final SequenceType DOCUMENT_ZERO_OR_ONE = makeSequenceType(DocumentNodeTest.DocumentNodeTest,
            OccurrenceIndicator.ZERO_OR_ONE);
    public static final SequenceType DOCUMENT_ONE = makeSequenceType(DocumentNodeTest.DocumentNodeTest,
            OccurrenceIndicator.ONE);
    public static final SequenceType DOCUMENT_ZERO_OR_MORE = makeSequenceType(DocumentNodeTest.DocumentNodeTest,
            OccurrenceIndicator.ZERO_OR_MORE);
    public static final SequenceType DOCUMENT_ONE_OR_MORE = makeSequenceType(DocumentNodeTest.DocumentNodeTest,
            OccurrenceIndicator.ONE_OR_MORE);

    public static final SequenceType Element_ONE = makeSequenceType(ElementTest.ElementTest);

    public static final SequenceType ANY_MAP = makeSequenceType(MapType.ANY_MAP);
    public static final SequenceType ANY_ARRAY = makeSequenceType(ArrayType.ANY_ARRAY);
    public static final SequenceType ANY_FUNCTION = makeSequenceType(FunctionType.ANY_FUNCTION);

    public static final SequenceType ANY_ATOMIC_VALUE_ZERO_OR_MORE = makeSequenceType(XS_AnyAtomicType.class,
            OccurrenceIndicator.ZERO_OR_MORE);

    /**
     * Private so that construction goes through the constants or makeSequenceType, which keeps
     * pooled instances shared.
     */
    private SequenceType(ItemType itemTest, OccurrenceIndicator occurenceIndicator) {
        this.theItemType = itemTest;
        this.theOccurenceIndicator = occurenceIndicator;
    }

    /**
     * False only for EMPTY_TYPE and NONE among the shown instances, because the factories never
     * store a null item type or indicator.
     */
    public boolean isValid() {
        return theItemType != null && theOccurenceIndicator != null;
    }

    public boolean isAtomicType() {
        return theItemType instanceof AtomicType;
    }

    public boolean isAtomicType(Class<? extends XS_AnyType> atomicType) {
        // Compares Class objects by identity, so a type whose atomic class is a subclass of the
        // argument, for example XS_positiveInteger when asked about XS_Integer, still returns
        // false.
        return isAtomicType() && ((AtomicType) theItemType).getAtomicType() == atomicType;
    }

    public ItemType getItemType() {
        return theItemType;
    }

    public OccurrenceIndicator getOccurenceIndicator() {
        return this.theOccurenceIndicator;
    }

    /**
     * Reads at most two items: the first next() consumes one item and hasNext() then shows whether
     * a second exists, so long sequences are never counted in full.
     */
    public static boolean checkCardinality(XdmSequence seq, OccurrenceIndicator occurrenceIndicator) {
        if (occurrenceIndicator == OccurrenceIndicator.ZERO_OR_MORE) {
            return true;
        }

        // An empty sequence passes only ZERO_OR_ONE here; EMPTY and a null indicator both give
        // false, which is why matches tests EMPTY_SEQUENCE before calling this.
        if (seq.isEmpty()) {
            return occurrenceIndicator == OccurrenceIndicator.ZERO_OR_ONE;
        }

        XdmItemIterator iter = seq.iterator();
        iter.next();

        // Two or more items: for example, three items with ONE gives false and with ONE_OR_MORE
        // gives true.
        if (iter.hasNext()) {
            return occurrenceIndicator == OccurrenceIndicator.ONE_OR_MORE;
        }

        // Exactly one item is accepted by every indicator except EMPTY and null.
        return occurrenceIndicator == OccurrenceIndicator.ONE_OR_MORE ||
                occurrenceIndicator == OccurrenceIndicator.ONE ||
                occurrenceIndicator == OccurrenceIndicator.ZERO_OR_ONE;
    }

    /**
     * Defaults to exactly one occurrence.
     */
    public static SequenceType makeSequenceType(ItemType itemType) {
        return makeSequenceType(itemType, OccurrenceIndicator.ONE);
    }

    /**
     * Returns the pooled sequence type for the item type and occurrence indicator, creating it on first use.
     */
    public static SequenceType makeSequenceType(ItemType itemType, OccurrenceIndicator occurrenceIndicator) {
        // The pool key is the item type's hashCode plus the indicator ordinal. For example, hash
        // 42 with ZERO_OR_ONE gives "42:1". Item types with equal hash codes share one key; only the
        // first is pooled, and a differing item type gets its own unpooled instance. A null item
        // type or indicator throws NullPointerException here.
        String name = itemType.hashCode() + ":" + occurrenceIndicator.ordinal();
        // An existing entry is reused only when its item type is equal to the requested one; an
        // equal but different item type object still gets the pooled instance.
        SequenceType type = SequenceTypePool.get(name);

        if (type == null) {
            type = new SequenceType(itemType, occurrenceIndicator);
            SequenceTypePool.put(name, type);
        } else if (!type.theItemType.equals(itemType)) {
            type = new SequenceType(itemType, occurrenceIndicator);
        }

        return type;
    }

    public static SequenceType makeSequenceType(Class<? extends XS_AnyType> itemType) {
        return makeSequenceType(itemType, OccurrenceIndicator.ONE);
    }

    /**
     * Wraps the schema class via AtomicType.makeAtomicType and then goes through the same pool, so
     * makeSequenceType(XS_String.class) yields the STRING_ONE instance.
     */
    public static SequenceType makeSequenceType(Class<? extends XS_AnyType> itemType,
                                                OccurrenceIndicator occurrenceIndicator) {
        return makeSequenceType(AtomicType.makeAtomicType(itemType), occurrenceIndicator);
    }

    /**
     * Keeps only the item type of the given sequence type and replaces its indicator; passing
     * EMPTY_TYPE or NONE throws NullPointerException, because their item type is null.
     */
    public static SequenceType makeSequenceType(SequenceType itemType,
                                                OccurrenceIndicator occurrenceIndicator) {
        return makeSequenceType(itemType.getItemType(), occurrenceIndicator);
    }

    /**
     * An empty sequence satisfies any item type; cardinality is checked separately by
     * checkCardinality.
     */
    public static boolean checkItemType(XdmSequence sequence, ItemType itemType) throws XPathException {
        if (sequence.isEmpty()) {
            return true;
        }

        // Make a quick check - at least if all items belong to the same class
        if (sequence.hasCommonType()) {
            // When all items share one type, testing the first item stands for the whole sequence.
            return itemType.matches(sequence.first());
        }

        Iterator iter = sequence.iterator();
        while (iter.hasNext()) {
            // Stops at the first item that does not match, so later items are never tested.
            if (!itemType.matches((XdmItem) iter.next())) {
                return false;
            }
        }

        // All items match the item type
        return true;
    }

    /**
     * For EMPTY_TYPE and NONE the null indicator makes checkCardinality false for every sequence,
     * so matches returns false for them.
     */
    public boolean matches(XdmSequence item) throws XPathException {
        // Checked by identity before the cardinality test, which would reject an empty sequence
        // under the EMPTY indicator.
        if (this == SequenceType.EMPTY_SEQUENCE) {
            return item.isEmpty();
        }

        if (!checkCardinality(item, theOccurenceIndicator)) {
            return false;
        }

        // Both AnItem.AnItem and a null item type accept any item, so the per-item test is skipped
        // for them.
        if ((theItemType != null) && (theItemType != AnItem.AnItem)) {
            return checkItemType(item, theItemType);
        }

        return true;
    }

    public boolean checkCardinality(XdmSequence sequence) {
        return checkCardinality(sequence, theOccurenceIndicator);
    }

    /**
     * Check if sequence type is compatible with this sequence type.
     *
     * @param functionParType
     *            The parameter type to test.
     * @param parameterPromotion
     *            Use parameter promotion of atomic types.
     * @return true if the functionParType will fulfill this sequence type (this).
     * @throws XPathException
     */
    public boolean fulfilledBy(SequenceType functionParType, boolean parameterPromotion) throws XPathException {
        // The plain check runs first, so promotion is consulted only when it fails and the flag is
        // set.
        if (fulfilledBy(functionParType)) {
            return true;
        }

        if (!parameterPromotion) {
            return false;
        }

        // Only atomic types can be promoted
        if (!(theItemType instanceof AtomicType) || !(functionParType.getItemType() instanceof AtomicType)) {
            // Promotion looks only at the atomic classes; the occurrence indicators of both types
            // play no part in it.
            return false;
        }

        // type is the declared (target) class and functionParClass is the argument class; the
        // rules below compare them in that direction.
        Class<?> type = ((AtomicType) theItemType).getAtomicType();
        // In the checks below, isAssignableFrom follows the Java class hierarchy, whereas the
        // exact XS_AnyURI and XS_Decimal comparisons accept those classes alone, not their
        // subclasses.
        Class<?> functionParClass = ((AtomicType) functionParType.getItemType()).getAtomicType();

        // Check type promotion
        return (type == XS_String.class && functionParClass == XS_AnyURI.class) ||
                (type == XS_Double.class && XS_Numeric.class.isAssignableFrom(functionParClass)) ||
                (type == XS_Float.class && (functionParClass == XS_Decimal.class || XS_Integer.class.isAssignableFrom(
                        functionParClass))) ||
                (type == XS_Decimal.class && XS_Integer.class.isAssignableFrom(functionParClass));
    }

    /**
     * Checks if a sequence type is a subtype of another, considering the occurrence indicators.
     *
     * @param subSeq
     *            Sequence type sub
     * @param superSeq
     *            Sequence type super
     * @return true if it's a subtype otherwise false
     * @throws XPathException
     */
    public static boolean subtype(SequenceType subSeq, SequenceType superSeq)
            throws XPathException {
        // A null indicator on subSeq throws NullPointerException in the switch, so EMPTY_TYPE and
        // NONE are excluded only if passed as null references.
        if (subSeq == null || superSeq == null) {
            return false;
        }

        OccurrenceIndicator subOccIndic = subSeq.getOccurenceIndicator();
        OccurrenceIndicator superOccIndic = superSeq.getOccurenceIndicator();

        switch (subOccIndic) {
            // An empty-sequence subtype needs no item type check, because it contains no items to
            // compare.
            case EMPTY:
                return superOccIndic == OccurrenceIndicator.EMPTY ||
                        superOccIndic == OccurrenceIndicator.ZERO_OR_ONE ||
                        superOccIndic == OccurrenceIndicator.ZERO_OR_MORE;
            // A possibly-empty subtype needs a super type that also allows empty, so ZERO_OR_ONE
            // against ONE_OR_MORE fails before item types are looked at.
            case ZERO_OR_ONE:
                if (superOccIndic == OccurrenceIndicator.ZERO_OR_ONE ||
                        superOccIndic == OccurrenceIndicator.ZERO_OR_MORE) {
                    return subtypeItemtype(subSeq, superSeq);
                }
                return false;
            case ZERO_OR_MORE:
                if (superOccIndic == OccurrenceIndicator.ZERO_OR_MORE) {
                    return subtypeItemtype(subSeq, superSeq);
                }
                return false;
            // Exactly one item fits every super indicator except EMPTY; for example, xs:integer
            // against xs:decimal* goes on to the item type comparison.
            case ONE:
                if (superOccIndic == OccurrenceIndicator.EMPTY) {
                    return false;
                }
                return subtypeItemtype(subSeq, superSeq);
            // One or more items cannot fit ONE or ZERO_OR_ONE, which allow at most one item.
            case ONE_OR_MORE:
                if (superOccIndic == OccurrenceIndicator.ZERO_OR_MORE ||
                        superOccIndic == OccurrenceIndicator.ONE_OR_MORE) {
                    return subtypeItemtype(subSeq, superSeq);
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Checks if item type is subtype.
     *
     * @param subSeq
     *            Sequence type sub
     * @param superSeq
     *            Sequence type super
     * @return *True* if sub sequence is a subtype to super sequence.
     * @throws XPathException
     */
    public static boolean subtypeItemtype(SequenceType subSeq, SequenceType superSeq)
            throws XPathException {
        // Both atomic: derivation is decided by SchemaTypeTools.isRestrictionBase from the sub
        // class towards the super class.
        if (subSeq == null || superSeq == null) {
            return false;
        }

        ItemType superItemType = superSeq.getItemType();

        // Quick test
        if (subSeq.isAtomicType() && superSeq.isAtomicType()) {
            Class<? extends XS_AnyType> subAtomicType = ((AtomicType) subSeq.getItemType()).getAtomicType();
            Class<? extends XS_AnyType> superAtomicType = ((AtomicType) superSeq.getItemType()).getAtomicType();
            return SchemaTypeTools.isRestrictionBase(subAtomicType, superAtomicType);
        }

        // An item() super type accepts every sub item type, including non-atomic ones such as
        // nodes and maps.
        if (superItemType == AnItem.AnItem) { // Any item
            return true;
        }

        // Remaining cases go to the ItemType overload, which repeats the atomic and item() checks
        // and then covers nodes, functions, maps and arrays.
        return subtypeItemtype(subSeq.getItemType(), superSeq.getItemType());
    }

    /**
     *
     * @param subSeq
     *            Item type sub
     * @param superSeq
     *            Item type super
     * @return *True* if sub item type is a subtype to super item type.
     * @throws XPathException
     */
    public static boolean subtypeItemtype(ItemType subSeq, ItemType superSeq)
            throws XPathException {
        // Quick test
        if (subSeq instanceof AtomicType && superSeq instanceof AtomicType) {
            // An atomic sub type against a non-atomic super type skips this block and reaches true
            // only through AnItem.AnItem; otherwise it ends at the final false.
            Class<? extends XS_AnyType> subAtomicType = ((AtomicType) subSeq).getAtomicType();
            Class<? extends XS_AnyType> superAtomicType = ((AtomicType) superSeq).getAtomicType();
            return SchemaTypeTools.isRestrictionBase(subAtomicType, superAtomicType);
        }

        if (superSeq == AnItem.AnItem) { // Any item
            return true;
        }

        // The generic node() test accepts every kind test as a subtype.
        if (superSeq == NodeTest.NodeTest && subSeq instanceof KindTest) { // Node
                                                                           // test
            return true;
        }

        // Text, comment and namespace tests carry no parameters, so only the singleton itself
        // counts as a subtype.
        if (superSeq == TextTest.TextTest && subSeq == TextTest.TextTest) { // Text
            return true;
        }

        if (superSeq == CommentTest.CommentTest && subSeq == CommentTest.CommentTest) { // comment
            return true;
        }

        if ((superSeq == NamespaceTest.NamespaceTest && subSeq == NamespaceTest.NamespaceTest)) { // Namespace
            return true;
        }

        // The unnamed processing-instruction test accepts every PITest; the next check handles a
        // specific PI test on the super side by asking it to test the sub test.
        if (superSeq == PITest.PITest && (subSeq == PITest.PITest || subSeq instanceof PITest)) { // PI
            return true;
        }

        if (superSeq instanceof PITest && subSeq instanceof PITest && ((PITest) superSeq).test(((PITest) subSeq))) { // PI
            return true;
        }

        // Document tests follow the same pattern: the generic test accepts all, and a specific one
        // delegates to DocumentNodeTest.subtypeItemtype.
        if (superSeq == DocumentNodeTest.DocumentNodeTest && subSeq instanceof DocumentNodeTest) { // Document
            return true;
        }

        if (superSeq instanceof DocumentNodeTest && subSeq instanceof DocumentNodeTest &&
                ((DocumentNodeTest) superSeq).subtypeItemtype((DocumentNodeTest) subSeq)) { // Document
            return true;
        }

        if (superSeq instanceof ElementTest && subSeq instanceof ElementTest) { // Element
            // Returns the delegate's answer directly, so no later rule is tried for two element
            // tests; attribute tests are handled the same way.
            return ElementTest.subtypeItemType((ElementTest) subSeq, (ElementTest) superSeq);
        }

        if (superSeq instanceof AttributeTest && subSeq instanceof AttributeTest) { // Attribute
            return AttributeTest.subtypeItemType((AttributeTest) subSeq, (AttributeTest) superSeq);
        }

        // The generic function test accepts every function type; two specific function types are
        // compared by FunctionType.subtypeItemtype.
        if (superSeq == FunctionType.ANY_FUNCTION && subSeq instanceof FunctionType) { // Function
            return true;
        }

        if (superSeq instanceof FunctionType && subSeq instanceof FunctionType &&
                FunctionType.subtypeItemtype((FunctionType) subSeq, (FunctionType) superSeq)) { // Function
            return true;
        }

        if (superSeq == MapType.ANY_MAP && subSeq instanceof MapType) { // Map
            return true;
        }

        if (subSeq instanceof MapType && superSeq instanceof MapType &&
                MapType.subtypeItemtype((MapType) subSeq, (MapType) superSeq)) { // Map
            return true;
        }

        // Maps also count as functions: they pass against the generic function test or a function
        // type whose isMapFunction() holds.
        if (subSeq instanceof MapType && superSeq == FunctionType.ANY_FUNCTION) { // Map
            return true;
        }

        if (subSeq instanceof MapType && superSeq instanceof FunctionType && ((FunctionType) superSeq).isMapFunction()) { // Map
            return true;
        }

        if (subSeq instanceof ArrayType && superSeq == ArrayType.ANY_ARRAY) { // Array
            return true;
        }

        if (subSeq instanceof ArrayType && superSeq instanceof ArrayType) { // Array
            // Array value types are full sequence types, so this recurses into subtype and
            // compares their occurrence indicators as well as item types.
            return subtype(((ArrayType) subSeq).getValueType(), ((ArrayType) superSeq).getValueType());
        }

        // Arrays, like maps, are accepted where the generic function test or an array-like
        // function type is expected.
        if (subSeq instanceof ArrayType && superSeq == FunctionType.ANY_FUNCTION) { // Array
            return true;
        }

        if (subSeq instanceof ArrayType && superSeq instanceof FunctionType &&
                ((FunctionType) superSeq).isArrayFunction()) { // Array
            return true;
        }

        // Last chance for maps and arrays: the function type is asked whether it accepts the
        // specific value type.
        if (subSeq instanceof MapType && superSeq instanceof FunctionType &&
                ((FunctionType) superSeq).isMapFunction(((MapType) subSeq).getValueType())) {
            return true;
        }

        if (subSeq instanceof ArrayType && superSeq instanceof FunctionType &&
                ((FunctionType) superSeq).isArrayFunction(((ArrayType) subSeq).getValueType())) {
            return true;
        }

        // Reached for pairs of unrelated kinds, such as a text test against an element test, or an
        // atomic type against a node test.
        return false;
    }

    /**
     * Check if sequence type is compatible with this sequence type.
     *
     * @param functionParType
     *            The parameter type to test.
     * @return true if the functionParType will fulfill this sequence type (this).
     * @throws XPathException
     */
    public boolean fulfilledBy(SequenceType functionParType) throws XPathException {
        // Apart from the EMPTY_SEQUENCE case below, the occurrence indicators of the two types are
        // not compared here; only item types decide.
        if (functionParType != null) {
            // Empty type
            if (functionParType == SequenceType.NONE) {
                return true;
            }

            // Empty sequence can also fulfill ?
            if (functionParType == SequenceType.EMPTY_SEQUENCE) {
                // Identity checks: a factory-built type with the EMPTY indicator is not
                // EMPTY_SEQUENCE and is handled by the later item type rules instead.
                if (this == SequenceType.EMPTY_SEQUENCE) {
                    return true;
                } else {
                    return theOccurenceIndicator == OccurrenceIndicator.ZERO_OR_ONE ||
                            theOccurenceIndicator == OccurrenceIndicator.ZERO_OR_MORE;
                }
            }

            // Atomic type test
            if (this.theItemType instanceof AtomicType) {
                if (functionParType.getItemType() instanceof AtomicType) {
                    // The argument class must be derived from the target class, for example an
                    // xs:integer argument for an xs:decimal target when SchemaTypeTools reports
                    // that derivation.
                    boolean retval = SchemaTypeTools.isRestrictionBase(
                            ((AtomicType) functionParType.getItemType()).getAtomicType(),
                            ((AtomicType) this.theItemType).getAtomicType());
                    return retval;
                } else {
                    if (functionParType.getItemType() instanceof ArrayType) {
                        ArrayType arrayFunPar = (ArrayType) functionParType.getItemType();
                        // An array with no declared value type is accepted for an atomic target;
                        // otherwise its value type must itself fulfil this type, so an array of
                        // strings can be passed where a string is declared.
                        if (arrayFunPar.getValueType() == null) {
                            return true;
                        } else {
                            return this.fulfilledBy(arrayFunPar.getValueType());
                        }
                    }
                    // A map or function argument for an atomic target matches none of the later
                    // branches and ends at the final false.
                    if (functionParType.getItemType() == AnItem.AnItem || functionParType
                            .getItemType() instanceof KindTest) { // Any item or node is accepted for an atomic target.
                        return true;
                    }
                }
            }

            // Any item target
            if (this.theItemType == AnItem.AnItem) {
                return true;
            }

            // Node test parameter for a kind test target
            if (functionParType.getItemType() == NodeTest.NodeTest && this.theItemType instanceof KindTest) {
                return true;
            }

            if (this.theItemType instanceof KindTest) {
                // The reverse direction: a node() target accepts any kind test argument.
                if (this.theItemType == NodeTest.NodeTest && functionParType.getItemType() instanceof KindTest) {
                    return true;
                }

                if (functionParType.getItemType() == null || this.theItemType == null) {
                    return false;
                }
                // Same kind test class
                return this.theItemType.getClass().equals(functionParType.getItemType().getClass());
            }

            if (this.theItemType instanceof RecordType) {
                @SuppressWarnings("unused")
                RecordType rt = (RecordType) this.theItemType;
                // Thrown whatever the argument is, so any function declaring a record-typed
                // parameter fails every call check.
                throw new XPathException(XPathException.ExceptionCode.XPATH_NOT_IMPLEMENTED,
                        "Record type in function par not implemented yet.");
            }

            if (this.theItemType instanceof MapType) {
                MapType mapType = (MapType) this.theItemType;

                if (functionParType.getItemType() == AnItem.AnItem) {
                    return true;
                }

                if (functionParType.getItemType() instanceof MapType) {
                    // Two map types pass only when one side is ANY_MAP by identity; two specific
                    // map types are rejected even when they are equal.
                    if (mapType == MapType.ANY_MAP) {
                        return true;
                    }

                    if (((MapType) functionParType.getItemType()) == MapType.ANY_MAP) {
                        return true;
                    }

                    return false;
                }

                if (functionParType.getItemType() instanceof FunctionType) {
                    FunctionType functionType = (FunctionType) functionParType.getItemType();
                    // A map target given a function argument: ANY_MAP takes the generic function
                    // or any map-like function, while a typed map asks the function type about its
                    // value type.
                    if (mapType == MapType.ANY_MAP) {
                        return functionType == FunctionType.ANY_FUNCTION || functionType.isMapFunction();
                    }

                    return functionType.isMapFunction(mapType.getValueType());
                }

                return false;
            }

            if (this.theItemType instanceof ArrayType) {
                if (functionParType.getItemType() == AnItem.AnItem) {
                    return true;
                }

                if (functionParType.getItemType() instanceof ArrayType) {
                    // Arrays follow the map rule: ANY_ARRAY on either side accepts, two specific
                    // array types are rejected, and function arguments are rejected as well.
                    if ((ArrayType) this.theItemType == ArrayType.ANY_ARRAY) {
                        return true;
                    }

                    if (((ArrayType) functionParType.getItemType()) == ArrayType.ANY_ARRAY) {
                        return true;
                    }

                    return false;
                }

                return false;
            }

            if (this.theItemType instanceof FunctionType) {
                if (functionParType.getItemType() == AnItem.AnItem) {
                    return true;
                }

                if (functionParType.getItemType() instanceof FunctionType) {
                    // Function arguments pass only if either side is ANY_FUNCTION; map and array
                    // arguments are left to the target function type's compatibility checks.
                    if ((FunctionType) this.theItemType == FunctionType.ANY_FUNCTION) {
                        return true;
                    }

                    if (((FunctionType) functionParType.getItemType()) == FunctionType.ANY_FUNCTION) {
                        return true;
                    }

                    return false;
                }

                if (functionParType.getItemType() instanceof MapType) {
                    return ((FunctionType) this.theItemType).isCompatibleWithMap();
                }

                if (functionParType.getItemType() instanceof ArrayType) {
                    return ((FunctionType) this.theItemType).isCompatibleWithArray();
                }

                return false;
            }
        }

        // Reached for a null argument and for any target item type not handled above.
        return false;
    }

    /**
     * Atomic types print the simple class name plus a suffix, for example XS_Integer with
     * ZERO_OR_MORE gives XS_Integer*, ONE adds nothing and EMPTY adds a minus sign.
     */
    @Override
    public String toString() {
        String str = "";

        // Covers EMPTY_TYPE and NONE, whose null indicator would otherwise throw
        // NullPointerException in the switch below.
        if (theItemType == null) {
            return "null";
        }

        if (theItemType instanceof AtomicType) {
            str = (((AtomicType) theItemType).getAtomicType()).getSimpleName();
        } else {
            str = theItemType.toString();
        }

        switch (theOccurenceIndicator) {
            case ZERO_OR_MORE:
                return str + "*";
            case ZERO_OR_ONE:
                return str + "?";
            case ONE_OR_MORE:
                return str + "+";
            case ONE:
                return str;
            case EMPTY:
                return str + "-";
        }

        // Reached only for an indicator not listed in the switch; all five current constants
        // return earlier.
        return str + " " + theOccurenceIndicator.name();
    }
}
