/*
 * Builds a person record for a key by querying the key server through Communicator, starting from
 * a fingerprint, an email address or a serial. The constructor dispatches on the search type; the
 * fingerprint and serial paths end in fpConstructor, while the email path finds the user first and
 * then the key. Each path also checks revocation and writes the public key into the tmp directory
 * for gpg to import. Lookup failures are printed and swallowed, leaving later fields null.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.Communicator;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Properties;

public class Identity {
    private String fingerPrint;
    private boolean revoked;
    private String pubKeyFile;
    private String uid;
    private String name;
    private String email;
    private String company;
    private String imgUrl;

    /**
     * At most one branch runs; a null type leaves every field unset.
     */
    public Identity(searchType type, String input) {
        if (type == searchType.fp) {
            this.fpConstructor(input);
        }
        if (type == searchType.email) {
            this.emailConstructor(input);
        }
        if (type == searchType.serial) {
            this.serialConstructor(input);
        }
    }

    public void fpConstructor(String aFingerPrint) {
        this.fingerPrint = aFingerPrint;
        try {
            // Revocation and the key file depend only on the fingerprint, so they are set before
            // the user lookups that need the UID.
            this.revoked = checkRevoked();
            this.pubKeyFile = getPublicKey();
            System.out.print("6969696");
            // The UID from the key record links the key to its user, whose fields are then fetched
            // one call each by field selector.
            this.uid = Communicator.keyLookup("fp", aFingerPrint, "6");
            System.out.print("8===D" + this.uid);
            this.name = Communicator.userLookup("UID", this.uid, "1");
            this.email = Communicator.userLookup("UID", this.uid, "2");
            this.company = Communicator.userLookup("UID", this.uid, "4");
            this.imgUrl = Communicator.userLookup("UID", this.uid, "5");
        } catch (Exception e) {
            System.out.println("IDENTITY > Throws: " + e);
        }
    }

    public void emailConstructor(String anEmail) {
        this.email = anEmail;
        try {
            // Only the first matching user is used; an empty result throws and is caught, leaving
            // fingerprint, revocation and key file unset.
            Properties user = Communicator.userSearch("email", anEmail).get(0);
            this.uid = user.getProperty("UID");
            this.name = user.getProperty("name");
            this.company = user.getProperty("company");
            this.imgUrl = user.getProperty("imgurl");
            this.fingerPrint = Communicator.keyLookup("id", this.uid, "2");
            this.revoked = checkRevoked();
            this.pubKeyFile = getPublicKey();
        } catch (Exception e) {
            System.out.println("Identity > emailConstructor: " + e);
        }
    }

    public void serialConstructor(String aSerial) {
        try {
            // A serial is first mapped to a fingerprint, then handled exactly as a fingerprint
            // lookup.
            this.fpConstructor(Communicator.keyLookup("serial", aSerial, "2"));
        } catch (Exception e) {
            System.out.println("Identity > emailConstructor: " + e);
        }
    }

    private String getPublicKey() {
        // Names the file after the fingerprint from char 20 on, e.g. a 40-character fingerprint
        // gives its last 20 characters; a shorter or null fingerprint throws here, outside the
        // try.
        String shortFp = this.fingerPrint.substring(20);
        File outName = new File(Main.settings.getTmpPath() + shortFp + ".pubkey.asc");

        try {
            ArrayList<String> publicKeyArray = Communicator.pubKeyLookup(this.fingerPrint);

            FileWriter fileWriter = new FileWriter(outName);
            PrintWriter printWriter = new PrintWriter(fileWriter);
            for (String i : publicKeyArray) {
                printWriter.println(i);
            }

            printWriter.close();

        } catch (Exception e) {
            System.out.print("!!!" + e);
            // On failure the key file path becomes the literal Error.
            return "Error";
        }

        return outName.toString();

    }

    private boolean checkRevoked() {
        try {
            // Only the value 1 counts as revoked, yet a failed lookup also returns revoked, so a
            // key that cannot be checked never verifies.
            String aRevoked = Communicator.keyLookup("fp", this.fingerPrint, "5");
            System.out.println("aRevoked: " + aRevoked);
            if (!aRevoked.equals("1")) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            System.out.println("IDENTITY > checkRevoked: " + e);
            return true;
        }
    }

    public String getFingerPrint() {
        return fingerPrint;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public String getPubKeyFile() {
        return pubKeyFile;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getCompany() {
        return company;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    @Override
    public String toString() {
        return "Identity{" +
                "fingerPrint='" + fingerPrint + '\'' +
                ", revoked=" + revoked +
                ", pubKeyFile='" + pubKeyFile + '\'' +
                ", uid='" + uid + '\'' +
                ", Name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", company='" + company + '\'' +
                '}';
    }
}
