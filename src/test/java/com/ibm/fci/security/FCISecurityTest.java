/*
 * Checks FCISecurity's message encryption with the keystore prepared by
 * SecTestKit.initMessageKeystore. Text encrypted by one instance must decrypt in a second,
 * separately initialised instance. init must fail with a message naming the variable when the key
 * alias environment variable is blank.
 */
package com.ibm.fci.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ibm.fci.sec.SecTestKit;

public class FCISecurityTest
{
    /** Data encrypted with the AES key of the keystore (password in {xor} form) decrypts with a second instance. */
    @Test
    public void testEncryptDecrypt() throws Exception
    {
        // The keystore must be in place before init, which reads the key from it.
        SecTestKit.initMessageKeystore();
        FCISecurity sender = new FCISecurity();
        sender.init();
        String enc = sender.encryptData("{\"uid\":\"kim\"}");
        assertNotEquals("{\"uid\":\"kim\"}", enc);
        // A separate receiver shows the key comes from the keystore, not from state inside the
        // sending instance.
        FCISecurity receiver = new FCISecurity();
        receiver.init();
        assertEquals("{\"uid\":\"kim\"}", receiver.decryptData(enc));
    }

    @Test
    public void testMissingAliasIsNamed() throws Exception
    {
        SecTestKit.initMessageKeystore();
        // A single space counts as missing/empty, so blank values are rejected as well as absent
        // ones.
        SecTestKit.setEnv("FCI_KAFKA_MSG_KS_ALIASNAME", " ");
        try
        {
            new FCISecurity().init();
            fail("no exception");
        }
        catch (Exception e)
        {
            assertEquals("Initialization failure, environment variable FCI_KAFKA_MSG_KS_ALIASNAME is missing/empty.  "
                    + "Encryption/Decryption will fail.", e.getMessage());
        }
        finally
        {
            // The alias is restored even when the assertion fails, so later tests in the same JVM
            // can still init.
            SecTestKit.setEnv("FCI_KAFKA_MSG_KS_ALIASNAME", "fciaudit");
        }
    }
}
