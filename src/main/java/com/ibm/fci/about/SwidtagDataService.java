package com.ibm.fci.about;

/**
 * The tag files (*.swidtag) of the software tag folder.
 */
public class SwidtagDataService extends TagDataService {

	private static volatile SwidtagDataService singleton;

	private SwidtagDataService() {
		super(".swidtag");
	}

	public static SwidtagDataService singleton() {
		if (singleton == null) {
			synchronized (SwidtagDataService.class) {
				if (singleton == null) {
					singleton = new SwidtagDataService();
				}
			}
		}
		return singleton;
	}
}
