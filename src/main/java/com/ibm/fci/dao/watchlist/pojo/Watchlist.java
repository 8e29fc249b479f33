/*
 * Holds one watchlist record as a plain bean. JAXB binds it by field in the declared propOrder,
 * while Jackson reads and writes it through the accessors, with custom handling of the id on getId
 * and setId. Equality and hashing cover all six fields, so two separately built objects holding
 * the same values match.
 */
package com.ibm.fci.dao.watchlist.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ibm.fci.common.util.CFIdDeserializer;
import com.ibm.fci.common.util.CFIdSerializer;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Watchlist: one row of CFFACT.WATCHLIST. The stereotype is stored in the
 * IDENTIFIER column and is shared with the PARTY group of the same list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Watchlist", propOrder = { "id", "stereotype", "name", "description", "resource", "publicationTimestamp" })
@XmlRootElement(name = "Watchlist")
public class Watchlist {

    // The id is a Long, so an unset id stays null, and equals treats two null ids as equal.
    protected Long id;
    // required = true marks the element as required for JAXB binding only; setStereotype still
    // accepts null.
    @XmlElement(required = true)
    protected String stereotype;
    protected String name;
    protected String description;
    protected String resource;
    protected String publicationTimestamp;

    // The annotation is on the getter because JAXB's field access does not apply to Jackson, which
    // writes the id through CFIdSerializer.
    @JsonSerialize(using = CFIdSerializer.class)
    public Long getId() {
        return id;
    }

    // When Jackson reads JSON, the id goes through CFIdDeserializer before it is stored here.
    @JsonDeserialize(using = CFIdDeserializer.class)
    public void setId(Long value) {
        this.id = value;
    }

    public String getStereotype() {
        return stereotype;
    }

    public void setStereotype(String value) {
        this.stereotype = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String value) {
        this.resource = value;
    }

    public String getPublicationTimestamp() {
        return publicationTimestamp;
    }

    public void setPublicationTimestamp(String value) {
        this.publicationTimestamp = value;
    }

    // Lists read separately from the database compare equal when their rows are the same, so
    // WatchlistController can drop repeated matches with List.contains.
    @Override
    public int hashCode() {
        // Objects.hash accepts nulls, so any field may be unset. Keep this field list the same as
        // in equals, or equal objects could hash differently.
        return Objects.hash(id, stereotype, name, description, resource, publicationTimestamp);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The check uses getClass rather than instanceof, so an instance of a subclass never
        // equals a plain Watchlist.
        if (obj == null || getClass() != obj.getClass())
            return false;
        Watchlist other = (Watchlist) obj;
        return Objects.equals(id, other.id) && Objects.equals(stereotype, other.stereotype)
                && Objects.equals(name, other.name) && Objects.equals(description, other.description)
                && Objects.equals(resource, other.resource)
                && Objects.equals(publicationTimestamp, other.publicationTimestamp);
    }
}
