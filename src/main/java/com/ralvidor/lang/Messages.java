package com.ralvidor.lang;

import com.ralvidor.breederscup.GameProgress;
import com.ralvidor.breederscup.Layout;
import com.ralvidor.maglet.GameMidlet;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Loads the string tables in time slices through loadStep(). loadState goes 0 (not started), 1
 * (tables allocated and files open), 2 (reading tables), 3 (closing), then 10 (done) or 11
 * (failed).
 */
public final class Messages {

    // String tables, filled from the resource files by table index (see
    // tableFor()).

    /** Table 0. */
    public static String[] generalStrings;

    /** Table 1. */
    public static String[] menuStrings;

    /** Table 2, read from the loft strings file. */
    public static String[] helpStrings;

    /** Table 3. */
    public static String[] titleStrings;

    /** Table 4. */
    public static String[] buttonStrings;

    /** Table 5. */
    public static String[] tutorialStrings;

    /** Table 6. */
    public static String[] loftStrings;

    /** Table 7. */
    public static String[] hintStrings;

    /** Table 8. */
    public static String[] glossaryStrings;

    /** Table 9. */
    public static String[] promptStrings;

    /** Table 10. */
    public static String[] labelStrings;

    /** Table 11. */
    public static String[] messageStrings;

    /** Table 12. */
    public static String[] errorStrings;

    /** Table 13. */
    public static String[] warningStrings;

    /** Table 14, read from the tutorial strings file. */
    public static String[] optionStrings;

    /** Table 15. */
    public static String[] dialogStrings;

    /** Table 16. */
    public static String[] keyStrings;

    /** Table 17. */
    public static String[] unitStrings;

    /** Table 18. */
    public static String[] itemStrings;

    /** Table 19. */
    public static String[] questStrings;

    /** Table 20, read from the hint strings file. */
    public static String[] characterStrings;

    /** Table 21. */
    public static String[] statusStrings;

    /** Table 22, read from the glossary strings file. */
    public static String[] spellStrings;

    /** Table 23, never read from a file. */
    public static String[] creditStrings;

    /** Lines of table 24, padded to 11 characters each and packed into one
     *  string. */
    public static String loadedText;

    /** Shared stream pointing to the strings file. */
    private static DataInputStream mainStream;

    /** Stream reading tutorial instructions from a separate file. */
    private static DataInputStream tutorialStream;

    /** Stream reading loft instructions from a separate file. */
    private static DataInputStream loftStream;

    /** Stream reading hint strings from a separate file. */
    private static DataInputStream hintStream;

    /** Stream reading glossary definitions from a separate file. */
    private static DataInputStream glossaryStream;

    /** Number of lines packed into loadedText. */
    public static int stringCount;

    /** Number indicating the current status of the loading process. */
    public static byte loadState = 0;

    /** Progress value reported once loading has failed. */
    public static int failedProgress = 27;

    /** Number indicating how much progress has been made in loading
     *  strings. */
    public static int progress = 0;

    /** Current index of the iterator we're using to step through the tables
     *  stored in the strings file. */
    public static int tableIndex;

    /** Total number of tables defined in the strings file. */
    public static int tableCount;

    /** Allocates the tables and opens the string resource files. */
    public Messages() {
        // Reset the progress counter.
        progress = 0;

        // The tables are allocated before any file is opened, so they exist, all null, even when
        // opening fails. The loadState of 1 set there is replaced by 11 if a file is missing.
        initArrays();

        try {
            // Attempt to open up an access stream to the strings file.
            InputStream is = GameMidlet.getResourceStream("/strings");

            // Check whether we were able to open and read the file.
            if (is == null) {

                // No go.  Abort the load, and quit.
                abortLoad();
                return;
            }

            // Each stream is stored as soon as it opens, so that abortLoad() can close it if a
            // later file cannot be opened.
            mainStream = new DataInputStream(is);

            // Attempt to set up access to the tutorial strings file.
            is = GameMidlet.getResourceStream("/tut_strs");

            // Check whether we were able to open and read the file.
            if (is == null) {

                // No go.  Abort the load, and quit.
                abortLoad();
                return;
            }

            tutorialStream = new DataInputStream(is);

            // Attempt to set up access to the loft strings file.
            is = GameMidlet.getResourceStream("/loft_strs");

            // Check whether we were able to open and read the file.
            if (is == null) {

                // No go.  Abort the load, and quit.
                abortLoad();
                return;
            }

            loftStream = new DataInputStream(is);

            // Attempt to set up access to the hint strings file.
            is = GameMidlet.getResourceStream("/hint_strs");

            // Check whether we were able to open and read the file.
            if (is == null) {

                // No go.  Abort the load, and quit.
                abortLoad();
                return;
            }

            hintStream = new DataInputStream(is);

            // Attempt to set up access to the glossary strings file.
            is = GameMidlet.getResourceStream("/glossary_strs");

            // Check whether we were able to open and read the file.
            if (is == null) {

                // No go.  Abort the load, and quit.
                abortLoad();
                return;
            }

            glossaryStream = new DataInputStream(is);

            // Set up is successful.
            loadState = 1;

            // Mark another step completed.
            progress++;
        } catch (Exception e) {

            // Something went wrong.  Abort the load, and quit.
            abortLoad();
            e.printStackTrace();
        }
    }

    /** Marks the load as failed and closes any open streams. */
    private static void abortLoad() {

        // Set the load state to indicate that we've failed.
        loadState = 11;
        // Progress goes up by one when the streams open, by one for each table attempted, and by
        // one when the load finishes, so a successful load ends at tableCount + 2. With 25 tables
        // (indices 0 to 24) that is 27, the same value failedProgress reports.
        progress = failedProgress;
        System.err.println("Error reading strings file.");

        // Each close has its own try block so that one failing close does not stop the others. The
        // fields still hold the closed streams afterward.
        if (mainStream != null)
            try {
                mainStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (tutorialStream != null)
            try {
                tutorialStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (loftStream != null)
            try {
                loftStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (hintStream != null)
            try {
                hintStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (glossaryStream != null)
            try {
                glossaryStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns whether loading has finished or failed.
     * 
     * @return <code>true</code> if the load state is 10 or higher.
     */
    public static boolean isLoaded() {
        // This is also true after a failure (state 11), so callers must check loadState to tell a
        // finished load from a failed one.
        return loadState >= 10;
    }

    /** Allocates new string tables. @return always <code>true</code>. */
    private static boolean initArrays() {
        // These lengths cap how many strings each table keeps. readTable() reads and discards
        // anything beyond them.
        generalStrings = new String[33];
        menuStrings = new String[17];
        helpStrings = new String[99];
        titleStrings = new String[2];
        buttonStrings = new String[14];
        tutorialStrings = new String[13];
        loftStrings = new String[27];
        hintStrings = new String[19];
        glossaryStrings = new String[6];
        promptStrings = new String[3];
        labelStrings = new String[4];
        messageStrings = new String[21];
        errorStrings = new String[1];
        warningStrings = new String[21];
        optionStrings = new String[33];
        dialogStrings = new String[25];
        keyStrings = new String[7];
        unitStrings = new String[9];
        itemStrings = new String[13];
        questStrings = new String[37];
        characterStrings = new String[32];
        spellStrings = new String[38];
        statusStrings = new String[23];
        creditStrings = new String[29];

        // Reset the loadedText string.
        loadedText = "";
        stringCount = 0;

        // Initializations were a success.
        loadState = 1;
        return true;
    }

    /** Reads the table at tableIndex from the stream that holds it.
     * @param stringsStream Stream pointing to the main strings file.
     * @param tutorialStream Stream reading the tutorial strings file.
     * @param loftStream Stream reading the loft strings file.
     * @param hintStream Stream reading the hint strings file.
     * @param glossaryStream Stream reading the glossary strings file.
     * @return <code>true</code> if everything went well. */
    private static boolean readTables(DataInputStream stringsStream,
            DataInputStream tutorialStream, DataInputStream loftStream,
            DataInputStream hintStream, DataInputStream glossaryStream) {
        try {
            // Table 24 always comes from the main file and carries only a line count. Each line
            // fills exactly 11 characters: longer lines are cut and shorter ones are padded with
            // spaces. A count of 0 gives an empty loadedText. A negative count makes the array
            // allocation throw, which the catch below turns into a failed load.
            if (tableIndex == 24) {

                // This table is stored as fixed-width lines packed into a
                // single string.
                stringCount = stringsStream.readInt();
                // Line n occupies characters n*11 through n*11+10. For 3 lines the array holds 33
                // characters, and the third line starts at 22.
                char textChars[] = new char[stringCount * 11];
                int textIndex = 0;

                for (int lineCount = 0; lineCount < stringCount; lineCount++) {

                    // Read another line in the file.
                    String nextLine = stringsStream.readUTF();

                    // Add characters from the string to the array until
                    // we've hit all 11 allocated characters.
                    for (int lineIndex = 0;
                            lineIndex < 11;
                            lineIndex++, textIndex++) {

                        // Check whether the string is long enough for this
                        // character to be valid.
                        if (lineIndex < nextLine.length()) {

                            // Transfer the character over to the array.
                            textChars[textIndex] =
                                    nextLine.charAt(lineIndex);
                        } else {

                            // Not a valid character.  Use a space instead.
                            textChars[textIndex] = ' ';
                        }
                    }
                }

                loadedText = new String(textChars);

                // We're done with that table.  Leave.
                return true;
            } else if (tableIndex == 14) {

                // Read in the next tutorial strings table.
                if (!readTable(tutorialStream)) {

                    // readTable() encountered an error.  Leave.
                    abortLoad();
                    return false;
                }

                // That table was read.  Leave.
                return true;
            } else if (tableIndex == 2) {

                // Read in the next loft strings table.
                if (!readTable(loftStream)) {

                    // readTable() encountered an error.  Leave.
                    abortLoad();
                    return false;
                }

                // That table was read.  Leave.
                return true;
            } else if (tableIndex == 20) {

                // Read in the next hint strings table.
                if (!readTable(hintStream)) {

                    // readTable() encountered an error.  Leave.
                    abortLoad();
                    return false;
                }

                // That table was read.  Leave.
                return true;
            } else if (tableIndex == 22) {

                // Read in the next glossary strings table.
                if (!readTable(glossaryStream)) {

                    // readTable() encountered an error.  Leave.
                    abortLoad();
                    return false;
                }

                // That table was read.  Leave.
                return true;
            } else {

                // Read in the next normal strings table; table 23 is
                // skipped.
                if (tableIndex == 23 ||
                        readTable(stringsStream)) {

                    // Table was loaded correctly.
                    return true;
                }

                abortLoad();

                // readTable() encountered an error.  Leave.
                return false;
            }
        } catch (Exception e) {

            // Something went wrong.
            abortLoad();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads one table from the given stream. This method will determine the
     * size of the table to process upon being called. This method assumes the
     * stream is pointing to the beginning of a valid table.
     * @param stringsStream The stream pointing to the strings file.
     * @return <code>true</code> if the table was loaded successfully.
     */
    private static boolean readTable(DataInputStream stringsStream) {
        // i is declared outside the try block so that the error message can report how many
        // strings were read before the failure.
        int tableSize, i = 0;

        // An empty table (size below 1) counts as a failure. tableFor() gives null for any index
        // above 23, and index 24 never reaches here. If the file holds fewer strings than the
        // array, the remaining entries stay null.
        try {

            // Read the size of this table.
            tableSize = stringsStream.readInt();

            // Find the correct string table in memory to link to.
            String[] table = tableFor(tableIndex);

            // Check whether the table was found and has a valid size.
            if (tableSize < 1 || table == null) {

                // No go.
                abortLoad();
                return false;
            }

            // Read lines into the array, up to the size of the array.
            for (; i < tableSize && i < table.length; i++) {

                // Read in a string, and place it in the corresponding table
                // in memory.
                table[i] = stringsStream.readUTF();
            }

            // Skip the strings that don't fit in the array.
            for (; i < tableSize; i++) {
                stringsStream.readUTF();
            }

        } catch (Exception e) {
            System.err.println("" + tableIndex +
                    " d=" + i);
            e.printStackTrace();
            return false;
        }

        // Made it here.  Table was loaded successfully.
        return true;
    }

    /**
     * Retrieves the table corresponding to the given index.
     * @param tableNum The Integer specifying which table to retrieve.
     * @return The String[] if one was found or <code>null</code> if not.
     */
    private static String[] tableFor(int tableNum) {
        switch (tableNum) {
            case 0:
                return generalStrings;
            case 1:
                return menuStrings;
            case 2:
                return helpStrings;
            case 3:
                return titleStrings;
            case 4:
                return buttonStrings;
            case 5:
                return tutorialStrings;
            case 6:
                return loftStrings;
            case 7:
                return hintStrings;
            case 8:
                return glossaryStrings;
            case 9:
                return promptStrings;
            case 10:
                return labelStrings;
            case 11:
                return messageStrings;
            case 12:
                return errorStrings;
            case 13:
                return warningStrings;
            case 14:
                return optionStrings;
            case 15:
                return dialogStrings;
            case 16:
                return keyStrings;
            case 17:
                return unitStrings;
            case 18:
                return itemStrings;
            case 19:
                return questStrings;
            case 20:
                return characterStrings;
            case 21:
                return statusStrings;
            case 22:
                return spellStrings;
            case 23:
                return creditStrings;
            default:
                return null;
        }
    }

    /** Imports strings a slice at a time. @param timeSlice The maximum number
     * of milliseconds to spend importing strings. @return <code>true</code> if
     * the import was a success so far. */
    public static boolean loadStep(long timeSlice) {
        long startTime = System.currentTimeMillis();

        try {

            // Check which state the load process is in.
            switch (loadState) {
                case 0:
                    // We need to initialize the strings.
                    new Messages();

                    // Begin loading strings.
                    break;
                // Only the main file begins with a table count. The other files are read one table
                // at a time when their table index comes up.
                case 1:
                    // Read in the total number of tables.
                    tableCount = mainStream.readInt();
                    loadState = 2;

                    // Begin reading each of the individual tables.
                    break;
                // A failed table sets loadState to 11, and because isLoaded() is then true the
                // loop stops. The failure never reaches this method's catch, so loadStep still
                // returns true and only loadState shows it. Time is checked before each table, so
                // a single table can run past the slice, and a slice of 0 or less reads nothing.
                case 2:
                    // Determine whether we have time to import more strings.
                    while (startTime + timeSlice > System.currentTimeMillis() &&
                            tableIndex < tableCount && !isLoaded()) {
                        // Read in the next table.  A failure sets the load
                        // state, which ends this loop.
                        readTables(mainStream, tutorialStream, loftStream,
                                hintStream, glossaryStream);

                        // Mark another step as finished.
                        progress++;

                        // Move the iterator forward.
                        tableIndex++;
                    }

                    // After a failure isLoaded() is true, so the load never moves on to the
                    // closing stage. No case handles state 11, so later calls do nothing.
                    if ((tableIndex == tableCount) && (!isLoaded()))
                        // Move on to the final stage of the process - closing
                        // streams and wrapping up.
                        loadState = 3;

                    break;
                // Closes all the string streams and marks the load as complete.
                case 3:
                    // Finished reading strings.  Clean up, and quit.
                    mainStream.close();
                    mainStream = null;

                    tutorialStream.close();
                    tutorialStream = null;

                    loftStream.close();
                    loftStream = null;

                    hintStream.close();
                    hintStream = null;

                    glossaryStream.close();
                    glossaryStream = null;

                    // We're finished with all the strings.
                    loadState = 10;

                    // Mark this step complete.
                    progress++;

                    break;
            }

            // We successfully imported some strings.  Move along...
            return true;
        } catch (Exception e) {
            // Something went wrong.
            abortLoad();
            e.printStackTrace();

            // Halt the import process.
            return false;
        }
    }

    /**
     * Returns a string from a loaded table, filling "@@" markers from first, second and third in
     * the cases below. Tables 23 and 24, and any other unlisted table, give "MIA". An index
     * outside the table's array throws, and a string that was never loaded comes back as null.
     */
    public static String getString(int tableIndex,
            int index, String first, String second, String third) {
        // This method returns a string from one of the string tables loaded
        // into RAM.

        switch (tableIndex) {
            case 0:
                return generalStrings[index];
            case 1:
                // Indices 2, 3 and 4 all return the same three-line text. first and second fill
                // menuStrings[2], third fills menuStrings[3], and menuStrings[4] is added as is.
                switch (index) {
                    case 2:
                    case 3:
                    case 4:
                        // These strings have placeholders, and will need to
                        // be filled.

                        // Set the first string.
                        String newString = fillPlaceholders(
                                menuStrings[2],
                                first);

                        newString = fillPlaceholders(newString, second);

                        // Set another row of the strings.
                        newString += "\n" +
                                fillPlaceholders(
                                menuStrings[3],
                                third);

                        // Set the next row of the strings.
                        newString += "\n" +
                                menuStrings[4];

                        // Copy the string.
                        return new String(newString);
                    default:
                        // This string doesn't have placeholders.
                        return menuStrings[index];
                }
            case 2:
                switch (index) {
                    case 3:
                    case 4:
                    case 5:
                        // Attach a generic prompt to the string.
                        return new String(helpStrings[index] + "\n" +
                                generalStrings[0]);
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    // The heading is followed by a newline when Layout.screenSize is above 3, and
                    // by a space otherwise. first is appended after helpStrings[86] as it is; it
                    // does not fill a marker.
                    case 65: {
                        String prefix = helpStrings[2] +
                                ((Layout.screenSize > 3) ? '\n' : ' ');
                        // Attach the text to the heading string.
                        String rawString = prefix + helpStrings[index] +
                                '\n' +
                                helpStrings[86] +
                                first;

                        return new String(rawString);
                    }

                    case 87: {
                        String prefix = fillPlaceholders(
                                helpStrings[87],
                                first) + '\n';
                        return new String(prefix);
                    }

                    case 88: {
                        String prefix = fillPlaceholders(
                                helpStrings[88],
                                first) + '\n';
                        return new String(prefix);
                    }

                    default:
                        // This string doesn't have placeholders.
                        return helpStrings[index];
                }
            case 3:
                switch (index) {
                    case 1:
                        return fillPlaceholders(
                                titleStrings[1], first);
                    default:
                        // This string doesn't have placeholders.
                        return titleStrings[index];
                }
            case 4:
                switch (index) {
                    case 1:
                    case 2:
                        // Append two general strings on a new line.
                        return buttonStrings[index] + "\n" +
                                generalStrings[1] +
                                "  " +
                                generalStrings[2];
                    default:
                        // This string doesn't have placeholders.
                        return buttonStrings[index];
                }
            case 5:
                switch (index) {
                    case 0:
                        // With GameProgress.debugFlag set, tutorialStrings[4] is appended after
                        // the filled text.
                        if (GameProgress.debugFlag)
                            return fillPlaceholders(
                                    tutorialStrings[0],
                                    first)
                                    + tutorialStrings[4];
                        else
                            return fillPlaceholders(
                                    tutorialStrings[0],
                                    first);
                    default:
                        // This string doesn't have placeholders.
                        return tutorialStrings[index];
                }
            case 6:
                switch (index) {
                    case 17:
                        return new String(fillPlaceholders(
                                loftStrings[17],
                                first) + loftStrings[16]);
                    default:
                        // This string doesn't have placeholders.
                        return loftStrings[index];
                }
            case 7:
                return hintStrings[index];
            case 8:
                switch (index) {
                    case 3:
                        // This string starts with a label line.
                        return labelStrings[1] +
                                "\n" +
                                glossaryStrings[3];
                    default:
                        // This string doesn't have placeholders.
                        return glossaryStrings[index];
                }
            case 9:
                switch (index) {
                    case 0:
                        return fillPlaceholders(
                                promptStrings[0],
                                first);
                    default:
                        // This string doesn't have placeholders.
                        return promptStrings[index];
                }
            case 10:
                return labelStrings[index];
            case 11:
                return messageStrings[index];
            case 12:
                return errorStrings[index];
            case 13:
                return warningStrings[index];
            case 14:
                // Return the appropriate string.
                switch (index) {
                    case 5:
                    case 14:
                        // These strings have one placeholder.
                        return fillPlaceholders(
                                optionStrings[index], first);
                    // The text has three markers: the first and third both take first, and the
                    // middle one takes second.
                    case 7:
                        // Fill the first placeholder.
                        String newString = fillPlaceholders(
                                optionStrings[index], first);

                        // Fill the next placeholder.
                        newString = fillPlaceholders(newString, second);

                        // Fill the next placeholder with the first value
                        // again.
                        newString = fillPlaceholders(newString, first);

                        // Copy the string.
                        return newString;
                    case 9:
                    case 11:
                        // These strings are complete as is.
                        return optionStrings[index];
                    // The filled promptStrings[0] comes first, then a space, then the option text.
                    case 22:
                        return new StringBuffer(
                                fillPlaceholders(
                                        promptStrings[0], first)).append(
                                " ").append(optionStrings[index]).toString();
                    case 10: {
                        String borrowString = optionStrings[index];

                        // Fill the first placeholder.
                        borrowString = fillPlaceholders(borrowString, first);

                        // Fill the next placeholder.
                        borrowString = fillPlaceholders(borrowString, second);

                        // Copy the string.
                        return borrowString;
                    }
                    case 19:
                        // This string has one placeholder.
                        return fillPlaceholders(
                                optionStrings[index], first);
                    default:
                        // All other strings aren't dynamic.  Return them
                        // as is.
                        return optionStrings[index];
                }
            case 15:
                return dialogStrings[index];
            case 16:
                return keyStrings[index];
            case 17:
                return unitStrings[index];
            case 18:
                return itemStrings[index];
            case 19:
                return questStrings[index];
            case 20:
                // Return the appropriate string.
                switch (index) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 21:
                    case 23:
                    case 25:
                    case 27:
                    case 29:
                        // These strings have one placeholder.
                        return fillPlaceholders(
                                characterStrings[index], first);
                    // Each fill consumes the leftmost marker, so first goes into the first marker
                    // and second into the next.
                    case 2:
                    case 3:
                    case 10:
                    case 31:
                        // These strings have two placeholders.
                        return fillPlaceholders(fillPlaceholders(
                                characterStrings[index], first), second);
                    // Any index not listed above gives "MIA", even one that lies inside
                    // characterStrings.
                    default:
                        return "MIA";
                }
            case 21:
                return statusStrings[index];
            case 22:
                return spellStrings[index];
        }

        // No such table.  Return a placeholder result.
        return "MIA";
    }

    public static String fillPlaceholders(String baseString, String textToAdd) {
        if (baseString == null)
            return baseString;

        // Try to find the first placeholder.
        int placeholderIndex = findMarker(baseString,
                1);

        // Determine whether there was no placeholder found.
        if (placeholderIndex == -1)
            // Return the unmodified base string.
            return baseString;

        String firstSection;
        if (placeholderIndex == 0)
            firstSection = "";
        else
            firstSection = baseString.substring(0, placeholderIndex);

        // Piece the new string together.
        String modString = firstSection + textToAdd;

        // Add characters after the placeholder, then return the modified
        // string.
        if (placeholderIndex < baseString.length() - 2) {
            // The two marker characters are dropped. When the marker ends the string, as in "Hi
            // @@" (length 5, marker at 3, and 3 < 3 is false), nothing follows it and the result
            // is "Hi " + textToAdd.
            modString += baseString.substring(
                    placeholderIndex + 2, baseString.length());
        }

        return modString;
    }

    private static int findMarker(String stringToSearch, int markerNumber) {

        // This method finds the start of the indicated marker, a pair of '@'
        // characters, in a string.

        // Set to 1 after the first '@' of a pair has been seen.
        int searchState = 0;

        // This integer counts the number of valid markers we've seen.
        int markerCount = 1;

        // Loop through each character of the string.
        for (int i = 0; i < stringToSearch.length(); i++) {
            // Save the character to a temporary holder for readability.
            char nextChar = stringToSearch.charAt(i);

            // Always check whether we've found a marker character.
            if (nextChar == '@') {

                // Start a pair if we aren't in the middle of one.
                if (searchState == 0)
                    searchState = 1;
                else if (searchState != 0 && markerCount == markerNumber)
                    // The requested marker was found.  Return the position
                    // of its first character.
                    return i - 1;
                else { // searchState != 0 && markerCount != markerNumber

                    // This pair isn't the requested marker.  Count it and
                    // look for the next one.
                    searchState = 0;
                    // The pair just closed was not the one requested, so the pairing resets and
                    // the next '@' opens a fresh pair.
                    markerCount++;
                }
            }
        }

        // No marker found.  Return an error value.
        return -1;
    }

    /**
     * Copies firstIndex through lastIndex, both inclusive. For 2 to 5 the copy holds 4 strings. A
     * reversed range or an index past the end gives null.
     */
    public static String[] copyRange(String[] sourceArray, byte firstIndex,
            byte lastIndex) {
        // This method creates a copy of a section of a String[].

        // Begin by sanity checking the copy's parameters.
        if (firstIndex > lastIndex || firstIndex >= sourceArray.length ||
                lastIndex >= sourceArray.length)
            // Give up.
            return null;

        // Copy the range into a holder array.
        String[] copy = new String[lastIndex + 1 - firstIndex];
        int n = 0;
        for (int r = firstIndex; r <= lastIndex; r++, n++)
            copy[n] = sourceArray[r];

        // Success!
        return copy;
    }

    /**
     * The result always has 19 slots, holding entries firstIndex, firstIndex+2 and so on, so the
     * range may yield at most 19 picks. For 0 to 36 it fills all 19. Slots it does not reach stay
     * null.
     */
    public static String[] copyEverySecond(String[] sourceArray,
            byte firstIndex, byte lastIndex) {
        // This method copies every second string in a range to a new array.

        // Begin by sanity checking the parameters.
        if (firstIndex > lastIndex || firstIndex >= sourceArray.length ||
                lastIndex >= sourceArray.length)
            // Give up.
            return null;

        // Copy the range into a holder array.
        String[] copy = new String[19];
        int n = 0;
        for (int r = firstIndex; r <= lastIndex; r += 2, n++)
            copy[n] = sourceArray[r];

        // Success!
        return copy;
    }

    /**
     * A null or empty root gives false even when the fragment is empty. Otherwise a null or empty
     * fragment gives true.
     */
    public static boolean containsText(String root, String fragment) {
        // This method determines whether a larger string contains a smaller
        // fragment.

        // Make sure the parameters are reasonable.
        if (root == null ||
                root.length() < 1)
            return false;
        else if (fragment == null ||
                fragment.length() < 1)
            return true;

        // Loop through the characters in the root string.
        for (int cStart = 0; cStart < root.length(); cStart++) {
            // Wait until we've reached a valid starting character or
            // the edge.
            for (; cStart < root.length() - fragment.length() &&
                    root.charAt(cStart) != fragment.charAt(0); cStart++);

            // f reaches the fragment's length only when every character matched before root ran
            // out, so a match cut off at the end of root does not count.
            int f = 0;
            for (int rf = cStart; f < fragment.length() &&
                    rf < root.length(); rf++, f++) {
                // Determine whether the two strings match so far.
                if (fragment.charAt(f) != root.charAt(rf)) {
                    // No match.  Stop looking
                    break;
                }
            }

            // Determine whether we made it through the whole fragment.
            if (f == fragment.length())
                // The end of the fragment has been reached.  This means
                // we found the fragment in the root.
                return true;
        }

        // Fragment wasn't found.
        return false;
    }
}
