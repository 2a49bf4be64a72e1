package com.ralvidor.ragingrivers;

/**
 * The words the game shows, kept in one place: the stage names in the order of GameScreen's
 * tables, and the race and registration words that the engine and the MIDlet show.
 */
final class StringTable
{
    /**
     * m_bestTimes and the saved settings take their size from this list, so changing its length
     * changes the settings layout.
     */
    static final String[] stageNames =
    {
        "Gold River",
        "Royal Gorge",
        "Franklin",
        "San Lorenzo",
        "Nagara"
    };

    // 0 to 2 are indexed by bracket; 3 and 4 make the message before a run; 5 and 6 answer Register.
    static final String[] extraStrings =
    {
        "Quarter finals",
        "Semi finals",
        "Final",
        "Run ",
        "Press FIRE to start",
        "Registered. Thank you!",
        "Registration refused"
    };
}
