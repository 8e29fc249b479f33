/*
 * Builds table-of-contents entries for an export as a JSON array string, taken from the first
 * folio of the ExportContent parsed from the data. Entries follow a fixed order: the folio label,
 * each logic object type, a notes heading, one documents heading, then related, child and parent
 * folio groups, each opened by a localized heading and followed by the same per-folio entries.
 * Each entry holds its text, a running index from 1 and a scope naming its group. memberCnt adds
 * up entries across calls and is reported by getArrayLength.
 */
package com.ibm.fci.export.fop;

import com.ibm.fci.export.Document;
import com.ibm.fci.export.ExportContent;
import com.ibm.fci.export.Folio;
import com.ibm.fci.export.LogicObj;
import com.ibm.fci.json.JSONUtils;

import org.codehaus.jackson.map.ObjectMapper;

public class FopTableOfContents extends FopBaseModule implements FopModuleInterface {

	/** ObjectMapper to convert JSON to object */
	private ObjectMapper jsonMapper = JSONUtils.objectMapper;
	
	/**
	 * Running total of entries across all calls on this instance; it is not reset between calls.
	 */
	private int memberCnt = 0;
	
	@Override
	public String getFopContent(String data, String path) {
		
		// Stays "[]" when data is null, has no folios, or the first folio or its label is null,
		// and when parsing fails before anything is appended.
		String rslt = "[]";	
		// Index of the next entry; the post-increments give the folio label 1, the next entry 2,
		// and so on.
		int cnt = 1;
		
		if (data != null) {
			try {
				ExportContent exportContent = jsonMapper.readValue(data, ExportContent.class); 				    
				
				if (exportContent != null && exportContent.getFolios() != null && exportContent.getFolios().length > 0) {
					// Only the first folio contributes; further folios are ignored.
					Folio folio = exportContent.getFolios()[0];
					
					// One FopI18nString supplies every heading, each looked up by the group and
					// key written in the path string.
					FopI18nString i18nobj = new FopI18nString();
					
					if (folio != null && folio.getFolioLabel() != null) {
						// Labels and types go through escapeJson because they are embedded in
						// hand-built JSON; the localized headings are inserted as returned.
						rslt = "[{\"data\": \""+escapeJson(folio.getFolioLabel())+"\",\"index\": "+cnt++ +",\"scope\": \"base\"}";
						
						memberCnt++;
					    
					    if (folio.getLogicObjs() != null && folio.getLogicObjs().length > 0) {
					    	for (LogicObj lo: folio.getLogicObjs()) {
					    		rslt += ",{\"data\": \""+escapeJson(lo.getType())+"\",\"index\": "+cnt++ +",\"scope\": \"base\"}";
					    		
					    		memberCnt++;
					    	}
					    }
					    
					    if (folio.getNotes() != null && folio.getNotes().length > 0) {						    	
					    	// A single notes heading stands for all notes, whatever their number.
					    	String heading = i18nobj.getFopContent(null, "group=Export,key=notes_label");
					    	
					    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"base\"}";
					    	
					    	memberCnt++;
					    }
					    
					    if (folio.getDocuments() != null && folio.getDocuments().length > 0) {
					    	for (Document doc: folio.getDocuments()) {
					    		// Only documents without a note id count, and the first one found
					    		// adds a single heading before break ends the scan, e.g. three
					    		// documents where only the second has a blank id give one heading;
					    		// if all have note ids nothing is added.
					    		if (doc.getNoteId() == null || doc.getNoteId().trim().length() < 1) {
							    	String heading = i18nobj.getFopContent(null, "group=Export,key=document_label");
							    	
							    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"base\"}";
							    	
							    	memberCnt++;
							    	
							    	break;
					    		}
					    	}
					    }
					    
					    // Related folios get a group heading, then per folio its label, logic
					    // object types, notes heading and documents heading, all with scope
					    // related, e.g. a folio label, one logic object and one related folio
					    // without extras give indices 1, 2, 3 for the heading and 4 for its label.
					    if (folio.getRelatedFolioObjs() != null && folio.getRelatedFolioObjs().length > 0) {
					    	String heading = i18nobj.getFopContent(null, "group=Export,key=related_lo_label");
					    	
					    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"related\"}";
					    	
					    	memberCnt++;
					    	
					    	for (Folio afolio: folio.getRelatedFolioObjs()) {
					    		rslt += ",{\"data\": \""+escapeJson(afolio.getFolioLabel())+"\",\"index\": "+cnt++ +",\"scope\": \"related\"}";
								
								memberCnt++;
								
						    	if (afolio.getLogicObjs() != null && afolio.getLogicObjs().length > 0) {
						    		for (LogicObj lo: afolio.getLogicObjs()) {
						    			rslt += ",{\"data\": \""+escapeJson(lo.getType())+"\",\"index\": "+cnt++ +",\"scope\": \"related\"}";					    		
						    			memberCnt++;
						    		}
						    	}			
						    	
							    if (afolio.getNotes() != null && afolio.getNotes().length > 0) {						    	
							    	heading = i18nobj.getFopContent(null, "group=Export,key=notes_label");
							    	
							    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"related\"}";
							    	
							    	memberCnt++;
							    }
							    
							    if (afolio.getDocuments() != null && afolio.getDocuments().length > 0) {
							    	for (Document doc: afolio.getDocuments()) {
							    		if (doc.getNoteId() == null || doc.getNoteId().trim().length() < 1) {
									    	heading = i18nobj.getFopContent(null, "group=Export,key=document_label");
									    	
									    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"related\"}";
									    	
									    	memberCnt++;
									    	
									    	break;
							    		}
							    	}
							    }
					    	}
					    }
					    
					    // Child folios repeat the related-folio layout with scope child and
					    // continue the same index sequence.
					    if (folio.getChildFolioObjs() != null && folio.getChildFolioObjs().length > 0) {
					    	String heading = i18nobj.getFopContent(null, "group=Export,key=child_lo_label");
					    	
					    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"child\"}";
					    	
					    	memberCnt++;
					    	
					    	for (Folio afolio: folio.getChildFolioObjs()) {
					    		rslt += ",{\"data\": \""+escapeJson(afolio.getFolioLabel())+"\",\"index\": "+cnt++ +",\"scope\": \"child\"}";
								
								memberCnt++;
								
						    	if (afolio.getLogicObjs() != null && afolio.getLogicObjs().length > 0) {
						    		for (LogicObj lo: afolio.getLogicObjs()) {
						    			rslt += ",{\"data\": \""+escapeJson(lo.getType())+"\",\"index\": "+cnt++ +",\"scope\": \"child\"}";					    		
						    			memberCnt++;
						    		}
						    	}			
						    	
							    if (afolio.getNotes() != null && afolio.getNotes().length > 0) {						    	
							    	heading = i18nobj.getFopContent(null, "group=Export,key=notes_label");
							    	
							    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"child\"}";								    	
							    	memberCnt++;
							    }
							    
							    if (afolio.getDocuments() != null && afolio.getDocuments().length > 0) {
							    	for (Document doc: afolio.getDocuments()) {
							    		if (doc.getNoteId() == null || doc.getNoteId().trim().length() < 1) {
									    	heading = i18nobj.getFopContent(null, "group=Export,key=document_label");									    	
									    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"child\"}";									    	
									    	memberCnt++;
									    	
									    	break;
							    		}
							    	}
							    }
					    	}
					    }
					    
					    // Parent folios repeat it again with scope parent, so they come after
					    // every other group.
					    if (folio.getParentFolioObjs() != null && folio.getParentFolioObjs().length > 0) {
					    	String heading = i18nobj.getFopContent(null, "group=Export,key=parent_lo_label");
					    	
					    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"parent\"}";
					    	
					    	memberCnt++;
					    	
					    	for (Folio afolio: folio.getParentFolioObjs()) {
					    		rslt += ",{\"data\": \""+escapeJson(afolio.getFolioLabel())+"\",\"index\": "+cnt++ +",\"scope\": \"parent\"}";								
								memberCnt++;
								
						    	if (afolio.getLogicObjs() != null && afolio.getLogicObjs().length > 0) {
						    		for (LogicObj lo: afolio.getLogicObjs()) {
						    			rslt += ",{\"data\": \""+escapeJson(lo.getType())+"\",\"index\": "+cnt++ +",\"scope\": \"parent\"}";					    		
						    			memberCnt++;
						    		}
						    	}			
						    	
							    if (afolio.getNotes() != null && afolio.getNotes().length > 0) {						    	
							    	heading = i18nobj.getFopContent(null, "group=Export,key=notes_label");						    	
							    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"parent\"}";								    	
							    	memberCnt++;
							    }
							    
							    if (afolio.getDocuments() != null && afolio.getDocuments().length > 0) {
							    	for (Document doc: afolio.getDocuments()) {
							    		if (doc.getNoteId() == null || doc.getNoteId().trim().length() < 1) {
									    	heading = i18nobj.getFopContent(null, "group=Export,key=document_label");									    	
									    	rslt += ",{\"data\": \""+heading+"\",\"index\": "+cnt++ +",\"scope\": \"parent\"}";									    	
									    	memberCnt++;
									    	
									    	break;
							    		}
							    	}
							    }
					    	}
					    }
			    		
					    // The closing bracket is added only on the path that opened the array with
					    // the folio label.
					    rslt += "]";			    		  			    	
					}
				}
			} catch (Exception e1) {
				logException("FopTableOfContents", "getFopContent", "Exception in FopTableOfContents getting fop content. "+e1.toString());
			}
		}
		
		return rslt;
	}

	@Override
	public String getDataType() {
		return "array";
	}
	
	@Override
	public int getArrayLength() {
		// Reports the accumulated count, not the size of the latest result.
		return memberCnt;
	}

}
