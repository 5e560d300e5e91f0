/*
 * Decrypts a file through the command-line helper, then derives the name of the signed zip it
 * should hold and returns a DetachedSignature, whose constructor unzips and verifies it.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;

public class Decryptor {
    private String fileName;
    private DetachedSignature sig;

    public Decryptor(String aFileName) {
        fileName = aFileName;
    }

    public DetachedSignature decrypt() {
        CLInterface.decryptChangeName(fileName);
        System.out.println("DECRYPTOR > Done Decrypting");
        // Keeps the trailing slash; empty when the name has no slash.
        String dir = fileName.substring(0, fileName.lastIndexOf('/') + 1);
        // Rebuilds the name DetachedSigner gives its zip, e.g. "docs/notes.txt.crypt" becomes
        // "docs/notes.signedtxt.zip".
        String newName = dir + fileName.substring(dir.length()).replaceFirst("\\.crypt$", "").replaceFirst("\\.", ".signed") + ".zip";
        return new DetachedSignature(newName);
    }
}
