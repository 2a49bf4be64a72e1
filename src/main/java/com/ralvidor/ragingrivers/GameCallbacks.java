package com.ralvidor.ragingrivers;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base that the screens and the engine call back into: the application properties,
 * the resources, events handled on the UI thread, and registration.
 */
abstract class GameCallbacks extends MIDlet
{
    /**
     * Returns null when the JAD and manifest do not define the attribute.
     */
    final String getProperty(String name)
    {
        return getAppProperty(name);
    }

    /**
     * getResourceAsStream gives null for a missing resource; turning that into an IOException
     * leaves callers one failure path to handle.
     */
    static InputStream openResource(String name) throws IOException
    {
        InputStream in = GameCallbacks.class.getResourceAsStream(name);
        if(in == null)
            throw new IOException("missing resource " + name);
        return in;
    }

    /**
     * Events come from key handling and painting, which hold the screen's lock, so the game
     * handles them later on the UI thread instead of inside the caller.
     */
    final void postEvent(final int event, int arg1, int arg2, Object data)
    {
        // callSerially queues the Runnable to run on the UI thread after the current event
        // returns, so handleEvent never runs while the caller holds the screen's lock.
        Display.getDisplay(this).callSerially(new Runnable()
        {
            public void run()
            {
                handleEvent(event);
            }
        });
    }

    abstract void handleEvent(int event);

    abstract void register();

    abstract boolean isRegistered();

    abstract boolean isTrialExpired();
}
