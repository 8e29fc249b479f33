/*
 * Declares marker interfaces that select Jackson JSON views; since views inherit, a property
 * tagged LookupView is also written when SummaryView, DefaultArrayView or FullView is active, but
 * not under DefaultView or DefaultArrayWithoutLookupView.
 */
package com.ibm.fci.dao.config.pojo;

/**
 * JSON Views space for the Analysis Expressions JSON objects.
 *
 */
public class AnalysisElementJSONViews {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";

	public interface TerseView {
	}

	public interface DefaultView extends TerseView {
	}

	public interface LookupView {
	}

	public interface SummaryView extends DefaultView, LookupView {
	}

	public interface ArrayView {
	}

	public interface DefaultArrayView extends DefaultView, LookupView, ArrayView {
	}

	public interface DefaultArrayWithoutLookupView extends DefaultView, ArrayView {
	}

	public interface FullView extends DefaultArrayView {
	}
}
