/*
 * Imports an existing RSA private key and its X.509 certificate into a JKS keystore file. After
 * setParameters, importCert loads the keystore, or starts an empty one when the file cannot be
 * opened. It then decodes a PKCS#8 key file and a certificate file, stores them as one key entry
 * under the alias, and writes the whole keystore back to the same path. Failures other than
 * opening the keystore propagate to the caller.
 */
package com.minezo.commoncgi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

class CertAndKeyImport
{
    private char[] keyPass;
    private char[] storePass;
    private String pkeyfName;
    private String certfName;
    private String alias;
    private String ksfName;
    
    void setParameters(String alias,
                       char[] keyPass,
                       String ksfName,
                       char[] storePass,
                       String pkeyfName,
                       String certfName
           )
    {
        this.alias      = alias;
        this.keyPass    = keyPass;
        this.ksfName    = ksfName;
        this.storePass  = storePass;
        this.pkeyfName  = pkeyfName;
        this.certfName  = certfName;
    }
    
    void importCert() throws Exception
    {
        KeyStore ks = null;
        FileInputStream ks_in = null;
        ks = KeyStore.getInstance("JKS");
        
        try
        {
            ks_in = new FileInputStream(ksfName);
        }
        catch(IOException ioe)
        {
            // A keystore that cannot be opened is treated as absent: load with a null stream
            // creates an empty keystore.
            ks_in = null;
        }
        
        // With an existing file, a wrong storePass makes load fail here, before any key file is
        // read.
        ks.load(ks_in, storePass);
        if(ks_in != null)
        {
            ks_in.close();
        }
        
        //read private key
        File pkeyFile = new File(pkeyfName);
        // The whole key file is taken as the DER-encoded PKCS#8 key spec.
        int size = (int)pkeyFile.length();
        
        byte[] pkeyBytes = new byte[size];
        FileInputStream fis = new FileInputStream(pkeyfName);
        fis.read(pkeyBytes);
        fis.close();
        
        PKCS8EncodedKeySpec pkeySpec = new PKCS8EncodedKeySpec(pkeyBytes);
        // Only RSA keys decode here; a key of another algorithm fails in generatePrivate.
        KeyFactory kFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = kFactory.generatePrivate(pkeySpec);
        
        System.out.println("Private key read OK");
        
        InputStream in = new FileInputStream(certfName);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
        in.close();
        
        System.out.println("Read certificate: ");
        System.out.println(cert.toString());
        
        // A one-element chain, so the entry stores no issuer certificates.
        Certificate[] certChain = new Certificate[1];
        certChain[0] = cert;
        
        System.out.println("Storing private key and certificates in KeyStore");
        // An entry already under this alias is replaced.
        ks.setKeyEntry(alias, privateKey, keyPass, certChain);
        
        // Rewrites the keystore file in full, keeping every other entry loaded above.
        FileOutputStream ks_out = new FileOutputStream(ksfName);
        ks.store(ks_out, storePass);
        ks_out.close();
        
        System.out.println("Done!");
    }
}
