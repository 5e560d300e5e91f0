/*
 * Command-line entry that dispatches on the first argument: version and card status need nothing
 * more, verify, detach-sign and decrypt need a file, and encrypt and encrypt-sign a file and a
 * recipient email. Before dispatch it clears and recreates the tmp directory and, when a card is
 * detected, imports the card owner's public key. Signing and decrypting run only when the card
 * reports ready. verify chooses the detached or inline check and reduces the result to Properties,
 * which outputWriter saves next to the input.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;
import com.torviro.cryptid.util.utilities.Device;
import com.torviro.cryptid.util.utilities.exceptions.DeviceNotFoundException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Main {

    /**
     * Built once when Main loads; the other classes read the tmp path and version from it.
     */
    public static final UtilSettings settings = new UtilSettings();

    public static void main(String[] args) throws DeviceNotFoundException {

        setupTmp();
        if (Device.checkStatus()) {
            System.out.println("Key detected, initialized...");
            initKey();
        }

        // Arguments are checked in tiers by count; each tier handles the commands needing that
        // many arguments and returns, so an unknown command falls through to the next count check.
        if (args.length < 1) {
            System.out.println("No Arguments");
            return;
        } else if (args[0].equals("--version") | args[0].equals("-v")) {
            System.out.print("MAIN > Version: ");
            System.out.println(settings.getVersion());
            return;
        } else if (args[0].equals("--card-status")) {
            System.out.println("MAIN > Card Status: " + Device.getStatus());
            System.out.println("MAIN > Card Fingerprint: " + Device.getFingerprint());
            if (Device.getStatus()) {
                for (String s : Device.getDump()) {
                    System.out.println(s);
                }
            }
            return;
        }

        if (args.length < 2) {
            System.out.println("Improper Command");
            return;
        } else if (args[0].equals("--verify")) {
            String fileName = args[1];
            Main.outputWriter(Main.verify(fileName), fileName);
            return;
        } else if (args[0].equals("--detach-sign")) {
            String fileName = args[1];
            if (Device.getStatus()) {
                new DetachedSigner(fileName);
            }
            return;
        } else if (args[0].equals("--decrypt")) {
            String fileName = args[1];
            if (Device.getStatus()) {
                Decryptor decryptor = new Decryptor(fileName);
                System.out.println(decryptor.decrypt());
            }
            return;
        }

        if (args.length < 3) {
            System.out.println("Improper Command");
            return;
        } else if (args[0].equals("--encrypt")) {
            String fileName, recipEmail;
            fileName = args[1];
            recipEmail = args[2];
            Encryptor encryptor = new Encryptor(new Identity(searchType.email, recipEmail));
            encryptor.encrypt(fileName);
            return;
        } else if (args[0].equals("--encrypt-sign")) {
            if (Device.getStatus()) {
                String fileName, recipEmail;
                fileName = args[1];
                recipEmail = args[2];
                Encryptor encryptor = new Encryptor(new Identity(searchType.email, recipEmail));
                encryptor.encryptSign(fileName);
            }
            return;
        }

        // Reached only when three or more arguments name no known command; registers a hook that
        // deletes the tmp directory at JVM exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                System.out.println("In shutdown hook");
                CLInterface.remove(settings.getTmpPath());
            }
        }, "Shutdown-thread"));
    }

    public static String detachedSign(String fileName) {
        DetachedSigner signer = new DetachedSigner(fileName);
        return signer.getOutputFile();
    }

    /**
     * A name containing .zip anywhere, not only at the end, is taken as a detached-signature zip.
     */
    public static Properties verify(String fileName) {
        SignatureInterface s;
        if (fileName.contains(".zip")) {
            s = new DetachedSignature(fileName);
        } else {
            s = new Signature(fileName);
        }

        Properties output = new Properties();

        // A valid result carries the signer's details and timestamp; an invalid one only filename,
        // revoked, valid and fingerprint, so readers of the output cannot count on the rest.
        if (s.isValid()) {
            output.setProperty("filename", s.getFileName());
            output.setProperty("valid", String.valueOf(s.isValid()));
            output.setProperty("fingerprint", s.getId().getFingerPrint());
            output.setProperty("timestamp", s.getTimestamp());
            output.setProperty("name", s.getId().getName());
            output.setProperty("email", s.getId().getEmail());
            output.setProperty("company", s.getId().getCompany());
            output.setProperty("imgurl", s.getId().getImgUrl());
            output.setProperty("revoked", String.valueOf(s.getId().isRevoked()));
        } else {
            output.setProperty("filename", s.getFileName());
            output.setProperty("revoked", String.valueOf(s.getId().isRevoked()));
            output.setProperty("valid", String.valueOf(s.isValid()));
            output.setProperty("fingerprint", s.getId().getFingerPrint());
        }
        return output;
    }

    private static void outputWriter(Properties output, String outputFile) {
        // The result lands beside the input, e.g. docs/a.zip gives docs/a.zip.output.txt; write
        // errors are only printed.
        String fileName = outputFile + ".output.txt";
        try {
            File f = new File(fileName);
            OutputStream out = new FileOutputStream(f);
            output.store(out, "cryptID Utility v" + settings.getVersion());
            out.close();
        } catch (Exception e) {
            System.out.print(e);
        }
    }

    public static void setupTmp() {
        // Removing before creating empties out files left by an earlier run.
        CLInterface.remove(settings.getTmpPath());
        CLInterface.makeDir(settings.getTmpPath());
    }

    public static Identity userIdentity() throws DeviceNotFoundException {
        // The identity of the card's owner, found by the fingerprint the card reports.
        return new Identity(searchType.fp, Device.getFingerprint());
    }

    private static void initKey() throws DeviceNotFoundException {
        CLInterface.importKey(userIdentity().getPubKeyFile());
    }
}
