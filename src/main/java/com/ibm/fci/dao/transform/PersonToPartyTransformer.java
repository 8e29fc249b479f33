/*
 * Builds a new Party from a Person source object and returns it. It follows the same steps as
 * OrganizationToPartyTransformer for keys, contacts, properties and deferred role lists. Eight
 * name fields are added with a tag each. Gender, dates, marital status, nationality, citizenship
 * and birthplace go into a nested Individual record. Up to three Identification entries are built
 * from driver license, government identifier and professional license fields.
 */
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

public class PersonToPartyTransformer extends AbstractTransformer implements Transformer<Person,Party>
{
    @Override
    public Party transform(Connection conn, Person person,
            Map<ObjectReferenceType, List<ObjectRoleReference>> deferredRefs) throws CFException
    {
        Party party = new Party();
        
        party.setRemoteKey(person.getRemoteKey());
        party.setRemoteSystemName(person.getRemoteSystemName());
        party.setType(person.getType());
        party.setRegisteredNumber(person.getRegisteredNumber());
        // The container must exist before the eight addName calls below, each of which passes
        // party.getNames().
        party.setNames(new Names());
        addName(party.getNames(), person.getTitle(), "title");
        addName(party.getNames(), person.getFamilyName(), "family");
        addName(party.getNames(), person.getGivenName(), "givenname");
        addName(party.getNames(), person.getMiddleName(), "middle");
        addName(party.getNames(), person.getAlias(), "alias");
        addName(party.getNames(), person.getGeneration(), "generation");
        addName(party.getNames(), person.getMaidenName(), "maiden");
        addName(party.getNames(), person.getLegalName(), "legal");
        party.setAddresses(person.getAddresses());
        
        party.setIndividual(true);
        // The Individual record is created before the setters below, which all reach it through
        // getIndividualData().
        party.setIndividualData(new Individual());
        party.getIndividualData().setGender(person.getGender());
        party.getIndividualData().setBirthTimestamp(person.getBirthDate());
        party.getIndividualData().setDeathTimestamp(person.getDeathDate());
        party.getIndividualData().setMaritalStatus(person.getMaritalStatus());
        // The single nationality is wrapped in a one-entry container only when present, so a
        // person without one leaves the Nationalities field unset rather than empty. The
        // citizenship block below works the same way.
        if (person.getNationality() != null)
        {
            party.getIndividualData().setNationalities(new Nationalities());
            party.getIndividualData().getNationalities().addNationality(person.getNationality());
        }
        if (person.getCitizenship() != null)
        {
            party.getIndividualData().setCitizenships(new Citizenships());
            party.getIndividualData().getCitizenships().addCitizenship(person.getCitizenship());
        }
        // The birth country is stored in the birthplace field.
        party.getIndividualData().setBirthplace(person.getBirthCountry());
        // Each identification field of Person becomes its own Identification entry
        if (person.getDriverLicense() != null)
        {
            // Identifications is created on first use, so it stays null when all three
            // identification fields are null. Each block repeats the check because any subset may
            // be present. For example, with only a professional license, the first two blocks are
            // skipped and the third creates the container with one entry.
            if (party.getIdentifications() == null)
                party.setIdentifications( new Identifications());
            Identification ident = new Identification();
            ident.setReferenceNumber(person.getDriverLicense());
            // Only the driver license uses a fixed type string and records an issuing state
            // region. The other two entries take their type from a matching Person field.
            ident.setType("driver_license");
            ident.setIssuingStateRegion(person.getDriverLicenseState());
            party.getIdentifications().addIdentification(ident);
        }
        if (person.getGovernmentProvidedIdentifier() != null)
        {
            if (party.getIdentifications() == null)
                party.setIdentifications( new Identifications());
            Identification ident = new Identification();
            ident.setReferenceNumber(person.getGovernmentProvidedIdentifier());
            ident.setType(person.getGovernmentProvidedType());
            party.getIdentifications().addIdentification(ident);
        }
        if (person.getProfessionalLicense() != null)
        {
            if (party.getIdentifications() == null)
                party.setIdentifications( new Identifications());
            Identification ident = new Identification();
            ident.setReferenceNumber(person.getProfessionalLicense());
            ident.setType(person.getProfessionalLicenseType());
            party.getIdentifications().addIdentification(ident);
        }
        
        // Contacts are handled as in the organization transformer: five phone slots and three
        // email slots, each tagged with its kind.
        addContact(party, person.getPhone1(), "phone");
        addContact(party, person.getPhone2(), "phone");
        addContact(party, person.getPhone3(), "phone");
        addContact(party, person.getPhone4(), "phone");
        addContact(party, person.getPhone5(), "phone");
        addContact(party, person.getEmail1(), "email");
        addContact(party, person.getEmail2(), "email");
        addContact(party, person.getEmail3(), "email");
        party.setProperties(person.getProperties());  // Properties will be migrated too
        
        // Role lists are handed to addDeferred under their party reference types rather than
        // resolved. The conn parameter is not used in this method.
        addDeferred(deferredRefs, person.getAccountRoles(), ObjectReferenceType.PARTY_TO_ACCOUNT);
        addDeferred(deferredRefs, person.getEventRoles(), ObjectReferenceType.PARTY_TO_EVENT);
        addDeferred(deferredRefs, person.getTransactionRoles(), ObjectReferenceType.PARTY_TO_TXN);
        addDeferred(deferredRefs, person.getPartyRoles(), ObjectReferenceType.PARTY_TO_PARTY);
        addDeferred(deferredRefs, person.getPhysicalObjectRoles(), ObjectReferenceType.PARTY_TO_PHYSOBJ);

        return party;
    }
}
