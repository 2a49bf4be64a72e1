/*
 * Drives whole races through the Phone helper, each test on a fresh record store, and checks
 * engine and screen state values, the loading progress, the run timer, the brackets and the saved
 * best time.
 */
package com.ralvidor.ragingrivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest
{
    @Test
    public void newGameOffersOnlyTheFirstStage() throws Exception
    {
        GameEngine engine = Phone.engine(Phone.start(true));
        Phone.menu(engine, "New Game");
        // State 4 holds both before and after RIGHT and FIRE, so the choice never leaves the first
        // stage, the only one unlocked.
        assertEquals(4, Phone.get(engine.m_screen, "m_state"));
        assertEquals(0, Phone.get(engine.m_screen, "m_lastUnlockedLevel"));
        Phone.keys(engine, new int[] {Canvas.RIGHT, Canvas.FIRE});
        assertEquals(4, Phone.get(engine.m_screen, "m_state"));
    }

    @Test
    public void loadingRisesTo100ThenTheRunStarts() throws Exception
    {
        GameEngine engine = Phone.engine(Phone.start(true));
        Phone.menu(engine, "New Game");
        Phone.key(engine, Canvas.FIRE);
        assertEquals(6, Phone.get(engine.m_screen, "m_state"));
        assertEquals(0, engine.getLoadingProgress());
        Phone.frames(engine, 5);
        assertEquals(50, engine.getLoadingProgress());
        // Eleven frames in all carry the loading past its end and move the engine to state 3.
        Phone.frames(engine, 6);
        assertEquals(3, engine.m_state);
        Phone.key(engine, Canvas.FIRE);
        assertEquals(4, engine.m_state);
    }

    @Test
    public void aRunTimesTheClockPlusFiftySecondsAMissedGate() throws Exception
    {
        GameEngine engine = Phone.race(Phone.start(true));
        // The expected time traces as 750 × 5 = 3750 hundredths, which is 37.50 s, plus 10 × 50 s
        // = 500 s, giving 537.50 s, shown as 8 minutes 57.50 seconds.
        Phone.run(engine, false);
        // 300 m at 400 mm a frame is 750 frames of 5 hundredths, and all 10 gates are missed
        assertEquals("08:57:50", ((String[])Phone.get(engine.m_screen, "m_itemValues"))[0]);
        assertEquals(8, Phone.get(engine.m_screen, "m_state"));
    }

    @Test
    public void wonRacesMoveUpTheBracketsAndAWonFinalUnlocksTheNextStage() throws Exception
    {
        RagingRivers game = Phone.start(true);
        GameEngine engine = Phone.race(game);
        for(int bracket = 0; bracket < 3; bracket++)
        {
            assertEquals(bracket, engine.m_bracket);
            Phone.run(engine, true);
            // FIRE after the first run starts the second, and after the second run the screen
            // state must be 9.
            Phone.key(engine, Canvas.FIRE);
            Phone.run(engine, true);
            assertEquals(9, Phone.get(engine.m_screen, "m_state"));
            Phone.key(engine, Canvas.FIRE);
        }
        assertFalse(engine.isGameInProgress());
        assertEquals(1, game.getUnlockedStageCount());
        int[] time = new int[3];
        game.getBestTime(0, time);
        // The array holds minutes, seconds and hundredths, the same time the stage menu lists as
        // 01:15:00.
        assertArrayEquals(new int[] {1, 15, 0}, time);
        Phone.menu(engine, "New Game");
        assertTrue(((String[])Phone.get(engine.m_screen, "m_bestTimes"))[0].equals("01:15:00"));
    }

    @Test
    public void aLostRaceEndsInGameOver() throws Exception
    {
        GameEngine engine = Phone.race(Phone.start(true));
        Phone.run(engine, false);
        Phone.key(engine, Canvas.FIRE);
        Phone.run(engine, false);
        // After two runs that miss every gate, FIRE leaves the engine at state 6 with no game in
        // progress.
        Phone.key(engine, Canvas.FIRE);
        assertEquals(6, engine.m_state);
        assertFalse(engine.isGameInProgress());
        Phone.key(engine, Canvas.FIRE);
        assertEquals(0, Phone.get(engine.m_screen, "m_state"));
    }
}
