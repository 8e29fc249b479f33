/*
 * Looks up the user name and password stored under a named authentication alias through a JAAS
 * login with the DefaultPrincipalMapping configuration. Each instance caches the resulting
 * PasswordCredential for one minute, and getUserName reads it through getCredentials.
 */
package com.ibm.fci.common.util;

import com.ibm.websphere.security.NotImplementedException;
import com.ibm.wsspi.security.auth.callback.WSMappingCallbackHandler;

import java.util.HashMap;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

@SuppressWarnings("restriction")
public class J2CAuthAlias {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
	private String alias;

    public J2CAuthAlias(String alias) {
        this.alias = alias;
    }

	/**
	 * A value of 0 together with a null pwc makes the first call always perform a lookup.
	 */
	private long pwcLastRetrieved = 0;
    private PasswordCredential pwc = null;

    public PasswordCredential getCredentials() throws NotImplementedException, LoginException {
        // The credential is refreshed once it is older than 60000 ms; for example, a credential
        // fetched at 1,000,000 is reused until 1,060,000 and fetched again after that.
        if (pwc == null || pwcLastRetrieved + 60000 < System.currentTimeMillis()) {
            HashMap<String, String> map = new HashMap<String, String>();
            // This key tells the mapping callback handler which alias to resolve.
            map.put("com.ibm.mapping.authDataAlias", alias);
            CallbackHandler handler = new WSMappingCallbackHandler(map, null);
            LoginContext lc =  new LoginContext("DefaultPrincipalMapping", handler);
            lc.login();
            Subject subject = lc.getSubject();
            Set<?> creds = subject.getPrivateCredentials();
            pwc = (javax.resource.spi.security.PasswordCredential)creds.toArray()[0];
            // The time is recorded only after a successful login, so if login throws, the old
            // credential and time are kept and the next call tries again.
            pwcLastRetrieved = System.currentTimeMillis();
        }
        return pwc;
    }
    
    public String getUserName() throws NotImplementedException, LoginException {
        return getCredentials().getUserName();
    }    
}
