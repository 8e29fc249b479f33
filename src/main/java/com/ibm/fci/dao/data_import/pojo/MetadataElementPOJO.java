/*
 * Models one node in a tree of metadata elements, such as a table and its columns, that Jackson
 * serialises and that is compared and searched recursively through its children. Elements with the
 * "dbtable" or "dbcodetable" stereotype build their key lists from the children's stereotypes and
 * focal elements on first request and cache them. setChildren and setFocal_element clear those
 * caches. Most setters also raise a dirty flag, which callers read with isDirty and clear with
 * notDirty. The parent is held as an object reference but written to JSON only as its id, and
 * static sets classify data type stereotypes.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ibm.fci.common.util.EqualAbstractHelper;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class MetadataElementPOJO extends EqualAbstractHelper {
  public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of ExampleCo\n\nExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\nExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright ExampleCo 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExampleCo.\n\n";

  // Sets of data types, for convenience
  public static final HashSet<String> CHAR_TYPES =
      new HashSet<>(
          Arrays.asList(new String[] {"string", "char", "varchar", "nchar", "nvarchar"}));
  /**
   * Checked against the datatype stereotype by isNumericType; "bit" counts as numeric here.
   */
  public static final HashSet<String> NUMERIC_TYPES =
      new HashSet<>(
          Arrays.asList(new String[] {"bit", "int", "integer", "smallint", "bigint", "numeric"}));
  /**
   * Checked by isDecimalType, so floating and money types are kept apart from the whole-number set
   * above.
   */
  public static final HashSet<String> DECIMAL_TYPES =
      new HashSet<>(Arrays.asList(new String[] {"decimal", "float", "money", "smallmoney", "real"}));
  public static final HashSet<String> DATETIME_TYPES =
      new HashSet<>(
          Arrays.asList(new String[] {"timestamp", "datetime", "smalldatetime", "date", "time"}));
  /**
   * Holds every CHAR_TYPES entry plus four large-object types, so any char type also tests as
   * nonscalar.
   */
  public static final HashSet<String> NONSCALAR_TYPES =
      new HashSet<>(
          Arrays.asList(
              new String[] {
                "string",
                "char",
                "varchar",
                "nchar",
                "nvarchar",
                "ntext",
                "image",
                "blob",
                "clob"
              }));

  private Long metadata_element_id = null;
  /**
   * Kept as a reference for walking up the tree; JSON sees only its id, through
   * getParent_element_id.
   */
  private MetadataElementPOJO parent_element = null;
  private String name = null;
  private String qualified_identifier = null;
  private GenericTypePOJO metadata_element_datatype = null;
  private Long system_id = null;
  private Integer sequence_band = null;
  private Integer sequence = null;
  private boolean read_only = false; // with false, data items can be changed, a true means the data can not be
                                     // changed

  private MetadataElementPOJO focal_element = null;
  /**
   * Its stereotype, such as "dbtable", "dbpkey" or "dbcolumn", decides how key lists and derived
   * names are built, so those methods need it to be set.
   */
  private GenericTypePOJO metadata_element_type = null;
  /**
   * Replaced by a new empty list when setChildren gets null, so the loops over it do not meet null
   * in that case.
   */
  private Collection<MetadataElementPOJO> children = new ArrayList<MetadataElementPOJO>();

  // Cardinality and scale values
  private Short min_cardinality = null;
  private Long max_cardinality = null;
  private Short scale = null;

  /**
   * Raised by most setters and copied by cloneButStripChildren; it is not part of JSON because
   * isDirty is ignored.
   */
  private boolean bDirty = false;
  private Long prominence;

  private String groupName; // can be null
  private String stereotype;
  private boolean indexed = false;
  
  public String enumTable;
  private String enforce_unique;

  // Denotes which column to search
  private String searchFlag = null;

  // Redaction pattern and replacement
  private String redactRegex;
  private String redactReplacement;

  /*
   * Note: Clone of POJO without children. The dirty flag is copied from the source element
   */
  @JsonIgnore
  public static MetadataElementPOJO cloneButStripChildren(MetadataElementPOJO mepIn) {
    // Copies field by field, so the parent, focal element and type objects are shared with the
    // source rather than duplicated. The key caches stay null, so the clone rebuilds them from its
    // own empty child list and gets empty lists for a table.
    MetadataElementPOJO mepOut = new MetadataElementPOJO();
    mepOut.metadata_element_id = mepIn.metadata_element_id;
    mepOut.parent_element = mepIn.parent_element;
    mepOut.name = mepIn.name;
    mepOut.qualified_identifier = mepIn.qualified_identifier;
    mepOut.metadata_element_datatype = mepIn.metadata_element_datatype;
    mepOut.system_id = mepIn.system_id;
    mepOut.sequence_band = mepIn.sequence_band;
    mepOut.sequence = mepIn.sequence;
    mepOut.read_only = mepIn.read_only;
    mepOut.focal_element = mepIn.focal_element;
    mepOut.metadata_element_type = mepIn.metadata_element_type;
    mepOut.min_cardinality = mepIn.min_cardinality;
    mepOut.max_cardinality = mepIn.max_cardinality;
    mepOut.scale = mepIn.scale;
    mepOut.bDirty = mepIn.bDirty;
    mepOut.prominence = mepIn.prominence;
    mepOut.groupName = mepIn.groupName;
    mepOut.stereotype = mepIn.stereotype;
    mepOut.indexed = mepIn.indexed;
    mepOut.enumTable = mepIn.enumTable;
    mepOut.enforce_unique = mepIn.enforce_unique;
    mepOut.searchFlag = mepIn.searchFlag;
    mepOut.redactRegex = mepIn.redactRegex;
    mepOut.redactReplacement = mepIn.redactReplacement;
    // Children are not cloned, just an empty list
    mepOut.children = new ArrayList<MetadataElementPOJO>();

    return mepOut;
  }

  // Cached list of pkey, fkey and generated key elements, not part of JSON.
  private ArrayList<MetadataElementPOJO> pkElements = null;
  private ArrayList<MetadataElementPOJO> fkElements = null;
  /**
   * pkElements and genElements stay null for non-table elements, so their getters rescan on every
   * call, while fkElements is always set to a list and so is built only once.
   */
  private ArrayList<MetadataElementPOJO> genElements = null;

  @Override
  public String toString() {
    // Output has the form [MetadataElement: qi=<qualified id>,id=<id>,type=<type id>], with "null"
    // printed when the type is absent.
    StringBuffer sb = new StringBuffer(200);

    sb.append("[MetadataElement: qi=").append(qualified_identifier);
    sb.append(",id=").append(metadata_element_id);
    sb.append(",type=")
        .append((metadata_element_type == null) ? "null" : metadata_element_type.getId())
        .append(']');

    return sb.toString();
  }

  @JsonIgnore
  public boolean isDirty() {
    return bDirty;
  }

  public void setDirty() {
    bDirty = true;
  }

  public void notDirty() {
    bDirty = false;
  }

  @JsonIgnore
  public ArrayList<MetadataElementPOJO> getForeignKeys() {
    // The list is built once and reused until setChildren, or setFocal_element on a child, resets
    // it; changes made through the collection from getChildren do not reset it.
    if (fkElements == null) gatherForeignKeys();
    return fkElements;
  }

  public ArrayList<MetadataElementPOJO> getForeignKeys(MetadataElementPOJO primaryTable) {
    ArrayList<MetadataElementPOJO> list = new ArrayList<>();
    for (MetadataElementPOJO srcColumn : getForeignKeys()) {
      // Keeps only the columns whose focal element's parent equals primaryTable under the
      // inherited eq helper.
      if (eq(primaryTable, srcColumn.getFocal_element().getParent_element())) list.add(srcColumn);
    }
    return list;
  }

  private void gatherForeignKeys() {
    // Assigned before the stereotype test, so a non-table element caches an empty list rather than
    // null.
    fkElements = new ArrayList<MetadataElementPOJO>();

    // If this is a table...
    if (getMetadata_element_type().getStereotype().equals("dbtable".intern())
        || getMetadata_element_type().getStereotype().equals("dbcodetable".intern())) {
      // Then look through all its children
      for (MetadataElementPOJO element : children) {
        // And return whatever it has a focal element to
        if (element.getFocal_element() != null) {
          // Any child with a focal element is counted here, whatever its own stereotype.
          fkElements.add(element);
        }
      }
    }

    return;
  }

  @JsonIgnore
  public ArrayList<MetadataElementPOJO> getPrimaryKeys() {
    if (pkElements == null) gatherPrimaryKeys();
    return pkElements;
  }

  @JsonIgnore
  private void gatherPrimaryKeys() {
    // If this is a table...
    if (getMetadata_element_type().getStereotype().equals("dbtable".intern())
        || getMetadata_element_type().getStereotype().equals("dbcodetable".intern())) {
      pkElements = new ArrayList<MetadataElementPOJO>();
      // Then look through all its children
      for (MetadataElementPOJO element : children) {
        // And collect the primary key columns
        if (element.metadata_element_type.getStereotype().equals("dbpkey".intern())) {
          pkElements.add(element);
        }
      }
    } else {
      // A non-table element gets null, so getPrimaryKeys returns null for it.
      pkElements = null;
    }

    return;
  }

  @JsonIgnore
  private void gatherGeneratedKeys() {
    // If this is a table...
    if (getMetadata_element_type().getStereotype().equals("dbtable".intern())
        || getMetadata_element_type().getStereotype().equals("dbcodetable".intern())) {
      genElements = new ArrayList<MetadataElementPOJO>();
      // Then look through all its children
      for (MetadataElementPOJO element : children) {
        // And collect generated columns and primary keys without a focal element
        if (element.metadata_element_type.getStereotype().equals("dbcolumn_generated".intern())
            || (element.metadata_element_type.getStereotype().equals("dbpkey".intern())
                && element.getFocal_element() == null)) {
          // For example, a "dbpkey" child with no focal element is included, a "dbpkey" child with
          // a focal element is left out, and a "dbcolumn_generated" child is included either way.
          genElements.add(element);
        }
      }
    } else {
      genElements = null;
    }

    return;
  }

  @JsonIgnore
  public ArrayList<MetadataElementPOJO> getGeneratedKeys() {
    if (genElements == null) gatherGeneratedKeys();
    return genElements;
  }

  @Override
  public int hashCode() {
    // Fields are combined with XOR, and each long is cut to its low 32 bits by the compound
    // assignment; for example, id 5 and system id 3 give 5 ^ 3 = 6. The parent contributes only
    // its id, because hashing the whole parent would come back down through its children to this
    // element. Each child's hash is folded in recursively.
    int h = 0;

    if (metadata_element_id != null) h ^= metadata_element_id.longValue();
    if (system_id != null) h ^= system_id.longValue();
    if (sequence_band != null) h ^= sequence_band.intValue();
    if (sequence != null) h ^= sequence.intValue();
    if (metadata_element_datatype != null) h ^= metadata_element_datatype.hashCode();
    if (focal_element != null) h ^= focal_element.hashCode();
    if (metadata_element_type != null) h ^= metadata_element_type.hashCode();
    if (qualified_identifier != null) h ^= qualified_identifier.hashCode();
    if (parent_element != null && parent_element.metadata_element_id != null)
      h ^= parent_element.metadata_element_id.longValue();

    for (MetadataElementPOJO child : children) {
      h ^= child.hashCode();
    }

    return h;
  }

  public boolean equalProperties(MetadataElementPOJO element) {
    // Compares content only: ids, system id, parent and children are ignored. Focal elements match
    // when they are the same object, or when both are set and have equal qualified identifiers.
    boolean result = element == this;

    if (!result) {
      result =
          eq(element.metadata_element_datatype, metadata_element_datatype)
              && eq(element.sequence_band, sequence_band)
              && eq(element.sequence, sequence)
              && eq(element.name, name)
              && eq(element.qualified_identifier, qualified_identifier)
              && eq(element.metadata_element_type, metadata_element_type)
              && ((element.focal_element == focal_element)
                  || ((element.focal_element != null)
                      && (focal_element != null)
                      && eq(
                          element.focal_element.getQualified_identifier(),
                          focal_element.getQualified_identifier())));
    }
    return result;
  }

  public boolean equals(MetadataElementPOJO element) {
    boolean result = element == this;

    if (!result) {
      // Unlike equalProperties, ids and system id count here and the focal element is compared
      // whole.
      result =
          eq(element.metadata_element_id, metadata_element_id)
              && eq(element.name, name)
              && eq(element.qualified_identifier, qualified_identifier)
              && eq(element.system_id, system_id)
              && eq(element.sequence_band, sequence_band)
              && eq(element.sequence, sequence)
              && eq(element.focal_element, focal_element)
              && eq(element.metadata_element_datatype, metadata_element_datatype)
              && eq(element.metadata_element_type, metadata_element_type);

      // The parent is matched by id only, as in hashCode, since comparing whole parents would loop
      // back through their children.
      result =
          result
              && ((element.parent_element == parent_element)
                  || ((element.parent_element != null)
                      && (parent_element != null)
                      && eq(
                          element.parent_element.metadata_element_id,
                          parent_element.metadata_element_id)));

      result = result && eq(element.children, children);
    }

    return result;
  }

  @Override
  public boolean equals(Object o) {
    // Routes to the typed overload; any object that is not a MetadataElementPOJO, null included,
    // gives false.
    if (o instanceof MetadataElementPOJO) {
      if (equals((MetadataElementPOJO) o)) {
        return true;
      }
    }

    return false;
  }

  public MetadataElementPOJO findElement(long metadata_element_id) {
    // Searches depth first, this element before its children, and returns the first match in child
    // order, or null when nothing in the subtree matches.
    if (eq(this.metadata_element_id, new Long(metadata_element_id))) {
      return this;
    }

    for (MetadataElementPOJO child : children) {
      MetadataElementPOJO element = child.findElement(metadata_element_id);

      if (element != null) {
        return element;
      }
    }

    return null;
  }

  public MetadataElementPOJO findElement(String qualifiedId) {
    // Same walk as the id search, matching on the qualified identifier instead.
    if (qualified_identifier.equals(qualifiedId)) {
      return this;
    }

    for (MetadataElementPOJO child : children) {
      MetadataElementPOJO element = child.findElement(qualifiedId);

      if (element != null) {
        return element;
      }
    }

    return null;
  }

  public void addToHashMap(HashMap<Long, MetadataElementPOJO> map) {
    // Each element of the subtree is stored under its own id, so a later element with the same id
    // replaces an earlier one.
    map.put(this.metadata_element_id, this);
    for (MetadataElementPOJO child : children) {
      child.addToHashMap(map);
    }
  }

  public MetadataElementPOJO findDirectChild(String qualified_identifier) {
    // Looks only one level down, unlike findElement.
    for (MetadataElementPOJO child : children) {
      if (child.getQualified_identifier().equals(qualified_identifier)) {
        return child;
      }
    }

    return null;
  }

  public Long getMetadata_element_id() {
    return metadata_element_id;
  }

  public void setMetadata_element_id(Long metadata_element_id) {
    this.metadata_element_id = metadata_element_id;
    // Marks the element as changed since the last notDirty call; the other dirty-marking setters
    // work the same way.
    this.bDirty = true;
  }

  @JsonIgnore
  public MetadataElementPOJO getParent_element() {
    return parent_element;
  }

  @JsonProperty("parent_element")
  public Long getParent_element_id() {
    return (parent_element != null) ? parent_element.getMetadata_element_id() : null;
  }

  public void setParent_element(MetadataElementPOJO parent_element) {
    this.parent_element = parent_element;
    this.bDirty = true;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    this.bDirty = true;
  }

  @JsonIgnore
  public boolean isName(String name) {
    return this.name.equals(name);
  }

  public String getQualified_identifier() {
    return qualified_identifier;
  }

  public void setQualified_identifier(String qualified_identifier) {
    this.qualified_identifier = qualified_identifier;
    this.bDirty = true;
  }

  public Long getSystem_id() {
    return system_id;
  }

  public void setSystem_id(Long system_id) {
    this.system_id = system_id;
    this.bDirty = true;
  }

  @JsonIgnore
  public String getFederationNickName() {
    if (metadata_element_type.getStereotype().equals("dbtable".intern())
        || metadata_element_type.getStereotype().equals("dbcodetable".intern())) {
      // Example: a "dbtable" with qualified identifier "sch.tbl" gives "NN_sch_tbl"; any other
      // stereotype gives null.
      return new StringBuilder("NN_").append(getQualified_identifier().replace('.', '_')).toString();
    } else return null;
  }

  @JsonIgnore
  public String getMQTName() {
    // Example: the table "sch.tbl" gives "MQT_sch_tbl", and a column "sch.tbl.col" gives
    // "MV_sch_tbl_col_TO_ID_MAP". Any element with a focal element also takes the "MV_" form, and
    // all others give null.
    String type = metadata_element_type.getStereotype();
    if (type.equals("dbtable".intern()) || type.equals("dbcodetable".intern()))
      return new StringBuilder("MQT_")
          .append(getQualified_identifier().replace('.', '_'))
          .toString();
    else if (type.equals("dbcolumn".intern())
        || type.equals("dbpkey".intern())
        || focal_element != null)
      return new StringBuilder("MV_")
          .append(getQualified_identifier().replace('.', '_'))
          .append("_TO_ID_MAP")
          .toString();
    else return null;
  }

  @JsonIgnore
  public boolean isFKeytoCodeTable() {
    // True only when the focal element's parent has the "dbcodetable" stereotype, so a focal
    // element used here must have its parent set.
    if (getFocal_element() != null
        && getFocal_element()
            .getParent_element()
            .getMetadata_element_type()
            .getStereotype()
            .equals("dbcodetable".intern())) return true;
    else return false;
  }

  public GenericTypePOJO getMetadata_element_type() {
    return metadata_element_type;
  }

  public void setMetadata_element_type(GenericTypePOJO metadata_element_type) {
    this.metadata_element_type = metadata_element_type;
    this.bDirty = true;
  }

  public GenericTypePOJO getMetadata_element_datatype() {
    return metadata_element_datatype;
  }

  public void setMetadata_element_datatype(GenericTypePOJO metadata_element_datatype) {
    this.metadata_element_datatype = metadata_element_datatype;
    this.bDirty = true;
  }

  public Collection<MetadataElementPOJO> getChildren() {
    return children;
  }

  @JsonIgnore
  public boolean hasChildren() {
    return !children.isEmpty();
  }

  @JsonIgnore
  public Collection<MetadataElementPOJO> returnJSONChildren() {
    // Returns null rather than an empty collection, so an element with no children can be treated
    // as having none.
    return children != null && !children.isEmpty() ? children : null;
  }

  public void setChildren(Collection<MetadataElementPOJO> children) {
    this.children = children;
    if (this.children == null) {
      this.children = new ArrayList<MetadataElementPOJO>();
    }
    // Resetting the three key caches makes the next getter rebuild them from the new children.
    pkElements = null;
    fkElements = null;
    genElements = null;
    this.bDirty = true;
  }

  public Integer getSequence_band() {
    return sequence_band;
  }

  public void setSequence_band(Integer sequence_band) {
    this.sequence_band = sequence_band;
    this.bDirty = true;
  }

  public Integer getSequence() {
    return sequence;
  }

  public void setSequence(Integer sequence) {
    this.sequence = sequence;
    this.bDirty = true;
  }

  @JsonProperty("prominence")
  public Long getProminence() {
    return prominence;
  }

  public void setProminence(Long prominence) {
    this.prominence = prominence;
    this.bDirty = true;
  }

  public MetadataElementPOJO getFocal_element() {
    return focal_element;
  }

  public void setFocal_element(MetadataElementPOJO focal_element) {
    this.focal_element = focal_element;
    // The parent's foreign and generated key lists depend on which children have focal elements,
    // so both are cleared; its primary key list does not and is kept.
    if (parent_element != null) {
      parent_element.fkElements = null;
      parent_element.genElements = null;
    }
    this.bDirty = true;
  }

  public Short getMin_cardinality() {
    return min_cardinality;
  }

  public void setMin_cardinality(Short minCardinality) {
    min_cardinality = minCardinality;
    bDirty = true;
  }

  public Long getMax_cardinality() {
    return max_cardinality;
  }

  public void setMax_cardinality(Long maxCardinality) {
    max_cardinality = maxCardinality;
    bDirty = true;
  }

  public Short getScale() {
    return scale;
  }

  public void setScale(Short scale) {
    this.scale = scale;
    bDirty = true;
  }

  @JsonIgnore
  public boolean isNumericType() {
    // Needs the datatype to be set; the static overloads below test a bare stereotype string
    // instead.
    return NUMERIC_TYPES.contains(getMetadata_element_datatype().getStereotype());
  }

  @JsonIgnore
  public boolean isDecimalType() {
    return DECIMAL_TYPES.contains(getMetadata_element_datatype().getStereotype());
  }

  @JsonIgnore
  public boolean isNonscalarType() {
    return NONSCALAR_TYPES.contains(getMetadata_element_datatype().getStereotype());
  }

  @JsonIgnore
  public static boolean isNumericType(String stereotype) {
    return NUMERIC_TYPES.contains(stereotype);
  }

  public static boolean isDecimalType(String stereotype) {
    return DECIMAL_TYPES.contains(stereotype);
  }

  public static boolean isNonscalarType(String stereotype) {
    return NONSCALAR_TYPES.contains(stereotype);
  }

  @JsonProperty("readonly")
  public boolean isRead_only() {
	return read_only;
  }

  /**
   * This setter and all setters below it leave the dirty flag unchanged.
   */
  public void setRead_only(boolean read_only) {
	this.read_only = read_only;
  }
  public String getGroupName() {
    return groupName;
  }

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  @JsonProperty("stereotype")
  public String getStereotype() {
    return stereotype;
  }

  public void setStereotype(String stereotype) {
    this.stereotype = stereotype;
  }

  
  @JsonProperty("indexed")
	public boolean isIndexed() {
      return indexed;
  }

  public void setIndexed(boolean indexed) {
      this.indexed = indexed;
  }
  

  @JsonProperty("enumTable")
  public String getEnumTable() {
      return enumTable;
  }

  @JsonProperty("enumTable")
  public void setEnumTable(String stereotypeTable) {
      this.enumTable = stereotypeTable;
  }
  
  @JsonProperty("enforce_unique")
  public String getEnforce_unique() {
    return enforce_unique;
  }
  
  @JsonProperty("enforce_unique")
  public void setEnforce_unique(String enforce_unique) {
    this.enforce_unique = enforce_unique;
  }
  @JsonProperty("searchFlag")
  public String getSearchFlag() {
    return searchFlag;
  }

  @JsonProperty("searchFlag")
  public void setSearchFlag(String searchFlag) {
    this.searchFlag = searchFlag;
  }

  
  /**
   * cloneButStripChildren uses this no-argument constructor, and Jackson can use it to create
   * instances.
   */
  public MetadataElementPOJO() {}

  
  
  @JsonProperty("redactRegex")
  public String getRedactRegex() {
    // Trimmed on read while the stored value keeps its spaces; for example, a stored " \d+ " is
    // returned as "\d+".
    return (redactRegex == null) ? null : redactRegex.trim();
  }

  @JsonProperty("redactRegex")
  public void setRedactRegex(String redactRegex) {
    this.redactRegex = redactRegex;
  }

  @JsonProperty("redactReplacement")
  public String getRedactReplacement() {
    // Trimmed on read in the same way as the redaction pattern.
    return (redactReplacement == null) ? null : redactReplacement.trim();
  }

  @JsonProperty("redactReplacement")
  public void setRedactReplacement(String redactReplacement) {
    this.redactReplacement = redactReplacement;
  }
  
}
