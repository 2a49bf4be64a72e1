/*
 * Drives the menu screens on the emulated phone through the Phone helpers. It checks help
 * scrolling, the key sequence that unlocks every stage, the About text, the sound setting, and
 * Back returning to the menu and quitting from it. The second start in a test passes false, and
 * the test expects the record store to have kept the first start's changes.
 */
package com.ralvidor.ragingrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuScreensTest
{
    /**
     * Eight keys that, pressed on the Instructions screen, unlock every stage.
     */
    private static final int[] CHEAT = {Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT,
                                        Canvas.LEFT, Canvas.RIGHT};

    @Test
    public void instructionsLoadTheHelpAndScroll() throws Exception
    {
        GameEngine engine = Phone.engine(Phone.start(true));
        Phone.menu(engine, "Instructions");
        assertEquals(1, Phone.get(engine.m_screen, "m_state"));
        assertTrue(((int[])Phone.get(engine.m_screen, "m_helpTextStarts")).length > 20);
        Phone.keys(engine, new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.UP});
        // DOWN twice then UP leaves the help one line down.
        assertEquals(1, Phone.get(engine.m_screen, "m_scrollPosition"));
        Phone.key(engine, Canvas.FIRE);
        assertEquals(0, Phone.get(engine.m_screen, "m_state"));
        // A help text of one line, shorter than the panel, does not scroll.
        Phone.menu(engine, "Instructions");
        Phone.set(engine.m_screen, "m_helpTextChars", "Paddle through the gates.".toCharArray());
        Phone.set(engine.m_screen, "m_helpTextStarts", new int[] {0});
        Phone.key(engine, Canvas.DOWN);
        assertEquals(0, Phone.get(engine.m_screen, "m_scrollPosition"));
    }

    @Test
    public void theKeySequenceUnlocksEveryStageAndAWrongKeyResetsIt() throws Exception
    {
        RagingRivers game = Phone.start(true);
        GameEngine engine = Phone.engine(game);
        Phone.menu(engine, "Instructions");
        // DOWN in eighth place breaks the sequence, so nothing unlocks and CHEAT must then be
        // pressed in full.
        Phone.keys(engine, new int[] {Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT,
                                      Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT});
        assertEquals(0, game.getUnlockedStageCount());
        Phone.keys(engine, CHEAT);
        // The unlock reaches event 4, which raises the stage count to 4.
        assertEquals(4, game.getUnlockedStageCount());
        game.handleEvent(7);
        assertEquals(4, Phone.start(false).getUnlockedStageCount());
    }

    @Test
    public void aboutShowsTheJadVersion() throws Exception
    {
        GameEngine engine = Phone.engine(Phone.start(true));
        Phone.menu(engine, "About");
        assertEquals(3, Phone.get(engine.m_screen, "m_state"));
        assertEquals("Version: 1.0.0", Phone.get(engine.m_screen, "m_versionString"));
    }

    @Test
    public void settingsToggleSoundAndKeepItAcrossStarts() throws Exception
    {
        RagingRivers game = Phone.start(true);
        GameEngine engine = Phone.engine(game);
        Phone.menu(engine, "Settings");
        // LEFT on Settings turns sound off in both the MIDlet and the engine, through
        // RagingRivers.setSoundEnabled.
        Phone.key(engine, Canvas.LEFT);
        assertFalse(game.isSoundEnabled());
        assertEquals(Boolean.FALSE, Phone.get(engine, "m_sound"));
        game.handleEvent(7);
        assertFalse(Phone.start(false).isSoundEnabled());
    }

    @Test
    public void backReturnsToTheMenuAndQuitsFromIt() throws Exception
    {
        RagingRivers game = Phone.start(true);
        GameEngine engine = Phone.engine(game);
        Phone.menu(engine, "Settings");
        Phone.back(engine);
        assertEquals(0, Phone.get(engine.m_screen, "m_state"));
        // not Phone.back: the repaint that follows a quit is never served
        engine.commandAction((Command)Phone.get(engine, "m_back"), engine);
        // Waits up to 50 × 50 ms for the emulator to drop the quitting MIDlet.
        for(int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == game; i++)
            Thread.sleep(50);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
