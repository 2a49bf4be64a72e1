/*
 * Starts the MIDlet on a fresh store and checks the main menu's items and selection, and how
 * TextRenderer wraps text into line start offsets.
 */
package com.ralvidor.ragingrivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsToTheMainMenuAndMovesTheSelection() throws Exception
    {
        GameEngine engine = Phone.engine(Phone.start(true));
        assertEquals("Register, New Game, Instructions, About, Settings", Phone.menuItems(engine));
        Phone.keys(engine, new int[] {Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.UP});
        assertEquals(2, Phone.get(engine.m_screen, "m_selectedItemIndex"));
    }

    @Test
    public void wrapsAtSpacesAndLineBreaksAndCutsLongWords() throws Exception
    {
        Phone.start(true);
        // Of the line starts, 3 follows a space, 6 follows the line break, 10 cuts abcdefgh after
        // four characters, and 15 follows the space before x.
        int font = TextRenderer.createFont(ImageLoader.load("/f_wq.png"));
        // 5-pixel cells, so 20 pixels hold 4 characters
        assertArrayEquals(new int[] {0, 3, 6, 10, 15}, TextRenderer.wrapText("ab cd\nabcdefgh x".toCharArray(), font, 20, false));
    }
}
