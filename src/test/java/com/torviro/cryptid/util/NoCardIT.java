package com.torviro.cryptid.util;

import com.torviro.cryptid.util.utilities.CryptKeyInterface;
import com.torviro.cryptid.util.utilities.exceptions.DeviceNotFoundException;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The card stand-in in a gpg home without a secret key: no card.
 */
public class NoCardIT {

    @Test(expected = DeviceNotFoundException.class)
    public void cryptKeyInterfaceWithoutCard() throws Exception {
        System.setProperty("cryptid.gpgPath", new File("stubs/card/gpg").getAbsolutePath());
        System.setProperty("cryptid.envPath", Files.createTempDirectory(Paths.get("target"), "nocard").toString());
        new CryptKeyInterface();
    }
}
