package com.minezo.commoncgi.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPSToolTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importStoresTheKeyAndCertificateUnderTheAlias() throws Exception
    {
        File dir = folder.getRoot();
        File source = new File(dir, "source.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "src",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-storetype", "PKCS12",
                "-keystore", source.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore made = KeyStore.getInstance("PKCS12");
        made.load(new FileInputStream(source), "secret".toCharArray());
        Files.write(new File(dir, "key.pk8").toPath(), made.getKey("src", "secret".toCharArray()).getEncoded());
        Files.write(new File(dir, "cert.der").toPath(), made.getCertificate("src").getEncoded());

        File keystore = new File(dir, "ccgi.keystore");
        HTTPSTool.main(new String[] {"-import", "-pkeyfile", new File(dir, "key.pk8").getPath(),
                "-certfile", new File(dir, "cert.der").getPath(), "-alias", "web", "-keystore", keystore.getPath()});

        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keystore), "changeit".toCharArray());
        assertEquals(made.getCertificate("src"), ks.getCertificate("web"));
        assertEquals(made.getKey("src", "secret".toCharArray()), ks.getKey("web", "changeit".toCharArray()));
    }

    @Test
    public void genkeyRunsKeytoolFromTheWorkingDir() throws Exception
    {
        File keystore = new File(folder.getRoot(), "made.keystore");
        HTTPSTool.main(new String[] {"-genkey", "-alias", "web", "-keysize", "2048", "-keystore", keystore.getPath(),
                "-workingdir", System.getProperty("java.home") + File.separator + "bin"});

        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keystore), "changeit".toCharArray());
        assertEquals("CN=webserver,OU=CommonCGI,O=ExampleCorp,L=Sampletown,ST=Sampleshire,C=cn",
                ((java.security.cert.X509Certificate)ks.getCertificate("web")).getSubjectX500Principal().getName());
    }
}
