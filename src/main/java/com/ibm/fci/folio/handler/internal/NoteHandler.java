/*
 * Works as a property handler: each property of a folio is checked, and one of type "note" that
 * has a value is copied into a new Note on the folio. It is then removed through the walking
 * iterator, so later handlers and the folio's property list no longer contain it.
 */
package com.ibm.fci.folio.handler.internal;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.dao.folio.pojo.Folio;
import com.ibm.fci.dao.folio.pojo.Note;
import com.ibm.fci.dao.folio.pojo.Property;
import com.ibm.fci.folio.handler.IFolioPropertyHandler;

import java.util.Iterator;

/**
 * Turns a "note" property into a note of the folio: the property's value becomes the note's text.
 */
public class NoteHandler implements IFolioPropertyHandler {

	private static final String CLS = NoteHandler.class.getName();
	private static CFMLogger _logger = CFMLogger.getLogger(NoteHandler.class.getPackage().getName());

	@Override
	public void run(Folio folio, Property property, Iterator<Property> iterator) {
		final String METHOD_NAME = "run";
		_logger.entering(CLS, METHOD_NAME, new Object[] { folio, property });
		// All three conditions must hold; a note property with a null value or no type adds no
		// note and stays among the properties.
		if (property.getValue() != null && property.getType() != null && "note".equals(property.getType().getStereotype())) {
			Note note = new Note();
			note.setText(property.getValue());
			folio.addNote(note);
			// Without an iterator the note is still added, but the property stays in the list.
			if (iterator != null) {
				iterator.remove();
			}
		}
		_logger.exiting(CLS, METHOD_NAME);
	}

	@Override
	public void initialise() throws Exception {
		// Nothing to do
	}

	@Override
	public void cleanUp() throws Exception {
		// Nothing to do
	}
}
