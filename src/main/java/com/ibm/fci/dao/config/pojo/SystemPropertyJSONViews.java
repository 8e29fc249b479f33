/*
 * Jackson view classes for system properties; RecordView and UpdateView both extend CreateView, so
 * CreateView-tagged properties appear under all three views.
 */
package com.ibm.fci.dao.config.pojo;

public class SystemPropertyJSONViews {

    public static class CreateView {}
    
    public static class RecordView extends CreateView {}

    public static class UpdateView extends CreateView {}

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp.  All Rights Reserved\n\n";
}
