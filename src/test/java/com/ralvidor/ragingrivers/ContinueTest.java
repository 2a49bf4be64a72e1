/*
 * Checks, on the emulated phone through the Phone helpers, that a race can be paused and restored.
 * It covers Back in mid-race followed by Continue, a race quit between runs and restored on the
 * next start, and a save record cut short. The assertions read engine fields directly, where
 * m_state 3 is ready and 4 is racing.
 */
package com.ralvidor.ragingrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void backPausesTheRaceAndContinueResumesIt() throws Exception
    {
        GameEngine engine = Phone.race(Phone.start(true));
        Phone.key(engine, Canvas.FIRE);
        Phone.frames(engine, 100);
        Phone.back(engine);
        assertEquals("Register, New Game, Continue, Instructions, About, Settings", Phone.menuItems(engine));
        Phone.frames(engine, 100);
        Phone.menu(engine, "Continue");
        assertEquals(4, engine.m_state);
        // 100 drifting frames at 200 mm each, without UP, give 20000; the 100 frames spent in the
        // menu add nothing, because step moves the boat only in ST_RACE.
        assertEquals(100 * 200, engine.m_distance);
    }

    @Test
    public void aRaceQuitMidwayIsRestoredOnTheNextStart() throws Exception
    {
        RagingRivers game = Phone.start(true);
        GameEngine engine = Phone.race(game);
        // Run 1, FIRE starts run 2; run 2, FIRE wins into the semi finals; then the semis' run 1,
        // and FIRE readies run 2 before the quit saves.
        Phone.run(engine, true);
        Phone.key(engine, Canvas.FIRE);
        Phone.run(engine, true);
        Phone.key(engine, Canvas.FIRE);
        Phone.run(engine, true);
        Phone.key(engine, Canvas.FIRE);
        game.handleEvent(7);

        engine = Phone.engine(Phone.start(false));
        Phone.menu(engine, "Continue");
        // 20 frames give the course time to build, leaving the restored run waiting at ST_READY.
        Phone.frames(engine, 20);
        assertEquals(3, engine.m_state);
        assertEquals(1, engine.m_bracket);
        assertEquals(2, engine.m_run);
        assertEquals(3750, engine.m_time1);
    }

    @Test
    public void aCutSaveIsDroppedAndContinueLeavesTheMenu() throws Exception
    {
        RagingRivers game = Phone.start(true);
        // Two bytes are too short for the first readInt of the save.
        RecordStore.openRecordStore("RagingRivers", false).setRecord(3, new byte[] {0, 0}, 0, 2);
        game.handleEvent(7);
        game = Phone.start(false);
        GameEngine engine = Phone.engine(game);
        Phone.menu(engine, "Continue");
        // The test expects Continue gone from the menu and the save emptied.
        assertEquals("Register, New Game, Instructions, About, Settings", Phone.menuItems(engine));
        assertFalse(game.hasSavedGame());
    }
}
