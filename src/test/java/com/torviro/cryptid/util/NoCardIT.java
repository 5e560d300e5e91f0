/*
 * Points the settings at an empty new home under target and the gpg script under stubs/card. With
 * no key there, constructing CryptKeyInterface throws DeviceNotFoundException, and
 * findKeyRingLocation returns null.
 */
package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CLInterface;
import com.torviro.cryptid.util.utilities.CryptKeyInterface;
import com.torviro.cryptid.util.utilities.exceptions.DeviceNotFoundException;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertNull;

/**
 * The card stand-in in a gpg home without keys: no card, and no keyring path.
 */
public class NoCardIT {

    @BeforeClass
    public static void emptyHome() throws Exception {
        System.setProperty("cryptid.gpgPath", new File("stubs/card/gpg").getAbsolutePath());
        // These properties must be set before anything reads the settings in this JVM.
        System.setProperty("cryptid.envPath", Files.createTempDirectory(Paths.get("target"), "nocard").toString());
    }

    @Test(expected = DeviceNotFoundException.class)
    public void cryptKeyInterfaceWithoutCard() throws Exception {
        new CryptKeyInterface();
    }

    @Test
    public void noKeyRingLocationWithoutKeys() {
        assertNull(CLInterface.findKeyRingLocation());
    }
}
