package com.ibm.fci.about;

/**
 * The tag files (*.swtag) of the software tag folder.
 */
public class SwtagDataService extends TagDataService {

	private static volatile SwtagDataService singleton;

	private SwtagDataService() {
		super(".swtag");
	}

	public static SwtagDataService singleton() {
		if (singleton == null) {
			synchronized (SwtagDataService.class) {
				if (singleton == null) {
					singleton = new SwtagDataService();
				}
			}
		}
		return singleton;
	}
}
