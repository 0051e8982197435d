/*
 * Loads a chain of data items from XML or from a compact binary record stream, writes the chain
 * back to binary, and answers path and field queries against it. save parses XML through parseItem
 * and parseMember, or hands binary buffers to readBinary and readNode. Both fill this object as
 * the first item and append further items with setParent/setNext, tracked by rootItem and
 * lastItem, while findItem reuses a chain item that has the same type and id. load writes the page
 * header and every item reached from this through getParent, in the record layout that readNode
 * and readItem read back. select, lookup and getField query the loaded chain, and matches tests a
 * single binary record against a parameter list.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * DataItem.java
 *
 * Root of a populated model. Holds data items together with their whole structure (i.e. the chain of loaded
 * items, attributes and members). The model may only be filtered on construction of the root of the model.
 * Otherwise, the entire result set is populated.
 */
public final class DataItem extends TreeNode {
    /**
     * Both default to 1 and are overwritten from the "items" element in XML or from the first two
     * ints of binary data; they are exposed as getPageCount and getPageIndex.
     */
    private int numberOfPages,
            pageIndex;
    /**
     * Tail of the chain being built: each new item is linked after it through setParent, points
     * back to it through setNext, and then replaces it as the tail.
     */
    public DataItem lastItem;
    public String type;
    /**
     * filter is matched by substring, so a type is kept when filter.indexOf(type) finds it;
     * currentType holds the type attribute of the enclosing items element and is the default type
     * for its item elements.
     */
    private String image, keywords, description, date, time, filter, currentType;
    /**
     * attributes maps attribute name to value; members maps a member type to a Vector that holds
     * DataItem objects, or plain id strings when loaded with location directInsert.
     */
    private Hashtable attributes, members;
    /**
     * First item placed in the chain during loading; while it is null, the next record fills this
     * object instead of a new item.
     */
    private DataItem rootItem;
    /**
     * Type from the most recent members element, used as the default for member elements without a
     * type attribute; it carries over from one item to the next.
     */
    private String memberType;

    /**
     * Every text field starts empty rather than null, because writeItem passes each one straight
     * to writeUTF; page count and index start at 1.
     */
    public DataItem() {
        value = "";
        image = "";
        type = "";
        description = "";
        date = "";
        time = "";
        keywords = "";
        attributes = new Hashtable();
        members = new Hashtable();
        filter = "";
        numberOfPages = 1;
        pageIndex = 1;
        rootItem = null;
        lastItem = null;
    }

    /**
     * Specifies that this is a filtered model. The filter names the types that are kept when loading
     * from binary data.
     *
     * @param filter of the query on construction.
     */
    public DataItem(final String filter) {
        this();
        this.filter = filter;
    }

    public Object getValue() {
        return value;
    }

    public String getId() {
        return "spoonfedDataItem";
    }

    public int getPageCount() {
        return numberOfPages;
    }

    public int getPageIndex() {
        return pageIndex;
    }


    public void store(Object data) {
    }

    /**
     * Returns serialize's output for the chain starting at this, or null if writing fails; the
     * location only decides how member sets are written.
     */
    public byte[] load(String location) {
        return serialize(location);
    }

    /**
     * Returns false for a null buffer, for a zero numberofpages, or for any exception while
     * parsing XML; the names appStore, spoonfedService and favouritesService select the binary
     * path instead, and any other location, including directInsert, is read as XML.
     */
    public boolean save(String location, byte[] buffer) {
        if (buffer == null) {
            return false;
        }

        if (!location.equalsIgnoreCase("appStore") &&
                !location.equalsIgnoreCase("spoonfedService") &&
                !location.equalsIgnoreCase("favouritesService")) {
            ByteArrayInputStream inStream = null;

            try {
                XmlParser parser = new XmlParser();

                inStream = new ByteArrayInputStream(buffer);
                parser.setInput(new InputStreamReader(inStream));
                parser.nextTag();

                // The document must be a root element whose children are item elements or items
                // groups; require throws on any other shape, and save then returns false.
                parser.require(XmlParser.START_TAG, null, "root");

                while (parser.nextTag() != XmlParser.END_TAG) {
                    if (!"items".equals(parser.getName())) {
                        // single result
                        parseItem(parser, location);
                    } else {
                        // multiple results
                        currentType = parser.getAttributeValue(null, "type") != null
                                ? parser.getAttributeValue(null, "type") : "";
                        // A missing attribute gives an empty type or 1, while a non-numeric page
                        // value makes parseInt throw, so save returns false.
                        numberOfPages = parser.getAttributeValue(null, "numberofpages") != null ? Integer.parseInt(
                                parser.getAttributeValue(null, "numberofpages")) : 1;
                        pageIndex = parser.getAttributeValue(null, "pageindex") != null
                                ? Integer.parseInt(parser.getAttributeValue(null, "pageindex"))
                                : 1;

                        // A page count of 0 aborts before this group's items are read; items
                        // already parsed from earlier elements stay in the chain.
                        if (numberOfPages != 0) {
                            while (parser.nextTag() != XmlParser.END_TAG) {
                                parseItem(parser, location);
                            }
                        } else {
                            // invalid data
                            return false;
                        }
                    }
                }

                // After the last child the parser must stand on the root end tag, followed
                // directly by the end of the document.
                parser.require(XmlParser.END_TAG, null, "root");
                parser.next();
                parser.require(XmlParser.END_DOCUMENT, null, null);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // close stream after use
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (Exception e) {
                }
            }

            return false;
        } else {
            // readBinary also fetches member records from a service for the two service locations.
            return readBinary(location, buffer);
        }
    }

    /**
     * Reads one item element into this object, a reused chain item or a new one, fills its fields
     * and members, then links it. With directInsert nothing is reused and rootItem is only set in
     * the link step; otherwise rootItem is set as soon as the first item is taken, so member
     * children created while its body is read can hang off it.
     */
    private void parseItem(final XmlParser parser, final String location) throws IOException,
            XmlPullParserException {
        parser.require(XmlParser.START_TAG, null, "item");

        String id;
        // The item's own type attribute overrides the default from the enclosing items element.
        String itemType = currentType;

        if (parser.getAttributeValue(null, "type") != null) {
            itemType = parser.getAttributeValue(null, "type");
        }

        id = parser.getAttributeValue(null, "id");

        DataItem item = null;
        boolean isExisting = false;

        // With directInsert the first item still fills this object, but rootItem stays null until
        // the link step below, so the next item is a new one.
        if ("directInsert".equals(location)) {
            if (rootItem == null) {
                item = this;
            } else {
                item = new DataItem();
            }
        } else {
            // Otherwise the first item fills this object and becomes rootItem at once; later items
            // whose type and id are already in the chain are refilled in place rather than
            // duplicated.
            if (rootItem == null) {
                item = this;
                rootItem = this;
            } else {
                // reuse an existing item with the same type and id
                item = findItem(itemType, id);

                if (item == null) {
                    item = new DataItem();
                } else {
                    isExisting = true;
                }
            }
        }

        item.setName(id);

        item.type = itemType;

        // The name attribute is stored as value, which getField returns for the field name.
        item.value = (parser.getAttributeValue(null, "name") != null) ? parser.getAttributeValue(null, "name") : "";

        while (parser.nextTag() != XmlParser.END_TAG) {
            parser.require(XmlParser.START_TAG, null, null);

            final String name = parser.getName();

            // Each branch consumes the child up to its own end tag, which the require after the
            // branches checks; img and image both set the image, and an unknown element leaves the
            // parser on its start tag, so that require throws.
            if (name.equals("desc")) {
                item.description = parser.nextText();
            } else if (name.equals("date")) {
                item.date = parser.nextText();
            } else if (name.equals("time")) {
                item.time = parser.nextText();
            } else if (name.equals("img")) {
                item.image = parser.nextText();
            } else if (name.equals("image")) {
                item.image = parser.nextText();
            } else if (name.equals("keywords")) {
                item.keywords = parser.nextText();
            } else if (name.equals("attrs")) {
                // Each attrs child supplies its name and value attributes; Hashtable rejects null,
                // so a child missing either one throws. next() steps off the child's start tag,
                // which expects an empty element, so nextTag can reach the following sibling.
                while (parser.nextTag() != XmlParser.END_TAG) {
                    final String attrName = parser.getAttributeValue(null, "name");
                    final String attrValue = parser.getAttributeValue(null, "value");

                    item.attributes.put(attrName, attrValue);

                    parser.next();
                }
            } else if (name.equals("members")) {
                // The members element's type becomes the default for its member children through
                // the memberType field.
                memberType = parser.getAttributeValue(null, "type");

                while (parser.nextTag() != XmlParser.END_TAG) {
                    parseMember(parser, item, location);
                }
            } else if (name.equals("member")) {
                // A member placed directly under the item uses the memberType left by the latest
                // members element.
                parseMember(parser, item, location);
            }

            parser.require(XmlParser.END_TAG, null, name);
        }

        parser.require(XmlParser.END_TAG, null, "item");

        // link the item into the chain
        if ("directInsert".equals(location)) {
            // Under directInsert every item is appended; the first one becomes both rootItem and
            // lastItem here.
            if (item != null) {
                if (rootItem == null) {
                    lastItem = item;
                    rootItem = item;
                } else {
                    lastItem.setParent(item);
                    item.setNext(lastItem);
                    lastItem = item;
                }
            }
        } else {
            // Reused items are already linked. When the first item got no members it only becomes
            // lastItem; once the chain has grown, each new item is appended after lastItem, and
            // the root itself is never appended again.
            if (item != null && !isExisting) {
                if (rootItem.getParent() != null || lastItem != null) {
                    if (rootItem != item) {
                        lastItem.setParent(item);
                        item.setNext(lastItem);
                        lastItem = item;
                    }
                } else {
                    lastItem = rootItem;
                }
            }
        }
    }

    /**
     * Adds one member element to item's members under its type: the id string under directInsert,
     * otherwise a chain item found by findItem or newly created with only name and type and
     * appended to the chain.
     */
    private void parseMember(final XmlParser parser, final DataItem item, final String location)
            throws IOException, XmlPullParserException {
        final String id = parser.getAttributeValue(null, "id");
        final String type = (parser.getAttributeValue(null, "type") != null)
                ? parser.getAttributeValue(null, "type") : memberType;

        DataItem child = null;
        boolean direct = false;

        if ("directInsert".equals(location)) {
            direct = true;
        } else {
            // if item retrieved from binary is existing
            // get the object first.
            child = findItem(type, id);

            if (child == null) {
                // otherwise create one.
                child = new DataItem();

                child.setName(id);
                child.type = type;

                // While the root has no successor, the new child is linked straight after the
                // root; this covers members of the first item, which are read before lastItem is
                // set.
                if (rootItem.getParent() == null) {
                    rootItem.setParent(child);
                    child.setNext(rootItem);
                    lastItem = child;
                } else {
                    lastItem.setParent(child);
                    child.setNext(lastItem);
                    lastItem = child;
                }
            }
        }

        // The first member of a type creates its set; later members of that type are appended in
        // document order.
        if (item.members.containsKey(type)) {
            final Vector memberSet = (Vector) item.members.get(type);

            if (direct) {
                memberSet.addElement(id);
            } else {
                memberSet.addElement(child);
            }

            item.members.put(type, memberSet);
        } else {
            final Vector memberSet = new Vector();

            if (direct) {
                memberSet.addElement(id);
            } else {
                memberSet.addElement(child);
            }

            item.members.put(type, memberSet);
        }

        // Steps off the member's start tag so the caller's nextTag or require sees its end tag;
        // member elements are expected to be empty.
        parser.next();
    }

    /**
     * Writes only this item in the writeItem layout, without the page header that serialize adds;
     * returns null if writing fails.
     */
    public byte[] serializeItem(final String location) {
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bas);

        try {
            writeItem(dos, this, location);

            return bas.toByteArray();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bas.close();
                dos.close();
            } catch (final IOException e) {
            }
        }

        return null;
    }

    /**
     * Writes page count and page index as two ints, then one record for every item reached from
     * this through getParent, the layout readBinary expects. Example: a root with two appended
     * items gives 8 header bytes followed by three records.
     */
    private byte[] serialize(final String location) {
        final ByteArrayOutputStream bas = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(bas);

        try {
            dos.writeInt(numberOfPages);
            dos.writeInt(pageIndex);

            TreeNode node = this;

            while (node != null) {
                writeItem(dos, (DataItem) node, location);
                node = node.getParent();
            }

            return bas.toByteArray();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            try {
                bas.close();
                dos.close();
            } catch (final IOException e) {
            }
        }

        return null;
    }

    /**
     * Field order must match readNode and readItem: name, value, type, date, time, keywords,
     * attribute count and pairs, description, member type count with each type, its id count and
     * ids, then image. Each writeUTF needs a non-null String.
     */
    private static void writeItem(final DataOutputStream dos, final DataItem item,
                                  final String location)
            throws IOException {
        dos.writeUTF(item.name);
        dos.writeUTF(item.value);
        dos.writeUTF(item.type);
        dos.writeUTF(item.date);
        dos.writeUTF(item.time);
        dos.writeUTF(item.keywords);

        dos.writeInt(item.attributes.size());

        for (Enumeration e = item.attributes.keys(); e.hasMoreElements(); ) {
            final String key = (String) e.nextElement();
            final String value = (String) item.attributes.get(key);

            dos.writeUTF(key);
            dos.writeUTF(value);
        }

        dos.writeUTF(item.description);
        dos.writeInt(item.members.size());

        for (Enumeration e = item.members.keys(); e.hasMoreElements(); ) {
            final String memberType = (String) e.nextElement();
            dos.writeUTF(memberType);

            final Vector memberSet = (Vector) item.members.get(memberType);
            dos.writeInt(memberSet.size());

            for (int i = 0; i < memberSet.size(); i++) {
                // Member sets hold id strings under directInsert and DataItem objects otherwise,
                // so the location given here must match the one used when loading.
                if ("directInsert".equals(location)) {
                    dos.writeUTF((String) memberSet.elementAt(i));
                } else {
                    dos.writeUTF(((DataItem) memberSet.elementAt(i)).getName());
                }
            }
        }

        dos.writeUTF(item.image);
    }

    /**
     * Sets page count and index from the first two ints, then reads records with readNode until
     * the buffer is used up; returns false if the data ends mid-record or another IOException
     * occurs.
     */
    public boolean readBinary(final String location, final byte[] buffer) {
        final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
        final DataInputStream dis = new DataInputStream(bis);

        SpoonfedService service = null;

        // Only the two service locations get a SpoonfedService, which readNode uses to fetch full
        // member records; appStore gets bare placeholder members.
        if ("spoonfedService".equals(location) || "favouritesService".equals(location)) {
            service = new SpoonfedService(null);
        }

        try {
            numberOfPages = dis.readInt();
            pageIndex = dis.readInt();

            while (dis.available() > 0) {
                readNode(service, dis);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // close stream after use
                dis.close();
                bis.close();
            } catch (final IOException e) {
            }
        }
        return true;
    }

    /**
     * Decodes one record in the writeItem layout into a new standalone item whose members stay id
     * strings; returns null for a null array. Used for records fetched from the service and by
     * matches.
     */
    private static DataItem readItem(final byte[] binary) throws IOException {
        if (binary == null) {
            return null;
        }

        final ByteArrayInputStream bis = new ByteArrayInputStream(binary);
        final DataInputStream dis = new DataInputStream(bis);
        final DataItem item = new DataItem();

        item.name = dis.readUTF();
        item.value = dis.readUTF();
        item.type = dis.readUTF();
        item.date = dis.readUTF();
        item.time = dis.readUTF();
        item.keywords = dis.readUTF();

        int attributeSize = dis.readInt();

        for (int j = 0; j < attributeSize; j++) {
            item.attributes.put(dis.readUTF(), dis.readUTF());
        }

        item.description = dis.readUTF();

        int memberSize = dis.readInt();

        for (int j = 0; j < memberSize; j++) {
            String memberType = dis.readUTF();
            int setSize = dis.readInt();

            Vector memberSet = new Vector();

            for (int k = 0; k < setSize; k++) {
                memberSet.addElement(dis.readUTF());
            }

            item.members.put(memberType, memberSet);
        }

        item.image = dis.readUTF();

        // close stream after use
        dis.close();
        bis.close();

        return item;
    }

    /**
     * Reads one record, deciding from rootItem, findItem and the filter whether it fills this
     * object, refreshes a chain item or becomes a new one, then resolves its members and links it.
     * Filtered-out records are still read in full so the stream stays aligned on the next record.
     */
    private void readNode(final SpoonfedService service, final DataInputStream dis) throws IOException {
        DataItem item = null;

        final String id = dis.readUTF();
        String value = dis.readUTF();
        final String itemType = dis.readUTF();
        boolean isValidLocation = false;
        boolean isExisting = false;
        boolean readItem;

        // With no root yet, this object takes the record when there is no filter or the filter
        // contains its type.
        if (rootItem == null) {
            // A first record whose type is filtered out is read into an item of its own.
            item = filter == null || filter.equals("") || filter.indexOf(itemType) != -1
                    ? this : new DataItem();
        } else {
            // Later records reuse a chain item with the same type and id, whose fields are then
            // overwritten from this record.
            item = findItem(itemType, id);

            if (item == null) {
                item = new DataItem();
            } else {
                // already linked into the chain
                isExisting = true;
            }
        }

        item.name = id;
        item.type = itemType;
        item.value = value;
        item.date = dis.readUTF();
        item.time = dis.readUTF();
        item.keywords = dis.readUTF();

        final int attributeSize = dis.readInt();

        for (int j = 0; j < attributeSize; j++) {
            item.attributes.put(dis.readUTF(), dis.readUTF());
        }

        item.description = dis.readUTF();

        final int memberSize = dis.readInt();

        for (int j = 0; j < memberSize; j++) {
            final String memberType = dis.readUTF();
            final int setSize = dis.readInt();

            // Members are resolved only when there is no filter or the filter contains the member
            // type or the item's type. Example: filter "album,track", item type "artist", member
            // type "track" keeps the set; the ids are read from the stream in either case.
            if (filter != null && !filter.equals("")) {
                if (filter.indexOf(memberType) == -1 && filter.indexOf(item.type) == -1) {
                    // do not continue if filter does not contain member type
                    // this result should not be added to the final repository
                    readItem = false;
                } else {
                    // continue if filter contains member type
                    readItem = true;
                }
            } else {
                readItem = true;
            }

            final Vector memberSet = new Vector();

            for (int k = 0; k < setSize; k++) {
                // Note that the order of reading is important, otherwise the
                // returned values would not match those read from the stream.
                final String memberId = dis.readUTF();

                if (readItem) {
                    // if item retrieved from binary is existing
                    // get the object first.
                    DataItem member = null;

                    // A member already in the chain is reused; otherwise it is fetched through the
                    // service and decoded by readItem, or created as a placeholder with only id
                    // and type.
                    member = findItem(memberType, memberId);

                    if (member == null) {
                        if (service != null) {
                            if ((member = readItem(service.readRecord(memberType, memberId, false))) == null) {
                                // A member whose record cannot be fetched is left out of the set.
                                continue;
                            }
                        } else {
                            member = new DataItem();

                            member.setName(memberId);
                            member.type = memberType;
                        }

                        // With no root yet: if the record's own type is filtered out, this object
                        // takes the member's fields and becomes root while the record item stays
                        // unlinked; otherwise the record item, which is this object here, becomes
                        // root with the member right after it, and isExisting keeps the link step
                        // from adding it again.
                        if (rootItem == null) {
                            if (filter != null && !filter.equals("") &&
                                    filter.indexOf(item.type) == -1) {
                                lastItem = this;
                                rootItem = this;
                                copyFrom(member);
                            } else {
                                rootItem = item;
                                rootItem.setParent(member);
                                member.setNext(rootItem);
                                lastItem = member;

                                isExisting = true;
                            }
                        } else {
                            // Otherwise the new member is appended at the tail of the chain.
                            lastItem.setParent(member);
                            member.setNext(lastItem);
                            lastItem = member;
                        }
                    }

                    memberSet.addElement(member);
                }

                // The put runs after each id not skipped by continue, so a type with zero ids, or
                // whose every record fetch fails, gets no entry, while a filtered-out type gets an
                // empty set.
                item.members.put(memberType, memberSet);
            }
        }

        item.image = dis.readUTF();

        // Only records whose type matches the filter, or every record when there is no filter, are
        // linked; members linked above stay in the chain regardless.
        if (filter != null && !filter.equals("")) {
            if (filter.indexOf(item.type) == -1) {
                // do not continue if filter does not contain type
                // this result should not be added to the final repository
                isValidLocation = false;
            } else {
                // continue if filter contains item type
                isValidLocation = true;
            }
        } else {
            isValidLocation = true;
        }

        // link the item into the chain
        if (item != null && isValidLocation) {
            // The first kept record becomes root and tail; later new records are appended, and
            // reused ones stay where they are.
            if (rootItem == null) {
                lastItem = item;
                rootItem = item;
            } else if (!isExisting) {
                lastItem.setParent(item);
                item.setNext(lastItem);
                lastItem = item;
            }
        }
    }

    /**
     * Linear search from this along getParent for an item with equal id and type, returning the
     * first hit or null; every new record in parseItem, parseMember and readNode pays this walk.
     */
    private DataItem findItem(final String type, final String id) {
        TreeNode item = this;

        while (item != null) {
            if (id.equals(item.getName()) && ((DataItem) item).type.equals(type)) {
                return (DataItem) item;
            }

            item = item.getParent();
        }

        return null;
    }

    /**
     * Returns a new chain of copies: with a subject, the members of that type, descending once per
     * further tail segment; with key and value, every chain item whose field equals the value;
     * otherwise this object itself. Copies share attributes and members tables with their sources
     * through copyFrom.
     */
    public TreeNode select(final String path) {
        LocationSpec spec = new LocationSpec(this, path);
        DataItem target = null;
        DataItem last = null;
        DataItem children = null;

        if (spec.subject != null) {
            children = getChildrenOfType(spec.subject);

            // Each tail is parsed again, and the next subject is looked up in the members of the
            // first copy found so far only.
            while (spec.tail != null) {
                spec = new LocationSpec(this, spec.tail);
                children = children.getChildrenOfType(spec.subject);
            }

            return children;
        } else if (spec.key != null && spec.value != null) {
            // Walks from this through getNext, then from this item's getParent onward, so this
            // item is checked once and matches are collected in that order.
            DataItem item = this;

            while (item != null) {
                final Object result = item.getField(spec.key);

                if (result != null && result.equals(spec.value)) {
                    DataItem copy = new DataItem();
                    copy.copyFrom(item);

                    if (target == null) {
                        target = copy;
                        last = target;
                    } else {
                        last.setParent(copy);
                        copy.setNext(last);
                        last = copy;
                    }
                }

                item = (DataItem) item.getNext();
            }

            item = (DataItem) getParent();

            while (item != null) {
                final Object result = item.getField(spec.key);

                if (result != null && result.equals(spec.value)) {
                    DataItem copy = new DataItem();
                    copy.copyFrom(item);

                    if (target == null) {
                        target = copy;
                        last = target;
                    } else {
                        last.setParent(copy);
                        copy.setNext(last);
                        last = copy;
                    }
                }

                item = (DataItem) item.getParent();
            }

            return target;
        }

        return this;
    }

    /**
     * $maxPages and $pageIndex return the page data as Integer, ignoring case; otherwise
     * LocationSpec splits the name and the field is read from this object or, with a subject, from
     * the first copy of that member type. A spec with neither path nor tail gives null.
     */
    public Object lookup(final String name) {
        if (name.equalsIgnoreCase("$maxPages")) {
            return new Integer(numberOfPages);
        } else if (name.equalsIgnoreCase("$pageIndex")) {
            return new Integer(pageIndex);
        }

        LocationSpec spec = new LocationSpec(this, name);

        if (spec.path == null && spec.tail == null) {
            return null;
        }

        DataItem itemNode = this;

        if (spec.key != null && spec.value != null) {
            // Recursive lookup of the key.
            if (spec.value.equals(lookup(spec.key))) {
                itemNode = this;
            }
        } else if (spec.subject != null) {
            itemNode = getChildrenOfType(spec.subject);
        }

        // id is answered from the item's name directly instead of through getField.
        if ((spec.path != null && spec.path.equals("id")) || (spec.tail != null && spec.tail.equals("id"))) {
            return itemNode.getName();
        }

        if (spec.tail != null) {
            return itemNode.getField(spec.tail);
        }

        return itemNode.getField(spec.path);
    }

    private Object getField(String name) {
        int startIndex = name.indexOf("@");

        if (startIndex == 1 || startIndex == 0) {
            String attrName = name.substring(startIndex + 1, name.length()).trim();
            return attributes.get(attrName);
        }

        startIndex = name.indexOf("/");

        if (startIndex == 0) {
            startIndex = 1;
            name = name.substring(startIndex, name.length()).trim();
        }

        if ("name".equalsIgnoreCase(name)) {
            return value;
        } else if ("desc".equalsIgnoreCase(name)) {
            return description;
        } else if ("date".equalsIgnoreCase(name)) {
            return date;
        } else if ("time".equalsIgnoreCase(name)) {
            return time;
        } else if ("keywords".equalsIgnoreCase(name)) {
            return keywords;
        } else if ("img".equalsIgnoreCase(name)) {
            return image;
        } else if ("id".equalsIgnoreCase(name)) {
            return this.name;
        } else if ("type".equalsIgnoreCase(name)) {
            return type;
        }

        return null;
    }

    /**
     * Builds a fresh chain of copies of the members stored under type, in set order, and returns
     * its first copy, or null when the type has no set or an empty one. Each element is cast to
     * DataItem, so the set must hold items rather than directInsert id strings.
     */
    private DataItem getChildrenOfType(String type) {
        DataItem item = null;
        DataItem target = null;

        if (members.containsKey(type)) {
            final Vector memberSet = (Vector) members.get(type);
            final int size = memberSet.size();

            for (int i = 0; i < size; i++) {
                final DataItem copy = new DataItem();
                final DataItem node = (DataItem) memberSet.elementAt(i);

                copy.copyFrom(node);

                if (item == null) {
                    item = copy;
                    target = item;
                } else {
                    target.setParent(copy);
                    copy.setNext(target);
                    target = copy;
                }
            }
        }

        return item;
    }

    /**
     * Copies the fields but keeps this object's own chain links; attributes and members become the
     * same Hashtable instances, so a change through either item shows in both.
     */
    private void copyFrom(final DataItem item) {
        this.name = item.getName();
        this.value = item.value;
        this.type = item.type;
        this.image = item.image;
        this.keywords = item.keywords;
        this.description = item.description;
        this.date = item.date;
        this.time = item.time;
        this.attributes = item.attributes;
        this.members = item.members;
    }

    /**
     * Decodes the record with readItem and checks each condition from getHead through getPrev; the
     * first failure returns false and an empty list returns true. id and date compare ignoring
     * case, name and keywords accept a case-insensitive substring, time must match exactly, and
     * other keys match a member id of that type or else an attribute value, ignoring case.
     * Example: keywords "Jazz Blues" with text "blu" gives index 5, a match.
     */
    public static boolean matches(final byte[] data, final ParamList set) throws IOException {
        boolean isProcessed = false;
        final DataItem item = readItem(data);

        if (set.getHead() == null) {
            return true;
        } else {
            ValueNode head = set.getHead();

            while (head != null) {
                boolean isMatched = false;

                if ("id".equals(head.getKey())) {
                    if (item.name.toLowerCase().equalsIgnoreCase(head.getText())) {
                        isMatched = true;
                    }
                } else if ("name".equals(head.getKey())) {
                    if (item.value.toLowerCase().equalsIgnoreCase(head.getText()) ||
                            item.value.toLowerCase().indexOf(head.getText().toLowerCase()) >= 0) {
                        isMatched = true;
                    }
                } else if ("date".equals(head.getKey())) {
                    if (item.date.toLowerCase().equalsIgnoreCase(head.getText())) {
                        isMatched = true;
                    }
                } else if ("time".equals(head.getKey())) {
                    if (item.time.equals(head.getText())) {
                        isMatched = true;
                    }
                } else if ("keywords".equals(head.getKey())) {
                    if (item.keywords.toLowerCase().indexOf(head.getText().toLowerCase()) >= 0) {
                        isMatched = true;
                    }
                } else {
                    // member search
                    if (item.members.containsKey(head.getKey())) {
                        final Vector memberSet = (Vector) item.members.get(head.getKey());
                        final int size = memberSet.size();

                        for (int k = 0; k < size; k++) {
                            final String objectID = (String) memberSet.elementAt(k);

                            if (head.getText().equalsIgnoreCase(objectID)) {
                                isMatched = true;
                                break;
                            }
                        }
                        // attribute search
                    } else if (item.attributes.containsKey(head.getKey())) {
                        if (head.getText().equalsIgnoreCase(item.attributes
                                .get(head.getKey()).toString())) {
                            isMatched = true;
                        }
                    }
                }

                // A key naming neither a member type nor an attribute leaves isMatched false, so
                // it rejects the record.
                if (isMatched == false) {
                    return false;
                }

                head = head.getPrev();
                isProcessed = true;
            }
        }

        return isProcessed;
    }
}
