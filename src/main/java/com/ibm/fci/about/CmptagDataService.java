package com.ibm.fci.about;

/**
 * The tag files (*.cmptag) of the software tag folder.
 */
public class CmptagDataService extends TagDataService {

	private static volatile CmptagDataService singleton;

	private CmptagDataService() {
		super(".cmptag");
	}

	public static CmptagDataService singleton() {
		if (singleton == null) {
			synchronized (CmptagDataService.class) {
				if (singleton == null) {
					singleton = new CmptagDataService();
				}
			}
		}
		return singleton;
	}
}
