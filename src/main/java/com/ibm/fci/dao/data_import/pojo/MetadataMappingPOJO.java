/*
 * Represents a named mapping owned by a system id, whose mapping elements link source and
 * destination metadata element ids. Jackson writes the mapping id under "id" and the system id
 * under "source_id", passing both through custom id serialisers and deserialisers. The GetView
 * view marks the properties written when that view is active. hydrateWithMetaElements has each
 * element resolve its ids against the source and destination schema trees, and findMappingElement
 * lists the elements that touch a given element id.
 */
package com.ibm.fci.dao.data_import.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;
import com.ibm.fci.common.util.EqualAbstractHelper;

import java.util.ArrayList;
import java.util.Collection;

public class MetadataMappingPOJO extends EqualAbstractHelper {
  public static final String COPYRIGHT =
      "\n\nLicensed Materials - Property of ExampleCo\n\nExampleCo Financial Crimes Insight with Watson PID 5900-A0H\n\nExampleCo Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright ExampleCo 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExampleCo.\n\n";

  private Long mapping_id = null;
  private String name = null;
  private String description = null;
  private Long system_id = null;
  private boolean enabled = false;

  /**
   * Kept as an empty list when setElements gets null, so the loops and hashCode below never see
   * null.
   */
  private Collection<MappingElementPOJO> mapping_elements = new ArrayList<MappingElementPOJO>();

  public MetadataMappingPOJO() {}

  @JsonIgnore
  public boolean equals(MetadataMappingPOJO map) {
    // A null argument gives false; the id, name, description, system id, enabled flag and element
    // collection must all match under the inherited eq helper.
    if (map != null
        && eq(map.mapping_id, mapping_id)
        && eq(map.name, name)
        && eq(map.description, description)
        && eq(map.system_id, system_id)
        && eq(map.enabled, enabled)
        && eq(mapping_elements, map.mapping_elements)) return true;
    else return false;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof MetadataMappingPOJO) {
      if (equals((MetadataMappingPOJO) o)) {
        return true;
      }
    }

    return false;
  }

  @Override
  @JsonIgnore
  public int hashCode() {
    // Example: id 4, system id 1 and no description give 4 ^ 1 = 5, and enabled adds one to make
    // 6. XOR with an empty element list, whose List hash is 1, then gives 7.
    int h = 0;
    if (mapping_id != null) h ^= mapping_id.longValue();
    if (system_id != null) h ^= system_id.longValue();
    if (description != null) h ^= description.hashCode();
    if (enabled) h++;
    h ^= mapping_elements.hashCode();
    return h;
  }

  @JsonView(MappingJSONViews.GetView.class)
  @JsonProperty("id")
  @JsonSerialize(using = CFIdSerializer.class)
  public Long getMapping_id() {
    return mapping_id;
  }

  @JsonProperty("id")
  @JsonDeserialize(using = CFIdDeserializer.class)
  public void setMapping_id(Long mapping_id) {
    this.mapping_id = mapping_id;
  }

  @JsonView(MappingJSONViews.GetView.class)
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("name")
  public void setName(String name) {
    this.name = name;
  }

  @JsonView(MappingJSONViews.GetView.class)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @JsonProperty("description")
  public void setDescription(String description) {
    this.description = description;
  }

  @JsonView(MappingJSONViews.GetView.class)
  @JsonProperty("source_id")
  @JsonSerialize(using = CFIdSerializer.class)
  public Long getSystem_id() {
    return system_id;
  }

  @JsonProperty("source_id")
  @JsonDeserialize(using = CFIdDeserializer.class)
  public void setSystem_id(Long system_id) {
    this.system_id = system_id;
  }

  @JsonView(MappingJSONViews.GetView.class)
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @JsonView(MappingJSONViews.GetView.class)
  public Collection<MappingElementPOJO> getElements() {
    return mapping_elements;
  }

  public void setElements(Collection<MappingElementPOJO> mapping_elements) {
    if (mapping_elements == null) {
      this.mapping_elements = new ArrayList<MappingElementPOJO>();
    } else {
      this.mapping_elements = mapping_elements;
    }
  }

  @JsonIgnore
  public Collection<MappingElementPOJO> findMappingElement(Long metadata_element_id) {
    ArrayList<MappingElementPOJO> list = new ArrayList<MappingElementPOJO>();
    for (MappingElementPOJO element : mapping_elements) {
      // The else branch adds an element only once, even when both its source and its destination
      // id match.
      if (eq(element.getSrc_element_id(), metadata_element_id)) list.add(element);
      else if (eq(element.getDest_element_id(), metadata_element_id)) list.add(element);
    }
    return list;
  }

  @JsonIgnore
  public void hydrateWithMetaElements(
      Collection<MetadataElementPOJO> srcSchemas, Collection<MetadataElementPOJO> destSchemas) {
        // Each element resolves its own ids against both schema collections; the mapping only
        // passes them on.
        for (MappingElementPOJO element : mapping_elements) {
          element.hydrateWithMetaElement(srcSchemas, destSchemas);
        }
  }
}
