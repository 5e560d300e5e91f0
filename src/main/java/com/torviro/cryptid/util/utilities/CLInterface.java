/*
 * Runs gpg and a few Unix tools (mkdir, cp, rm, mv, zip, unzip) as child processes and returns
 * what they print as a list of lines. Every gpg call takes the executable from Main.settings and
 * sets GNUPGHOME to the settings' environment path, so keys and keyrings come from that home and
 * not from the user's default one. The methods are static and share no state: each builds a
 * ProcessBuilder, starts it, and reads its output into a new list, in most cases stdout first and
 * then stderr. An IOException while starting or reading ends the JVM with status -1, so callers
 * never see it. Callers learn how a command went only from the returned lines, since no method
 * reads an exit status.
 */
package com.torviro.cryptid.util.utilities;

import com.torviro.cryptid.util.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class CLInterface {

	/**
	 * Verifies a file that carries its own signature, since gpg gets only one path. Only stderr is
	 * collected, which is where gpg writes its verification report, so the result holds the good
	 * or bad signature lines and the key details.
	 */
	public static ArrayList<String> gpgVerify(String fileName) {
		ArrayList<String> dump = new ArrayList<String>();
		try {
			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "--verify", fileName);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			// readLine returns null only when gpg closes stderr, which it does as it exits, so
			// this method returns only after verification has finished.
			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * sigFile is the detached signature, and fileName the signed data. The returned list holds all
	 * stdout lines first, then all stderr lines.
	 */
	public static ArrayList<String> gpgVerify(String fileName, String sigFile) {
		ArrayList<String> dump = new ArrayList<String>();
		try {
			// gpg takes the detached signature first and the signed data second, so swapping the
			// two arguments would make gpg treat the data file as the signature.
			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "--verify", sigFile, fileName);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.println(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Makes an ASCII-armoured ("-a") detached signature of fileName with the default secret key of
	 * the configured home. gpg writes it next to the file, by default as fileName plus ".asc", and
	 * this path is not returned. The list only holds what gpg printed, each line also echoed with
	 * a "detachSign" prefix.
	 */
	public static ArrayList<String> detachSign(String fileName) {
		ArrayList<String> dump = new ArrayList<String>();
		try {

			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "-a", "--detach-sign",
					fileName);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("CL INTERFACE> detachSign: " + inputLine);
			}
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.println("CL INTERFACE> detachSign: " + inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Imports the key in the file at path pubkey into the keyring of the configured GNUPGHOME. The
	 * returned lines are gpg's import report, mostly from stderr, such as how many keys were
	 * imported or left unchanged.
	 */
	public static ArrayList<String> importKey(String pubkey) {
		ArrayList<String> dump = new ArrayList<String>();
		try {

			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "--import", pubkey);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.println(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Unlike the other gpg calls, nothing is echoed to the console. The list is the raw card
	 * report and its order matters: CryptKeyInterface reads fields at fixed indexes and Device
	 * checks its first line for "Reader", so the stdout lines must come before any stderr lines.
	 */
	public static ArrayList<String> cardInfo() {
		ArrayList<String> dump = new ArrayList<String>();
		try {

			ProcessBuilder pb = new ProcessBuilder(Main.settings.getGpgPath(),
					"--card-status");
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {

				dump.add(inputLine);
			}
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Encrypts to the public key stored in the file recipKey ("--recipient-file") and writes the
	 * result to fileName plus ".crypt". For example, "a.txt" becomes "a.txt.crypt", the ending
	 * that decrypt and decryptChangeName remove again. The source file is left in place.
	 */
	public static ArrayList<String> encrypt(String fileName, String recipKey) {
		ArrayList<String> dump = new ArrayList<String>();
		try {

			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "-e", "--recipient-file",
					recipKey, "-o", fileName + ".crypt", fileName);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.println(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Same as encrypt, but "-s" also signs with the default secret key of the configured home
	 * before encrypting. Both steps go into the single output file fileName plus ".crypt".
	 */
	public static ArrayList<String> encryptSign(String fileName, String recipKey) {
		ArrayList<String> dump = new ArrayList<String>();
		try {

			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "-e", "-s",
					"--recipient-file", recipKey, "-o", fileName + ".crypt",
					fileName);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.println(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * The output name has its ending ".crypt" removed, e.g. "a.txt.crypt" becomes "a.txt". "--batch"
	 * stops gpg from prompting.
	 */
	public static ArrayList<String> decrypt(String fileName) {

		ArrayList<String> dump = new ArrayList<String>();
		try {

			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "--batch", "-o",
					fileName.replaceFirst("\\.crypt$", ""), "-d", fileName);
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.print("CL INTERFACE > decrypt: ");
				System.out.println(inputLine);
			}

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.print("CL INTERFACE > decrypt: ");
				System.out.println(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	public static ArrayList<String> decryptChangeName(String fileName) {

		ArrayList<String> dump = new ArrayList<String>();
		try {

			// "dir/name.ext.crypt" is decrypted to "dir/name.signedext.zip", the name DetachedSigner
			// gives its zip: the ending ".crypt" goes and "signed" follows the name's first dot. A zip
			// left there by an earlier run is overwritten ("--yes"), as Decryptor verifies that name.
			String dir = fileName.substring(0, fileName.lastIndexOf('/') + 1);
			// Example: for "out/report.pdf.crypt", dir is "out/" and the name part becomes
			// "report.pdf", then "report.signedpdf", giving "out/report.signedpdf.zip". With no
			// '/' in the path, lastIndexOf gives -1, so dir is empty. A name with no dot such as
			// "notes.crypt" gives "notes.zip", because the second replaceFirst finds nothing to
			// change.
			String outputName = dir + fileName.substring(dir.length()).replaceFirst("\\.crypt$", "").replaceFirst("\\.", ".signed") + ".zip";

			ProcessBuilder pb = new ProcessBuilder(
					Main.settings.getGpgPath(), "--batch", "--yes", "-o", outputName,
					"-d", fileName);

			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
                System.out.print("CL INTERFACE > decrypt: ");
				System.out.println(inputLine);
			}

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine2;

			while ((inputLine2 = stdError.readLine()) != null) {
				dump.add(inputLine2);
				System.out.print("CL INTERFACE > decrypt: ");
				System.out.println(inputLine2);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Creates one directory with mkdir, without "-p", so an existing directory or a missing parent
	 * makes mkdir print an error. Only stderr is kept, so an empty list means mkdir reported no
	 * error.
	 */
	public static ArrayList<String> makeDir(String dir) {
		ArrayList<String> dump = new ArrayList<String>();
		try {
			ProcessBuilder pb = new ProcessBuilder("mkdir", dir);
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Copies with cp, without "-r", so a directory given as the source makes cp print an error. As
	 * in makeDir, only stderr lines are returned, and an empty list means cp printed no complaint.
	 */
	public static ArrayList<String> cp(String file, String target) {
		ArrayList<String> dump = new ArrayList<String>();
		try {
			ProcessBuilder pb = new ProcessBuilder("cp", file, target);
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Returns just the first stdout line of "gpg --list-keys", which gpg prints as the keyring
	 * file path, or null when gpg lists no keys and so prints no path.
	 */
	public static String findKeyRingLocation() {
		ArrayList<String> dump = new ArrayList<String>();
		try {
			// Because GNUPGHOME is set as in the other gpg calls, the listing, and with it the
			// keyring path it starts with, is that of the configured home.
			ProcessBuilder pb = new ProcessBuilder(Main.settings.getGpgPath(), "--list-keys");
			Map<String, String> env = pb.environment();
			env.put("GNUPGHOME", Main.settings.getEnvPath());
			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
			}

			while ((inputLine = stdError.readLine()) != null) {
				// gpg's notices, such as a new keybox, are read to the end but are not the path.
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump.isEmpty() ? null : dump.get(0);
	}

	/**
	 * Deletes the path with "rm -rf": directories go with everything inside them, and nothing
	 * prompts. "-f" also makes a missing path no error, so the list is usually empty whether or
	 * not the path existed.
	 */
	public static ArrayList<String> remove(String file) {

		ArrayList<String> dump = new ArrayList<String>();
		try {

			Process p = new ProcessBuilder("rm", "-rf", file).start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}

			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
				System.out.println(inputLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	public static ArrayList<String> unzip(String zipLocation) {

		ArrayList<String> dump = new ArrayList<String>();
		try {
			// Extracts into the settings' tmp path. "-o" overwrites existing files there without
			// asking, which keeps unzip from waiting on stdin for an answer that is never written.
			// Files already in tmp under other names stay.
			ProcessBuilder pb = new ProcessBuilder("unzip", "-o", zipLocation, "-d", Main.settings.getTmpPath());

			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("ZIP: " + inputLine);
			}
			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("ZIP: " + inputLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	/**
	 * Moves or renames source to target with mv. Any stdout and stderr lines are returned and
	 * echoed, in that order.
	 */
	public static ArrayList<String> mv(String source, String target) {

		ArrayList<String> dump = new ArrayList<String>();
		try {
			ProcessBuilder pb = new ProcessBuilder("mv", source, target);

			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("ZIP: " + inputLine);
			}
			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("ZIP: " + inputLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}

	public static ArrayList<String> zip(String output, String file,
			String signature) {

        System.out.print("CLINTERFACE > Zip: " + output + " " + file
                + " " + signature);

		ArrayList<String> dump = new ArrayList<String>();
		try {
			// "-j" stores only base names, so both files sit at the top of the archive: for
			// example, "tmp/a.pdf" goes in as "a.pdf". If output already exists, zip adds or
			// updates entries in it rather than starting a new archive.
			ProcessBuilder pb = new ProcessBuilder("zip", "-j", output,
					file, signature);

			Process p = pb.start();

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String inputLine;

			while ((inputLine = stdInput.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("ZIP: " + inputLine);
			}
			while ((inputLine = stdError.readLine()) != null) {
				dump.add(inputLine);
				System.out.println("ZIP: " + inputLine);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}

		return dump;
	}
}
