/*
 * Checks a signature carried inside the file itself rather than in a separate .asc. The signer's
 * fingerprint is read from the file and the identity looked up, then checkSig runs gpg and parses
 * its output into a timestamp and a validity flag, both fixed at construction.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;
import com.torviro.cryptid.util.utilities.FingerprintFinder;

import java.util.ArrayList;

public class Signature implements SignatureInterface {



    private static final String kTag = "Signature.class: ";

    private String fileName;
    private Identity id;
    private String timestamp;
    private boolean valid;



    public Signature(String aFileName) {

        this.fileName = aFileName;
        this.id = new Identity(searchType.fp, FingerprintFinder.getFingerprint(fileName));
        System.out.println(id);
        this.valid = checkSig();
    }

    /**
     * Same rules as the detached check: a revoked or nameless signer fails without calling gpg;
     * otherwise the public key is imported first and gpg output is read by fixed line and column
     * positions, throwing on short output.
     */
    private boolean checkSig() {
        if (this.id.isRevoked() | this.id.getName() == null) {
            this.timestamp = "No Timestamp";
            return false;
        } else {
            CLInterface.importKey(this.id.getPubKeyFile());
            ArrayList<String> dump = CLInterface.gpgVerify(this.fileName);
            this.timestamp = dump.get(0).substring(20);
            String check = dump.get(2).substring(5, 9);
            String signedKey = dump.get(1).substring(34);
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
