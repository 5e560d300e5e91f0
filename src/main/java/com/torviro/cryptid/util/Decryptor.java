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
        String[] split = fileName.split("\\.");
        // Rebuilds the name DetachedSigner gives its zip, e.g. "notes.txt" becomes
        // "notes.signedtxt.zip".
        String newName = split[0] + ".signed" + split[1] + ".zip";
        return new DetachedSignature(newName);
    }
}
