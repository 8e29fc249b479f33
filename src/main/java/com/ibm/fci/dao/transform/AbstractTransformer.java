package com.ibm.fci.dao.transform;

import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.common.pojo.Contact;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectRoleReference;
import com.ibm.fci.dao.common.pojo.ObjectRoles;
import com.ibm.fci.dao.party.pojo.ContactPoint;
import com.ibm.fci.dao.party.pojo.ContactPoints;
import com.ibm.fci.dao.party.pojo.Name;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.party.pojo.Party;

import java.util.List;
import java.util.Map;

/**
 * Base class with helper methods that can be re-used by transformers.
 */
public class AbstractTransformer {
	/**
	 * Add name to the Names object
	 * @param names The <code>Names</code> object to add the name to
	 * @param nameText The text of the name 
	 * @param type The type of name
	 */
	
	protected void addName(Names names, String nameText, String type){
		// A null name text adds nothing and leaves names untouched. A null type is still stored
		// with a non-null text.
		if(nameText != null){
			final Name nameInfo = new Name();
			
			nameInfo.setPartyNameText(nameText);
			nameInfo.setPartyNameType(type);
			names.addName(nameInfo);
		}		
	}
	protected void addContact(final Party party, final Contact contactIn, final String type){
		
		// A contact with no value is skipped entirely, even when it has a type.
		if(null != contactIn && null != contactIn.getValue()){
			final ContactPoint contactInfo = new ContactPoint();

			contactInfo.setContactText(contactIn.getValue());
			// Fall back to the given type when the contact has none
			contactInfo.setContactType(!StringUtils.isBlank(contactIn.getType())?contactIn.getType():type);

			// The contact list is created on the first contact, so a party that never gets a
			// contact keeps a null list.
			if(party.getContacts() == null){
				party.setContacts(new ContactPoints());
			}
			party.getContacts().addContact(contactInfo);
		}	
	}
	
	/**
	 * Add the role references to the deferred map.
	 * @param awaitingAssociation The map to add this to
	 * @param objectRoles The object that contains all the roles references in question
	 * @param objectType The object type 
	 */
	protected  void addDeferred(Map<ObjectReferenceType,List<ObjectRoleReference>> awaitingAssociation, ObjectRoles objectRoles, ObjectReferenceType objectType) {
		// This replaces any list already stored under the same objectType rather than merging into
		// it.
		if(objectRoles != null && objectRoles.getObjectRoles() != null){
			awaitingAssociation.put(objectType, objectRoles.getObjectRoles());
		}	
	}
}
