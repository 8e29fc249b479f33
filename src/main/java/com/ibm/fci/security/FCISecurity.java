/*
 * Loads a symmetric key from a keystore described by environment variables and uses it to
 * AES-encrypt strings into Base64 text and back. A caller must construct the object and call init
 * before encryptData or decryptData. init first reads and checks the path, alias, password and
 * optional type through loadSecurityData, then opens the keystore with getKeyByLabel and stores
 * the key in secretKey. Both crypto methods share that key and build a new Cipher on each call, so
 * one keystore read serves all later calls.
 */
package com.ibm.fci.security;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;

public final class FCISecurity {

    private static final boolean DEBUG = false;
    // cipher algorithm
    private static final String CIPHER_LABEL = "AES";

    /**
     * Names of the environment variables loadSecurityData reads; the first three are required and
     * the type is optional.
     */
    private static final String FCI_KAFKA_MSG_KS_PATH = "FCI_KAFKA_MSG_KS_PATH";
    private static final String FCI_KAFKA_MSG_KS_ALIASNAME = "FCI_KAFKA_MSG_KS_ALIASNAME";
    private static final String FCI_KAFKA_MSG_KS_PASSWORD = "FCI_KAFKA_MSG_KS_PASSWORD";
    private static final String FCI_KAFKA_MSG_KS_TYPE = "FCI_KAFKA_MSG_KS_TYPE";

    private String jksPath = null;
    private String jksAliasName = null;
    private char[] storepasskeyphrase = null;
    private Key secretKey = null;
    /**
     * Default keystore format, replaced when FCI_KAFKA_MSG_KS_TYPE holds non-blank text.
     */
    private String KEYSTORE_TYPE = "PKCS12";

    /**
     * The %s is filled with the name of the required variable that was absent or blank, and the
     * resulting exception stops init.
     */
    private static final String msg_template = "Initialization failure, " +
                                             "environment variable %s is missing/empty.  " +
                                             "Encryption/Decryption will fail.";

    public FCISecurity() {
        super();
    }

    public void init() throws Exception {

           // Must run first, because getKeyByLabel reads the path, alias and password set here.
           loadSecurityData();

           secretKey = getKeyByLabel();

    }


    /**
     * Opens the keystore file, loads it with the stored password, closes the stream and returns
     * the entry under the alias; the same password unlocks both the store and the key.
     */
    private final Key getKeyByLabel() throws Exception {
        Key key = null;

        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        FileInputStream fis = new FileInputStream(this.jksPath);
        try {
            // If loading fails, the stream is closed before the exception is rethrown, so a wrong
            // password or format does not leave the file open.
            keyStore.load(fis, this.storepasskeyphrase);
        } catch (Exception e) {
            fis.close();
            throw e;
        }
        if (null != fis)
        {
            try {
                fis.close();
                fis = null;
            } catch (Exception e) {
                fis = null;
            } 
            finally {
                fis = null;
            }
        }


        // An alias that is missing or names no key entry fails here with the alias and path in the
        // message, instead of returning null.
        if (keyStore.isKeyEntry(this.jksAliasName)) {
            key = keyStore.getKey(this.jksAliasName, this.storepasskeyphrase);
        } else {
            String msg = "Alias does not reference a key. Alias: %s,  Keystore: %s";
            throw new Exception(String.format(msg, jksAliasName, this.jksPath));
        }

        return key;
    }

    public String encryptData(String clearText) throws Exception {

        // make the cipher engine.
        Cipher aesCipher = Cipher.getInstance("AES");

        // init the cipher engine
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
        //encrypt the cleartext
        byte[] byteCipherText = aesCipher.doFinal(clearText.getBytes());
        // encode the cipher text
        Base64.Encoder encoder = Base64.getEncoder();
        // Base64 turns the binary ciphertext into text that decryptData reverses with the matching
        // decoder.
        String cipherText = encoder.encodeToString(byteCipherText);

        return cipherText;
    }

    public String decryptData(String encodedText) throws Exception {

        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey);
        Base64.Decoder decoder = Base64.getDecoder();
        // Base64 decoding happens before decryption, the reverse of encryptData's order; text not
        // made by encryptData with this key throws from decode or doFinal.
        byte[] bytePlainText = aesCipher.doFinal(decoder.decode(encodedText));
        String plainText = new String(bytePlainText);

        return plainText;
    }

    private void loadSecurityData() throws Exception {

        // Each value is trimmed, so a variable holding only spaces counts as missing; checks run
        // in the order path, alias, password and stop at the first failure.
        this.jksPath = System.getenv(FCI_KAFKA_MSG_KS_PATH);
        if (null != this.jksPath) {this.jksPath = this.jksPath.trim();}
        if (null == this.jksPath || this.jksPath.isEmpty()) 
        {
            throw new Exception( String.format( msg_template, FCI_KAFKA_MSG_KS_PATH) );
        }
        this.jksAliasName = System.getenv(FCI_KAFKA_MSG_KS_ALIASNAME);
        if (null != this.jksAliasName) {this.jksAliasName = this.jksAliasName.trim();}
        if (null == this.jksAliasName || this.jksAliasName.isEmpty()) 
        {
            throw new Exception( String.format( msg_template, FCI_KAFKA_MSG_KS_ALIASNAME) );
        }
        String storepasskeyphrase = System.getenv(FCI_KAFKA_MSG_KS_PASSWORD);
        if (null != storepasskeyphrase) {storepasskeyphrase = storepasskeyphrase.trim();}
        if (null == storepasskeyphrase || storepasskeyphrase.isEmpty()) 
        {
            throw new Exception( String.format( msg_template, FCI_KAFKA_MSG_KS_PASSWORD) );
        }
        else 
        {
            // The password may be stored plain or as "{xor}" plus Base64; decode XORs each decoded
            // byte with '_' and returns other values unchanged.
            storepasskeyphrase = PasswordEncoding.decode(storepasskeyphrase);
            this.storepasskeyphrase = storepasskeyphrase.toCharArray();
        }

        String optional_ks_type = System.getenv(FCI_KAFKA_MSG_KS_TYPE);
        if (null != optional_ks_type) {
            optional_ks_type = optional_ks_type.trim();
            if (!optional_ks_type.isEmpty()) 
            {
                this.KEYSTORE_TYPE = optional_ks_type;
            }
        }

    }

}
