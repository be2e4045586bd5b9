/*
 * Wraps an underlying Sequence and gives it XDM behaviour: 1-based indexing, concatenation, trunk
 * and tail, sub-sequences, type descriptions and serialization. wrap() picks the lightest form. It
 * returns the shared EmptySequence for empty input, the item itself for an indexable one-item
 * sequence, and a new wrapper otherwise. get and size first turn a non-indexable sequence into an
 * ItemList in place, so theSequence can change type after those calls. serialize either hands the
 * sequence to the JSON serializer or normalizes it into one document node before passing it to
 * XdmSerializer.serialize.
 */
package com.dalrovio.morganaxdm;

import com.dalrovio.morganaxdm.sequences.ComplexSequence;
import com.dalrovio.morganaxdm.sequences.IndexableSequence;
import com.dalrovio.morganaxdm.sequences.IntegerSequence;
import com.dalrovio.morganaxdm.sequences.ItemList;
import com.dalrovio.morganaxdm.sequences.NodeList;
import com.dalrovio.morganaxpath.nodes.ModelNode;
import com.dalrovio.morganaxpath.nodes.NodeModel;
import com.dalrovio.morganaxpath.nodes.serializer.SerializerOptions;
import com.dalrovio.morganaxpath.nodes.serializer.XdmSerializer;
import com.dalrovio.morganaxpath.nodes.standard.StandardNodeModel;
import com.dalrovio.morganaxquery.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class XdmSequence implements Iterable<XdmItem> {
    /**
     * Shared factory that normalize uses to build text nodes and the result document.
     */
    private static final NodeModel nodeModel = new StandardNodeModel();
    /**
     * Stays null when built through the protected constructor; size, isEmpty, hasValues,
     * hasCommonType and getStringValue treat null as an empty sequence.
     */
    private Sequence theSequence = null;

    /**
     * Leaves theSequence null for subclasses; normalize then iterates through iterator() instead
     * of reading theSequence.
     */
    protected XdmSequence() {
    }

    private XdmSequence(Sequence seq) {

        theSequence = seq;

    }

    /**
     * A one-element ItemList comes back as that element rather than as a wrapper, but a
     * non-indexable one-item sequence stays wrapped because its size is never checked here.
     */
    public final static XdmSequence wrap(Sequence seq) {

        if (seq.isEmpty()) {
            return EmptySequence.EmptySequence; // Singleton, avoids a heavy object instance.
        }

        if (seq instanceof IndexableSequence) {
            IndexableSequence indexableSequence = (IndexableSequence) seq;
            if (indexableSequence.size() == 1) {
                return indexableSequence.get(0); // return XdmItem
            }
        }

        return new XdmSequence(seq);

    }

    @Override
    public XdmItemIterator iterator() {
        return theSequence.iterator();

    }

    /**
     * A null sequence raises a RuntimeException here instead of giving an empty result.
     */
    public XdmItem first() throws RuntimeException {
        if (theSequence != null) {
            return theSequence.first();
        } else {
            throw new RuntimeException("Cannot get first() of XdmSequence.");
        }

    }

    public XdmItem last() throws RuntimeException {
        if (theSequence != null) {
            return theSequence.last();
        } else {
            throw new RuntimeException("Cannot get last() of XdmSequence.");
        }

    }

    /**
     * Returns every item but the last. Besides the IntegerSequence shortcut, it rebuilds the
     * result by repeated concat, so each step creates a new wrapper.
     */
    public XdmSequence trunk() throws XPathException {

        // optimized
        if (theSequence instanceof IntegerSequence) {
            IntegerSequence int_seq = (IntegerSequence) theSequence;
            if (int_seq.size() == 1) {
                return EmptySequence.EmptySequence;
            } else {
                return new XdmSequence(int_seq.trunk());
            }
        }

        XdmSequence result = EmptySequence.EmptySequence;
        XdmItemIterator iterator = this.iterator();
        while (iterator.hasNext()) {
            XdmItem current = iterator.next();
            // hasNext is checked after next, so only items that have a successor are kept; for (a,
            // b, c) that gives (a, b).
            if (iterator.hasNext()) {
                result = result.concat(current);
            }
        }

        return result;

    }

    /**
     * Returns every item but the first; for (a, b, c) the first next() discards a and the loop
     * concatenates b and c, while an empty input gives EmptySequence.
     */
    public XdmSequence tail() throws XPathException {
        // optimized
        if (theSequence instanceof IntegerSequence) {
            IntegerSequence int_seq = (IntegerSequence) theSequence;
            if (int_seq.size() == 1) {
                return EmptySequence.EmptySequence;
            } else {
                return new XdmSequence(int_seq.tail());
            }

        }

        XdmSequence result = EmptySequence.EmptySequence;
        XdmItemIterator iterator = this.iterator();
        if (iterator.hasNext()) {
            iterator.next();
            while (iterator.hasNext()) {
                XdmItem current = iterator.next();
                result = result.concat(current);
            }

        }

        return result;

    }

    /**
     * XDM positions start at 1, so i = 1 reads index 0; values below 1 are rejected, and any upper
     * bound is left to the IndexableSequence.
     */
    public XdmItem get(long i) throws XPathException, RuntimeException {

        // XDM is based by 1, not by 0
        if (i < 1) {
            throw new RuntimeException("XdmSequence is based by one.");
        }

        // Materializes a streamed sequence once, so later get and size calls reuse the list.
        this.makeToIndexableSequence(); // can throw XPathException

        return ((IndexableSequence) theSequence).get(i - 1);

    }

    /**
     * A null sequence answers 0 without materializing anything; otherwise counting may copy every
     * item into an ItemList.
     */
    public long size() throws XPathException {

        if (theSequence == null) {
            return 0;
        }

        this.makeToIndexableSequence(); // can throw XPathException

        return ((IndexableSequence) theSequence).size();
    }

    public boolean hasCommonType() {
        if (theSequence == null) {
            return true;
        }
        return theSequence.hasCommonType();
    }

    public boolean isEmpty() {

        return theSequence == null || theSequence.isEmpty();

    }

    /**
     * When one side is empty, the other is returned simplified, so a one-item result collapses to
     * the item itself. On OutOfMemoryError a garbage collection is requested and XPDY0130 is
     * raised.
     */
    public XdmSequence concat(XdmSequence values2) throws XPathException {

        try {
            if (this.isEmpty()) {
                return values2.simplify(); // can throw XPathException and RuntimeException
            }

            if (values2.isEmpty()) {
                return this.simplify(); // can throw XPathException and RuntimeException
            }

            // optimization A
            if (theSequence instanceof ComplexSequence && values2 instanceof XdmItem) {
                return new XdmSequence(new ComplexSequence((ComplexSequence) theSequence, values2.first()));
            }

            // optimization B
            if (this instanceof XdmItem && values2.theSequence instanceof ComplexSequence) {
                return new XdmSequence(new ComplexSequence(this.first(), (ComplexSequence) values2.theSequence));
            }

            // Two indexable sides are joined without copying their items.
            if (theSequence instanceof IndexableSequence && values2.theSequence instanceof IndexableSequence) {
                return new XdmSequence(new ComplexSequence((IndexableSequence) theSequence,
                        (IndexableSequence) values2.theSequence));
            }

            // Fallback for non-indexable sides: both sides are iterated into a new ItemList.
            ItemList copy = new ItemList();
            for (XdmItem a : this) {
                copy.add(a);
            }
            for (XdmItem a : values2) {
                copy.add(a);
            }

            return new XdmSequence(copy);

        } catch (java.lang.OutOfMemoryError ex) {
            Runtime.getRuntime().gc();
            throw new XPathException(XPathException.ExceptionCode.XPDY0130, "Limit exceeded: Sequence to long.");
        }

    }

    public boolean hasValues() {

        if (theSequence == null) {
            return false;
        }

        return theSequence.hasValues();

    }

    /**
     * Wraps this sequence's iterator in an AtomizingIterator.
     */
    public AtomizingIterator atomize() throws XPathException {

        return new AtomizingIterator(this.iterator());

    }

    public String getStringValue() {
        if (theSequence == null) {
            return "";
        }
        return theSequence.getStringValue();
    }

    /**
     * start is 1-based and shifted to 0-based for the underlying call. The result goes back
     * through wrap, so a one-item slice becomes that item.
     */
    public XdmSequence subSequence(long start, Double len) throws XPathException {

        if (theSequence == null) {
            return EmptySequence.EmptySequence;
        }

        return XdmSequence.wrap(theSequence.subSequence(start - 1, len)); // can throw XPathException
    }

    /**
     * Copies all items into an ItemList and replaces theSequence, which mutates this object.
     * iterator() reads the old sequence before the reassignment.
     */
    private final void makeToIndexableSequence() throws XPathException {
        if (theSequence == null || theSequence instanceof IndexableSequence) {
            return;
        }

        ItemList list = new ItemList();
        XdmItemIterator iterator = iterator();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }

        theSequence = list; // this is now an IndexableSequence since it is an ItemList

    }

    /**
     * Reads at most two items. Empty gives EmptySequence, exactly one gives that item, and two or
     * more give this unchanged.
     */
    private XdmSequence simplify() throws XPathException, RuntimeException {

        XdmItemIterator iterator = iterator();

        // (empty) => empty
        if (!iterator.hasNext()) {
            return EmptySequence.EmptySequence;
        }

        XdmItem first = iterator.next();

        // simplify single-item to item
        if (!iterator.hasNext()) {
            return first;
        }

        return this;

    }

    /**
     * An empty sequence gives "empty-sequence" and one item gives its bare description. Two items
     * with descriptions T1 and T2 give "(T1, T2)".
     */
    public String typeDump() {

        XdmItemIterator iterator = iterator();
        if (!iterator.hasNext()) {
            return "empty-sequence";
        }

        StringBuilder ret = new StringBuilder();
        boolean is_sequence = false;

        while (iterator.hasNext()) {
            if (ret.length() == 0) {
                ret.append(typeDump(iterator.next()));
            } else {
                ret.append(", " + typeDump(iterator.next()));
                // Set only from the second item on, so a single item is never parenthesized.
                is_sequence = true;
            }
        }
        if (is_sequence) {
            return "(" + ret.toString() + ")";
        } else {
            return ret.toString();
        }

    }

    /**
     * Nodes report their node kind and atomic values their type name. Arrays and maps with exactly
     * one entry describe that entry, and larger ones fall back to a generic form. Any other item
     * reports its string value.
     */
    private String typeDump(XdmItem item) {

        if (item instanceof ModelNode) {
            ModelNode node = (ModelNode) item;

            return node.getNodeKind().toString();
        }

        if (item instanceof XS_AnyAtomicType) {
            XS_AnyAtomicType value = (XS_AnyAtomicType) item;
            return value.getTypeName().toString();
        }

        if (item instanceof Array) {
            Array ret = (Array) item;
            if (ret.size() == 0) {
                return "array[]";
            } else if (ret.size() == 1) {
                try {
                    XdmSequence entry = ret.getEntry(1);
                    return "array[" + entry.typeDump() + "]";
                } catch (XPathException ex) {
                    // fall back to the generic description
                }
            }

            return "array[item()+]";
        }

        if (item instanceof Map) {
            Map ret = (Map) item;
            if (ret.size() == 0) {
                return "map{}";
            } else if (ret.size() == 1) {

                try {
                    // The first key of the map is cast to an atomic value before its own typeDump
                    // is called.
                    XS_AnyAtomicType key = (XS_AnyAtomicType) ret.keys().first();
                    XdmSequence entry = ret.get(key);
                    return "map{" + key.typeDump() + " : " + entry.typeDump() + "}";
                } catch (XPathException ex) {
                    // fall back to the generic description
                }

            }

            return "map{*,item()+}";
        }

        return item.getStringValue();

    }

    /**
     * Method to serialize the XdmSequence to the specified output stream.
     *
     * @param out the output stream.
     * @param options Options specifying the serialization format
     * @throws XPathException
     * @throws IOException
     */
    public void serialize(OutputStream out, SerializerOptions options) throws XPathException, IOException {
        try {
            // Only the value "json" selects the JSON path; any other value, including none, takes
            // the node serializer path.
            String method = options.get(SerializerOptions.Options.method);

            if ("json".equals(method)) {
                XdmSerializer.serializeJSON(out, this, options);
            } else {

                XdmSequence unparsedEntities = EmptySequence.EmptySequence;
                XdmSequence notations = EmptySequence.EmptySequence;
                // Only a sequence holding a single document node passes its notations and unparsed
                // entities on; otherwise both stay empty.
                if (this.size() == 1 && (this.first() instanceof ModelNode)
                        && ((ModelNode) this.first()).getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
                    ModelNode a = (ModelNode) this.first();
                    notations = a.getNotations();
                    unparsedEntities = a.getUnparsedEntities();
                }

                // normalize builds one document from makeDocument, and its first() is passed to
                // the serializer as the root node.
                XdmSerializer.serialize(out, (ModelNode) this.normalize(options.get(SerializerOptions.Options.item_separator)).first(), options,
                        true, unparsedEntities, notations);

            }

            // ensure that all serialized bytes are written to the underlying stream
            out.flush();

        } catch (Exception ex) {
            // XPathException and IOException propagate unchanged, while any other exception, such
            // as a failed cast, becomes SENR0001 with the original message.
            if (ex instanceof XPathException || ex instanceof IOException) {
                // already wrapped
                if (ex instanceof XPathException) throw (XPathException) ex;
                throw (IOException) ex;
            } else {
                throw new XPathException(XPathException.ExceptionCode.SENR0001, ex.getMessage());
            }
        }

    }

    /**
     * Serializes into an in-memory buffer; anything other than an XPathException, including an
     * IOException, is reported as SENR0001.
     */
    private byte[] serializeToBytes(SerializerOptions options) throws XPathException {

        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            this.serialize(bOut, options);
            return bOut.toByteArray();
        } catch (Exception ex) {
            if (ex instanceof XPathException) {
                // already wrapped
                throw (XPathException) ex;
            } else {
                throw new XPathException(XPathException.ExceptionCode.SENR0001, ex.getMessage());
            }
        }

    }

    /**
     * The buffered bytes are decoded with the encoding option, and an unknown encoding name raises
     * SESU0007.
     */
    public String serialize(SerializerOptions options) throws XPathException {
        try {
            return new String(this.serializeToBytes(options), options.get(SerializerOptions.Options.encoding));
        } catch (UnsupportedEncodingException ex) {
            throw new XPathException(XPathException.ExceptionCode.SESU0007, "Unknown encoding '" + ex.getMessage() + "'.");
        }

    }

    /**
     * Builds the single document that serialization expects. Arrays are flattened, runs of atomic
     * values and text nodes are joined with the item separator, and document nodes are replaced by
     * their children. A second pass then merges adjacent text nodes. For (1, 2, <a/>) with the
     * default separator, the first pass yields text "1 2", text " " and <a/>, and the second pass
     * gives text "1 2 " followed by <a/>.
     */
    private XdmSequence normalize(String item_separator) throws XPathException {

        XdmItemIterator iterator = null;
        if (this.theSequence != null) {
            // An empty wrapped sequence yields a document holding one empty text node; a null
            // theSequence skips this branch and is iterated instead.
            if (this.theSequence.isEmpty()) {

                final List<ModelNode> empty = new ArrayList<ModelNode>();
                empty.add(nodeModel.makeTextNode(""));
                return nodeModel.makeDocument(empty, null);

            }
            iterator = this.theSequence.iterator();
        } else {
            iterator = this.iterator();
        }

        // With no item_separator option, a single space is used.
        String newItemSeparator = " ";
        if (item_separator != null) {
            newItemSeparator = item_separator;
        }

        // +++ FLATTEN +++
        XdmSequence flattenedSequence = EmptySequence.EmptySequence;
        while (iterator.hasNext()) {
            XdmItem current = iterator.next();
            // Arrays are replaced by their flattened members, so later steps see no arrays.
            if (current instanceof Array) {
                Array ret = (Array) current;
                flattenedSequence = flattenedSequence.concat(ret.flatten());
            } else {
                flattenedSequence = flattenedSequence.concat(current);
            }
        }
        // --- FLATTEN ---

        iterator = flattenedSequence.iterator();

        XS_AnyURI baseUri = null;

        // +++ MERGE ADJACENT ATOMIC VALUES +++
        NodeList seq1 = new NodeList();
        StringBuilder atomicSequence = new StringBuilder();
        while (iterator.hasNext()) {
            XdmItem obj = iterator.next();
            if (obj instanceof Map) {
                throw new XPathException(XPathException.ExceptionCode.SENR0001, "Maps cannot be serialized with this method.");
            } else if (obj.isValue()) {
                if (atomicSequence.length() == 0) {
                    atomicSequence.append(obj.getStringValue());
                } else {
                    atomicSequence.append(newItemSeparator + obj.getStringValue());
                }
            } else {
                // After flattening and the map check, non-value items are treated as nodes.
                ModelNode nodeObj = (ModelNode) obj;

                if (nodeObj.getNodeKind() == ModelNode.NodeKinds.TEXT) {
                    if (atomicSequence.length() == 0) {
                        atomicSequence.append(nodeObj.getStringValue());
                    } else {
                        atomicSequence.append(newItemSeparator + nodeObj.getStringValue());
                    }
                } else {
                    if (atomicSequence.length() != 0) {
                        seq1.add(nodeModel.makeTextNode(atomicSequence.toString()));
                        atomicSequence = new StringBuilder();
                    }
                    if (nodeObj.getNodeKind() == ModelNode.NodeKinds.DOCUMENT_NODE) {
                        // Each document node overwrites baseUri, so the last document seen
                        // supplies the result's base URI.
                        baseUri = nodeObj.getBaseURI();
                        // a document node is replaced by its children
                        XdmItemIterator childIterator = nodeObj.getAxis(ModelNode.NodeAxis.CHILD).iterator();
                        while (childIterator.hasNext()) {
                            seq1.add((ModelNode) childIterator.next());
                        }
                    } else {
                        // Before a non-text node, a separator text node is added only when
                        // something is already collected.
                        if (!seq1.isEmpty()) {
                            seq1.add(nodeModel.makeTextNode(newItemSeparator));
                        }
                        seq1.add(nodeObj);
                    }
                }

            }
        }

        // add final sequence of atomic values, if required
        if (atomicSequence.length() != 0) {
            seq1.add(nodeModel.makeTextNode(atomicSequence.toString()));
        }
        // --- MERGE ADJACENT ATOMIC VALUES ---

        // =============================
        // adjacent text node merge:
        // =============================
        List<ModelNode> content = new ArrayList<ModelNode>();
        XdmItemIterator seq1Iterator = seq1.iterator();
        StringBuilder append = new StringBuilder();

        while (seq1Iterator.hasNext()) {
            ModelNode current = (ModelNode) seq1Iterator.next();

            switch (current.getNodeKind()) {
                // Attribute and namespace nodes cannot sit in document content, so they raise
                // SENR0001.
                case ATTRIBUTE:
                case NAMESPACE:
                    throw new XPathException(XPathException.ExceptionCode.SENR0001, "Attributes or namespace node not allowed in fn:serialize().");
                case TEXT:
                    append.append(current.getStringValue());
                    break;
                default:
                    if (append.length() != 0) {
                        content.add(nodeModel.makeTextNode(append.toString()));
                        append = new StringBuilder();
                    }
                    content.add(current);
            }
        }

        // Flushes text that trails the last non-text node.
        if (append.length() != 0) {
            content.add(nodeModel.makeTextNode(append.toString()));
        }

        // ============
        // Result:
        // ============
        return nodeModel.makeDocument(content, baseUri);
    }

}
