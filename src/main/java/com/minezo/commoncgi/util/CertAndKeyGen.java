/*
 * Creates a private key and self-signed certificate in a keystore by running keytool as a child
 * process. Callers set the working directory and parameters first. generate then builds the
 * keytool command line from those fields, starts keytool in the working directory, echoes its
 * standard output and reports the outcome on the console. Failures to start or wait for keytool
 * are printed rather than thrown.
 */
package com.minezo.commoncgi.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

class CertAndKeyGen
{
    private int keySize;
    private int validity; //in days
    private String keyAlgName;
    private String alias;
    private char[] keyPass;
    private char[] storePass;
    private String dname;
    private String ksfName;
    /**
     * Directory that holds the keytool executable and in which it runs, so a relative ksfName
     * resolves against it.
     */
    private String workingDir;
    
    CertAndKeyGen()
    {
        workingDir = ".";
    }
    
    void setWorkingDir(String wd)
    {
        workingDir = wd;
    }
    
    /**
     * Stores the arrays by reference, so later changes to the caller's keyPass or storePass arrays
     * reach generate.
     */
    void setParameters(String         alias,
                       String         keyAlgName,
                       char[]         keyPass,
                       String         ksfName,
                       char[]         storePass,
                       String         dname,
                       int            keySize,
                       int            validity
           )
    {
        this.alias = alias;
        this.keyAlgName = keyAlgName;
        this.keyPass = keyPass;
        this.ksfName = ksfName;
        this.storePass = storePass;
        this.dname = dname;
        this.keySize = keySize;
        this.validity = validity;
    }
    
    void generate()
    {
        // The array holds the program path, the -v and -genkey flags, and eight option/value
        // pairs.
        String[] args = new String[19];
        
        // keytool is taken from workingDir rather than looked up on the PATH.
        args[0] = workingDir + File.separator + "keytool";
        args[1] = "-v";
        args[2] = "-genkey";
        args[3] = "-alias"; 
        args[4] = alias;
        args[5] = "-keyalg";
        args[6] = keyAlgName;
        args[7] = "-keysize";
        args[8] = String.valueOf(keySize);
        args[9] = "-validity";
        args[10] = String.valueOf(validity);
        args[11] = "-dname";
        args[12] = dname;
        // Passwords go to keytool through its environment, which other users cannot read.
        args[13] = "-keypass:env";
        // These names must match the environment keys set before start below.
        args[14] = "CCGI_KEYPASS";
        args[15] = "-storepass:env";
        args[16] = "CCGI_STOREPASS";
        args[17] = "-keystore";
        args[18] = ksfName;
        
        try
        {
            System.out.println("Generating private key and self-signed certificate...");
            
            File wd = new File(workingDir);
            ProcessBuilder pb = new ProcessBuilder(args).directory(wd);
            // The environment must be filled before start, because changes made to the builder
            // afterwards do not reach the running child.
            pb.environment().put("CCGI_KEYPASS", new String(keyPass));
            pb.environment().put("CCGI_STOREPASS", new String(storePass));
            Process p = pb.start();
            
            InputStreamReader reader = new InputStreamReader(p.getInputStream());
            int c;
            
            // Reads standard output one char at a time in the platform default charset until
            // keytool closes it.
            while((c = reader.read()) != -1)
            {
                System.out.print((char)c);
            }
            
            // Waits for keytool to exit after stdout has reached end of stream. A nonzero exit
            // prints nothing.
            int exitValue = p.waitFor();
            if(0 == exitValue)
            {
               System.out.println("Done!"); 
            }
        }
        catch(IOException ioe)
        {
            System.out.println("Failed to run keytool");
        }
        catch(InterruptedException ie)
        {
            System.out.println("Interrupted while running keytool");
        }
    }
}
