package com.ibm.fci.dao.watchlist.pojo;

import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.common.pojo.Properties;
import com.ibm.fci.dao.common.pojo.Stereotype;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for WatchlistItem.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WatchlistItem", propOrder = { "id", "focalObject", "watchlist", "disposition", "properties" })
@XmlRootElement(name = "WatchlistItem")
public class WatchlistItem {

    // JAXB binds these fields directly (FIELD access), not the getters and setters, and writes
    // them in propOrder sequence. A renamed field must also be renamed in propOrder, or building
    // the JAXB context fails.
    protected Long id;
    // The required flag marks the element as mandatory in a generated schema; the setters here
    // still accept null.
    @XmlElement(required = true)
    protected ObjectRef focalObject;
    @XmlElement(required = true)
    protected Watchlist watchlist;
    @XmlElement(required = true)
    protected Stereotype disposition;
    // Neither id nor properties is flagged required, so either may be absent from the XML.
    protected Properties properties;

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setId(Long value) {
        this.id = value;
    }

    /**
     * Gets the value of the focalObject property.
     * 
     * @return possible object is {@link ObjectRef }
     * 
     */
    public ObjectRef getFocalObject() {
        return focalObject;
    }

    /**
     * Sets the value of the focalObject property.
     * 
     * @param value
     *            allowed object is {@link ObjectRef }
     * 
     */
    public void setFocalObject(ObjectRef value) {
        this.focalObject = value;
    }

    /**
     * Gets the value of the watchlist property.
     * 
     * @return possible object is {@link Watchlist }
     * 
     */
    public Watchlist getWatchlist() {
        return watchlist;
    }

    /**
     * Sets the value of the watchlist property.
     * 
     * @param value
     *            allowed object is {@link Watchlist }
     * 
     */
    public void setWatchlist(Watchlist value) {
        this.watchlist = value;
    }

    /**
     * Gets the value of the disposition property.
     * 
     * @return possible object is {@link Stereotype }
     * 
     */
    public Stereotype getDisposition() {
        return disposition;
    }

    /**
     * Sets the value of the disposition property.
     * 
     * @param value
     *            allowed object is {@link Stereotype }
     * 
     */
    public void setDisposition(Stereotype value) {
        this.disposition = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return possible object is {@link Properties }
     * 
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *            allowed object is {@link Properties }
     * 
     */
    public void setProperties(Properties value) {
        this.properties = value;
    }

}
