package com.ibm.fci.about;

/**
 * The tag files (*.fxtag) of the software tag folder.
 */
public class FxtagDataService extends TagDataService {

	private static volatile FxtagDataService singleton;

	private FxtagDataService() {
		super(".fxtag");
	}

	public static FxtagDataService singleton() {
		if (singleton == null) {
			synchronized (FxtagDataService.class) {
				if (singleton == null) {
					singleton = new FxtagDataService();
				}
			}
		}
		return singleton;
	}
}
