/*
 * Holds one image record: its file name, type, lookup uri and raw bytes. It is filled either
 * through the four-argument constructor or field by field through the no-argument one. The
 * constructor keeps the given byte array by reference, and the listing queries pass null so that
 * only metadata travels.
 */
package com.ibm.fci.image;

import com.ibm.fci.rest.BaseDataImpl;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonIgnore;

public class Image extends BaseDataImpl {

	private static final long serialVersionUID = 1L;

	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example\n\nExample Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";

	public String type;
	
	public String uri;
	
	public String fileName;
	
	public byte[] image;
	
    public Image(final String fileName, final String type, final String uri, final byte[] image) {
        this.fileName = fileName;
        this.type = type;
        this.uri = uri;
        this.image = image;
    }
    
	public Image()  {
	}
	
	public String getType() {
		return this.type;
	}
	
	public String getUri() {
		return this.uri;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	@JsonIgnore
	public String getFileExtension() {
		
		String fileExtension = "";
		int extPos = fileName.lastIndexOf(".", fileName.length()); 
        if (extPos > -1) {
        	fileExtension = fileName.substring(extPos+1, fileName.length());
        }
        
		return fileExtension;
	}
	
	public byte[] getImage() {
		return this.image;
	}
		
	public void setType(final String type) {
		this.type = type;
	}
	
	public void setUri(final String uri) {
		this.uri = uri;
	}
	
	public void setImage(final byte[] image) {
		this.image = image;
	}

	@Override
	public String toString() {
		// Arrays.toString prints every byte, so a record that carries content yields a long
		// string; a null array prints as null.
		return "Image [type=" + type
				+ ", uri=" + uri
				+ ", fileName=" + fileName
				+ ", image=" + Arrays.toString(image) + "]";
	}
	
	
}
