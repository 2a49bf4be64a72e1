/*
 * Drives a game's front-end screens as a state machine held in m_state. The show methods
 * (showMainMenu, showStageSelect, loadLevel, showLastRun, showRunTotals) load the images and text
 * a screen needs and then set the state. handleKey changes selection, scrolling and settings or
 * moves to another screen, tick sends the instructions, about, settings and stage select screens
 * back to the menu, and paint draws whichever screen is current. Images are loaded on first use,
 * some are released when their screen closes, and flags are cached per stage index. Menu labels,
 * row sizes, selection and scroll fields are shared by several screens, so each show method resets
 * the ones it uses before its screen is painted.
 */
package com.ralvidor.ragingrivers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and information screens drawn over the game: main menu, instructions, about, settings,
 * stage select, race loading and run results. The current screen is held in m_state, and key
 * handling and painting both lock s_lock.
 */
final class GameScreen
{
    /**
     * Display names of the stages; a stage's position here is the index used to read every
     * per-stage table below and m_countryImages.
     */
    private static final String[] stageNames = StringTable.stageNames;

    /**
     * Title image resources for the loading screen, indexed by stage; loadLevel loads the chosen
     * one into m_levelName each time a stage starts.
     */
    private static final String[] s_levelNameFiles = 
    {
        "/goldriver.png", 
        "/royalgorge.png",
        "/franklin.png",
        "/sanlorenzo.png",
        "/nagara.png"
    };

    /**
     * Difficulty grades shown on the stage select panel for an unlocked stage, read at the
     * selected stage index.
     */
    private static final String[] s_difficulty =
    {
        "III+", 
        "IV",
        "IV+",
        "V",
        "V+",
        "VI"
    };

    // The engine builds its course from these two tables.
    static final String[] s_length =
    {
        "300m", 
        "350m",
        "325m",
        "375m",
        "400m"
    };

    /**
     * Gate counts as text, indexed by stage like s_length and shown beside it on the stage select
     * panel.
     */
    static final String[] s_gates =
    {
        "10",
        "10",
        "13",
        "17",
        "16"
    };

    /**
     * Flag image resources per stage, loaded on demand into m_countryImages at the same index.
     */
    private static final String[] s_country =
    {
        "/can.png",
        "/us.png",
        "/au.png",
        "/cr.png",
        "/jap.png"
    };

    // screen states
    private static final int S_MENU         = 0;
    private static final int S_INSTRUCTIONS = 1;
    private static final int S_ABOUT        = 3;
    private static final int S_STAGE_SELECT = 4;
    private static final int S_SETTINGS     = 5;
    private static final int S_LOADING_RACE = 6;
    private static final int S_LAST_RUN     = 8;
    private static final int S_RUN_RESULT   = 9;
    /**
     * Set by the constructor. No switch in tick, handleKey or paint has a case for it, so nothing
     * is drawn and keys are ignored until a show method picks another state.
     */
    private static final int S_STARTUP      = 11;

    private RagingRivers           m_game;
    private GameEngine             m_engine;
    private int                    m_screenWidth;
    private int                    m_screenHeight;
    /**
     * Width of the stage select, settings and run result rows: two thirds of the screen, widened
     * in the constructor to fit the longest stage name in the large font.
     */
    private int                    m_menuWidth;

    /**
     * Size of the about and instructions panels, fixed once in the constructor.
     */
    private int                    m_panelWidth;
    private int                    m_panelHeight;
    private String                 m_versionString;

    /**
     * Main menu row size and count, rebuilt by showMainMenu. showLastRun reuses m_itemWidth and
     * m_itemCount for its label column, while m_itemHeight keeps the value showMainMenu last gave
     * it.
     */
    private int                    m_itemHeight;
    private int                    m_itemWidth;
    private int                    m_itemCount;
    private int                    m_visibleItems;
    /**
     * Labels of the main menu, or of the last-run screen after showLastRun. FIRE on the menu
     * compares them by reference to literals; this matches because each entry is assigned from an
     * equal literal, and Java interns string literals.
     */
    private String                 m_menuItems[] = new String[10];

    private int                    m_valueWidth;
    /**
     * Values for the last-run rows; showLastRun fills three slots, and the draw loop reads the
     * first m_itemCount of them.
     */
    private String                 m_itemValues[] = new String[10];

    private Image                  m_logo;
    private Image                  m_stageSelectImage;

    private int                    m_timeWidth;
    private Image                  m_finals;
    private Image                  m_gameOverImage;
    private Image                  m_finalsCurrentImage;

    private int                    m_currentLevel;

    private Image                  m_levelName;
    private Image                  m_arrowUp;
    private Image                  m_arrowDown;
    private Image                  m_arrowLeft;
    private Image                  m_arrowRight;
    private Image                  m_settings;

    /**
     * Run result times, which drawRunResults replaces with the placeholder when null.
     */
    private String                 m_time1;
    private String                 m_time2;
    private String                 m_total;

    /**
     * Flag images cached per stage index; once loaded they are kept for the life of this screen.
     */
    private Image      m_countryImages[] = new Image[stageNames.length];

    // best times
    private String                 m_bestTimes[] = new String[10];

    /**
     * Help text with its line breaks blanked to spaces, the start index of each wrapped line, and
     * how many lines fit in the panel.
     */
    private char                   m_helpTextChars[];
    private int                    m_helpTextStarts[];
    private int                    m_helpLines;

    /**
     * Highest stage index that FIRE on the stage select may start; stages above it are shown as
     * locked.
     */
    private int                    m_lastUnlockedLevel;

    private boolean                m_hasMessage;
    /**
     * Wrapped message for drawMessageText, laid out like the help text and filled by setMessage.
     */
    private char                   m_messageChars[];
    private int                    m_messageStarts[];
    private int                    m_messageWidth;
    private int                    m_messageHeight;
    /**
     * Row height for large-font rows: the font height plus 18 pixels of padding.
     */
    private int                    m_largeFontHeight;
    /**
     * This instance's own reference to the shared background, written back by paint in the menu
     * state.
     */
    private Image                  m_bgImage;
    /**
     * Images shared across instances and set from outside this class. paint skips the background
     * when it is null, and lays the menu out differently when there is no title logo.
     */
    static Image                   s_background;
    static Image                   s_titleLogo;
    /**
     * Current screen, one of the S_ constants.
     */
    private int                    m_state;
    /**
     * Menu row in the menu state, stage index on the stage select.
     */
    private int                    m_selectedItemIndex;
    /**
     * First visible menu row, or first visible help line on the instructions screen.
     */
    private int                    m_scrollPosition;
    /**
     * Font handles returned by TextRenderer.createFont and passed back to every TextRenderer call.
     */
    int                            m_smallFont;
    int                            m_largeFont;
    /**
     * Sound setting shown on the settings screen, read from the game each time that screen opens.
     */
    private boolean                m_sound;
    /**
     * Selects the header of the result screens. 0 and 1 stack a bracket image over the finals
     * image, 2 shows the finals image alone, and any other value draws no header.
     */
    private int                    m_bracketType;
    /**
     * Static, so handleKey and paint share one lock across all instances.
     */
    private static final Object    s_lock = new Object();

    GameScreen(int width, int height, RagingRivers game, GameEngine engine)
    {
        m_game        = game;
        m_engine      = engine;
        m_screenWidth = width;
        m_screenHeight = height;
        try
        {
            m_smallFont = TextRenderer.createFont(ImageLoader.load("/f_wq.png"));
            m_largeFont = TextRenderer.createFont(ImageLoader.load("/f_yq.png"));
            TextRenderer.setSpacing(m_smallFont, 0, 1);
            TextRenderer.setSpacing(m_largeFont, 0, 1);
            m_arrowUp = ImageLoader.load("/up.png");
            m_arrowDown = ImageLoader.load("/down.png");
            m_logo = ImageLoader.load("/logo.png");
            m_arrowLeft = ImageLoader.load("/left.png");
            m_arrowRight = ImageLoader.load("/right.png");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        // Example: a large font 12 pixels high gives rows 12 + 18 = 30 pixels high.
        m_largeFontHeight = TextRenderer.getHeight(m_largeFont) + 6 * 3;
        // Example: a 176 pixel wide screen gives 176 - 58 = 118. This is raised only when a stage
        // name plus 29 pixels of padding is wider.
        m_menuWidth = width - width / 3;

        for(int i = 0; i < stageNames.length; i++)
        {
            int w = TextRenderer.stringWidth(m_largeFont, stageNames[i]) + 4 * 5 + 9;
            if(w > m_menuWidth)
                m_menuWidth = w;
        }

        m_timeWidth = TextRenderer.stringWidth(m_largeFont, "Best--:--:--") + 4 * 4;

        // Room for five small-font lines, each with 5 pixels of spacing, plus the logo and 3
        // pixels. If that exceeds the screen, the panel is cut to the screen height less 6.
        m_panelHeight = (TextRenderer.getHeight(m_smallFont) + 3 + 2) * 5 + m_logo.getHeight() + 3;

        if(m_panelHeight > height)
            m_panelHeight = height - 2 * 3;

        // Screen width less a sixth, e.g. 176 - 29 = 147.
        m_panelWidth = width - width / 3 / 2;

        m_versionString = "Version: " + game.getProperty("Version");

        m_state = S_STARTUP;
        // The stored sound setting goes to the engine here, so the engine starts with it before
        // any screen is shown.
        m_sound = game.isSoundEnabled();
        m_engine.setSoundEnabled(m_sound);
    }

    /**
     * Wraps message to two thirds of the screen width and stores its lines for drawMessageText. It
     * must run before drawMessage or drawLevelInfo, which read the arrays it fills.
     */
    final void setMessage(String message)
    {
        m_hasMessage = true;
        m_messageChars = message.toCharArray();
        m_messageWidth = m_screenWidth - m_screenWidth / 3;
        m_messageStarts = TextRenderer.wrapText(m_messageChars, m_smallFont, m_messageWidth - 3, false);

        // Newlines are blanked only after wrapping, so wrapText still sees them while the drawn
        // text shows spaces.
        for(int i = 0; i < m_messageChars.length; i++)
        {
            if(m_messageChars[i] == '\n' || m_messageChars[i] == '\r')
                m_messageChars[i] = ' ';
        }

        // Example: three lines with a 10 pixel font give 3 * 16 = 48 pixels.
        m_messageHeight = m_messageStarts.length * (TextRenderer.getHeight(m_smallFont) + 3 * 2);
    }

    /**
     * In the menu a tick posts event 7 to the game. The instructions, about and settings screens
     * go straight back to the menu, keeping the labels they were opened from, and the stage select
     * rebuilds the menu without Continue. Other states are left as they are.
     */
    final void tick(int counter)
    {
        switch(m_state)
        {
        case S_MENU:
            m_game.postEvent(7, 0, 0, null);
            break;
        case S_INSTRUCTIONS:
            m_scrollPosition    = 0;
            m_selectedItemIndex = 0;
            m_state             = S_MENU;
            break;
        case S_ABOUT:
            m_state = S_MENU;
            break;
        case S_STAGE_SELECT:
            showMainMenu(false);
            break;
        case S_SETTINGS:
            m_state   = S_MENU;
            // Drops the settings title image; opening settings loads it again.
            m_settings = null;
            break;
        }
    }

    // secret key sequence entered on the instructions screen
    private static final int[] s_cheatCode =
    {
        Canvas.UP, Canvas.UP, Canvas.DOWN, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT
    };
    /**
     * Number of keys of s_cheatCode matched so far on the instructions screen.
     */
    private int     m_cheatPosition;

    /**
     * Runs under s_lock, like paint, so a key cannot change the state or selection while a frame
     * is being drawn.
     */
    final void handleKey(int keycode, int up)
    {
        synchronized(s_lock)
        {
            switch(m_state)
            {
            case S_MENU:
                switch(keycode)
                {
                case Canvas.UP:
                    m_selectedItemIndex--;
                    if(m_selectedItemIndex < 0)
                        m_selectedItemIndex = 0;
                    // Moving above the first visible row scrolls the window up to the selection.
                    if(m_selectedItemIndex < m_scrollPosition)
                        m_scrollPosition = m_selectedItemIndex;
                    break;
                case Canvas.DOWN:
                    m_selectedItemIndex++;
                    if(m_selectedItemIndex >= m_itemCount)
                        m_selectedItemIndex = m_itemCount - 1;
                    // Example: with 3 visible rows, selection moving from 2 to 3 sets the scroll
                    // to 3 - 3 + 1 = 1, so rows 1 to 3 show.
                    if(m_selectedItemIndex >= m_scrollPosition + m_visibleItems)
                        m_scrollPosition = m_selectedItemIndex - m_visibleItems + 1;
                    break;
                case Canvas.FIRE:
                    if(m_menuItems[m_selectedItemIndex] == "New Game")
                    {
                        int input[] = new int[3];
                        // Each unlocked stage's best time becomes text; an all-zero time means
                        // none is recorded and shows the placeholder.
                        int numStages = m_game.getUnlockedStageCount();
                        String stagesStr[] = new String[5];
                        for(int i = 0; i < numStages; i++)
                        {
                            // Cleared before each call, so a stage with no stored time reads as
                            // zeros rather than the previous stage's values.
                            input[0] = 0;
                            input[1] = 0;
                            input[2] = 0;
                            m_game.getBestTime(i, input);
                            if(input[0] == 0 &&
                               input[1] == 0 &&
                               input[2] == 0)
                            {
                                stagesStr[i] = "--:--:--";
                            }
                            else
                            {
                                // formatTime writes into the engine's shared char buffer, which is
                                // copied into a new String before the next stage reuses it.
                                GameEngine.formatTime(input[0], input[1], input[2], m_engine.m_timeChars);
                                stagesStr[i] = new String(m_engine.m_timeChars, 0, m_engine.m_timeChars.length);
                            }
                        }
                        // The unlocked count, capped at 4 (the last index of s_levelNameFiles),
                        // becomes the highest startable index and the first selection.
                        showStageSelect(numStages > 4 ? 4 : numStages, stagesStr);
                    }
                    else if(m_menuItems[m_selectedItemIndex] == "Continue")
                    {
                        // A game still running in the engine resumes. Otherwise the saved game is
                        // read: its first int is the stage index, and the rest of the stream goes
                        // to the engine.
                        if(m_engine.isGameInProgress())
                            m_engine.resumeGame();
                        else
                        {
                            try
                            {
                                DataInputStream in = m_game.openSavedGame();
                                int level = in.readInt();
                                m_engine.startLevel(level, in);
                                loadLevel(level);
                            }
                            catch(IOException e)
                            {
                                // Any read failure discards the save and rebuilds the menu without
                                // Continue.
                                m_game.clearSavedGame();
                                showMainMenu(false);
                            }
                        }
                    }
                    else if(m_menuItems[m_selectedItemIndex] == "About")
                    {
                        // Leaving about releases the logo, so it is loaded again here when needed.
                        if(m_logo == null)
                            m_logo = ImageLoader.load("/logo.png");
                        m_state = S_ABOUT;
                    }
                    else if(m_menuItems[m_selectedItemIndex] == "Settings")
                    {
                        if(m_settings == null)
                            m_settings = ImageLoader.load("/settings.png");
                        // Settings opens with the game's stored sound state, not the last value
                        // shown.
                        m_sound = m_game.isSoundEnabled();
                        m_selectedItemIndex   = 0;
                        m_state   = S_SETTINGS;
                    }
                    else if(m_menuItems[m_selectedItemIndex] == "Register")
                        ((GameCallbacks)m_game).register();
                    else if(m_menuItems[m_selectedItemIndex] == "Instructions")
                    {
                        // Opening the instructions restarts the key sequence.
                        m_cheatPosition = 0;

                        try
                        {
                            char[] asciiText = new char[1024];
                            InputStream in = GameCallbacks.openResource("/help.txt");
                            InputStreamReader reader = new InputStreamReader(in);
                            int inputChar = 0;
                            int clen = 0;

                            // Reads until end of stream or the first U+FFFD replacement character.
                            // The buffer grows by 1024 chars right after the char that fills it,
                            // so the next write always has room.
                            while((inputChar = reader.read()) != -1 && inputChar != 0xFFFD)
                            {
                                asciiText[clen++] = (char)inputChar;
                                if(clen >= asciiText.length)
                                {
                                    char[] obuffer = new char[asciiText.length + 1024];
                                    System.arraycopy(asciiText, 0, obuffer, 0, asciiText.length);
                                    asciiText = obuffer;
                                }
                            }

                            reader.close(); reader = null;

                            // trim buffer
                            if(clen < asciiText.length)
                            {
                                // Copied to an exact-length array because drawHelp takes the array
                                // length as the end of the last line.
                                m_helpTextChars = new char[clen];
                                System.arraycopy(asciiText, 0, m_helpTextChars, 0, clen);
                            }
                            else
                                m_helpTextChars = asciiText;
                            asciiText = null;

                            // Wrapped to the panel width less its 3 pixel inset; line breaks are
                            // found before the newlines are blanked below.
                            m_helpTextStarts = TextRenderer.wrapText(m_helpTextChars, m_smallFont, m_panelWidth - 3, false);

                            for(int i = 0; i < m_helpTextChars.length; i++)
                            {
                                if(m_helpTextChars[i] == '\n' || m_helpTextChars[i] == '\r')
                                    m_helpTextChars[i] = ' ';
                            }

                            // Example: a 120 pixel panel with a 9 pixel font fits 120 / 12 = 10
                            // lines.
                            m_helpLines = m_panelHeight / (TextRenderer.getHeight(m_smallFont) + 3);
                            // The state changes only once the text is ready; an IOException leaves
                            // the menu showing.
                            m_state     = S_INSTRUCTIONS;
                        }
                        catch(IOException e)
                        {
                        }
                    }
                }
                break;
            case S_INSTRUCTIONS:
                // A key that breaks the sequence resets the count without counting as a first key,
                // so UP UP UP leaves it at 0. Each key is also handled as a scroll key below.
                if(keycode == s_cheatCode[m_cheatPosition])
                {
                    m_cheatPosition++;
                    if(m_cheatPosition >= s_cheatCode.length)
                    {
                        // After all eight keys, the game gets event 4 and the count restarts.
                        m_game.handleEvent(4);
                        m_cheatPosition = 0;
                    }
                }
                else
                {
                    m_cheatPosition = 0;
                }
                switch(keycode)
                {
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    m_scrollPosition++;
                    // Scrolling stops when the last wrapped line reaches the bottom row of the
                    // panel, and a text shorter than the panel does not scroll.
                    if(m_scrollPosition + m_helpLines >= m_helpTextStarts.length)
                        m_scrollPosition = m_helpTextStarts.length - m_helpLines;
                    if(m_scrollPosition < 0)
                        m_scrollPosition = 0;
                    break;
                case Canvas.UP:
                case Canvas.LEFT:
                    m_scrollPosition--;
                    if(m_scrollPosition < 0)
                        m_scrollPosition = 0;
                    break;
                case Canvas.FIRE:
                    m_state          = S_MENU;
                    m_scrollPosition = 0;
                    break;
                }
                break;
            case S_ABOUT:
                // Any key leaves about, and the logo is released until the next visit.
                m_state  = S_MENU;
                m_logo = null;
                break;
            case S_STAGE_SELECT:
                switch(keycode)
                {
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    // Locked stages can be browsed; only FIRE checks m_lastUnlockedLevel.
                    m_selectedItemIndex++;
                    if(m_selectedItemIndex >= stageNames.length)
                        m_selectedItemIndex = stageNames.length - 1;
                    break;
                case Canvas.UP:
                case Canvas.LEFT:
                    m_selectedItemIndex--;
                    if(m_selectedItemIndex < 0)
                        m_selectedItemIndex = 0;
                    break;
                case Canvas.FIRE:
                    if(m_selectedItemIndex <= m_lastUnlockedLevel)
                    {
                        // A null stream starts the stage fresh, where Continue passes the saved
                        // game.
                        m_engine.startLevel(m_selectedItemIndex, null);
                        loadLevel(m_selectedItemIndex);
                    }
                    break;
                }
                break;
            case S_SETTINGS:
                switch(keycode)
                {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.FIRE:
                    // LEFT, RIGHT and FIRE all toggle sound and store it in the game at once. No
                    // key leaves this screen; only tick returns to the menu.
                    m_sound = !m_sound;
                    m_game.setSoundEnabled(m_sound);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Releases the stage select image and shows the loading screen with its message before handing
     * the engine its loading state.
     */
    final void loadLevel(int level)
    {
        m_currentLevel = level;
        // The title image is loaded on every call, while the flag is loaded only if it is not
        // already cached.
        m_levelName = ImageLoader.load(s_levelNameFiles[level]);
        if(m_countryImages[level] == null)
            m_countryImages[level] = ImageLoader.load(s_country[level]);
        m_stageSelectImage = null;
        m_state       = S_LOADING_RACE;
        // Set before the engine state changes, because drawLevelInfo draws this message on the
        // loading screen.
        setMessage("Finish 2 runs succesfully");
        m_engine.setState(GameEngine.ST_LOADING);
    }

    /**
     * Opens the stage select with times[i] as the best time text of stage i, and lastUnlockedLevel
     * as both the highest startable index and the first selection. Every stage's flag is loaded up
     * front, so drawing never has to load one.
     */
    final void showStageSelect(int lastUnlockedLevel, String times[])
    {
        if(m_stageSelectImage == null)
            m_stageSelectImage = ImageLoader.load("/stageselect.png");
        m_lastUnlockedLevel = lastUnlockedLevel;
        // Copies times.length entries into the ten slots; slots not copied keep their earlier
        // values, and a null shows the placeholder.
        System.arraycopy(times, 0, m_bestTimes, 0, times.length);

        m_selectedItemIndex   = lastUnlockedLevel;
        m_scrollPosition = 0;

        for(int i = 0; i < s_country.length; i++)
        {
            if(m_countryImages[i] == null)
                m_countryImages[i] = ImageLoader.load(s_country[i]);
        }

        m_state = S_STAGE_SELECT;
    }

    /**
     * Draws the title box at the top right, then a details panel for the selected stage. An
     * unlocked stage shows its flag, name, difficulty, best time, gates and length; a locked one
     * shows Locked in the middle. Side arrows show in which direction more stages lie.
     */
    private void drawStageSelect(Graphics g)
    {
        // draw title box
        int w = m_stageSelectImage.getWidth() + 3 * 2;
        int h = m_stageSelectImage.getHeight() + 3 * 2;
        // The title box sits 4 pixels in from the right edge and 2 from the top.
        int x = m_screenWidth - (w + 4);
        int y = 2;

        drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
        g.drawImage(m_stageSelectImage, x + (w >> 1) - m_stageSelectImage.getWidth() / 2,
                    y + (h >> 1) - m_stageSelectImage.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);

        y += h + 3;

        // The panel takes the rest of the screen less 9 pixels and is moved down by half of that,
        // 4 pixels.
        int height = (m_screenHeight - y) - 9;
        int overflow = (m_screenHeight - y) - height;
        y += overflow >> 1;
        w = m_menuWidth;
        x = (m_screenWidth - w) >> 1;
        drawPanel(g, x, y, w, height, 0x740000, 0xf6eb59);
        g.drawImage(m_countryImages[m_selectedItemIndex], x + 3 + 1, y + 3 + 1,
                    Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, stageNames[m_selectedItemIndex], x + w - 3 - 1, y + 3 + 1, Graphics.TOP | Graphics.RIGHT);

        // level name
        y += m_largeFontHeight < m_countryImages[m_selectedItemIndex].getHeight() + 3 + 1 ? m_countryImages[m_selectedItemIndex].getHeight() + 3 + 1 : m_largeFontHeight;

        // line
        g.setColor(0xf6eb59);
        // The separator sits 2 pixels above the next row, which starts after the taller of one
        // large-font row or the flag plus 4.
        g.fillRect(x, y - 1 - 1, w, 1);

        // difficulty
        if(m_selectedItemIndex <= m_lastUnlockedLevel)
        {
            g.setColor(0xffffff);
            TextRenderer.drawString(g, m_smallFont, "Difficulty", x + 3 + 1, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xf6eb59);
            TextRenderer.drawString(g, m_largeFont, s_difficulty[m_selectedItemIndex], x + w - 3, y + 3 + 1,
                           Graphics.TOP | Graphics.RIGHT);

            // best time
            y += m_largeFontHeight;
            g.setColor(0xffffff);
            TextRenderer.drawString(g, m_smallFont, "Best Time", x + 3 + 1, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xf6eb59);
            // A null time shows the placeholder.
            TextRenderer.drawString(g, m_largeFont, m_bestTimes[m_selectedItemIndex] == null ? "--:--:--" : m_bestTimes[m_selectedItemIndex], x + w - 3, y + 3 + 1,
                           Graphics.TOP | Graphics.RIGHT);

            // number of gates
            y += m_largeFontHeight;
            g.setColor(0xffffff);
            TextRenderer.drawString(g, m_smallFont, "Gates", x + 3 + 1, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xf6eb59);
            TextRenderer.drawString(g, m_largeFont, s_gates[m_selectedItemIndex], x + w - 3, y + 3 + 1,
                           Graphics.TOP | Graphics.RIGHT);

            // length
            y += m_largeFontHeight;
            g.setColor(0xffffff);
            TextRenderer.drawString(g, m_smallFont, "Length", x + 3 + 1, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xf6eb59);
            TextRenderer.drawString(g, m_largeFont, s_length[m_selectedItemIndex], x + w - 3, y + 3 + 1,
                           Graphics.TOP | Graphics.RIGHT);
        }
        else
        {
            g.setColor(0xffffff);
            TextRenderer.drawString(g, m_smallFont, "Locked", x + (w >> 1), y + (height >> 1), Graphics.TOP | Graphics.HCENTER);
        }

        // draw arrows
        if(m_selectedItemIndex == 0)
            g.drawImage(m_arrowRight, m_screenWidth - 1 - m_arrowRight.getWidth(), (m_screenHeight >> 1) - m_arrowRight.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        else if(m_selectedItemIndex > 0 && m_selectedItemIndex < 4)
        {
            // Stages 1 to 3 get both arrows; stage 0 gets only the right one, and 4 or above only
            // the left one.
            g.drawImage(m_arrowRight, m_screenWidth - 1 - m_arrowRight.getWidth(), (m_screenHeight >> 1) - m_arrowRight.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_arrowLeft, 1, (m_screenHeight >> 1) - m_arrowLeft.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
        else
            g.drawImage(m_arrowLeft, 1, (m_screenHeight >> 1) - m_arrowLeft.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rebuilds the menu in this order. Register comes first if the game is not registered. New
     * Game and, when showContinue is set, Continue follow unless the trial has expired.
     * Instructions, About and Settings always end the list. Selection and scroll go back to the
     * top.
     */
    final void showMainMenu(boolean showContinue)
    {
        int ptr = 0;
        if(!((GameCallbacks)m_game).isRegistered())
            m_menuItems[ptr++] = "Register";
        if(!((GameCallbacks)m_game).isTrialExpired())
        {
            m_menuItems[ptr++] = "New Game";
            if(showContinue)
                m_menuItems[ptr++] = "Continue";
        }
        m_menuItems[ptr++] = "Instructions";
        m_menuItems[ptr++] = "About";
        m_menuItems[ptr++] = "Settings";

        m_itemCount        = ptr;
        m_itemHeight       = TextRenderer.getHeight(m_smallFont) + 3 * 2;
        // Rows are two thirds of the screen wide, or the widest label plus 9 if that is wider.
        m_itemWidth        = m_screenWidth - m_screenWidth / 3;

        for(int i = 0; i < m_itemCount; i++)
        {
            int w = TextRenderer.stringWidth(m_smallFont, m_menuItems[i]) + 3 * 3;
            if(w > m_itemWidth)
                m_itemWidth = w;
        }

        // Visible menu rows are the space below the title logo and its 6 pixel margin, divided by
        // the drawn row step, the row height plus 6; the last row needs no gap, so the margin is
        // given back. s_titleLogo must already be set when this is called.
        m_visibleItems = (m_screenHeight - s_titleLogo.getHeight()) / (m_itemHeight + 3 * 2);

        m_scrollPosition    = 0;
        m_selectedItemIndex = 0;
        m_state             = S_MENU;
    }

    /**
     * Draws the settings title box so that it ends 9 pixels above the screen's middle, with the
     * sound row starting at the middle.
     */
    private void drawSettings(Graphics g)
    {
        // title box, centred above the sound row
        int w = m_settings.getWidth() + 3 * 2;
        int h = m_settings.getHeight() + 3 * 2;
        // Subtraction binds tighter than the shift, so this is (screen width - w) / 2, which
        // centres the box; the same form centres panels throughout.
        int x = m_screenWidth - w >> 1;
        int y = (m_screenHeight >> 1) - h - 3 * 3;

        drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
        g.drawImage(m_settings, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);

        // sound row, with the arrows that toggle it on either side of the screen
        y = m_screenHeight >> 1;
        w = m_menuWidth;
        x = m_screenWidth - w >> 1;
        drawPanel(g, x, y, w, m_largeFontHeight, 0x740000, 0xf6eb59);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, "Sound", x + 3 + 5, y + m_largeFontHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        g.setColor(0xf6eb59);
        TextRenderer.drawString(g, m_largeFont, m_sound ? "On" : "Off", x + w - 3 - 5, y + m_largeFontHeight / 2,
                       Graphics.RIGHT | Graphics.VCENTER);
        // The toggle arrows sit at the screen edges, level with the middle of the sound row.
        g.drawImage(m_arrowLeft, 1, y + (m_largeFontHeight >> 1) - m_arrowLeft.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(m_arrowRight, m_screenWidth - 1 - m_arrowRight.getWidth(), y + (m_largeFontHeight >> 1) - m_arrowRight.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the about panel with its top-left corner at x, y; it draws nothing once the logo has
     * been released.
     */
    private void drawAbout(Graphics g, int x, int y)
    {
        if(m_logo == null)
            return;
        drawPanel(g, x, y, m_panelWidth, m_panelHeight, 0x740000, 0xf6eb59);

        g.setColor(0xffffff);
        // A 10 pixel strip across the panel, starting at the logo's vertical middle, is drawn
        // before the logo, so the logo covers it.
        g.fillRect(x + 1, y + 3 + 1 + (m_logo.getHeight() >> 1), m_panelWidth - 1, 10);

        g.drawImage(m_logo, x + (m_panelWidth >> 1) - m_logo.getWidth() / 2,
                    y + 3 + 1, Graphics.TOP | Graphics.LEFT);

        // Text starts 3 pixels below the logo, each line one small-font height plus 3 below the
        // last.
        y += 3 + 1 + m_logo.getHeight() + 3;

        TextRenderer.drawString(g, m_smallFont, "\u00a9 2004", x + 3 + 5, y, Graphics.TOP | Graphics.LEFT);
        y += TextRenderer.getHeight(m_smallFont) + 3;
        TextRenderer.drawString(g, m_smallFont, m_versionString, x + 3 + 5, y, Graphics.TOP | Graphics.LEFT);
        y += TextRenderer.getHeight(m_smallFont) + 3;
        TextRenderer.drawString(g, m_smallFont, "Enjoy!", x + 3 + 5, y, Graphics.TOP | Graphics.LEFT);
        y += TextRenderer.getHeight(m_smallFont) + 3;
        TextRenderer.drawString(g, m_smallFont, "Contact us at", x + 3 + 5, y, Graphics.TOP | Graphics.LEFT);
        y += TextRenderer.getHeight(m_smallFont) + 3;
        TextRenderer.drawString(g, m_smallFont, "gamestudio.example", x + 3 + 5, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws up to m_visibleItems rows from m_scrollPosition down, starting at x, y. Each row sits
     * one item height plus 6 below the previous one.
     */
    private void drawMainMenu(Graphics g, int x, int y)
    {
        int visibleItemCount = m_visibleItems < m_itemCount ? m_visibleItems : m_itemCount;

        int bx = x;
        int by = y;

        for(int i = 0; i < visibleItemCount; i++)
        {
            x = bx;
            y = by + i * (m_itemHeight + 3 * 2);

            // The selected row is raised 2 pixels up and left over a shadow that still lies 3
            // pixels right of and below its unraised position, and it gets the highlight border.
            if(i + m_scrollPosition == m_selectedItemIndex)
            {
                x -= 2;
                y -= 2;
                g.setColor(0x000000);
                g.fillRoundRect(x + 5, y + 5, m_itemWidth, m_itemHeight,
                                8, 8);
            }
            g.setColor(0x740000);
            g.fillRoundRect(x, y, m_itemWidth, m_itemHeight, 8, 8);
            g.setColor(i + m_scrollPosition == m_selectedItemIndex ? 0xf6eb59 : 0xffffff);
            g.drawRoundRect(x, y, m_itemWidth, m_itemHeight, 8, 8);
            // The label x uses the unraised bx, so only its y follows the raise.
            TextRenderer.drawString(g, m_smallFont, m_menuItems[m_scrollPosition + i], bx + (m_itemWidth >> 1), y + m_itemHeight / 2,
                           Graphics.HCENTER | Graphics.VCENTER);
            y += m_itemHeight + 3 * 2;
        }

        // Only one arrow shows at a time: up whenever the menu is scrolled, otherwise down when
        // rows are hidden below.
        if(m_scrollPosition > 0)
            g.drawImage(m_arrowUp, (m_screenWidth - m_itemWidth >> 1) + m_itemWidth, by + 3, Graphics.TOP | Graphics.LEFT);
        else if(m_scrollPosition + m_visibleItems < m_itemCount)
            g.drawImage(m_arrowDown, (m_screenWidth - m_itemWidth >> 1) + m_itemWidth + 2, y - m_itemHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the chosen stage's flag and title in a panel whose bottom edge sits on the screen's
     * middle, with the setMessage text 3 pixels under it. For example, height 208 and h 40 give y
     * 64 and a bottom edge at 104. Nothing is drawn until loadLevel sets the title image.
     */
    private void drawLevelInfo(Graphics g)
    {
        if(m_levelName == null)
            return;
        Image flag = m_countryImages[m_currentLevel];
        int w = m_levelName.getWidth() + flag.getWidth() + 12;
        int h = m_levelName.getHeight() + flag.getHeight() + 12;
        int x = m_screenWidth - w >> 1;
        int y = m_screenHeight - h * 2 >> 1;
        drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
        g.drawImage(flag, x + 3, y + (h >> 1) - flag.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(m_levelName, x + flag.getWidth() + 6, y + (h >> 1) - m_levelName.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
        drawMessageText(g, m_screenWidth - m_messageWidth >> 1, y + h + 3);
    }

    /**
     * Draws a rounded panel with 8 pixel corners over a black drop shadow offset 5 pixels right
     * and down, then outlines it in the stroke color.
     */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, int strokeColor)
    {
        // drop shadow
        g.setColor(0x000000);
        g.fillRoundRect(x + 5, y + 5, w, h, 8, 8);
        g.setColor(fillColor);
        g.fillRoundRect(x, y, w, h, 8, 8);
        g.setColor(strokeColor);
        g.drawRoundRect(x, y, w, h, 8, 8);
    }

    /**
     * Prepares the last-run screen with the labels Last Run and Time to Beat and their values,
     * turning null values into placeholders. It overwrites the main menu's labels and count, so
     * the menu needs showMainMenu again before it is drawn.
     */
    final void showLastRun(int raceWon, int bracketType, String lastRun, String bestTime, String lastWin)
    {
        if(m_finals == null)
            m_finals = ImageLoader.load("/finals.png");
        // For a bracket type other than 0 or 1, the previous bracket image is left in place;
        // drawBestTimes does not draw it for those types.
        if(bracketType == 0) // quarter finals
            m_finalsCurrentImage = ImageLoader.load("/quarter.png");
        else if(bracketType == 1) //semi finals
            m_finalsCurrentImage = ImageLoader.load("/semi.png");
        m_bracketType = bracketType;
        m_menuItems[0] = "Last Run";
        m_menuItems[1] = "Time to Beat";
        m_itemCount = 2;

        if(lastRun == null)
            lastRun = "--:--:--";
        if(bestTime == null)
            bestTime = "--:--:--";
        if(lastWin == null)
            lastWin = "-";
        m_itemValues[0] = lastRun;
        m_itemValues[1] = bestTime;
        m_itemValues[2] = lastWin;

        m_itemWidth = m_screenWidth - m_screenWidth / 3;
        for(int i = 0; i < m_itemCount; i++)
        {
            int w = TextRenderer.stringWidth(m_smallFont, m_menuItems[i]) + 3 * 2;
            if(w > m_itemWidth)
                m_itemWidth = w;
        }

        // The value column is as wide as the widest value in the large font plus 6.
        m_valueWidth = 0;
        for(int i = 0; i < m_itemCount; i++)
        {
            int w = TextRenderer.stringWidth(m_largeFont, m_itemValues[i]) + 3 * 2;
            if(w > m_valueWidth)
                m_valueWidth = w;
        }

        m_state = S_LAST_RUN;
    }

    /**
     * Draws the game over image centred in a panel, loading it on first use and keeping it.
     */
    final void drawGameOver(Graphics g)
    {
        if(m_gameOverImage == null)
            m_gameOverImage = ImageLoader.load("/gameover.png");
        int w = m_gameOverImage.getWidth() + 3 * 2;
        int h = m_gameOverImage.getHeight() + 3 * 2;
        int x = m_screenWidth - w >> 1;
        int y = m_screenHeight - h >> 1;
        drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
        g.drawImage(m_gameOverImage, x + (w >> 1) - m_gameOverImage.getWidth() / 2,
                    y + (h >> 1) - m_gameOverImage.getHeight() / 2,
                    Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a 20 pixel bar 28 pixels above the bottom and two thirds of the screen wide, filled in
     * proportion to the engine's loading progress, read as a percentage.
     */
    private void drawLoadingBar(Graphics g)
    {
        int w = m_screenWidth - m_screenWidth / 3;
        int x = m_screenWidth - w >> 1;
        int y = m_screenHeight - 28;
        int h = 20;

        g.setColor(0x740000);
        g.fillRect(x, y, w, h);
        g.setColor(0xf6eb59);
        g.drawRect(x, y, w, h);
        g.setColor(0x457a);
        // Multiplying before dividing keeps integer precision; e.g. w 118 at 50 percent fills 117
        // * 50 / 100 = 58 pixels.
        g.fillRect(x + 1, y + 1, (w - 1) * m_engine.getLoadingProgress() / 100, h - 1);

        g.setColor(0xf6eb59);
        TextRenderer.drawString(g, m_smallFont, "Loading...", x + (w >> 1), y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Stores the two run times and the total for the result screen. Unlike showLastRun, it clears
     * the bracket image first, so a type other than 0 or 1 leaves none.
     */
    final void showRunTotals
        (int    raceWon,
         int    bracketType,
         String time1,
         String time2,
         String total)
    {
        if(m_finals == null)
            m_finals = ImageLoader.load("/finals.png");
        m_finalsCurrentImage = null;
        if(bracketType == 0) // quarter finals
            m_finalsCurrentImage = ImageLoader.load("/quarter.png");
        else if(bracketType == 1) //semi finals
            m_finalsCurrentImage = ImageLoader.load("/semi.png");
        m_bracketType = bracketType;

        m_time1 = time1;
        m_time2 = time2;
        m_total = total;

        m_state = S_RUN_RESULT;
    }

    /**
     * Draws the bracket header, then a stage row with flag and name, then rows for run 1, run 2
     * and the total. Each row is a panel as wide as m_menuWidth at x 4.
     */
    private void drawRunResults(Graphics g)
    {
        int w, h, x, y;
        switch(m_bracketType)
        {
        case 0:
        case 1:
            h = m_finals.getHeight() + m_finalsCurrentImage.getHeight() + 3 * 2;
            w = (m_finals.getWidth() < m_finalsCurrentImage.getWidth() ? m_finalsCurrentImage.getWidth() : m_finals.getWidth()) + 3 * 2;
            x = m_screenWidth - w >> 1;
            y = 3;
            drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
            g.drawImage(m_finalsCurrentImage, x + (w >> 1) - m_finalsCurrentImage.getWidth() / 2, y + 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_finals, x + (w >> 1) - m_finals.getWidth() / 2, y + h - 3 - m_finals.getHeight(), Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            w = m_finals.getWidth() + 3 * 2;
            h = m_finals.getHeight() + 3 * 2;
            x = m_screenWidth - w >> 1;
            y = 3;
            drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
            g.drawImage(m_finals, x + (w >> 1) - m_finals.getWidth() / 2, y + (h >> 1) - m_finals.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            break;
        default:
            w = h = 0;
            // Without a header, the rows start 9 pixels from the top.
            y = 0;
        }
        y += h + 3 * 3;

        drawPanel(g, 3 + 1, y, m_menuWidth, m_largeFontHeight, 0x740000, 0xf6eb59);

        // level name
        if(m_countryImages[m_currentLevel] == null)
            m_countryImages[m_currentLevel] = ImageLoader.load(s_country[m_currentLevel]);
        // The flag is loaded here if missing, so this screen does not depend on loadLevel having
        // cached it.
        g.drawImage(m_countryImages[m_currentLevel], 3 + 5, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, stageNames[m_currentLevel], 32, y + m_largeFontHeight / 2, Graphics.LEFT | Graphics.VCENTER);

        // first run
        y += m_largeFontHeight + 3 * 2;

        drawPanel(g, 3 + 1, y, m_menuWidth, m_largeFontHeight, 0x740000, 0xf6eb59);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, "1:", 3 + 5, y + 3 + 1, Graphics.TOP | Graphics.LEFT);

        // Null times are replaced in the fields themselves, so later paints keep the placeholder.
        if(m_time1 == null)
            m_time1 = "--:--:--";
        if(m_time2 == null)
            m_time2 = "--:--:--";
        if(m_total == null)
            m_total = "--:--:--";

        g.setColor(0xf6eb59);
        // Times end 3 pixels inside the right edge of the row panel, which starts at x 4.
        TextRenderer.drawString(g, m_largeFont, m_time1, 3 + 1 + m_menuWidth - 3, y + 3 + 1, Graphics.TOP | Graphics.RIGHT);

        // second run
        y += m_largeFontHeight + 3;

        drawPanel(g, 3 + 1, y, m_menuWidth, m_largeFontHeight, 0x740000, 0xf6eb59);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, "2:", 3 + 5, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xf6eb59);
        TextRenderer.drawString(g, m_largeFont, m_time2, 3 + 1 + m_menuWidth - 3, y + 3 + 1, Graphics.TOP | Graphics.RIGHT);

        // total
        y += m_largeFontHeight + 3;

        drawPanel(g, 3 + 1, y, m_menuWidth, m_largeFontHeight, 0x740000, 0xf6eb59);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, "Total", 3 + 5, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xf6eb59);
        TextRenderer.drawString(g, m_largeFont, m_total, 3 + 1 + m_menuWidth - 3, y + 3 + 1, Graphics.TOP | Graphics.RIGHT);

    }

    /**
     * Draws the same header and stage row as the run results, then labels down the left and values
     * on the right in panels with the alternate fill. It uses m_itemHeight from the last
     * showMainMenu and expects the flag of m_currentLevel to be cached already.
     */
    private void drawBestTimes(Graphics g)
    {
        int w, h, x, y;
        switch(m_bracketType)
        {
        case 0:
        case 1:
            h = m_finals.getHeight() + m_finalsCurrentImage.getHeight() + 3 * 2;
            w = (m_finals.getWidth() < m_finalsCurrentImage.getWidth() ? m_finalsCurrentImage.getWidth() : m_finals.getWidth()) + 3 * 2;
            x = m_screenWidth - w >> 1;
            y = 3;
            drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
            g.drawImage(m_finalsCurrentImage, x + (w >> 1) - m_finalsCurrentImage.getWidth() / 2, y + 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_finals, x + (w >> 1) - m_finals.getWidth() / 2, y + h - 3 - m_finals.getHeight(), Graphics.TOP | Graphics.LEFT);
            break;
        case 2:
            w = m_finals.getWidth() + 3 * 2;
            h = m_finals.getHeight() + 3 * 2;
            x = m_screenWidth - w >> 1;
            y = 3;
            drawPanel(g, x, y, w, h, 0x740000, 0xf6eb59);
            g.drawImage(m_finals, x + (w >> 1) - m_finals.getWidth() / 2, y + (h >> 1) - m_finals.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            break;
        default:
            w = h = 0;
            y = 0;
        }
        y += h + 3 * 2;

        drawPanel(g, 3 + 1, y, m_menuWidth, m_largeFontHeight, 0x740000, 0xf6eb59);

        // level name
        g.drawImage(m_countryImages[m_currentLevel], 3 + 5, y + 3 + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        TextRenderer.drawString(g, m_smallFont, stageNames[m_currentLevel], 32, y + 2, Graphics.TOP | Graphics.LEFT);

        y += m_largeFontHeight + 3 * 2;

        int yStart = y;

        // labels
        for(int i = 0; i < m_itemCount; i++)
        {
            drawPanel(g, 3 + 1, y, m_itemWidth, m_itemHeight, 0x740000, 0xf6eb59);
            g.setColor(0xffffff);
            TextRenderer.drawString(g, m_smallFont, m_menuItems[i], 7, y + 2, Graphics.TOP | Graphics.LEFT);
            y += m_itemHeight + 3 * 2;
        }
        // The value column starts 9 pixels lower than the label column, so each value sits
        // slightly below its label.
        y = yStart + 3 * 3;
        // Values are right-aligned 3 pixels in from the screen's right edge.
        x = m_screenWidth - m_valueWidth - 3;
        for(int i = 0; i < m_itemCount; i++)
        {
            drawPanel(g, x, y, m_valueWidth, m_itemHeight, 0x457a, 0xf6eb59);
            g.setColor(0xf6eb59);
            TextRenderer.drawString(g, m_largeFont, m_itemValues[i], x + m_valueWidth - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
            y += m_itemHeight + 3 * 2;
        }
    }

    /**
     * Centres the setMessage panel on the screen.
     */
    final void drawMessage(Graphics g)
    {
        drawMessageText(g, m_screenWidth - m_messageWidth >> 1, m_screenHeight - m_messageHeight >> 1);
    }

    /**
     * Draws each wrapped line from its start to the next line's start, and the last line to the
     * end of the text; e.g. starts 0, 12 and 25 in 30 chars give lengths 12, 13 and 5.
     */
    final void drawMessageText(Graphics g, int x, int y)
    {
        drawPanel(g, x, y, m_messageWidth, m_messageHeight, 0x740000, 0xf6eb59);
        g.setColor(0xffffff);
        x += 3 * 2;
        y += 3 + 1;
        for(int i = 0; i < m_messageStarts.length; i++)
        {
            if(i + 1 == m_messageStarts.length)
                TextRenderer.drawChars(g, m_smallFont, m_messageChars, m_messageStarts[i],
                               m_messageChars.length - m_messageStarts[i], x, y, Graphics.TOP | Graphics.LEFT);
            else
                TextRenderer.drawChars(g, m_smallFont, m_messageChars, m_messageStarts[i],
                               m_messageStarts[i + 1] - m_messageStarts[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += TextRenderer.getHeight(m_smallFont) + 3;
        }
    }

    /**
     * Draws the help panel centred on the screen, with the lines that fit from m_scrollPosition
     * on, plus arrows at the right edge when lines lie above or below.
     */
    private void drawHelp(Graphics g)
    {
        int x = m_screenWidth - m_panelWidth >> 1;
        int y = m_screenHeight - m_panelHeight >> 1;

        drawPanel(g, x, y, m_panelWidth, m_panelHeight, 0x740000, 0xf6eb59);
        g.setColor(0xffffff);

        x += 3;
        y += 3;

        // Example: with 25 lines, 10 fitting and scroll 15, end is 25. The scroll clamp in
        // handleKey keeps end within the line starts.
        int end = (m_helpLines < m_helpTextStarts.length ? m_helpLines : m_helpTextStarts.length) + m_scrollPosition;
        for(int i = m_scrollPosition; i < end; i++)
        {
            if(i + 1 == m_helpTextStarts.length)
                TextRenderer.drawChars(g, m_smallFont, m_helpTextChars, m_helpTextStarts[i], m_helpTextChars.length - m_helpTextStarts[i], x, y, Graphics.TOP | Graphics.LEFT);
            else
                TextRenderer.drawChars(g, m_smallFont, m_helpTextChars, m_helpTextStarts[i], m_helpTextStarts[i + 1] - m_helpTextStarts[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += TextRenderer.getHeight(m_smallFont) + 3;
        }
        if(m_scrollPosition > 0)
            g.drawImage(m_arrowUp, m_screenWidth - 4 - m_arrowUp.getWidth(), m_screenHeight - m_panelHeight >> 1, Graphics.TOP | Graphics.LEFT);
        if(m_scrollPosition + m_helpLines < m_helpTextStarts.length)
            g.drawImage(m_arrowDown, m_screenWidth - 4 - m_arrowDown.getWidth(), m_screenHeight - (m_screenHeight - m_panelHeight >> 1) - m_arrowDown.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the current screen under s_lock. The menu, instructions, about, stage select, settings
     * and loading screens draw the shared background first; the two result screens do not.
     */
    final void paint(Graphics g)
    {
        synchronized(s_lock)
        {
            switch(m_state)
            {
            case S_MENU:
                // s_background is static and can be replaced elsewhere. This instance keeps its
                // own reference in m_bgImage and writes it back, so the menu redraws the image it
                // last showed.
                if(m_bgImage != null)
                    s_background = m_bgImage;
                if(s_background != null)
                {
                    m_bgImage = s_background;
                    g.drawImage(s_background, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if(s_titleLogo != null)
                {
                    // The title logo goes at the top right, with the menu 6 pixels below it;
                    // without a logo, the menu starts 6 pixels below the screen's middle.
                    g.drawImage(s_titleLogo, m_screenWidth - 1 - s_titleLogo.getWidth(), 1,
                                Graphics.TOP | Graphics.LEFT);
                    drawMainMenu(g, m_screenWidth - m_itemWidth >> 1, s_titleLogo.getHeight() + 3 + 3);
                }
                else
                    drawMainMenu(g, m_screenWidth - m_itemWidth >> 1, (m_screenHeight >> 1) + 3 + 3);
                break;
            case S_INSTRUCTIONS:
                if(s_background != null)
                    g.drawImage(s_background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawHelp(g);
                break;
            case S_ABOUT:
                if(s_background != null)
                    g.drawImage(s_background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawAbout(g, m_screenWidth - m_panelWidth >> 1,
                          m_screenHeight - m_panelHeight >> 1);
                break;
            case S_STAGE_SELECT:
                if(s_background != null)
                    g.drawImage(s_background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawStageSelect(g);
                break;
            case S_SETTINGS:
                if(s_background != null)
                    g.drawImage(s_background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawSettings(g);
                break;
            case S_LOADING_RACE:
                if(s_background != null)
                    g.drawImage(s_background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawLevelInfo(g);
                drawLoadingBar(g);
                break;
            case S_LAST_RUN:
                drawBestTimes(g);
                break;
            case S_RUN_RESULT:
                drawRunResults(g);
                break;
            }
        }
    }
}
