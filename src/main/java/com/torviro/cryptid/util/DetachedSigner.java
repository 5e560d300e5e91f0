/*
 * Makes a detached gpg signature for a file and packs the file and its signature into a zip beside
 * the input. The constructor splits the path and signs at once, so creating the object does all
 * the work. getOutputFile then gives the zip path, or ERROR! when no .asc appeared.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;

import java.io.File;

public class DetachedSigner {
    private String path;
    private String fileName;
    private String outputName;

    public DetachedSigner(String aFileName) {
        chopper(aFileName);
        System.out.println("DETACHED SIGNER > path: " + path);
        System.out.println("DETACHED SIGNER > fileName: " + this.fileName);
        sign();
    }

    private void sign() {
        // Signs a copy in the tmp directory, so the .asc is written there and the input's
        // directory only receives the zip.
        CLInterface.cp(path + fileName, Main.settings.getTmpPath());
        CLInterface.detachSign(Main.settings.getTmpPath() + fileName);
        File sig = new File(Main.settings.getTmpPath() + fileName + ".asc");
        // Success is judged by the .asc file existing, not by the sign command's result.
        if (sig.exists()) {
            // The zip goes next to the input, with "signed" after the name's first dot, e.g.
            // "docs/notes.txt" gives "docs/notes.signedtxt.zip" and "docs/README" "docs/README.zip".
            outputName = path + fileName.replaceFirst("\\.", ".signed") + ".zip";
            System.out.println("DETACHED SIGNER > outputName: " + outputName);
            CLInterface.zip(outputName, Main.settings.getTmpPath() + this.fileName, Main.settings.getTmpPath() + this.fileName + ".asc");
        } else {
            outputName = "ERROR!";
            System.out.println("DETACHED SIGNER> GPG Signature Error");
        }
    }

    private void chopper(String s) {
        //helper function that chops up filename
        if (s.contains("/")) {
            System.out.println("Entered chopper");
            // path keeps the trailing slash so path + fileName rebuilds the input.
            this.path = s.substring(0, s.lastIndexOf('/') + 1);
            this.fileName = s.substring(s.lastIndexOf('/') + 1);
        } else {
            this.path = "";
            this.fileName = s;
        }
    }

    public String getOutputFile() {
        return outputName;
    }
}
