package com.ibm.fci.pe.export;

/**
 * The summary of a provider: name, score, severity and reasons, its aliases, addresses and
 * contacts. The PDF export prints the first alias and the first address.
 */
public class Summary {
	public String name;
	public String score;
	public String severity;
	public String reasons;
	public Alias[] alias;
	public Address[] addresses;
	public Contact[] contacts;

	public static class Alias {
		public String type;
		public String name;
	}

	public static class Address {
		public String line1;
		public String line2;
		public String city;
		public String state;
		public String code;
	}
}
