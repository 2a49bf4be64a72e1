package com.ralvidor.ragingrivers;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet headless in MicroEmulator, with its record store in a file under
 * target/home, stops the engine's loop so that the test steps the frames, and sends it keys.
 */
class Phone
{
    /**
     * Remembers the MIDlet last returned, so a later start waits for the new instance and not the
     * one still current.
     */
    private static Object s_last;

    static RagingRivers start(boolean newStore) throws Exception
    {
        // Without a new store, the saved records of earlier tests stay for this start to read.
        if(newStore)
            new File(System.getProperty("user.home"), ".microemulator/suite-null/RagingRivers.rs").delete();
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "RagingRivers.jad",
                                    RagingRivers.class.getName()});
        // Polls every 50 ms, 200 times, so about 10 seconds before giving up.
        for(int i = 0; i < 200; i++)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // A current display means the MIDlet has shown its first screen, so the engine is
            // ready to step.
            if(midlet != s_last && midlet instanceof RagingRivers
               && Display.getDisplay((RagingRivers)midlet).getCurrent() != null)
            {
                s_last = midlet;
                // From here only the test advances frames, through step and key.
                engine((RagingRivers)midlet).stop();
                // the loop may still ask for one last frame; let it finish before the test asks for more
                Thread.sleep(100);
                engine((RagingRivers)midlet).serviceRepaints();
                return (RagingRivers)midlet;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    static GameEngine engine(RagingRivers game)
    {
        return (GameEngine)get(game, "m_engine");
    }

    /** Presses and releases the key of a game action, then paints a frame as the phone would. */
    static void key(GameEngine engine, int action)
    {
        press(engine, action);
        engine.keyReleased(engine.getKeyCode(action));
        engine.paint(Image.createImage(176, 176).getGraphics());
    }

    /**
     * Presses a key and waits for the repaint it asks for: MicroEmulator's dispatcher clears a
     * painted request outside the lock that a new request merges under, so a repaint asked while
     * it paints can throw a NullPointerException.
     */
    private static void press(GameEngine engine, int action)
    {
        engine.keyPressed(engine.getKeyCode(action));
        engine.serviceRepaints();
    }

    /** Presses Back, waiting for its repaint as press does. */
    static void back(GameEngine engine)
    {
        engine.commandAction((Command)get(engine, "m_back"), engine);
        engine.serviceRepaints();
    }

    static void keys(GameEngine engine, int[] actions)
    {
        for(int i = 0; i < actions.length; i++)
            key(engine, actions[i]);
    }

    static void frames(GameEngine engine, int count)
    {
        for(int i = 0; i < count; i++)
            engine.step();
        engine.paint(Image.createImage(176, 176).getGraphics());
    }

    /**
     * Starts the run from its message and paddles it to the end, steering through every gate when
     * clean, else straight down the middle of the river, which misses them all.
     */
    static void run(GameEngine engine, boolean clean)
    {
        key(engine, Canvas.FIRE);
        press(engine, Canvas.UP);
        // Loops while the engine stays in state 4; UP stays held, and each step moves the boat on.
        while(engine.m_state == 4)
        {
            int next = ((Integer)get(engine, "m_nextGate")).intValue();
            // Once every gate is passed, the target is the boat's own x, so both steering keys get
            // released.
            int x = clean && next < ((int[])get(engine, "m_gates")).length ? engine.gateX(next) : engine.m_boatX;
            // Within one pixel of the target both keys are released, which leaves a three-pixel
            // band with no steering.
            steer(engine, Canvas.LEFT, engine.m_boatX > x + 1);
            steer(engine, Canvas.RIGHT, engine.m_boatX < x - 1);
            engine.step();
        }
        // Releasing UP keeps it from being held into the next run.
        engine.keyReleased(engine.getKeyCode(Canvas.UP));
    }

    private static void steer(GameEngine engine, int action, boolean on)
    {
        if(on)
            press(engine, action);
        else
            engine.keyReleased(engine.getKeyCode(action));
    }

    /** Starts a new race on the first stage and steps through its loading. */
    static GameEngine race(RagingRivers game)
    {
        GameEngine engine = engine(game);
        menu(engine, "New Game");
        key(engine, Canvas.FIRE);
        frames(engine, 20);
        return engine;
    }

    /** Selects a main menu entry by its label and presses FIRE. */
    static void menu(GameEngine engine, String label)
    {
        String[] items = (String[])get(engine.m_screen, "m_menuItems");
        // Goes up to the first item, so the DOWN count below starts from index 0.
        while(get(engine.m_screen, "m_selectedItemIndex").equals(new Integer(0)) == false)
            key(engine, Canvas.UP);
        // Labels are compared by reference, which works only when both are the same String
        // instance, as equal literals are; a label not in the menu runs past the array and throws.
        for(int i = 0; items[i] != label; i++)
            key(engine, Canvas.DOWN);
        key(engine, Canvas.FIRE);
    }

    static String menuItems(GameEngine engine)
    {
        String[] items = (String[])get(engine.m_screen, "m_menuItems");
        String list = "";
        // Only the first m_itemCount entries are shown; the array may hold more.
        for(int i = 0; i < ((Integer)get(engine.m_screen, "m_itemCount")).intValue(); i++)
            list += (i > 0 ? ", " : "") + items[i];
        return list;
    }

    static Object get(Object object, String name)
    {
        // Passing null makes set only read, so set can never store null.
        return set(object, name, null);
    }

    /** Sets a field when value is given, and returns the field's value. */
    static Object set(Object object, String name, Object value)
    {
        try
        {
            // Looks only in the object's own class, not in its superclasses; any failure becomes
            // an AssertionError.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            if(value != null)
                field.set(object, value);
            return field.get(object);
        }
        catch(Exception e)
        {
            throw new AssertionError(e);
        }
    }
}
