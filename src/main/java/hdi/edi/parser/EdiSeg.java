/*
 * Turns segments from the legacy parser into a tree of EdiSeg nodes that carry loop, type, name,
 * raw element strings and parsed elements. The legacy-segment constructor is the main path: it
 * gives the node a new ObjectId, takes the next running number from EdiParsingResults, copies the
 * legacy data, attaches itself to its parent, asks the shared entity factory for an entity, then
 * converts the legacy children. Those children are either hung directly under this node or grouped
 * so that the first segment of each new loop becomes the parent of the rest of that loop. Other
 * methods search the tree, render raw or formatted text, and compare nodes by objId alone.
 */
package hdi.edi.parser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import hdi.codeent.CodeEntity;
import hdi.edi.OwnerIdHolder;
import hdi.edi.edient.EdiEntFactory;
import hdi.edi.edient.EdiEntity;
import hdi.edi.legacyparser.EdiSegment;
import hdi.edi.legacyparser.SegmentType;
import hdi.edi.parserhelper.EdiTextRenderer;
import hdi.edi.qualifier.EdiQualifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.annotation.Transient;

/**
 * Jackson serializes fields directly, private ones included; parentSeg is ignored because
 * serializing it alongside childSegs would loop between parent and child.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EdiSeg {
    /**
     * Set by ObjectId.get() in most constructors and the only input to equals and hashCode, so a
     * copy made by the copy constructor equals its source.
     */
    private ObjectId objId;

    /**
     * Taken from the parent's objId during legacy construction; stays null for a root.
     */
    private ObjectId parentObjId;

    private boolean isParent;

    private String name;
    private String loop;
    private SegmentType type;
    /**
     * Raw segment tag; typeAsString falls back to it when type is null.
     */
    private String stringType;

    private EltSet eltSet;

    /**
     * addChild keeps each child's index equal to its position in this list.
     */
    private List<EdiSeg> childSegs = new ArrayList<>();
    @JsonIgnore
    private EdiSeg parentSeg;
    /**
     * Excluded from Spring Data mapping; rendering falls back to default separators when this is
     * null.
     */
    @Transient
    private EdiSeparators ediSeparators;
    private boolean isArray;
    private boolean isLoopParent;

    /**
     * Element strings without the leading segment tag; rawString joins them with the element
     * separator.
     */
    private List<String> rawElts = new ArrayList<>();

    // this is a simple sequence within the parent;
    //  e.g., HI02 would have an index = 1;
    @JsonIgnore
    private int index;

    /**
     * Running number handed out by EdiParsingResults; a parent takes its number before its
     * children are built, so it is lower than theirs. It stays 0 when no parsing results are
     * given, and isParentOf compares segments by it.
     */
    @JsonIgnore
    private int indexWithinTran;

    @JsonIgnore
    private EdiEntity entity;

    //   contains info about all of the owners of this seg;
    @JsonIgnore
    private OwnerIdHolder ownerIdHolder = new OwnerIdHolder();

    /**
     * Only sets the back-reference; it neither adds this to the parent's childSegs nor updates
     * parentObjId.
     */
    public void parentSeg(EdiSeg parentSeg) {
        this.parentSeg = parentSeg;
    }

    public EdiSeg index(int index) {
        this.index = index;
        return this;
    }

    public boolean isClaim() {
        return type == SegmentType.CLM;
    }

    public boolean isLoop() {
        return type == SegmentType.LOOP;
    }

    public String id() {
        // The parent's id is appended, and that id already carries its own ancestors. For HI
        // index 2 under CLM index 0, both in loop 2300, the id is "2300_HI_2-2300_CLM_0".
        StringBuilder id = new StringBuilder(loop + "_" + typeAsString() + "_" + index);
        if (parentSeg != null) {
            id.append("-").append(parentSeg.id());
        }
        return id.toString();
    }

    /**
     * When no elements were populated, returns a new EltSet built for this segment that is not
     * stored, so changes made to it are lost.
     */
    public EltSet eltSet() {
        if (eltSet == null) {
            return new EltSet(this);
        }
        return eltSet;
    }

    /**
     * Shallow copy: eltSet, rawElts and entity are shared with the source, while parentSeg,
     * childSegs, separators, isArray, isLoopParent, ownerIdHolder and codeEntityConsumer are not
     * copied.
     */
    public EdiSeg(final EdiSeg otherEdiSeg) {
        this.entity = otherEdiSeg.entity;
        this.eltSet = otherEdiSeg.eltSet;
        this.index = otherEdiSeg.index;
        this.indexWithinTran = otherEdiSeg.indexWithinTran;
        this.loop = otherEdiSeg.loop;
        this.name = otherEdiSeg.name;
        this.objId = otherEdiSeg.objId;
        this.rawElts = otherEdiSeg.rawElts;
        this.stringType = otherEdiSeg.stringType;
        this.type = otherEdiSeg.type;
        this.isParent = otherEdiSeg.isParent;
        this.parentObjId = otherEdiSeg.parentObjId;
    }

    /**
     * Drops entity and elements but clones the whole parent chain, so id() on the copy still
     * yields the same ancestor path; children are not copied.
     */
    public static EdiSeg cloneKeySegInfo(final EdiSeg otherEdiSeg) {
        final EdiSeg seg = new EdiSeg(otherEdiSeg);
        seg.entity(null);
        seg.eltSet = null;
        if (otherEdiSeg.parentSeg != null) {
            seg.parentSeg = cloneKeySegInfo(otherEdiSeg.parentSeg);
        }
        return seg;
    }

    public EdiSeg(EdiSegment legacySegment) {
        this(legacySegment, null, false, null);
    }

    public EdiSeg(EdiSegment legacySegment, boolean createLoopHierarchy, EdiParsingResults ediParsingResults) {
        this(legacySegment, null, createLoopHierarchy, ediParsingResults);
    }

    /**
     * The running number is taken before the children are built, but mapEntities and createOwner
     * run after populateFromLegacySegment, so every descendant is mapped before its parent.
     */
    public EdiSeg(EdiSegment legacySeg, EdiSeg parentSeg, boolean createLoopHierarchy, EdiParsingResults ediParsingResults) {
        objId = ObjectId.get();
        isLoopParent = legacySeg.isLoopParent();
        if (parentSeg != null) {
            parentObjId = parentSeg.objId;
        }
        if (ediParsingResults != null) {
            indexWithinTran = ediParsingResults.getCurrentIndexAndIncrement();
        }
        populateFromLegacySegment(legacySeg, parentSeg, createLoopHierarchy, ediParsingResults);
        if (ediParsingResults != null) {
            ediParsingResults.mapEntities(this);
            ownerIdHolder = ediParsingResults.createOwner();
        }
    }

    public EdiSeg(String loop, SegmentType type, String name) {
        this.loop = loop;
        this.type = type;
        this.name = NameUtils.cleanName(name);
        this.objId = ObjectId.get();
    }

    /**
     * Unlike the three-argument constructor, this one stores the name without cleaning it and
     * derives type from the tag.
     */
    public EdiSeg(String segTypeStr, String name) {
        stringType = segTypeStr;
        this.name = name;
        type = SegmentType.fromTag(segTypeStr);
        this.objId = ObjectId.get();
    }

    public EdiSeg name(String name) {
        this.name = NameUtils.cleanName(name);
        return this;
    }

    /**
     * Does not set the child's parentSeg; callers that need the back-reference set it separately.
     */
    public void addChild(EdiSeg seg) {
        childSegs.add(seg);
        seg.index = (childSegs.size() - 1);
    }

    /**
     * Depth-first and pre-order; this segment itself is never included, and calling it with no
     * types returns an empty list.
     */
    public List<EdiSeg> findChildSegs(SegmentType... segTypes) {
        List<EdiSeg> foundSegs = new ArrayList<>();
        for (EdiSeg child : childSegs) {
            if (child.isInType(segTypes)) {
                foundSegs.add(child);
            }
            List<EdiSeg> matchedChildren = child.findChildSegs(segTypes);
            foundSegs.addAll(matchedChildren);
        }
        return foundSegs;
    }

    public boolean isInType(SegmentType... segTypes) {
        for (SegmentType st : segTypes) {
            if (st == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive; a null loop matches only a null loop name.
     */
    public boolean isInLoop(String... loopNames) {
        for (String loopName : loopNames) {
            if (StringUtils.equalsIgnoreCase(loop, loopName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on indexWithinTran rather than identity. Segments built without parsing results all
     * keep 0, so here they look like children of any such segment.
     */
    public boolean isParentOf(EdiSeg seg) {
        return (seg.parentSeg() != null) && (seg.parentSeg().indexWithinTran == indexWithinTran);
    }

    public boolean isSameLoopOf(EdiSeg seg) {
        return StringUtils.equalsIgnoreCase(loop, seg.loop);
    }

    /**
     * Walks up from descSeg itself: if A is the parent of B and B is the parent of C, then
     * A.isAncestorOf(C) succeeds when the walk reaches B.
     */
    public boolean isAncestorOf(EdiSeg descSeg) {
        for (EdiSeg curSeg = descSeg; curSeg != null; curSeg = curSeg.parentSeg()) {
            if (isParentOf(curSeg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each side's loop key is its own number when the other segment is its child, otherwise its
     * parent's number. The different defaults, -1 and -1000, keep two parentless segments from
     * matching.
     */
    private boolean isSameLoop(EdiSeg seg) {
        int theirsLoopInd = -1;
        int myLoopInd = -1000;
        if (seg.parentSeg == this) {
            myLoopInd = indexWithinTran;
        } else if (parentSeg != null) {
            myLoopInd = parentSeg.indexWithinTran;
        }
        if (parentSeg == seg) {
            theirsLoopInd = seg.indexWithinTran;
        } else if (seg.parentSeg != null) {
            theirsLoopInd = seg.parentSeg.indexWithinTran;
        }
        return myLoopInd == theirsLoopInd;
    }

    /**
     * Reads the field directly instead of going through eltSet(), so it needs populated elements.
     */
    public Object eltVal(String name) {
        return eltSet.eltVal(name);
    }

    /**
     * One factory shared by all segments; it receives the parsing results so it can link entities
     * across the transaction.
     */
    static final EdiEntFactory entityFactory = new EdiEntFactory();

    private void populateFromLegacySegment(EdiSegment legacySegment, EdiSeg parentSeg,
                                           boolean buildLoopHierarchy,
                                           EdiParsingResults ediParsingResults) {

        this.loop = StringUtils.stripToNull(legacySegment.loop());
        this.type = legacySegment.type();
        this.stringType = legacySegment.tag();
        this.parentSeg = parentSeg;
        this.isArray = legacySegment.isArray();
        this.ediSeparators = legacySegment.ediSeparators();
        this.name(NameUtils.cleanSegmentName(legacySegment.name()));

        List<String> legacyRawElts = legacySegment.rawElts();
        // throw away legacy rawElts that contain the segment id
        if (!legacyRawElts.isEmpty() &&
                StringUtils.equalsIgnoreCase(legacySegment.tag(), legacyRawElts.get(0))) {
            // The subList is only a view, and addAll copies it into this segment's own list. For
            // example, tag HI with raw elements [HI, ABK:I10] keeps [ABK:I10].
            legacyRawElts = legacyRawElts.subList(1, legacyRawElts.size());
        }
        rawElts.addAll(legacyRawElts);
        populateElements(legacySegment);

        // Only the local parameter is reassigned: a root keeps a null parentSeg field, while the
        // check below then looks at the root's own type.
        if (parentSeg == null) {
            parentSeg = this; // yes, set the parent to SELF
        } else {
            parentSeg.addChild(this);
        }

        // The entity is created after elements and parent linkage exist but before any child
        // segment is built.
        entity = entityFactory.entityForSeg(this, ediParsingResults);

        if (!legacySegment.segments().isEmpty()) {
            if (buildLoopHierarchy) {
                EdiSeg parentSegmentForChildren = this;
                // When the parent, or for a root this segment, is a LOOP node, the children attach
                // to that node and become siblings of this segment instead of its children.
                if (parentSeg.type() == SegmentType.LOOP) {
                    parentSegmentForChildren = parentSeg;
                }
                groupSegmentsByLoops(parentSegmentForChildren, legacySegment.segments(), ediParsingResults);
            } else {
                // Flat mode hangs every legacy child directly under this segment, recursively.
                for (EdiSegment legacySeg : legacySegment.segments()) {
                    new EdiSeg(legacySeg, this, false, ediParsingResults);
                }
            }
        }
    }

    // a segment that starts a new loop becomes the parent of the following segments of that loop
    private void groupSegmentsByLoops(final EdiSeg masterParentSeg, final List<EdiSegment> legacySegments, EdiParsingResults ediParsingResults) {
        // Example with master loop 2300 and segments CLM(2300), HI(2300), NM1(2310B), N3(2310B):
        // CLM and HI go under the master; NM1 is flagged as a loop parent on the legacy segment
        // itself and also goes under the master; N3 goes under NM1. Loop names are compared
        // case-sensitively here, and each new parent groups its own legacy children again.
        String curLoop = masterParentSeg.loop;
        EdiSeg curParent = masterParentSeg;
        for (EdiSegment legacySeg : legacySegments) {
            if (legacySeg.isLoopParent()) {
                curParent = new EdiSeg(legacySeg, masterParentSeg, true, ediParsingResults);
            } else if (!StringUtils.equals(curLoop, legacySeg.loop())) {
                legacySeg.isLoopParent(true);
                curParent = new EdiSeg(legacySeg, masterParentSeg, true, ediParsingResults);
            } else {
                new EdiSeg(legacySeg, curParent, true, ediParsingResults);
            }
            curLoop = legacySeg.loop();
        }
    }

    private void populateElements(EdiSegment legacySegment) {
        eltSet = EltSet.fromLegacySegment(this, legacySegment);
    }

    /**
     * The enum name wins over the raw tag whenever a type is known.
     */
    public String typeAsString() {
        if (type != null) {
            return type.name();
        }
        return stringType;
    }

    public String loopTypeName() {
        // StringUtils.joinWith renders null parts as empty strings, so a missing loop leaves an
        // empty slot before the first separator.
        return StringUtils.joinWith(" - ", loop, typeAsString(), NameUtils.capitalize(name));
    }

    public String rawString() {
        EdiSeparators seps = getEdiSeparatorsForRendering();
        return StringUtils.join(rawElts, seps.elementSeparator());
    }

    /**
     * Fixed-width segments are joined with no separator; the segment terminator is always
     * appended.
     */
    public String rawStringWithSegID() {
        EdiSeparators seps = getEdiSeparatorsForRendering();
        ArrayList<String> toJoin = new ArrayList<>();
        toJoin.add(typeAsString());
        toJoin.addAll(rawElts);
        String eltSep = seps.elementSeparator();
        if (isFixedWidth()) {
            eltSep = "";
        }
        return StringUtils.join(toJoin, eltSep) + seps.segmentTerminatorToRender();
    }

    /**
     * Decided by the first element only; it goes through eltSet(), so a segment without elements
     * reports false.
     */
    public boolean isFixedWidth() {
        Elt elt = eltSet().eltByIndex(0);
        if (elt != null) {
            return elt.isFixedWidth();
        }
        return false;
    }

    public EdiSeparators getEdiSeparatorsForRendering() {
        EdiSeparators seps = ediSeparators;
        if (seps == null) {
            seps = EdiSeparators.DEFAULT_EDI_SEPARATORS;
        }
        return seps;
    }

    public String friendlyName() {
        return NameUtils.capitalize(name);
    }

    public boolean isUnknown() {
        return StringUtils.isBlank(name);
    }

    public boolean containsQualifier(EdiQualifier qualifier) {
        return containsQualifier(eltSet, qualifier);
    }

    /**
     * Recurses into elements that hold nested element sets; a null set gives false.
     */
    private boolean containsQualifier(EltSet eltSet, EdiQualifier qualifier) {
        if (eltSet != null) {
            for (Elt elt : eltSet.elts()) {
                if ((elt.dataType() == DataType.QUALIFIER) && elt.qualifier().equals(qualifier)) {
                    return true;
                } else if (elt.dataType() == DataType.ELT_SET && containsQualifier(elt.eltSet(), qualifier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps descending into the last child that has children of its own and returns the deepest
     * one reached, or this segment when no child has children.
     */
    private EdiSeg findLeafParent() {
        EdiSeg leafParent = this;
        while (true) {
            EdiSeg curLeafParent = findLastParent(leafParent);
            if (curLeafParent == null) {
                return leafParent;
            }
            leafParent = curLeafParent;
        }
    }

    private EdiSeg findLastParent(EdiSeg parentSeg) {
        List<EdiSeg> segs = parentSeg.childSegs;
        EdiSeg lastParent = null;
        for (EdiSeg seg : segs) {
            if (!seg.childSegs.isEmpty()) {
                lastParent = seg;
            }
        }
        return lastParent;
    }

    public Elt eltByName(String name) {
        return eltSet.eltByName(name);
    }

    public Elt eltByPosition(int position) {
        return eltSet.eltByPosition(position);
    }

    /**
     * Both formatted renderings use the shared renderer, which prints tags rather than friendly
     * names and groups by loop.
     */
    public String toFormattedString() {
        return ediTextRenderer.renderSegAsString(this, 0);
    }

    public String toFormattedStringWithChildren() {
        return ediTextRenderer.render(this);
    }

    public static String toFormattedStringWithChildren(List<EdiSeg> segs) {
        return ediTextRenderer.render(segs);
    }

    final static EdiTextRenderer ediTextRenderer = new EdiTextRenderer().
            useFriendlyNames(false).
            buildLoopHierarchy(true);

    /**
     * Set only through its setter and not carried over by the copy constructor.
     */
    private Consumer<CodeEntity> codeEntityConsumer;

    public ObjectId objId() {
        return objId;
    }

    public ObjectId parentObjId() {
        return parentObjId;
    }

    public boolean isParent() {
        return isParent;
    }

    public String name() {
        return name;
    }

    public String loop() {
        return loop;
    }

    public SegmentType type() {
        return type;
    }

    public String stringType() {
        return stringType;
    }

    /**
     * Returns the live list, so changes made to it bypass the indexing done by addChild.
     */
    public List<EdiSeg> childSegs() {
        return childSegs;
    }

    public EdiSeg parentSeg() {
        return parentSeg;
    }

    public EdiSeparators ediSeparators() {
        return ediSeparators;
    }

    public boolean isArray() {
        return isArray;
    }

    public boolean isLoopParent() {
        return isLoopParent;
    }

    public List<String> rawElts() {
        return rawElts;
    }

    public int index() {
        return index;
    }

    public int indexWithinTran() {
        return indexWithinTran;
    }

    public EdiEntity entity() {
        return entity;
    }

    public OwnerIdHolder ownerIdHolder() {
        return ownerIdHolder;
    }

    public Consumer<CodeEntity> codeEntityConsumer() {
        return codeEntityConsumer;
    }

    @Override
    public String toString() {
        // Calls eltSet(), which may build a throwaway EltSet for the output.
        return "EdiSeg(objId=" + objId() + ", parentObjId=" + parentObjId() + ", isParent=" + isParent() + ", name="
                + name() + ", loop=" + loop() + ", type=" + type() + ", eltSet=" + eltSet() + ", isArray=" + isArray()
                + ", isLoopParent=" + isLoopParent() + ", index=" + index() + ", indexWithinTran=" + indexWithinTran()
                + ", entity=" + entity() + ", ownerIdHolder=" + ownerIdHolder() + ", codeEntityConsumer="
                + codeEntityConsumer() + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EdiSeg other)) {
            return false;
        }
        // The canEqual check lets a subclass refuse equality with plain EdiSeg instances.
        if (!other.canEqual(this)) {
            return false;
        }
        Object thisObjId = objId();
        Object otherObjId = other.objId();
        if (thisObjId == null ? otherObjId != null : !thisObjId.equals(otherObjId)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof EdiSeg;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object objIdValue = objId();
        // With a non-null objId the result is 59 + objId.hashCode(); a null objId gives 59 + 43 =
        // 102.
        result = result * PRIME + (objIdValue == null ? 43 : objIdValue.hashCode());
        return result;
    }

    public EdiSeg objId(ObjectId objId) {
        this.objId = objId;
        return this;
    }

    public EdiSeg parentObjId(ObjectId parentObjId) {
        this.parentObjId = parentObjId;
        return this;
    }

    public EdiSeg isParent(boolean isParent) {
        this.isParent = isParent;
        return this;
    }

    public EdiSeg loop(String loop) {
        this.loop = loop;
        return this;
    }

    public EdiSeg eltSet(EltSet eltSet) {
        this.eltSet = eltSet;
        return this;
    }

    public EdiSeg childSegs(List<EdiSeg> childSegs) {
        // Replaces the list without reindexing the children or setting their parentSeg.
        this.childSegs = childSegs;
        return this;
    }

    public EdiSeg ediSeparators(EdiSeparators ediSeparators) {
        this.ediSeparators = ediSeparators;
        return this;
    }

    public EdiSeg isLoopParent(boolean isLoopParent) {
        this.isLoopParent = isLoopParent;
        return this;
    }

    @JsonIgnore
    public EdiSeg indexWithinTran(int indexWithinTran) {
        this.indexWithinTran = indexWithinTran;
        return this;
    }

    @JsonIgnore
    public EdiSeg entity(EdiEntity entity) {
        this.entity = entity;
        return this;
    }

    @JsonIgnore
    public EdiSeg ownerIdHolder(OwnerIdHolder ownerIdHolder) {
        this.ownerIdHolder = ownerIdHolder;
        return this;
    }

    public EdiSeg codeEntityConsumer(Consumer<CodeEntity> codeEntityConsumer) {
        this.codeEntityConsumer = codeEntityConsumer;
        return this;
    }

}
