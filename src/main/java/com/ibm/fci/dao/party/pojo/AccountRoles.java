/*
 * Wraps a list of AccountRole so XML can hold them as repeated AccountRole elements under one
 * parent.
 */
package com.ibm.fci.dao.party.pojo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class AccountRoles {

    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Acme\n\nAcme Financial Crimes Insight with Watson PID 5900-A0H\n\nAcme Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Acme Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nAcme Corp.\n\n";

    /**
     * Stays null until setAccountRoles or addAccountRole assigns it, so getAccountRoles can return
     * null.
     */
    @XmlElement(name = "AccountRole")
    private List<AccountRole> acctRoles;

    public List<AccountRole> getAccountRoles() {
        return acctRoles;
    }

    public void setAccountRoles(List<AccountRole> inputAcctRoles) {
        this.acctRoles = inputAcctRoles;
    }

    /**
     * Creates an ArrayList on first use and then appends, keeping null entries and repeats as
     * given. If setAccountRoles stored a list, the role is added to that same list object.
     */
    public void addAccountRole(AccountRole pa) {
        if (acctRoles == null) {
            this.acctRoles = new ArrayList<>();
        }
        this.acctRoles.add(pa);
    }
}
