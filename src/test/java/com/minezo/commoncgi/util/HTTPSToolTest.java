/*
 * Tests HTTPSTool's import and key-generation modes. For import, keytool makes an RSA key pair in
 * a PKCS12 store, and the key and certificate are written out as raw encoded files. HTTPSTool then
 * imports them into a JKS keystore under a new alias, and the test checks that the stored material
 * is identical. For key generation, a wrapper keytool script records its own command line. The
 * test checks that the store password never appears there and that the new certificate has the
 * expected subject and key size.
 */
package com.minezo.commoncgi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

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
        // The keytool of the running JDK creates the source pair, and a zero exit code is required
        // before the files are read.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "src",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test", "-storetype", "PKCS12",
                "-keystore", source.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore made = KeyStore.getInstance("PKCS12");
        made.load(new FileInputStream(source), "secret".toCharArray());
        // The private key's encoded form is PKCS#8 and the certificate's is DER, the two file
        // formats passed to -pkeyfile and -certfile.
        Files.write(new File(dir, "key.pk8").toPath(), made.getKey("src", "secret".toCharArray()).getEncoded());
        Files.write(new File(dir, "cert.der").toPath(), made.getCertificate("src").getEncoded());

        File keystore = new File(dir, "ccgi.keystore");
        HTTPSTool.main(new String[] {"-import", "-pkeyfile", new File(dir, "key.pk8").getPath(),
                "-certfile", new File(dir, "cert.der").getPath(), "-alias", "web", "-keystore", keystore.getPath()});

        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keystore), "changeit".toCharArray());
        // The JKS store is opened with the password the test expects the import to use. Equal
        // certificate and key show the import kept both unchanged.
        assertEquals(made.getCertificate("src"), ks.getCertificate("web"));
        assertEquals(made.getKey("src", "secret".toCharArray()), ks.getKey("web", "changeit".toCharArray()));
    }

    @Test
    public void genkeyRunsKeytoolFromTheWorkingDir() throws Exception
    {
        File keystore = new File(folder.getRoot(), "made.keystore");
        File args = new File(folder.getRoot(), "args.txt");
        File keytool = new File(folder.newFolder("bin"), "keytool");
        // The script writes its own argument list to args.txt through ps, then execs the real
        // keytool with the same arguments. This needs a POSIX shell and ps.
        Files.write(keytool.toPath(), ("#!/bin/sh\nps -o args= -p $$ > " + args + "\nexec " + System.getProperty("java.home")
                + "/bin/keytool \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        keytool.setExecutable(true);
        HTTPSTool.main(new String[] {"-genkey", "-alias", "web", "-keystore", keystore.getPath(),
                "-storepass", "store-secret", "-keypass", "store-secret", "-workingdir", keytool.getParent()});

        // The recorded arguments must not contain the store password.
        assertFalse(new String(Files.readAllBytes(args.toPath()), StandardCharsets.UTF_8).contains("store-secret"));
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new FileInputStream(keystore), "store-secret".toCharArray());
        X509Certificate cert = (X509Certificate)ks.getCertificate("web");
        // The subject and the 2048-bit modulus are fixed by HTTPSTool, since the call gives
        // neither.
        assertEquals("CN=webserver,OU=CommonCGI,O=ExampleCorp,L=Sampletown,ST=Sampleshire,C=cn",
                cert.getSubjectX500Principal().getName());
        assertEquals(2048, ((RSAPublicKey)cert.getPublicKey()).getModulus().bitLength());
    }
}
