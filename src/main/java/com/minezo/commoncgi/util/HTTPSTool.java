/*
 * Command-line tool that either generates a key pair with a self-signed certificate or imports an
 * existing PKCS#8 key and certificate into a keystore. main builds an instance and calls
 * parseArgs, which fills its fields from the flags over the defaults. doCommands then validates
 * the fields and hands them to CertAndKeyGen or CertAndKeyImport, according to the chosen command.
 * Bad or missing arguments end the process through usage; errors thrown by doCommands are printed
 * and end it with status 1.
 */
package com.minezo.commoncgi.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 *  HTTPSTool facilitates the generation of self-signed private key and 
 *  certificate and import the former into a keystore
 */
public class HTTPSTool 
{

    /**
     * Values for command; -1 means no command flag was seen.
     */
    private static final int GENKEY = 0;
    private static final int IMPORT = 1;
    
    /**
     * The stack trace of a failure is printed only when this is true.
     */
    private static boolean debug = false;
    
    private int command = -1;
    /**
     * Validity in days; doCommands rejects zero or negative values.
     */
    private int validity = 90; //in days
    private int keySize = 2048;
    
    private String alias         = "tomcat";
    private String keyAlgName    = "RSA";
    /**
     * The default key password has at least six characters, so it passes the -genkey length check.
     */
    private char[] keyPass       = "changeit".toCharArray();
    /**
     * storePass starts as the same array as keyPass, so both default to the same password until
     * -storepass or -keypass sets one.
     */
    private char[] storePass     = keyPass;
    private String dname         = "CN=webserver,OU=CommonCGI,O=ExampleCorp,L=Sampletown,S=Sampleshire,C=cn";
    private String ksfname       = "ccgi.keystore";
    private String pkeyfname     = null;
    private String certfname     = null;
    /**
     * Only CertAndKeyGen receives this; the import path ignores it.
     */
    private String workingDir    = ".";

    /**
     * parseArgs runs outside the try, so only failures from doCommands get the error message;
     * usage ends the process on its own.
     */
    public static void main(String args[])
    {
        HTTPSTool st = new HTTPSTool();
        st.parseArgs(args);
        
        try 
        {
            st.doCommands(System.out);
        } 
        catch (Exception e) 
        {
            System.out.println("HTTPSTool error: " + e);
            
            if (debug) 
            {
                e.printStackTrace();
            }
            
            System.exit(1);
        }
    }
    
    /**
     * Reads flags from the start of args until the first argument not starting with '-'. Flags
     * match ignoring case, and each value option consumes the next argument whatever it holds.
     * Unknown flags are skipped. A later flag overrides an earlier one, so "-genkey -import" runs
     * the import.
     */
    private void parseArgs(String args[])
    {
        if (args.length == 0) 
        {
            // usage exits, so an empty argument list ends the run here.
            usage();
        }
        
        int i = 0;

        for (i=0; i < args.length && args[i].startsWith("-"); i++) 
        {
            String flags = args[i];

            if (flags.equalsIgnoreCase("-genkey")) 
            {
                command = GENKEY;
            }
            else if (flags.equalsIgnoreCase("-import")) 
            {
                command = IMPORT;
            }
            else if (flags.equalsIgnoreCase("-help")) 
            {
                usage();
                return;
            }
            else if(flags.equalsIgnoreCase("-dname"))
            {
                i++;
                // A value flag given as the last argument has nothing to read, and usage exits
                // before args[i] would go out of bounds.
                if(i == args.length)
                {
                    usage();
                }
                dname = args[i];
            }
            else if(flags.equalsIgnoreCase("-keystore"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                ksfname = args[i];
            }
            else if(flags.equalsIgnoreCase("-alias"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                alias = args[i];
            }
            else if(flags.equalsIgnoreCase("-validity"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                // A non-numeric value throws NumberFormatException out of parseArgs.
                validity = Integer.parseInt(args[i]);
            }
            else if(flags.equalsIgnoreCase("-keyalg"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                keyAlgName = args[i];
            }
            else if(flags.equalsIgnoreCase("-keysize"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                keySize = Integer.parseInt(args[i]);                
            }
            else if(flags.equalsIgnoreCase("-pkeyfile"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                pkeyfname = args[i];
            }
            else if(flags.equalsIgnoreCase("-certfile"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                certfname = args[i];
            }
            else if(flags.equalsIgnoreCase("-keypass"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                keyPass = args[i].toCharArray();
            }
            else if(flags.equalsIgnoreCase("-storepass"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                storePass = args[i].toCharArray();
            }
            else if(flags.equalsIgnoreCase("-workingdir"))
            {
                i++;
                if(i == args.length)
                {
                    usage();
                }
                workingDir = args[i];
            }
        }

        // Any argument left after the flags, or no -genkey or -import, prints usage and exits;
        // e.g. "-genkey extra" stops with i = 1 of 2.
        if ((i < args.length) || (command == -1)) 
        {
            usage();
        }
    }

    
    /**
     * Checks validity first, then the -genkey key password length, then the keystore file; each
     * failure throws before any key work starts.
     */
    void doCommands(PrintStream out) throws Exception 
    {
        CertAndKeyGen ckgen;
        CertAndKeyImport caki;
        char[] newPassArray = null;
        char[] keyPassArray = null;

        if (validity <= 0) 
        {
            throw new Exception("Validity must be greater than zero");
        }
        
        // A null keyPass skips this check, and the -import path has no length rule.
        if ((GENKEY == command) && (keyPass != null) && (keyPass.length < 6)) 
        {
            throw new Exception("Key password must be at least 6 characters");
        }
        
        try 
        {
            File file = new File(ksfname);
            
            // An existing zero-length keystore file is rejected, while a missing file is accepted,
            // since both commands can create a new keystore.
            if(file.exists())
            {
                if(file.length() == 0)
                {
                    throw new Exception("Keystore file exists, but is empty: " + ksfname);
                }
            }
            else
            {
                //dummy test
                FileInputStream fis = new FileInputStream(file);
            }
        } 
        catch (FileNotFoundException fnfe) 
        {
            //dummy test 
        }

        // Only one branch runs, because command holds a single value.
        if(GENKEY == command)
        {
            ckgen = new CertAndKeyGen();
            ckgen.setWorkingDir(workingDir);
            ckgen.setParameters(alias, 
                                keyAlgName, 
                                keyPass, 
                                ksfname, 
                                storePass,
                                dname,
                                keySize,
                                validity);
            ckgen.generate();
        }
        
        if(IMPORT == command)
        {
            caki = new CertAndKeyImport();
            // pkeyfname and certfname stay null unless -pkeyfile and -certfile were given;
            // parseArgs does not require them.
            caki.setParameters(alias,
                               keyPass,
                               ksfname,
                               storePass,
                               pkeyfname,
                               certfname);
            caki.importCert();
        }
    }

    /**
     * Prints help to standard error and exits with status 1 on every call, including -help, so
     * each call in parseArgs ends the run.
     */
    private static void usage() 
    {
        System.err.println("HTTPSTool usage:");
        System.err.println();
        System.err.println("-help");
        System.err.println();
        System.err.print("-genkey\t     [-alias <alias>] ");
        System.err.println("[-keyalg <keyalg>]");
        System.err.println("\t     [-keysize <keysize>] [-dname <dname>]");
        System.err.print("\t     [-validity <valDays>] ");
        System.err.println("[-keystore <keystore>]");
        System.err.print("\t     [-workingdir <workingDirectory>] ");
        System.err.println("[-keypass <keypass>] [-storepass <storepass>]");
        System.err.print("-import\t     [-alias <alias>] ");
        System.err.println("[-pkeyfile <private_key_file>]");
        System.err.print("\t     [-certfile <cert_file>] ");
        System.err.println("[-keystore <keystore>] ");
        System.err.println("\t     [-keypass <keypass>] [-storepass <storepass>]");
        System.err.println();
        System.err.println("Example:     java com.minezo.commoncgi.util.HTTPSTool -genkey -dname \"CN=webserver,OU=CommonCGI,O=ExampleCorp,L=Sampletown,S=Sampleshire,C=CN\" "); 
        System.err.println("             java com.minezo.commoncgi.util.HTTPSTool -import -pkeyfile key.pk8 -certfile cert.der");
        System.err.println();
        System.err.println("Note:        This tool only support private keys in PKCS8 format. They can be produced by OpenSSL.");   
        System.err.println("             openssl pkcs8 -topk8 -nocrypt -outform der -in key.pem -out newkey.pk8");
        System.exit(1);
    }
}
