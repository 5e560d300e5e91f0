package com.torviro.cryptid.util.utilities;

/**
 * Names the key that made the signature in a file, inline-signed or a detached ".asc".
 */
public class FingerprintFinder {

	/**
	 * "gpg --verify" names the signing key's full fingerprint after "using RSA key ", whether or
	 * not that key is in the keyring, in the form that the signature checks compare with. A
	 * detached ".asc" is checked against the file of the same name without ".asc" beside it.
	 * Returns null when no such line appears.
	 */
	public static String getFingerprint(String file) {
		for (String s : CLInterface.gpgVerify(file)) {
			if (s.contains("using RSA key ")) {
				return s.substring(s.indexOf("using RSA key ") + 14);
			}
		}
		return null;
	}
}
