/*
 * Runs the game's frame loop on its own thread and routes input and drawing by an engine state.
 * Each frame the loop calls step, which builds the course while loading and moves the boat while
 * racing, then asks for a repaint. keyPressed moves through the ready, race, result and game-over
 * states, and Back pauses into the menu screen. step, the key handlers, setState, startLevel and
 * commandAction are synchronized on the engine, so the loop thread and the UI thread never change
 * the run's fields at the same time. startLevel sets the bracket and run, ST_LOADING builds the
 * gates, and startRun, endRun and finishRace carry the race through up to six runs.
 */
package com.ralvidor.ragingrivers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game's one Canvas and its loop. While a GameScreen screen is up, keys and paint go to it;
 * otherwise the engine runs the race: two runs down the stage in each of the quarter finals, semi
 * finals and final. The race clock counts frames, so that a run is deterministic.
 */
final class GameEngine extends Canvas implements Runnable, CommandListener
{
    // engine states; GameScreen.loadLevel hands over ST_LOADING
    private static final int ST_SCREEN    = 0;
    static final int         ST_LOADING   = 2;
    private static final int ST_READY     = 3;
    private static final int ST_RACE      = 4;
    private static final int ST_RESULT    = 5;
    private static final int ST_GAME_OVER = 6;

    /**
     * Each frame adds 50 / 10 = 5 hundredths to the run time, however long the frame really took.
     */
    private static final int FRAME_MS        = 50;
    private static final int CURRENT_SPEED   = 200;  // millimetres a frame, drifting
    private static final int PADDLE_SPEED    = 400;  // the boat's top speed, paddling
    private static final int STEER_SPEED     = 3;    // pixels a frame
    private static final int PENALTY         = 5000; // hundredths: 50 seconds
    private static final int GATE_HALF_WIDTH = 14;
    /**
     * One screen pixel stands for 250 mm of river, both for placing gates and for the ripple
     * offset.
     */
    private static final int MM_PER_PIXEL    = 250;
    /**
     * Width in pixels of the grass on each side; steering stops the boat near BANK and near the
     * width minus BANK.
     */
    private static final int BANK            = 16;
    /**
     * The boat stays on this screen row and the river scrolls past it.
     */
    private static final int BOAT_Y          = 140;

    // The opponent paddles clean at this share of the top speed, in percent, by bracket.
    private static final int[] s_opponentShare = { 60, 75, 90 };

    /**
     * Reused by format on every call; format copies it into a new String, so callers never see it
     * change.
     */
    final char[]               m_timeChars = new char[8];
    final GameScreen           m_screen;
    private RagingRivers       m_game;
    private Command            m_back = new Command("Back", Command.BACK, 1);
    private Thread             m_thread;
    /**
     * Counts steps in every state and is handed to the screen's tick.
     */
    private int                m_counter;
    private boolean            m_sound;
    /**
     * Percentage of the course built, 0 to 100; 0 tells step to start building afresh.
     */
    private int                m_loading;
    /**
     * The state Back left, ST_READY or ST_RACE, which resumeGame puts back.
     */
    private int                m_resumeState;
    /**
     * Held keys as a mask with bit n set for game action n; keyPressed sets bits during a race,
     * keyReleased clears them.
     */
    private int                m_keys;
    int                        m_state;
    /**
     * True from startLevel until endRace; the MIDlet's destroyApp saves the race only while it is
     * set.
     */
    private boolean            m_inProgress;

    // the race, kept in the save
    private int                m_level;
    int                        m_bracket;
    /**
     * m_run is 1 or 2; m_time1 is the first run's time in hundredths, penalties included.
     */
    int                        m_run;
    int                        m_time1;

    // the run
    private int                m_length;
    /**
     * m_gates holds each gate's distance from the start in millimetres, ascending; m_nextGate is
     * the next gate to build while loading and the next gate to pass while racing.
     */
    private int                m_gates[];
    private int                m_nextGate;
    private int                m_frames;
    private int                m_penalties;
    int                        m_distance;
    int                        m_boatX;

    GameEngine(RagingRivers game)
    {
        m_game   = game;
        m_screen = new GameScreen(getWidth(), getHeight(), game, this);
        addCommand(m_back);
        setCommandListener(this);
    }

    final void start()
    {
        // The previous loop, if any, ends at its next check because it is no longer the current
        // m_thread.
        m_thread = new Thread(this);
        m_thread.start();
    }

    final void stop()
    {
        // The loop ends after the frame it is in; the thread is not interrupted.
        m_thread = null;
    }

    public void run()
    {
        while(m_thread == Thread.currentThread())
        {
            step();
            repaint();
            try
            {
                // The sleep is fixed and the time spent in step is not subtracted, so the race
                // clock follows frames, not wall time.
                Thread.sleep(FRAME_MS);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * Writes "MM:SS:HH" into the first 8 characters of out.
     */
    static void formatTime(int minutes, int seconds, int hundredths, char[] out)
    {
        // Minutes wrap at two digits: 125 minutes shows as 25. format passes seconds below 60 and
        // hundredths below 100.
        out[0] = (char)('0' + minutes / 10 % 10);
        out[1] = (char)('0' + minutes % 10);
        out[2] = ':';
        out[3] = (char)('0' + seconds / 10);
        out[4] = (char)('0' + seconds % 10);
        out[5] = ':';
        out[6] = (char)('0' + hundredths / 10);
        out[7] = (char)('0' + hundredths % 10);
    }

    private String format(int hundredths)
    {
        // For 13000 hundredths: 13000 / 6000 = 2 minutes, 130 % 60 = 10 seconds, 0 hundredths,
        // giving "02:10:00".
        formatTime(hundredths / 6000, hundredths / 100 % 60, hundredths % 100, m_timeChars);
        return new String(m_timeChars);
    }

    final void setSoundEnabled(boolean on)
    {
        m_sound = on;
    }

    final boolean isGameInProgress()
    {
        return m_inProgress;
    }

    final void resumeGame()
    {
        // The run's fields are left alone while paused, so the race carries on from where Back
        // stopped it.
        m_state = m_resumeState;
    }

    final int getLoadingProgress()
    {
        return m_loading;
    }

    final synchronized void setState(int state)
    {
        // With m_loading back at 0, the next ST_LOADING step builds the course from its first
        // gate.
        m_state   = state;
        m_loading = 0;
    }

    /**
     * Starts a race on the stage, or restores a saved one from in. GameScreen also calls this for
     * a new race outside any try, so a save cut short starts the stage afresh.
     */
    final synchronized void startLevel(int level, DataInputStream in)
    {
        m_level      = level;
        m_bracket    = 0;
        m_run        = 1;
        m_time1      = 0;
        m_inProgress = true;
        if(in != null)
        {
            try
            {
                // Bracket and run are set only after all three ints are read, so if any read
                // fails, every field keeps the fresh defaults above.
                int bracket = in.readInt();
                int run     = in.readInt();
                m_time1     = in.readInt();
                m_bracket   = bracket;
                m_run       = run;
            }
            catch(IOException e)
            {
                // The race still counts as in progress, starting from the quarter finals' first
                // run.
                e.printStackTrace();
            }
        }
    }

    /**
     * The save starts with the stage index, which GameScreen reads before handing the rest to
     * startLevel.
     */
    final void saveRace(DataOutputStream out) throws IOException
    {
        // Four ints in this order; startLevel reads the last three in the same order.
        out.writeInt(m_level);
        out.writeInt(m_bracket);
        out.writeInt(m_run);
        out.writeInt(m_time1);
    }

    int gateX(int gate)
    {
        // On a 176-pixel-wide screen, third = (176 - 32) / 3 = 48, so even gates sit at x 64 and
        // odd gates at 176 - 16 - 48 = 112.
        int third = (getWidth() - 2 * BANK) / 3;
        return gate % 2 == 0 ? BANK + third : getWidth() - BANK - third;
    }

    private int runTime()
    {
        // 600 frames with 2 missed gates: 600 * 50 / 10 + 2 * 5000 = 3000 + 10000 = 13000
        // hundredths.
        return m_frames * FRAME_MS / 10 + m_penalties * PENALTY;
    }

    private int opponentTime()
    {
        // The opponent moves at a steady speed with no penalties. In the quarter finals that is
        // 400 * 60 / 100 = 240 mm a frame. On a 300000 mm course, (300000 + 239) / 240 rounds up
        // to 1250 frames, which is 1250 * 50 / 10 = 6250 hundredths.
        int speed = PADDLE_SPEED * s_opponentShare[m_bracket] / 100;
        return (m_length + speed - 1) / speed * FRAME_MS / 10;
    }

    /**
     * The race is won when the two runs' total beats the opponent's clean runs.
     */
    private boolean won(int total)
    {
        // The comparison is strict, so a tie loses; against 6250 a run, the total must be below
        // 12500.
        return total < 2 * opponentTime();
    }

    private void startRun()
    {
        // The keys are cleared so that a key held on an earlier screen does not paddle or steer.
        m_distance  = 0;
        m_boatX     = getWidth() / 2;
        m_frames    = 0;
        m_penalties = 0;
        m_nextGate  = 0;
        m_keys      = 0;
        // For example, "Quarter finals", "Run 1" and "Press FIRE to start" on three lines.
        m_screen.setMessage(StringTable.extraStrings[m_bracket] + "\n" + StringTable.extraStrings[3] + m_run + "\n"
                            + StringTable.extraStrings[4]);
        m_state = ST_READY;
    }

    private void endRun()
    {
        int time     = runTime();
        int opponent = opponentTime();
        if(m_run == 1)
        {
            m_time1 = time;
            // A first run is judged against one opponent run, and the flag is 1 when it is faster.
            m_screen.showLastRun(time < opponent ? 1 : 0, m_bracket, format(time), format(opponent), null);
        }
        else
        {
            int total = m_time1 + time;
            // A second run is judged by the two-run total, as in won.
            m_screen.showRunTotals(won(total) ? 1 : 0, m_bracket, format(m_time1), format(time),
                                   format(total));
        }
        // ST_RESULT waits for FIRE, which starts run 2 or calls finishRace.
        m_state = ST_RESULT;
    }

    /**
     * After the second run's totals: a won race moves on to the next bracket, a won final is
     * recorded and ends the race, a lost race is game over.
     */
    private void finishRace()
    {
        // The run's fields still hold the second run, so runTime gives that run's time again.
        int total = m_time1 + runTime();
        if(!won(total))
        {
            endRace();
            // endRace has set ST_SCREEN; this overrides it, so paint shows game over until FIRE
            // returns to the menu.
            m_state = ST_GAME_OVER;
        }
        else if(m_bracket < 2)
        {
            m_bracket++;
            m_run = 1;
            // m_time1 keeps the previous bracket's value until the new first run ends and
            // overwrites it.
            startRun();
        }
        else
        {
            // The stage result is recorded before endRace clears the save.
            m_game.stageWon(m_level, total);
            endRace();
            m_screen.showMainMenu(false);
        }
    }

    private void endRace()
    {
        m_inProgress = false;
        // Clearing the save stops a finished race from being continued.
        m_game.clearSavedGame();
        m_state = ST_SCREEN;
    }

    final synchronized void step()
    {
        m_counter++;
        switch(m_state)
        {
        case ST_LOADING:
            // The course is built one gate a frame, which is what the loading bar shows.
            if(m_loading == 100)
            {
                startRun();
                break;
            }
            if(m_loading == 0)
            {
                // The stage's length text loses its last character, and the number left is
                // multiplied by 1000 to give millimetres.
                String length = GameScreen.s_length[m_level];
                m_length = Integer.parseInt(length.substring(0, length.length() - 1)) * 1000;
                m_gates  = new int[Integer.parseInt(GameScreen.s_gates[m_level])];
                m_nextGate = 0;
            }
            // The gates split the course evenly: 7 gates on 8000 mm are 8000 / 8 = 1000 apart, at
            // 1000 to 7000, with no gate on the start or finish line.
            m_gates[m_nextGate] = (m_nextGate + 1) * (m_length / (m_gates.length + 1));
            m_nextGate++;
            // After the last gate this is n * 100 / n, exactly 100, so the run starts on the next
            // frame. With 7 gates the bar reads 14, 28, 42, 57, 71, 85 and 100.
            m_loading = m_nextGate * 100 / m_gates.length;
            break;
        case ST_RACE:
            m_frames++;
            // Holding UP doubles the speed at once, from 200 to 400 mm a frame, with no
            // acceleration.
            m_distance += (m_keys & (1 << UP)) != 0 ? PADDLE_SPEED : CURRENT_SPEED;
            if((m_keys & (1 << LEFT)) != 0 && m_boatX > BANK)
                m_boatX -= STEER_SPEED;
            if((m_keys & (1 << RIGHT)) != 0 && m_boatX < getWidth() - BANK)
                m_boatX += STEER_SPEED;
            // This loops so that gates closer together than one frame's travel are all judged in
            // the same frame, each at the boat's current x.
            while(m_nextGate < m_gates.length && m_distance >= m_gates[m_nextGate])
            {
                // Missing the 28-pixel gap around gateX adds a 50-second penalty; a clean pass
                // plays a tone if sound is on.
                if(m_boatX < gateX(m_nextGate) - GATE_HALF_WIDTH || m_boatX > gateX(m_nextGate) + GATE_HALF_WIDTH)
                    m_penalties++;
                else if(m_sound)
                {
                    try
                    {
                        // MIDI note 72 for 100 ms at volume 80; if the phone cannot play it, the
                        // race goes on silently.
                        Manager.playTone(72, 100, 80);
                    }
                    catch(MediaException e)
                    {
                    }
                }
                m_nextGate++;
            }
            // endRun moves to ST_RESULT, so later steps no longer advance this run.
            if(m_distance >= m_length)
                endRun();
            break;
        }
    }

    protected final synchronized void keyPressed(int keyCode)
    {
        int action = getGameAction(keyCode);
        switch(m_state)
        {
        case ST_SCREEN:
            // The key reaches the screen as a game action, not a key code.
            m_screen.handleKey(action, 0);
            break;
        case ST_READY:
            if(action == FIRE)
                m_state = ST_RACE;
            break;
        case ST_RACE:
            m_keys |= 1 << action;
            break;
        case ST_RESULT:
            if(action != FIRE)
                break;
            // After run 1, FIRE starts run 2 in the same bracket; after run 2, it settles the
            // race.
            if(m_run == 1)
            {
                m_run = 2;
                startRun();
            }
            else
                finishRace();
            break;
        case ST_GAME_OVER:
            if(action == FIRE)
            {
                m_state = ST_SCREEN;
                m_screen.showMainMenu(false);
            }
            break;
        }
        // Each key repaints at once, so screen changes show before the loop's next frame.
        repaint();
    }

    protected final synchronized void keyReleased(int keyCode)
    {
        // Bits are cleared in every state, so a key let go after Back or a result does not stay
        // held.
        m_keys &= ~(1 << getGameAction(keyCode));
    }

    /**
     * Back pauses a race and shows the menu with Continue; elsewhere it is the screen's tick.
     */
    public final synchronized void commandAction(Command c, Displayable d)
    {
        // Only a ready or running race pauses; the held keys are dropped so that Continue starts
        // with none held.
        if(m_state == ST_READY || m_state == ST_RACE)
        {
            m_resumeState = m_state;
            m_keys        = 0;
            m_state       = ST_SCREEN;
            m_screen.showMainMenu(true);
        }
        else
            m_screen.tick(m_counter);
        repaint();
    }

    protected final void paint(Graphics g)
    {
        // The race is drawn under the ready message, the result screen and the game-over text.
        if(m_state >= ST_READY)
            drawRace(g);
        if(m_state == ST_READY)
            m_screen.drawMessage(g);
        else if(m_state == ST_GAME_OVER)
            m_screen.drawGameOver(g);
        else if(m_state != ST_RACE)
            m_screen.paint(g);
    }

    private void drawRace(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0x2e7d32);
        g.fillRect(0, 0, w, h);
        g.setColor(0x1565c0);
        g.fillRect(BANK, 0, w - 2 * BANK, h);

        // ripples move down the screen with the boat's speed
        g.setColor(0x64b5f6);
        // Ripples shift down one pixel per 250 mm and repeat every 24 pixels; at 6000 mm the first
        // is at y 0.
        for(int y = m_distance / MM_PER_PIXEL % 24; y < h; y += 24)
            g.drawLine(BANK + 4 + y % 48, y, BANK + 10 + y % 48, y);

        for(int i = 0; i < m_gates.length; i++)
        {
            // A gate 5000 mm ahead is 5000 / 250 = 20 pixels above the boat, at y 120; passed
            // gates are drawn below it.
            int y = BOAT_Y - (m_gates[i] - m_distance) / MM_PER_PIXEL;
            // Gate colour alternates the same way as its side in gateX.
            g.setColor(i % 2 == 0 ? 0xd32f2f : 0x43a047);
            g.fillRect(gateX(i) - GATE_HALF_WIDTH - 3, y - 8, 3, 10);
            g.fillRect(gateX(i) + GATE_HALF_WIDTH + 1, y - 8, 3, 10);
            g.drawLine(gateX(i) - GATE_HALF_WIDTH, y - 8, gateX(i) + GATE_HALF_WIDTH, y - 8);
        }

        g.setColor(0xffeb3b);
        // The boat is 7 pixels wide, centred on m_boatX, so gate checks use its centre.
        g.fillRoundRect(m_boatX - 3, BOAT_Y - 7, 7, 16, 6, 6);

        // The timer includes the penalties collected so far.
        TextRenderer.drawString(g, m_screen.m_largeFont, format(runTime()), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
    }
}
