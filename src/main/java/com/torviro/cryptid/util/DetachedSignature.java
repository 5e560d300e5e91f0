/*
 * Verifies a detached signature shipped as a zip holding a file and its .asc, or restores a stored
 * verification result. The zip constructor unzips, derives file and signature paths under the tmp
 * directory, looks up the signer by the fingerprint found in the .asc, then runs checkSig to fill
 * the timestamp and validity. Main.verify reads the outcome through SignatureInterface.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;
import com.torviro.cryptid.util.utilities.FingerprintFinder;

import java.util.ArrayList;
import java.util.Properties;

public class DetachedSignature implements SignatureInterface {



    private static final String kTag = "DetachedSignature.class: ";

    private String filePath;
    private String fileName;
    private String sigFile;
    private Identity id;
    private String timestamp;
    private boolean valid;



    /**
     * Unzipping comes first because the fingerprint lookup and the gpg check below read the
     * extracted files at tmpPath plus the derived name.
     */
    public DetachedSignature(String zipName) {
        CLInterface.unzip(zipName);
        String tmp = zipName;
        // Without a slash the whole zip name is kept as is.
        if (zipName.contains("/")) {
            System.out.println("Entered chopper");
            tmp = tmp.substring(tmp.lastIndexOf('/') + 1);
            System.out.println(tmp);
        }
        // Worked name: "docs/notes.signedtxt.zip" loses its directory, then the "signed" after the
        // first dot, then the ending ".zip", leaving tmpPath + "notes.txt".
        tmp = tmp.replaceFirst("\\.signed", ".");
        this.fileName = Main.settings.getTmpPath() + tmp.replaceFirst("\\.zip$", "");
        // The signature is expected beside the file as the file name plus .asc, matching the pair
        // DetachedSigner zips.
        this.sigFile = this.fileName + ".asc";
        this.id = new Identity(searchType.fp, FingerprintFinder.getFingerprint(sigFile));
        System.out.println(id);
        this.valid = checkSig();
    }

    /**
     * Reads back a result that Main.verify wrote; the identity is looked up again by fingerprint.
     */
    public DetachedSignature(Properties imp) {
        this.fileName = imp.getProperty("filename");
        this.valid = Boolean.parseBoolean(imp.getProperty("valid"));
        this.timestamp = imp.getProperty("timestamp");
        // Revocation and name come from this fresh lookup, not from the stored properties.
        this.id = new Identity(searchType.fp, imp.getProperty("fingerprint"));
    }

    /**
     * Fails with a placeholder timestamp and no gpg call when the signer is revoked or the key
     * server gave no name; otherwise imports the signer's public key first so gpg can check
     * against it.
     */
    private boolean checkSig() {
        if (this.id.isRevoked() | this.id.getName() == null) {
            this.timestamp = "No Timestamp";
            return false;
        } else {
            CLInterface.importKey(this.id.getPubKeyFile());

            ArrayList<String> dump = CLInterface.gpgVerify(this.fileName, this.sigFile);
            this.timestamp = dump.get(0).substring(20);
            String check = dump.get(2).substring(5, 9);
            String signedKey = dump.get(1).substring(34);
            // Both the Good verdict and a match between the reported key and the looked-up
            // fingerprint are required, so a good signature by another key fails.
            if (check.equals("Good") && this.id.getFingerPrint().equals(signedKey)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public String getFileName() {
        return fileName;
    }

    public Identity getId() {
        return id;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isValid() {
        return valid;
    }


    @Override
    public String toString() {
        return "Signature{" +
                "fileName='" + fileName + '\'' +
                ", id=" + id +
                ", timestamp='" + timestamp + '\'' +
                ", valid=" + valid +
                '}';
    }
}
