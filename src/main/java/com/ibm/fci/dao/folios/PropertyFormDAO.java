/*
 * Serves property forms through the generic lookup DAO for the PROPERTY_FORM stereotype table.
 * Writes pass straight through to it, and reads turn each returned GenericType into a
 * PropertyForm. A search result keeps the lookup's paging totals, while its data list is rebuilt
 * as form objects.
 */
package com.ibm.fci.dao.folios;

import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.folio.pojo.GenericType;
import com.ibm.fci.dao.folio.pojo.PropertyForm;
import com.ibm.fci.dao.folio.pojo.SearchRequest;
import com.ibm.fci.dao.folio.pojo.SearchResponse;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The property forms (CFFACT.PROPERTY_FORM), read and written as a lookup table.
 */
public class PropertyFormDAO extends FolioBaseDAO<PropertyForm> {

	private final GenericTypeDAO forms = new GenericTypeDAO(StereotypeLookupType.PROPERTY_FORM);

	/**
	 * Copies id, name, description, stereotype type and order one field at a time; no other field
	 * of the lookup row is carried over.
	 */
	private static PropertyForm toForm(GenericType type) {
		PropertyForm form = new PropertyForm();
		form.setId(type.getId());
		form.setName(type.getName());
		form.setDescription(type.getDescription());
		form.setStereotypeType(type.getStereotypeType());
		form.setOrder(type.getOrder());
		return form;
	}

	@Override
	public Long create(PropertyForm pojo, UUID transactionId) throws DAOException, DAOInputException {
		// The lookup DAO returns the generated id, which is also written back to the caller's pojo
		// so the caller has the key without reading the row again.
		Long id = forms.create(pojo, transactionId);
		pojo.setId(id);
		return id;
	}

	@Override
	public PropertyForm get(Long id, MultivaluedMap<String, String> queryParms, boolean isSummary, UUID transactionId) throws DAOException, DAOInputException {
		return toForm(forms.get(id, queryParms, isSummary, transactionId));
	}

	@Override
	public void update(Long id, PropertyForm pojo, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		forms.update(id, pojo, queryParms, transactionId);
	}

	@Override
	public void delete(Long id, MultivaluedMap<String, String> queryParms, UUID transactionId) throws DAOException, DAOInputException {
		forms.delete(id, queryParms, transactionId);
	}

	@Override
	public SearchResponse<PropertyForm> search(MultivaluedMap<String, String> queryParms, SearchRequest request, boolean isSummary, UUID transactionId)
			throws DAOException, DAOInputException {
		SearchResponse<GenericType> found = forms.search(queryParms, request, isSummary, transactionId);
		List<PropertyForm> data = new ArrayList<PropertyForm>();
		for (GenericType type : found.getData()) {
			data.add(toForm(type));
		}
		// A new response is built because the lookup's response is typed to GenericType;
		// moreDataAvailable and totalResults are copied so paging stays as the lookup reported it.
		SearchResponse<PropertyForm> response = new SearchResponse<PropertyForm>();
		response.setData(data);
		response.setMoreDataAvailable(found.getMoreDataAvailable());
		response.setTotalResults(found.getTotalResults());
		return response;
	}
}
