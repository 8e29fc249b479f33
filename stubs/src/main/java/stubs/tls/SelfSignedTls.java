/*
 * The TLS key of the stand-in servers that answer over HTTPS (stubs.scim, stubs.ambari): a self-signed certificate
 * for 127.0.0.1, made with the JDK's keytool in the given folder on the first start and reused afterwards.
 * bin/start makes those of the run folder the same way and puts their certificates in its trust store.
 */
package stubs.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SelfSignedTls
{
    private SelfSignedTls()
    {
    }

    /** The TLS context of the key "<name>-stand-in.p12" in folder (alias name, password "<name>-stand-in"). */
    public static SSLContext sslContext(File folder, String name) throws Exception
    {
        String password = name + "-stand-in";
        File store = new File(folder, password + ".p12");
        if (!store.exists())
        {
            folder.mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass",
                    password).inheritIO().start();
            if (p.waitFor() != 0)
                throw new IllegalStateException("keytool could not make " + store);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
