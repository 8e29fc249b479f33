/*
 * Builds a new Party from an Organization source object and returns it. Key, system name, type,
 * registered number, addresses and properties are set directly, the party is flagged as not an
 * individual, and the tax id goes into a nested organization record. The trading name, phones and
 * emails go through inherited helpers, each with a kind tag. Role lists are not resolved here;
 * they are passed to addDeferred, which receives the caller's deferredRefs map along with a
 * reference type.
 */
package com.ibm.fci.dao.transform;

import com.ibm.fci.CFException;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectRoleReference;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.pojo.Organization;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class OrganizationToPartyTransformer extends AbstractTransformer implements Transformer<Organization,Party>
{
    @Override
    public Party transform(Connection conn, Organization organization,
            Map<ObjectReferenceType, List<ObjectRoleReference>> deferredRefs) throws CFException
    { 
        Party party = new Party();
        
        party.setRemoteKey(organization.getRemoteKey());
        party.setRemoteSystemName(organization.getRemoteSystemName());
        party.setType(organization.getType());
        party.setRegisteredNumber(organization.getRegisteredNumber());
        // The Names container is created first so that addName receives a non-null container to
        // add the trading name to.
        party.setNames(new Names());
        addName(party.getNames(), organization.getTradingName(), "tradingname");
        party.setAddresses(organization.getAddresses());
        // PersonToPartyTransformer sets this to true and fills individual data instead, so this
        // flag is what separates the two kinds of party.
        party.setIndividual(false);
        // The name is fully qualified because the imported Organization is the source type, and
        // the two classes share a simple name.
        party.setOrganization(new com.ibm.fci.dao.party.pojo.Organization());
        party.getOrganization().setTaxId(organization.getTaxIdentificationID());
        // Each of the five phone slots and three email slots is passed on, whatever its value,
        // with the tag naming its contact kind.
        addContact(party, organization.getPhone1(), "phone");
        addContact(party, organization.getPhone2(), "phone");
        addContact(party, organization.getPhone3(), "phone");
        addContact(party, organization.getPhone4(), "phone");
        addContact(party, organization.getPhone5(), "phone");
        addContact(party, organization.getEmail1(), "email");
        addContact(party, organization.getEmail2(), "email");
        addContact(party, organization.getEmail3(), "email");
        party.setProperties(organization.getProperties());  // Properties will be migrated too
        
        // Each role list is paired with the reference type it belongs under, for example account
        // roles with PARTY_TO_ACCOUNT. The conn parameter is not used in this method.
        addDeferred(deferredRefs, organization.getAccountRoles(), ObjectReferenceType.PARTY_TO_ACCOUNT);
        addDeferred(deferredRefs, organization.getEventRoles(), ObjectReferenceType.PARTY_TO_EVENT);
        addDeferred(deferredRefs, organization.getTransactionRoles(), ObjectReferenceType.PARTY_TO_TXN);
        addDeferred(deferredRefs, organization.getPartyRoles(), ObjectReferenceType.PARTY_TO_PARTY);
        addDeferred(deferredRefs, organization.getPhysicalObjectRoles(), ObjectReferenceType.PARTY_TO_PHYSOBJ);

        return party;
    }
}
