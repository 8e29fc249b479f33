package com.ibm.fci;

import java.util.Locale;

public class OperatingSystem {

	private static int m_osType;
	private static String m_osName;
	private static String m_osVersion;
	private static String m_osArch;

	public static int OS_TYPE_UNDEFINED = -1;
	public static int OS_TYPE_WINDOWS = 0;
	public static int OS_TYPE_AIX = 1;
	public static int OS_TYPE_HP = 2;
	public static int OS_TYPE_SOLARIS = 3;
	public static int OS_TYPE_HP_ITAN = 4;

	// Determine OS type
	static {
		String ucName;
		String ucArch;
		// These properties are read once at class initialization. Later changes to the system
		// properties are not seen.
		m_osName = System.getProperty("os.name");
		m_osVersion = System.getProperty("os.version");
		m_osArch = System.getProperty("os.arch");

		// Locale.ENGLISH keeps upper-casing independent of the default locale, so "i" still
		// becomes "I" under a Turkish default.
		ucName = m_osName.toUpperCase(Locale.ENGLISH);
		// Matching is by substring, so "Windows 10" matches WINDOWS. Both "SOLARIS" and "SUNOS"
		// map to OS_TYPE_SOLARIS.
		if (ucName.indexOf("WINDOWS") > -1) {

			/* Windows systems */
			m_osType = OS_TYPE_WINDOWS;
		} else if (ucName.indexOf("HP-UX") > -1) {

			/* HP systems */
			ucArch = m_osArch.toUpperCase(Locale.ENGLISH);
			// "IA64N" in the architecture marks HP Itanium. Any other HP-UX architecture gives
			// OS_TYPE_HP.
			if (ucArch.indexOf("IA64N") > -1) {
				
				/* HP Itanium systems */
				m_osType = OS_TYPE_HP_ITAN;
			} else {
			
				/* Non-Itanium systems */
				m_osType = OS_TYPE_HP;
			}
		} else if (ucName.indexOf("AIX") > -1) {
		
			/* AIX systems */
			m_osType = OS_TYPE_AIX;
		} else if (ucName.indexOf("SOLARIS") > -1 || ucName.indexOf("SUNOS") > -1) {
			
			/* Solaris systems */
			m_osType = OS_TYPE_SOLARIS;
		} else {
			
			/* Other Systems */
			m_osType = OS_TYPE_UNDEFINED;
		}
	}

	// End of class initialization


	/**
	* Determines whether or not the operating system is Windows.
	*
	* @return true in case of Windows, else false.
	*/
	public static boolean isWindows() {
		if (m_osType == OS_TYPE_WINDOWS)
			return true;

		return false;
	}

	/**
	* Returns the Operating System type.
	*
	* @return The internally used Operating System type.
	*/
	public static int getType() {
		// Returns one of the OS_TYPE_* values. Any name not matched above, such as "Linux", gives
		// -1.
		return m_osType;
	}

	/**
	* Returns a string describing the operating system type.
	*
	* @return The string of the operating system type.
	*/
	public static String getName() {
		return m_osName;
	}

	/**
	* Returns a string describing the operating system version.
	*
	* @return The string of the operating system version.
	*/
	public static String getVersion() {
		return m_osVersion;
	}

	/**
	* Returns a string describing the operating system architecture.
	*
	* @return The string of the operating system architecture.
	*/
	public static String getArchitecture() {
		return m_osArch;
    }
}
