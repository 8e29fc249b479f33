package com.ibm.fci.dao.transform;

import com.ibm.fci.CFException;
import com.ibm.fci.dao.common.pojo.ObjectReferenceType;
import com.ibm.fci.dao.common.pojo.ObjectRoleReference;
import com.ibm.fci.dao.party.pojo.Citizenships;
import com.ibm.fci.dao.party.pojo.Identification;
import com.ibm.fci.dao.party.pojo.Identifications;
import com.ibm.fci.dao.party.pojo.Individual;
import com.ibm.fci.dao.party.pojo.Names;
import com.ibm.fci.dao.party.pojo.Nationalities;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.pojo.Person;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Copies person fields onto a new individual Party. Role references go to deferredRefs rather than
 * being resolved here.
 */
public class PersonToPartyTransformer extends AbstractTransformer implements Transformer<Person,Party>
{
    @Override
    public Party transform(Connection conn, Person argObject,
            Map<ObjectReferenceType, List<ObjectRoleReference>> deferredRefs) throws CFException
    {
        Party party = new Party();
        
        party.setRemoteKey(argObject.getRemoteKey());
        party.setRemoteSystemName(argObject.getRemoteSystemName());
        party.setType(argObject.getType());
        party.setRegisteredNumber(argObject.getRegisteredNumber());
        // Names is always set. Parts are added in this order and nulls are skipped, so the list
        // holds only the parts that are present.
        party.setNames(new Names());
        addName(party.getNames(), argObject.getTitle(), "title");
        addName(party.getNames(), argObject.getFamilyName(), "family");
        addName(party.getNames(), argObject.getGivenName(), "givenname");
        addName(party.getNames(), argObject.getMiddleName(), "middle");
        addName(party.getNames(), argObject.getAlias(), "alias");
        addName(party.getNames(), argObject.getGeneration(), "generation");
        addName(party.getNames(), argObject.getMaidenName(), "maiden");
        addName(party.getNames(), argObject.getLegalName(), "legal");
        party.setAddresses(argObject.getAddresses());
        
        party.setIndividual(true);
        party.setIndividualData(new Individual());
        party.getIndividualData().setGender(argObject.getGender());
        party.getIndividualData().setBirthTimestamp(argObject.getBirthDate());
        party.getIndividualData().setDeathTimestamp(argObject.getDeathDate());
        party.getIndividualData().setMaritalStatus(argObject.getMaritalStatus());
        // Nationalities and citizenships are created only when a value exists. Absent data leaves
        // them null rather than empty, and each holds at most one entry.
        if (argObject.getNationality() != null)
        {
            party.getIndividualData().setNationalities(new Nationalities());
            party.getIndividualData().getNationalities().addNationality(argObject.getNationality());
        }
        if (argObject.getCitizenship() != null)
        {
            party.getIndividualData().setCitizenships(new Citizenships());
            party.getIndividualData().getCitizenships().addCitizenship(argObject.getCitizenship());
        }
        // The birth country is stored as the birthplace.
        party.getIndividualData().setBirthplace(argObject.getBirthCountry());
        // Each identification field of Person becomes its own Identification entry
        if (argObject.getDriverLicense() != null)
        {
            // The same lazy check is repeated in each block, so any combination of identifiers
            // works. With none present, identifications stays null.
            if (party.getIdentifications() == null)
                party.setIdentifications( new Identifications());
            Identification ident = new Identification();
            ident.setReferenceNumber(argObject.getDriverLicense());
            // Driver licences get a fixed type and keep their issuing state. The other two
            // identifiers take their type from the source, which may be null.
            ident.setType("driver_license");
            ident.setIssuingStateRegion(argObject.getDriverLicenseState());
            party.getIdentifications().addIdentification(ident);
        }
        if (argObject.getGovernmentProvidedIdentifier() != null)
        {
            if (party.getIdentifications() == null)
                party.setIdentifications( new Identifications());
            Identification ident = new Identification();
            ident.setReferenceNumber(argObject.getGovernmentProvidedIdentifier());
            ident.setType(argObject.getGovernmentProvidedType());
            party.getIdentifications().addIdentification(ident);
        }
        if (argObject.getProfessionalLicense() != null)
        {
            if (party.getIdentifications() == null)
                party.setIdentifications( new Identifications());
            Identification ident = new Identification();
            ident.setReferenceNumber(argObject.getProfessionalLicense());
            ident.setType(argObject.getProfessionalLicenseType());
            party.getIdentifications().addIdentification(ident);
        }
        
        addContact(party, argObject.getPhone1(), "phone");
        addContact(party, argObject.getPhone2(), "phone");
        addContact(party, argObject.getPhone3(), "phone");
        addContact(party, argObject.getPhone4(), "phone");
        addContact(party, argObject.getPhone5(), "phone");
        addContact(party, argObject.getEmail1(), "email");
        addContact(party, argObject.getEmail2(), "email");
        addContact(party, argObject.getEmail3(), "email");
        party.setProperties(argObject.getProperties());  // Properties will be migrated too
        
        // Same reference types as the organization transformer, each added once, so none
        // overwrites another.
        addDeferred(deferredRefs, argObject.getAccountRoles(), ObjectReferenceType.PARTY_TO_ACCOUNT);
        addDeferred(deferredRefs, argObject.getEventRoles(), ObjectReferenceType.PARTY_TO_EVENT);
        addDeferred(deferredRefs, argObject.getTransactionRoles(), ObjectReferenceType.PARTY_TO_TXN);
        addDeferred(deferredRefs, argObject.getPartyRoles(), ObjectReferenceType.PARTY_TO_PARTY);
        addDeferred(deferredRefs, argObject.getPhysicalObjectRoles(), ObjectReferenceType.PARTY_TO_PHYSOBJ);

        return party;
    }
}
