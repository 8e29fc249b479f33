// Stand-in for the maker's "DefaultPrincipalMapping" login module: asks the WSMappingCallbackHandler for the
// user name and password of its auth data alias and gives the subject a PasswordCredential with them.
package com.ibm.wsspi.security.auth.callback;

import java.util.Map;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class AuthDataAliasLoginModule implements LoginModule {

    private Subject subject;
    private CallbackHandler handler;
    private PasswordCredential credential;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = callbackHandler;
    }

    @Override
    public boolean login() throws LoginException {
        NameCallback name = new NameCallback("user");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (Exception e) {
            LoginException le = new LoginException(e.getMessage());
            le.initCause(e);
            throw le;
        }
        credential = new PasswordCredential(name.getName(), password.getPassword());
        password.clearPassword();
        return true;
    }

    @Override
    public boolean commit() throws LoginException {
        subject.getPrivateCredentials().add(credential);
        return true;
    }

    @Override
    public boolean abort() throws LoginException {
        credential = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        subject.getPrivateCredentials().remove(credential);
        credential = null;
        return true;
    }
}
