/*
 * The class is registered as both a property handler and a folio handler and depends on that
 * order. initialise reads both settings and empties the per-folio map. Each property run adds one
 * message Property for the folio, and the folio run then sends that folio's collected list to
 * RulesMessageHandler and applies the list it reads back afterwards. cleanUp empties the map
 * again, so nothing carries over between batches.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.folio.pojo.Basket;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.dao.folio.pojo.PropertyType;
import com.ibm.fci.folio.handler.IFolioHandler;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;
import com.ibm.fci.ws.RulesMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Alert routing by the rules execution service. When the setting CF.ODM.AlertRouting names a
 * ruleset, the properties of each folio are collected (as property handler) and sent to the rules
 * service at CF.DM.ODM.RES.URL (as folio handler); the values the rules return are written back to
 * the folio's properties, and the routing results createBasket and createAssignee move the folio to
 * that basket and user. Without the setting the folios pass unchanged.
 */
public class ODMHandler implements IFolioPropertyHandler, IFolioHandler {

	private static final String CLS = ODMHandler.class.getName();
	private static CFMLogger _logger = CFMLogger.getLogger(ODMHandler.class.getPackage().getName());

	/**
	 * A null or blank value turns off routing for both run methods.
	 */
	private String ruleset;
	private String resUrl;
	/**
	 * Filled by the property run, read by the folio run, and cleared in initialise and cleanUp.
	 */
	private Map<Folio, List<com.ibm.fci.common.message.Property>> folioProperties = new HashMap<Folio, List<com.ibm.fci.common.message.Property>>();

	@Override
	public void initialise() throws Exception {
		ruleset = SystemPropertyDAO.getValue("CF.ODM.AlertRouting");
		resUrl = SystemPropertyDAO.getValue("CF.DM.ODM.RES.URL");
		folioProperties.clear();
	}

	private boolean isRouting() {
		return ruleset != null && !ruleset.trim().isEmpty();
	}

	@Override
	public void run(Folio folio, Property property, Iterator<Property> iterator) throws Exception {
		// Properties whose type has no stereotype are skipped. None is removed from the iterator,
		// so later property handlers still see them.
		if (!isRouting() || property.getType() == null || property.getType().getStereotype() == null) {
			return;
		}
		com.ibm.fci.common.message.Property ruleProperty = new com.ibm.fci.common.message.Property();
		ruleProperty.setType(property.getType().getStereotype());
		// A type without a form is sent as "string".
		ruleProperty.setForm(property.getType().getForm() == null ? "string" : property.getType().getForm());
		ruleProperty.setValue(property.getValue());
		if (!folioProperties.containsKey(folio)) {
			folioProperties.put(folio, new ArrayList<com.ibm.fci.common.message.Property>());
		}
		folioProperties.get(folio).add(ruleProperty);
	}

	@Override
	public void run(Folio folio) throws Exception {
		final String METHOD_NAME = "run";
		List<com.ibm.fci.common.message.Property> properties = folioProperties.get(folio);
		// A folio with no collected properties is not sent to the rules service.
		if (!isRouting() || properties == null || properties.isEmpty()) {
			return;
		}
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio, properties });
		// The ruleset name is trimmed before use; the same list is iterated afterwards, so
		// whatever the call leaves in it drives the routing.
		RulesMessageHandler.mergeResponseToProps(resUrl, ruleset.trim(), properties);
		for (com.ibm.fci.common.message.Property ruleProperty : properties) {
			// The basket is given only a stereotype, and it replaces any basket the folio had.
			if ("createBasket".equals(ruleProperty.getType())) {
				Basket basket = new Basket();
				basket.setStereotype(ruleProperty.getValue());
				folio.setBasket(basket);
			} else if ("createAssignee".equals(ruleProperty.getType())) {
				folio.setAssignee(ruleProperty.getValue());
			} else {
				// Every other result type is written back as a folio property.
				setProperty(folio, ruleProperty);
			}
		}
		_logger.logp(Level.FINE, CLS, METHOD_NAME, "Routed folio {0}", folio);
		_logger.exiting(CLS, METHOD_NAME);
	}

	private void setProperty(Folio folio, com.ibm.fci.common.message.Property ruleProperty) {
		if (folio.getProperties() != null) {
			for (Property property : folio.getProperties()) {
				// Only the first property whose type stereotype matches is updated. When none
				// matches, a new property is appended with the result's type and form; for
				// example, a result "riskScore" = "80" on a folio without that property adds one.
				if (property.getType() != null && ruleProperty.getType().equals(property.getType().getStereotype())) {
					property.setValue(ruleProperty.getValue());
					return;
				}
			}
		}
		PropertyType type = new PropertyType();
		type.setStereotype(ruleProperty.getType());
		type.setForm(ruleProperty.getForm());
		Property property = new Property();
		property.setType(type);
		property.setValue(ruleProperty.getValue());
		folio.addProperty(property);
	}

	@Override
	public void cleanUp() throws Exception {
		folioProperties.clear();
	}
}
