/*
 * Runs the MIDlet's life cycle around one record store of three records: the settings (sound,
 * registration, stages won and best times), the trial start time and a saved race. startApp
 * creates the records on the first run, loads the settings and starts the engine; destroyApp stops
 * the engine and saves a race in progress. stageWon, setSoundEnabled, register and event 4 each
 * rewrite the whole settings record when they change it. register asks a licence server from a
 * thread of its own, then shows the main menu again with an alert.
 */
package com.ralvidor.ragingrivers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet. It keeps what lasts in one record store, creates the engine and its screens, and
 * handles the game's events, registration and the trial.
 */
public final class RagingRivers extends GameCallbacks
{
    private static final int   TRIAL_DAYS   = 30;

    // record ids, in the order a new store adds them
    private static final int   REC_SETTINGS = 1;
    /**
     * Record ids start at 1 in a new store, so the three records added in startApp get these ids.
     */
    private static final int   REC_TRIAL    = 2;
    private static final int   REC_SAVE     = 3;

    private RecordStore        m_store;
    private GameEngine         m_engine;
    private boolean            m_sound = true;
    private boolean            m_registered;
    private int                m_stagesWon;
    /**
     * One total per stage in hundredths, with 0 meaning none; the settings record holds one int
     * for each stage name.
     */
    private int                m_bestTimes[] = new int[StringTable.stageNames.length];
    /**
     * Milliseconds since 1970, when the store was first created.
     */
    private long               m_trialStart;

    protected void startApp()
    {
        // startApp runs again after pauseApp, when everything is already up.
        if(m_engine != null)
            return;
        try
        {
            m_store = RecordStore.openRecordStore("RagingRivers", true);
            if(m_store.getNumRecords() == 0)
            {
                // Three empty records are added in order, so the ids match the constants and later
                // writes can use setRecord.
                m_store.addRecord(null, 0, 0);
                m_store.addRecord(null, 0, 0);
                m_store.addRecord(null, 0, 0);
                // A new store gets the field defaults: sound on, unregistered, no stages won and
                // no best times.
                saveSettings();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The trial start is written only when the store is new, so restarts do not move
                // it.
                new DataOutputStream(bytes).writeLong(System.currentTimeMillis());
                write(REC_TRIAL, bytes);
            }
            // Reads must follow saveSettings' order: two booleans, then the stage count, then the
            // best times.
            DataInputStream in = read(REC_SETTINGS);
            m_sound      = in.readBoolean();
            m_registered = in.readBoolean();
            m_stagesWon  = in.readInt();
            for(int i = 0; i < m_bestTimes.length; i++)
                m_bestTimes[i] = in.readInt();
            m_trialStart = read(REC_TRIAL).readLong();
        }
        catch(Exception e)
        {
            // What could not be read keeps its default; the trial then counts from 1970.
            e.printStackTrace();
        }
        m_engine = new GameEngine(this);
        // ImageLoader gives null on failure, so either picture may be absent.
        GameScreen.s_background = ImageLoader.load("/background.png");
        GameScreen.s_titleLogo  = ImageLoader.load("/title.png");
        // Continue is offered only when the save record is not empty.
        m_engine.m_screen.showMainMenu(hasSavedGame());
        m_engine.start();
        Display.getDisplay(this).setCurrent(m_engine);
    }

    protected void pauseApp()
    {
    }

    /**
     * A race in progress is saved, whether the player quits or the phone ends the MIDlet.
     */
    protected void destroyApp(boolean unconditional)
    {
        // The loop is stopped before the race's fields are read for the save.
        m_engine.stop();
        if(m_engine.isGameInProgress())
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                m_engine.saveRace(new DataOutputStream(bytes));
                write(REC_SAVE, bytes);
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    final void handleEvent(int event)
    {
        switch(event)
        {
        case 4: // every stage unlocked
            // Raises the count to at least 4, never lowers it, and saves it.
            if(m_stagesWon < 4)
                m_stagesWon = 4;
            saveSettings();
            break;
        case 7: // quit
            // The race is saved before the MIDlet tells the phone it has ended.
            destroyApp(true);
            notifyDestroyed();
            break;
        }
    }

    private DataInputStream read(int id) throws RecordStoreException
    {
        byte[] data = m_store.getRecord(id);
        // An empty record can come back as null; an empty stream makes the reads fail with an
        // IOException instead of a NullPointerException.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    private void write(int id, ByteArrayOutputStream bytes)
    {
        try
        {
            m_store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        }
        catch(RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    private void saveSettings()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeBoolean(m_sound);
            out.writeBoolean(m_registered);
            out.writeInt(m_stagesWon);
            for(int i = 0; i < m_bestTimes.length; i++)
                out.writeInt(m_bestTimes[i]);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        write(REC_SETTINGS, bytes);
    }

    final boolean isSoundEnabled()
    {
        return m_sound;
    }

    final void setSoundEnabled(boolean on)
    {
        m_sound = on;
        saveSettings();
        m_engine.setSoundEnabled(on);
    }

    final int getUnlockedStageCount()
    {
        return m_stagesWon;
    }

    final void getBestTime(int stage, int time[])
    {
        // 13000 gives 2 minutes, 10 seconds and 0 hundredths; a stage never won gives all zeros.
        time[0] = m_bestTimes[stage] / 6000;
        time[1] = m_bestTimes[stage] / 100 % 60;
        time[2] = m_bestTimes[stage] % 100;
    }

    /**
     * A won final keeps the stage's best total, and a win on the last playable stage unlocks the
     * next one.
     */
    final void stageWon(int stage, int total)
    {
        // 0 means no time yet, so the first win is always kept.
        if(m_bestTimes[stage] == 0 || total < m_bestTimes[stage])
            m_bestTimes[stage] = total;
        // Only the next stage in line unlocks: with 2 won, winning stage 2 makes 3, while winning
        // stage 0 again changes nothing.
        if(stage == m_stagesWon)
            m_stagesWon++;
        saveSettings();
    }

    final boolean hasSavedGame()
    {
        try
        {
            // clearSavedGame leaves an empty record, so size 0 means no save; a failed lookup also
            // counts as none.
            return m_store.getRecordSize(REC_SAVE) > 0;
        }
        catch(RecordStoreException e)
        {
            return false;
        }
    }

    final DataInputStream openSavedGame() throws IOException
    {
        try
        {
            return read(REC_SAVE);
        }
        catch(RecordStoreException e)
        {
            throw new IOException(e.toString());
        }
    }

    final void clearSavedGame()
    {
        // The record is emptied rather than deleted, so REC_SAVE keeps its id.
        write(REC_SAVE, new ByteArrayOutputStream());
    }

    final boolean isRegistered()
    {
        return m_registered;
    }

    final boolean isTrialExpired()
    {
        // 30 * 24L * 60 * 60 * 1000 = 2592000000 ms, beyond the int range, so the 24L keeps the
        // product in long. A registered game never expires.
        return !m_registered && System.currentTimeMillis() - m_trialStart > TRIAL_DAYS * 24L * 60 * 60 * 1000;
    }

    /**
     * Asks the licence server at the JAD's Licence-URL on a thread of its own, since the phone may
     * ask the user before it connects. Only an explicit "yes" registers the game.
     */
    final void register()
    {
        new Thread()
        {
            public void run()
            {
                StringBuffer answer = new StringBuffer();
                try
                {
                    // A missing Licence-URL or a failed connection throws and leaves the answer
                    // empty.
                    HttpConnection c = (HttpConnection)Connector.open(getProperty("Licence-URL"));
                    if(c.getResponseCode() == HttpConnection.HTTP_OK)
                    {
                        InputStream in = c.openInputStream();
                        // Each byte becomes one char, and the match is exact, so "yes" followed by
                        // a newline does not register.
                        for(int b = in.read(); b != -1; b = in.read())
                            answer.append((char)b);
                        in.close();
                    }
                    c.close();
                }
                catch(Exception e)
                {
                    // No connection, or no URL, is no yes.
                    e.printStackTrace();
                }
                if("yes".equals(answer.toString()))
                {
                    m_registered = true;
                    saveSettings();
                }
                // The menu is refreshed before the alert, offering Continue if a race is running
                // or saved.
                m_engine.m_screen.showMainMenu(m_engine.isGameInProgress() || hasSavedGame());
                // The alert shows the outcome and then returns to the engine's canvas.
                Display.getDisplay(RagingRivers.this).setCurrent(
                    new Alert(null, StringTable.extraStrings[m_registered ? 5 : 6], null,
                              m_registered ? AlertType.CONFIRMATION : AlertType.ERROR), m_engine);
            }
        }.start();
    }
}
