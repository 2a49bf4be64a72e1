/*
 * Checks the menu that the registration state leaves behind. One test registers against a local
 * stub server that refuses. The other ages the stored trial start and restarts the MIDlet on the
 * same store.
 */
package com.ralvidor.ragingrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RegisterTest
{
    @Test
    public void registerAsksTheLicenceServerWhichRefuses() throws Exception
    {
        // The stub runs as its own Java process on port 8765, with stderr merged into the one
        // stream read below.
        Process server = new ProcessBuilder("java", "stubs/LicenceServer.java", "8765").redirectErrorStream(true).start();
        try
        {
            BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
            // Waiting for the listening line keeps the game from asking before the port is bound.
            assertTrue(log.readLine().startsWith("listening"));
            RagingRivers game = Phone.start(true);
            Phone.menu(Phone.engine(game), "Register");
            assertEquals("refused /register", log.readLine());
            // Polls up to 100 times at 50 ms, about five seconds, for the alert.
            for(int i = 0; i < 100 && !(Display.getDisplay(game).getCurrent() instanceof Alert); i++)
                Thread.sleep(50);
            assertEquals("Registration refused", ((Alert)Display.getDisplay(game).getCurrent()).getString());
            assertFalse(game.isRegistered());
            assertEquals("Register, New Game, Instructions, About, Settings", Phone.menuItems(Phone.engine(game)));
        }
        finally
        {
            server.destroy();
        }
    }

    @Test
    public void anExpiredTrialDropsNewGameAndContinue() throws Exception
    {
        RagingRivers game = Phone.start(true);
        RecordStore store = RecordStore.openRecordStore("RagingRivers", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // 31×24×3600 is 2,678,400 as an int, and the 1000L makes the product of 2,678,400,000 ms a
        // long, which is past the int range.
        new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31 * 24 * 3600 * 1000L);
        store.setRecord(2, bytes.toByteArray(), 0, 8);
        store.setRecord(3, new byte[16], 0, 16);
        game.handleEvent(7);
        // start(false) keeps the store file, so the new MIDlet reads the aged records.
        assertEquals("Register, Instructions, About, Settings", Phone.menuItems(Phone.engine(Phone.start(false))));
    }
}
