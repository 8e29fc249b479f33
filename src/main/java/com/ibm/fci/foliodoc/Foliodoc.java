/*
 * Holds a folio document's name, type, directory and unique name. The four-argument constructor
 * also splits the name into a file name and an extension. Read-only accessors return each field,
 * and toString shows the name and type.
 */
package com.ibm.fci.foliodoc;

import com.ibm.fci.rest.DataImpl;

/**
 * Superclass for all types of folio document
 * 
 */
public class Foliodoc extends DataImpl {

	private static final long serialVersionUID = 1L;
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n"
			        + "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n"
					+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n"
					+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n\n"
					+ "US Government Users Restricted Rights - Use, duplication or\n"
					+ "disclosure restricted by GSA ADP Schedule Contract with\n"
					+ "IBM Corp.\n\n";


	
	// Properties
	public String name;
	public String type;
	public String fileName;
	public String fileExtension;
	public String directory;
	public String uniqueName;

	// Constructors
	public Foliodoc( String name, String type, String directory, String uniqueName) {
		this.name = name;
		this.type = type;
		this.directory = directory;
		this.uniqueName = uniqueName;
		// Finds the last dot, so "a.b.pdf" gives fileName "a.b" and extension "pdf", and "notes."
		// gives an empty extension. A null name throws NullPointerException here.
		int extPos = name.lastIndexOf(".", name.length());
		if (extPos < 0) {
			this.fileName = name;
			this.fileExtension ="";
		} else {
			this.fileName = name.substring(0, name.lastIndexOf(".", name.length()));
			this.fileExtension = name.substring(extPos+1, name.length());
		}
	}

	/**
	 * The no-argument and type-only constructors leave fileName and fileExtension null, unlike the
	 * four-argument one.
	 */
	public Foliodoc() {
	}

	public Foliodoc( String type) {
		this.type = type;
	}



	// Helpers
	public String name() {
		return name;
	}

	public String type() {
		return type;
	}
	
	public String uniqueName() {
		return uniqueName;
	}

	public String directory() {
		return directory;
	}
	
	public String fileName() {
		return fileName;
	}
	
	public String fileExtension() {
		return fileExtension;
	}

	@Override
	public String toString() {
		return "Folio document [name=" + name + " type=" + type + "]";
	}
}
