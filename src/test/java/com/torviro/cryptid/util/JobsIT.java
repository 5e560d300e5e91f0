/*
 * Builds three gpg homes, each with a generated key, writes the key server's records from their
 * fingerprints and starts the key server in a child JVM. Each job then runs through the jar in a
 * child process for one home, and its printed text or written results are checked. A few tests
 * call Main and CryptKeyInterface in this JVM instead. Those calls depend on the settings
 * properties that setUp sets last.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CryptKeyInterface;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs each job as a user runs it: the built jar, with the card and key-server stand-ins of stubs/
 * and gpg homes made here. Alice's key is registered and is on the card of her home, Bob's is
 * registered as revoked, Carol's is not registered; the verifier's home holds no card.
 */
public class JobsIT {
    private static final String GPG = "/usr/bin/gpg";
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    private static final String CARD = new File("stubs/card/gpg").getAbsolutePath();

    /**
     * work holds every file the tests make; each home and the records directory sit inside it, so
     * tearDown removes them all at once.
     */
    private static File work, records, verifier, alice, bob, carol;
    private static String aliceFp, keyServer;
    private static Process server;

    @BeforeClass
    public static void setUp() throws Exception {
        work = Files.createTempDirectory("jobs").toFile();
        records = new File(work, "records");
        records.mkdir();
        verifier = Files.createTempDirectory(work.toPath(), "verifier").toFile();
        alice = Files.createTempDirectory(work.toPath(), "alice").toFile();
        bob = Files.createTempDirectory(work.toPath(), "bob").toFile();
        carol = Files.createTempDirectory(work.toPath(), "carol").toFile();
        // Only the fingerprint of each key matters after this point: Alice's is checked against
        // results, Bob's goes into the records, and Carol's key stays unregistered.
        aliceFp = makeKey(alice, "Alice Example", "alice@example.org");
        String bobFp = makeKey(bob, "Bob Example", "bob@example.org");
        makeKey(carol, "Carol Example", "carol@example.org");
        // A 40-character fingerprint gives the serial column from its last 8 characters
        // (substring(32)) and the keyid column from its last 16 (substring(24)); the card-status
        // test expects the same two values back.
        Files.write(new File(records, "keys.tsv").toPath(), Arrays.asList(
                "num\tserial\tfp\tkeyid\tcreated\trevoked\tid",
                "1\t" + aliceFp.substring(32) + "\t" + aliceFp + "\t" + aliceFp.substring(24) + "\t2026-12-17\t0\t1",
                "2\t" + bobFp.substring(32) + "\t" + bobFp + "\t" + bobFp.substring(24) + "\t2026-12-17\t1\t2"));
        Files.write(new File(records, "users.tsv").toPath(), Arrays.asList(
                "UID\tname\temail\tphone\tcompany\timgurl",
                "1\tAlice Example\talice@example.org\t555-0100\tExample Co\thttps://example.org/alice.png",
                "2\tBob Example\tbob@example.org\t555-0101\tExample Co\thttps://example.org/bob.png"));

        // Port 0 lets the system pick a free port; the socket is closed so the key server can bind
        // that port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        keyServer = "http://localhost:" + port;
        server = new ProcessBuilder(JAVA, "stubs/keyserver/KeyServer.java", records.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(new File(work, "server.log")).start();
        // Polls until a connection succeeds, failing the class after 150 tries 200 ms apart, about
        // 30 seconds.
        for (int i = 0; ; i++) {
            try {
                new Socket("localhost", port).close();
                break;
            } catch (Exception e) {
                assertTrue("key server did not start", i < 150);
                Thread.sleep(200);
            }
        }
        // Main.settings, read once in this JVM, uses Alice's home and card.
        System.setProperty("cryptid.gpgPath", CARD);
        System.setProperty("cryptid.envPath", alice.getPath());
        System.setProperty("cryptid.keyServer", keyServer);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // gpgconf --kill all stops the gpg daemons of each home before the directory tree is
        // deleted.
        server.destroy();
        for (File home : new File[] {verifier, alice, bob, carol}) {
            run(home, "gpgconf", "--kill", "all");
        }
        run(work, "rm", "-rf", work.getPath());
    }

    @Test
    public void versionComesFromTheJar() throws Exception {
        // The expected version comes from the "version" system property of this test JVM, so that
        // property must be set when the tests run.
        String version = "MAIN > Version: " + System.getProperty("version");
        assertTrue(jar(verifier, "--version").contains(version));
        assertTrue(jar(verifier, "-v").contains(version));
    }

    @Test
    public void missingArgumentsAreReported() throws Exception {
        assertTrue(jar(verifier).contains("No Arguments"));
        assertTrue(jar(verifier, "--verify").contains("Improper Command"));
    }

    @Test
    public void encryptFindsTheRecipientByEmail() throws Exception {
        File plain = text("report", "quarterly figures");
        jar(verifier, "--encrypt", plain.getPath(), "alice@example.org");
        File decrypted = new File(work, "report.out");
        run(alice, GPG, "--batch", "-o", decrypted.getPath(), "-d", plain.getPath() + ".crypt");
        // Files.write with a one-line list ends the text with a line separator, hence the trailing
        // "\n".
        assertEquals("quarterly figures\n", read(decrypted));
    }

    @Test
    public void verifyInlineSignature() throws Exception {
        File signed = signInline(alice, "letter");
        Properties result = verify(signed);
        assertEquals("true", result.getProperty("valid"));
        assertEquals(aliceFp, result.getProperty("fingerprint"));
        assertEquals("Alice Example", result.getProperty("name"));
        assertEquals("alice@example.org", result.getProperty("email"));
        assertEquals("Example Co", result.getProperty("company"));
        assertEquals("https://example.org/alice.png", result.getProperty("imgurl"));
        assertEquals("false", result.getProperty("revoked"));
        assertTrue(result.containsKey("timestamp"));
        // The in-process result must equal the one read from the file in every property, timestamp
        // included, so both runs must produce the same values.
        assertEquals(result, Main.verify(signed.getPath()));
    }

    @Test
    public void verifyRefusesChangedFileRevokedKeyAndUnknownKey() throws Exception {
        File changed = signInline(alice, "changed");
        // Changing one letter after signing makes the signature fail, while the signer stays
        // Alice, whose record is not revoked.
        Files.write(changed.toPath(), read(changed).replace("text of changed", "text of Changed").getBytes("UTF-8"));
        Properties bad = verify(changed);
        assertEquals("false", bad.getProperty("valid"));
        assertEquals("false", bad.getProperty("revoked"));
        // Bob's record has revoked set to 1 and Carol has no record; both are expected to report
        // revoked as true. Both write refused.txt and refused.signed, which is why signInline
        // passes --yes.
        for (File home : new File[] {bob, carol}) {
            Properties refused = verify(signInline(home, "refused"));
            assertEquals("false", refused.getProperty("valid"));
            assertEquals("true", refused.getProperty("revoked"));
        }
    }

    @Test
    public void cardStatusAfterStartUpImport() throws Exception {
        String status = jar(alice, "--card-status");
        assertTrue(status.contains("Key detected, initialized..."));
        // The import line names Alice's key by its last 16 hex characters, and the serial by its
        // last 8, matching the records written in setUp.
        assertTrue(status.contains("gpg: key " + aliceFp.substring(24) + ": \"Alice Example"));
        assertTrue(status.contains("MAIN > Card Status: true"));
        assertTrue(status.contains("MAIN > Card Fingerprint: " + aliceFp));
        assertTrue(status.contains("Serial number ....: " + aliceFp.substring(32)));
        // The verifier's home holds no key, so the card script reports no card there.
        assertTrue(jar(verifier, "--card-status").contains("DeviceNotFoundException"));
    }

    @Test
    public void detachSignThenVerifyTheZip() throws Exception {
        File notes = text("docs/notes", "meeting notes");
        jar(alice, "--detach-sign", notes.getPath());
        // The zip name puts "signed" after the part before the first dot of the file name:
        // notes.txt gives notes.signedtxt.zip.
        File zip = new File(notes.getParentFile(), "notes.signedtxt.zip");
        ZipFile entries = new ZipFile(zip);
        assertNotNull(entries.getEntry("notes.txt"));
        assertNotNull(entries.getEntry("notes.txt.asc"));
        entries.close();
        Properties result = verify(zip);
        assertEquals("true", result.getProperty("valid"));
        assertEquals(aliceFp, result.getProperty("fingerprint"));
        assertEquals("Alice Example", result.getProperty("name"));
        // A name holding "signed" and several dots, and a name with no dot, are signed and found.
        File readme = new File(work, "docs/README");
        Files.write(readme.toPath(), Collections.singletonList("read me"));
        for (File file : new File[] {text("docs/signed-minutes.v2", "minutes"), readme}) {
            jar(alice, "--detach-sign", file.getPath());
        }
        // signed-minutes.v2.txt splits at its first dot into signed-minutes and v2.txt, giving
        // signed-minutes.signedv2.txt.zip, while README has no dot and becomes README.zip.
        assertEquals("true", verify(new File(work, "docs/signed-minutes.signedv2.txt.zip")).getProperty("valid"));
        assertEquals("true", verify(new File(work, "docs/README.zip")).getProperty("valid"));
    }

    @Test
    public void encryptSignThenDecrypt() throws Exception {
        // Each pair holds a source name and its expected zip. The second source's directory,
        // mail.box, contains a dot, so the first dot must be found in the file name and not in the
        // path.
        String[][] memos = {{"mail/memo", "memo.signedtxt.zip"}, {"mail.box/memo.v2", "memo.signedv2.txt.zip"}};
        for (String[] names : memos) {
            File memo = text(names[0], "memo body");
            jar(alice, "--encrypt-sign", memo.getPath(), "alice@example.org");
            // A zip left by an earlier decryption is replaced, not verified in place of this one.
            Files.write(new File(memo.getParentFile(), names[1]).toPath(), Collections.singletonList("stale"));
            String decrypted = jar(alice, "--decrypt", memo.getPath() + ".crypt");
            assertTrue(decrypted.contains("Name='Alice Example'"));
            assertTrue(decrypted.contains("valid=true}"));
        }
    }

    @Test
    public void detachedSignatureReadsBackWhatVerifyWrote() throws Exception {
        File notes = text("api/notes", "api notes");
        Main.setupTmp();
        String zip = Main.detachedSign(notes.getPath());
        // detachedSign returns the path of the zip, placed beside the source file.
        assertEquals(new File(notes.getParentFile(), "notes.signedtxt.zip").getPath(), zip);
        Properties result = Main.verify(zip);
        DetachedSignature read = new DetachedSignature(result);
        assertEquals(result.getProperty("filename"), read.getFileName());
        assertTrue(read.isValid());
        assertEquals(result.getProperty("timestamp"), read.getTimestamp());
        assertEquals(aliceFp, read.getId().getFingerPrint());
    }

    @Test
    public void cryptKeyInterfaceFindsTheIdentityOfTheCard() throws Exception {
        CryptKeyInterface card = new CryptKeyInterface();
        // getFingerprint gives only the last 16 hex characters, while the identity carries the
        // full 40-character fingerprint.
        assertEquals(aliceFp.substring(24), card.getFingerprint());
        assertEquals(aliceFp, card.getId().getFingerPrint());
    }

    /**
     * Generates one RSA key with an encryption subkey in the given home and exports its public key
     * as records/FP.asc. Returns the 40-character fingerprint, which is how the key server finds
     * that key.
     */
    private static String makeKey(File home, String name, String email) throws Exception {
        File params = new File(work, "params");
        // %no-protection leaves the key without a passphrase, so later batch signing and
        // decryption need no input; the params file is rewritten on every call.
        Files.write(params.toPath(), Arrays.asList("Key-Type: RSA", "Key-Length: 2048", "Subkey-Type: RSA",
                "Subkey-Length: 2048", "Subkey-Usage: encrypt", "Name-Real: " + name, "Name-Email: " + email,
                "%no-protection", "%commit"));
        run(home, GPG, "--batch", "--gen-key", params.getPath());
        String listing = run(home, GPG, "--list-secret-keys", "--with-colons");
        // In the colon listing, "fpr" is followed by nine colons, so the fingerprint starts 12
        // characters on; the first fpr record is the primary key's, as each home holds one key.
        int at = listing.indexOf("fpr:::::::::") + 12;
        String fp = listing.substring(at, at + 40);
        run(home, GPG, "-a", "--export", "-o", new File(records, fp + ".asc").getPath(), fp);
        return fp;
    }

    /** Writes "text of NAME" to NAME.txt, clearsigned into NAME.signed. */
    private static File signInline(File home, String name) throws Exception {
        File plain = text(name, "text of " + name);
        File signed = new File(work, name + ".signed");
        run(home, GPG, "--yes", "--clearsign", "-o", signed.getPath(), plain.getPath());
        return signed;
    }

    /** Runs --verify on the jar in the verifier's home and reads the result it writes. */
    private static Properties verify(File signed) throws Exception {
        jar(verifier, "--verify", signed.getPath());
        Properties result = new Properties();
        // The jar writes the verify result as a properties file named after the input with
        // ".output.txt" appended.
        FileInputStream in = new FileInputStream(signed.getPath() + ".output.txt");
        result.load(in);
        in.close();
        return result;
    }

    private static File text(String name, String text) throws Exception {
        File file = new File(work, name + ".txt");
        // Names such as "docs/notes" need their parent directories created first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Collections.singletonList(text));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String jar(File home, String... args) throws Exception {
        // Each child gets the home, the card script and the key server as system properties, so
        // one jar build serves every home.
        ArrayList<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-Dcryptid.gpgPath=" + CARD,
                "-Dcryptid.envPath=" + home,
                "-Dcryptid.keyServer=" + keyServer, "-jar", System.getProperty("jar")));
        command.addAll(Arrays.asList(args));
        return run(home, command.toArray(new String[0]));
    }

    /** Runs a command with GNUPGHOME set to home and returns what it printed. */
    private static String run(File home, String... command) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.environment().put("GNUPGHOME", home.getPath());
        File log = File.createTempFile("run", ".log");
        // Output goes through a temporary file rather than a pipe, and the exit code is ignored;
        // callers check the printed text.
        pb.redirectErrorStream(true).redirectOutput(log).start().waitFor();
        String output = read(log);
        log.delete();
        System.out.println(output);
        return output;
    }
}
