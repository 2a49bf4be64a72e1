package com.ralvidor.ragingrivers;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap fonts. A font image is one row of equal cells holding the characters 32 to 126 in order;
 * the colour is in the image, so Graphics.setColor does not change the text. Other characters
 * advance as a space. A font is named by the int that createFont returns.
 */
final class TextRenderer
{
    private static final int FIRST_CHAR = 32;
    /**
     * The 95 characters from 32 to 126 inclusive.
     */
    private static final int CHAR_COUNT = 95;

    // A font is its index here. Each start of the game adds its fonts again, so the lists grow.
    private static Vector s_images  = new Vector();
    private static Vector s_spacing = new Vector();   // int[] { character spacing, line spacing }

    static int createFont(Image strip) throws IOException
    {
        // The strip's width must be a multiple of 95; each cell is width / 95 pixels wide.
        if(strip == null || strip.getWidth() % CHAR_COUNT != 0)
            throw new IOException("not a font strip");
        s_images.addElement(strip);
        s_spacing.addElement(new int[2]);
        // The returned index is how every other method names this font.
        return s_images.size() - 1;
    }

    static void setSpacing(int font, int charSpacing, int lineSpacing)
    {
        int[] spacing = (int[])s_spacing.elementAt(font);
        spacing[0] = charSpacing;
        spacing[1] = lineSpacing;
    }

    private static Image image(int font)
    {
        return (Image)s_images.elementAt(font);
    }

    private static int advance(int font)
    {
        // Every character takes the same advance: the cell width plus the character spacing.
        return image(font).getWidth() / CHAR_COUNT + ((int[])s_spacing.elementAt(font))[0];
    }

    static int getHeight(int font)
    {
        return image(font).getHeight() + ((int[])s_spacing.elementAt(font))[1];
    }

    static int stringWidth(int font, String text)
    {
        // Because the font is fixed-width, a string's width is its length times the advance.
        return text.length() * advance(font);
    }

    static void drawString(Graphics g, int font, String text, int x, int y, int anchor)
    {
        drawChars(g, font, text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    static void drawChars(Graphics g, int font, char[] chars, int offset, int length, int x, int y, int anchor)
    {
        int advance = advance(font);
        // For example, 8 characters with an advance of 7 are shifted 28 pixels left when centred.
        if((anchor & Graphics.HCENTER) != 0)
            x -= length * advance / 2;
        else if((anchor & Graphics.RIGHT) != 0)
            x -= length * advance;
        if((anchor & Graphics.VCENTER) != 0)
            y -= getHeight(font) / 2;
        else if((anchor & Graphics.BOTTOM) != 0)
            y -= getHeight(font);

        Image image = image(font);
        int cw = image.getWidth() / CHAR_COUNT;
        for(int i = offset; i < offset + length; i++)
        {
            int c = chars[i];
            // Strictly above 32: a space is not drawn, only advanced. Characters above 126 advance
            // the same way.
            if(c > FIRST_CHAR && c < FIRST_CHAR + CHAR_COUNT)
                g.drawRegion(image, (c - FIRST_CHAR) * cw, 0, cw, image.getHeight(), Sprite.TRANS_NONE,
                             x, y, Graphics.TOP | Graphics.LEFT);
            x += advance;
        }
    }

    /**
     * Returns the index where each line starts. A line ends after a line break, or at the last
     * space that keeps it within width; a word longer than the width is cut at the width. Both
     * callers pass false for blankBreaks and blank the line breaks themselves after wrapping, so
     * the flag is not read.
     */
    static int[] wrapText(char[] text, int font, int width, boolean blankBreaks)
    {
        // maxChars is at least 1, so a width narrower than one character still moves forward.
        int maxChars = width / advance(font);
        if(maxChars < 1)
            maxChars = 1;
        // Each line starts at a different character, so text.length + 1 slots are always enough.
        // Empty text gives an empty array.
        int[] starts = new int[text.length + 1];
        int count = 0;
        int start = 0;
        while(start < text.length)
        {
            starts[count++] = start;
            int lastSpace = -1;
            int i = start;
            while(i < text.length && text[i] != '\n' && i - start < maxChars)
            {
                if(text[i] == ' ')
                    lastSpace = i;
                i++;
            }
            // A line break or a space at the break point is used up, so the next line does not
            // start with it. A space at the line's own start does not count as a break.
            if(i < text.length && (text[i] == '\n' || text[i] == ' '))
                start = i + 1;
            else if(i < text.length && lastSpace > start)
                start = lastSpace + 1;
            else
                start = i;
        }
        int[] result = new int[count];
        System.arraycopy(starts, 0, result, 0, count);
        return result;
    }
}
