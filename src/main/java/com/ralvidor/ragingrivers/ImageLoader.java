package com.ralvidor.ragingrivers;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads pictures from the application's resources. GameScreen calls it outside any try, so a
 * failure is printed and gives null.
 */
final class ImageLoader
{
    static Image load(String name)
    {
        try
        {
            // createImage throws IOException for a missing or undecodable image, so callers must
            // handle null.
            return Image.createImage(name);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
