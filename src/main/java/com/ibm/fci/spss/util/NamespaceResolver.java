package com.ibm.fci.spss.util;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

/**
 * Namespace resolver class implementation for the SOAP related namespaces in the response XML.
 */
public class NamespaceResolver implements NamespaceContext {

    /**
     * These prefixes must match the ones written in the XPath strings in SPSSInvokeConstants, such
     * as c and d. For XPath lookup, the prefixes a response document itself uses do not matter.
     */
    private static final String SOAPENV_NS = "soapenv";
    private static final String SOAPENV_NS_VAL = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String EXCEPTION_NS = "a";
    private static final String EXCEPTION_NS_VAL = "http://xml.spss.com/prms/exception";
    private static final String PAGER_NS = "b";
    private static final String PAGER_NS_VAL = "http://www.spss.com/pes/pager";
    private static final String REM_NS = "c";
    private static final String REM_NS_VAL = "http://xml.spss.com/prms/remote";
    private static final String PRMS_NS = "d";
    private static final String PRMS_NS_VAL = "http://xml.spss.com/prms";

    /**
     * This method returns the namespace URI for the given prefix
     *
     * @param prefix namespace prefix
     * @return namespace URI, or an empty string for an unknown prefix
     */
    @Override
    public String getNamespaceURI(String prefix) {
        // A null prefix is rejected. Any prefix not listed maps to the empty string, meaning no
        // namespace.
        if (prefix == null) throw new IllegalArgumentException("No prefix provided!");
        if (prefix.equals(SOAPENV_NS)) {
            return SOAPENV_NS_VAL;
        } else if (prefix.equals(EXCEPTION_NS)) {
            return EXCEPTION_NS_VAL;
        } else if (prefix.equals(PAGER_NS)) {
            return PAGER_NS_VAL;
        } else if (prefix.equals(REM_NS)) {
            return REM_NS_VAL;
        } else if (prefix.equals(PRMS_NS)) {
            return PRMS_NS_VAL;
        } else {
            return "";
        }
    }

    /**
     * Reverse lookups always return null, so this resolver serves only prefix-to-URI lookups such
     * as those XPath evaluation makes.
     */
    @Override
    public String getPrefix(String namespaceURI) {
        return null;
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        return null;
    }
}
