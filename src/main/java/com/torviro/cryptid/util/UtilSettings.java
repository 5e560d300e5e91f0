/*
 * Holds program-wide values chosen once at construction: gpg binary, gpg home directory, tmp
 * directory, key server and version. Defaults depend on the detected operating system, and system
 * properties can override the gpg path, home and key server. The tmp path is /tmp/cryptid-util/ on
 * every system and cannot be overridden.
 */
package com.torviro.cryptid.util;

import java.io.InputStream;
import java.util.Properties;

public class UtilSettings {
    /**
     * Field initializers run before the constructor body, so the version is read first.
     */
    private String version = grabVersion();
    private String gpgPath;
    private String tmpPath;
    private String envPath;
    private String keyServer = "http://localhost:8080";
    private os sysOS;

    public UtilSettings() {
        this.sysOS = OSFinder();
        // Only macOS gets its own defaults; Windows and Linux share the else branch.
        if (this.sysOS == os.MACOS) {
            this.gpgPath = "/usr/local/bin/gpg";
            this.envPath = "/Library/Application Support/cryptID-util/gnupg";
            this.tmpPath = "/tmp/cryptid-util/";
        } else {
            this.gpgPath = "/usr/bin/gpg";
            this.envPath = "/var/lib/cryptid-util/gnupg";
            this.tmpPath = "/tmp/cryptid-util/";
        }
        // A Java system property, e.g. -Dcryptid.gpgPath=..., replaces the default above.
        this.gpgPath = System.getProperty("cryptid.gpgPath", this.gpgPath);
        this.envPath = System.getProperty("cryptid.envPath", this.envPath);
        this.keyServer = System.getProperty("cryptid.keyServer", this.keyServer);
    }

    private os OSFinder() {
        String OS = System.getProperty("os.name").toLowerCase();
        // Tested in order, so a name matching mac wins over win.
        if (OS.indexOf("mac") >= 0) {
            return os.MACOS;
        } else if (OS.indexOf("win") >= 0) {
            return os.WINDOWS;
        } else {
            //default Linux
            return os.LINUX;
        }
    }

    private String grabVersion() {
        Properties prop = new Properties();

        String ret = "Version Error";

        try {
            // The version comes from the Maven pom.properties packed in the jar; outside a built
            // jar the stream is null, the load throws, and Version Error is kept.
            InputStream buildFile = getClass().getResourceAsStream("/META-INF/maven/com.torviro.cryptid/cryptID-util/pom.properties");
            prop.load(buildFile);
            buildFile.close();
            ret = prop.getProperty("version");
        } catch (Exception e) {

        }
        return ret;
    }

    public String getEnvPath() {
        return envPath;
    }

    public String getGpgPath() {
        return gpgPath;
    }

    public String getTmpPath() {
        return tmpPath;
    }

    public String getKeyServer() {
        return keyServer;
    }

    public String getVersion() { return version; }

    public os getSysOS() { return sysOS; }
}
