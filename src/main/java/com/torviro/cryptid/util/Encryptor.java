/*
 * Encrypts a file to one recipient's public key, or first signs it and encrypts the signed zip in
 * its place.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;

public class Encryptor {
    private Identity target;

    public Encryptor (Identity target) {
        this.target = target;
    }

    public void encrypt(String fileName) {
        System.out.println("ENCRYPTOR > pubKeyFile: " + target.getPubKeyFile());
        CLInterface.encrypt(fileName, target.getPubKeyFile());
    }


    public void encryptSign(String fileName) {
        DetachedSigner signer = new DetachedSigner(fileName);
        // "ERROR!" means no signature was made, so there is nothing to encrypt.
        if (signer.getOutputFile().equals("ERROR!")) {
            return;
        }
        // The signed zip is encrypted, the plain zip removed, and the result renamed to the input
        // name plus .crypt, e.g. docs/notes.txt.crypt.
        this.encrypt(signer.getOutputFile());
        CLInterface.remove(signer.getOutputFile());
        CLInterface.mv(signer.getOutputFile() + ".crypt", fileName + ".crypt");
    }
}
