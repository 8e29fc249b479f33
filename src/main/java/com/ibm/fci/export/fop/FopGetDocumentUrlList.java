package com.ibm.fci.export.fop;

import com.ibm.fci.export.Document;
import com.ibm.fci.export.ExportContent;
import com.ibm.fci.export.Folio;
import com.ibm.fci.export.Note;
import com.ibm.fci.json.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class FopGetDocumentUrlList extends FopBaseModule implements FopModuleInterface {

	private int arrayLength = 1;
	private String dataType = "object";
	
	private ObjectMapper jsonMapper = JSONUtils.objectMapper;
	/**
	 * A directoryPathLength= entry in the path overrides this, and the field keeps that value for
	 * later calls on the same instance. A non-numeric value resets it to 32.
	 */
	private int directoryPathLength = 32;	// used to only use the first X characters of a folder name for the file path
	
	/**
	 * Build a JSON list of folder names and document urls for the first folio and its child, related and parent folios
	 * @param data JSON string representing the export content
	 * @param path path submitted with the file component
	 * @return String JSON array of folderName/url objects
	 */
	@Override
	public String getFopContent(String data, String path) {
		
		// Always returned as a bracketed array. On an error, the entries built so far are kept and
		// the closing bracket is still added.
		String rslt = "[";
		
		try {

			String pathLenStr = getSubString(path+",","directoryPathLength=", ",");
			if (pathLenStr!=null) {
				try {
					this.directoryPathLength = Integer.parseInt(pathLenStr);
				} catch (Exception e) {
					this.directoryPathLength = 32;
				}
			}
			ExportContent exportContent = jsonMapper.readValue(data,ExportContent.class);
			// Only the first folio is exported, along with its children, related folios and
			// parents.
			if (exportContent.getFolios()!=null && exportContent.getFolios().length>0) {
				
//				build the list of documents to copy up to the server
//				The parent can have the same label as the child, so folder names are made unique
				ArrayList<String> labelNames = new ArrayList<String>();
				Folio currentFolio = exportContent.getFolios()[0];
//				Folio handling
				String aname = getUniqueDirectoryName(labelNames, currentFolio.getFolioLabel(),1);
				// Passing the current length tells the helper whether an entry already precedes. A
				// length of 1 means only "[" is present, so no leading comma is added.
				rslt = rslt + handleListOfDocuments(exportContent,aname,getDocuments(currentFolio),rslt.length());
				labelNames.add(aname);
//				child folios
				Folio[] childFolios = currentFolio.getChildFolioObjs();
				for (int i = 0; i < childFolios.length; i++) {
//					Duplicate names get a sequential number as a prefix
					aname = getUniqueDirectoryName(labelNames, childFolios[i].getFolioLabel(),1);
					rslt = rslt + handleListOfDocuments(exportContent,aname,getDocuments(childFolios[i]),rslt.length());
					labelNames.add(aname);
				}
//				related folios
				Folio[] relatedFolios = currentFolio.getRelatedFolioObjs();
				for (int i = 0; i < relatedFolios.length; i++) {
					aname = getUniqueDirectoryName(labelNames, relatedFolios[i].getFolioLabel(),1);
					rslt = rslt + handleListOfDocuments(exportContent,aname,getDocuments(relatedFolios[i]),rslt.length());
					labelNames.add(aname);
				}
//				parents (of the current folio)
				Folio[] parentFolios = currentFolio.getParentFolioObjs();
				for (int i = 0; i < parentFolios.length; i++) {
					aname = getUniqueDirectoryName(labelNames, parentFolios[i].getFolioLabel(),1);
					// Order matters: the folio, then children, related folios and parents. Later
					// folios with a clashing label get the numbered prefix.
					rslt = rslt + handleListOfDocuments(exportContent,aname,getDocuments(parentFolios[i]),rslt.length());
					labelNames.add(aname);
				}
				
			}
			
		} catch (Exception e) {
			logException("FopCopyCurrentFolio", "getFopContent", "FopCopyCurrentFolio parsing error: "+e.toString());
		}
		
		rslt = rslt + "]";
		
		return rslt;
	}

	/**
	 * The folio label can have characters that cannot be in a folder name and it can also be too long
	 * @param labelNames Names already in use
	 * @param baseName Folio label
	 * @param cnt Number used as a prefix when the name is already in use
	 * @return Unique folder name
	 */
	private String getUniqueDirectoryName(ArrayList<String> labelNames, String baseName, int cnt) {
		
		// Labels longer than the limit are cut to directoryPathLength characters, and '/' becomes
		// a space. With a limit of 32, a 40-character label keeps its first 32 characters.
		String aname = baseName.length()<=this.directoryPathLength?baseName.replaceAll("/", " "):baseName.substring(0,this.directoryPathLength).replaceAll("/", " ");
		boolean inUse = false;
		
//		see if the given base name is in the list
		for (int i = 0; !inUse && i < labelNames.size(); i++) inUse = aname.equals(labelNames.get(i));
		
		if (inUse) {
			// The counter is padded to two digits below 10. The prefixed name is passed back in as
			// the base, so prefixes stack. With "Case" and "01.Case" taken, a third "Case" becomes
			// "02.01.Case". The prefixed name is truncated again, so the end of a long label can
			// be lost.
			aname = (cnt<10?"0"+Integer.toString(cnt):Integer.toString(cnt)) + "." + (baseName.length()<=this.directoryPathLength?baseName.replaceAll("/", " "):baseName.substring(0,this.directoryPathLength).replaceAll("/", " "));
			return getUniqueDirectoryName(labelNames,aname, cnt+1);
		}
		
		return aname;
	}
	
	/**
	 * Take a (notes and documents) source list and a folder name and create JSON representations of any/all documents
	 * @param exportContent ExportContent containing the path uri
	 * @param folderName String to name the folder in the list
	 * @param docs List of document objects
	 * @param len Length of the current JSON data
	 * @return JSON objects separated by commas
	 */
	private String handleListOfDocuments(ExportContent exportContent,String folderName, List<Document> docs,int len) {
		String rslt = "";
		
		for (Document document : docs) {
			// A comma is added before an entry whenever earlier output exists, from this call or
			// from the caller's string.
			if (len>1 || rslt.length()>1) rslt = rslt + ",";
			
			// The url is pathuri followed directly by the document uri, with no separator added.
			rslt = rslt + "{\"folderName\": \"" + escapeJson(folderName) + "\",\"url\": \"" + escapeJson(exportContent.getPathuri() + document.getUri()) + "\"}";

		}
		
		return rslt;
	}
	
	/**
	 * Get the documents for the given Folio - documents tied to a note are kept only if that note is in the Folio
	 * @param folio Folio instance
	 * @return List of Documents
	 */
	private List<Document> getDocuments(Folio folio){
		// Null note or document arrays are treated as empty, which gives an empty list.
		List<Note> notes = folio.getNotes()!=null?Arrays.asList(folio.getNotes()):new ArrayList<Note>();
		List<Document> documents = folio.getDocuments()!=null?Arrays.asList(folio.getDocuments()):new ArrayList<Document>();

		List<Document> finalDocuments = new ArrayList<Document>();
		Set<String> noteIds = new HashSet<String>();
		for (Note note : notes) {
			noteIds.add(note.getId());
		}
		
		for (Document document : documents) {
			// Documents with no note id are always kept. Others are kept only when their note is
			// in this folio, and that id match is case-sensitive.
			if (document.getNoteId()==null||document.getNoteId().equalsIgnoreCase("")) {
				finalDocuments.add(document);
			} else if (noteIds.contains(document.getNoteId()))
				finalDocuments.add(document);
		}

		return finalDocuments;

	}
	
	/**
	 * Return the data type
	 * @return String Data type
	 */
	@Override
	public String getDataType() {
		return this.dataType;
	}

	/**
	 * Return the number of array elements - 1 or greater. This module sets the size statically.
	 * @return Array size
	 */
	@Override
	public int getArrayLength() {
		return this.arrayLength;
	}

}
