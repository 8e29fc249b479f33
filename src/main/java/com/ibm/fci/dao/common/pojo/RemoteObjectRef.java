package com.ibm.fci.dao.common.pojo;

import com.ibm.fci.ObjectType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for RemoteObjectRef complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RemoteObjectRef">
 *   &lt;complexContent>
 *     &lt;extension base="{http://com.ibm.fci.CFCommonTypes/CFCommonTypes}ObjectRef">
 *       &lt;attribute name="remoteSystem" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="remoteKey" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoteObjectRef")
public class RemoteObjectRef extends ObjectRef {
	/**
	 * Both remote fields are XML attributes, not elements. When null, JAXB leaves them out of the
	 * output.
	 */
	@XmlAttribute(name = "remoteSystem")
	protected String remoteSystem;
	@XmlAttribute(name = "remoteKey")
	protected String remoteKey;
	
	public RemoteObjectRef() {
		super();
	}

	/**
	 * The remote fields stay null until their setters are called.
	 */
	public RemoteObjectRef(Long objId, ObjectType objType) {
		super(objId, objType);
	}
	
	/**
	 * Only the object id and type are copied from ref; remoteSystem and remoteKey start null. A
	 * null ref gives an empty reference instead of an exception.
	 */
	public RemoteObjectRef(ObjectRef ref) {
		super();
		if (ref != null){
			setObjectID(ref.getObjectID());
			setObjectType(ref.getObjectType());
		}
	}

	/**
	 * Gets the value of the remoteSystem property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRemoteSystem() {
		return remoteSystem;
	}

	/**
	 * Sets the value of the remoteSystem property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRemoteSystem(String value) {
		this.remoteSystem = value;
	}

	/**
	 * Gets the value of the remoteKey property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRemoteKey() {
		return remoteKey;
	}

	/**
	 * Sets the value of the remoteKey property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRemoteKey(String value) {
		this.remoteKey = value;
	}

}
