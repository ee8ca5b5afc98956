/*
 * Loads a comma-separated text resource whose lines each begin with an integer row number, and
 * turns selected columns into public static flags and values. load reads the resource byte by byte
 * into a Hashtable keyed by that row number, calls loadFlags, then drops the table, so the field
 * helpers only work during load. getField splits a row on commas and caches the last row it
 * fetched. hasField and getIntField wrap it, returning false or -999 when a row or field is absent
 * or blank.
 */
package com.ralvidor.maglet;

import java.io.InputStream;
import java.util.Hashtable;

public final class GameConfig {

    /**
     * Row number of cachedLine, or -1 when none is cached; loadFlags reads cachedLine directly
     * right after getField.
     */
    static int cachedRow = -1;
    static String cachedLine;
    static Hashtable rows;
    public static boolean feature3Enabled;
    public static boolean feature11Enabled;
    public static int feature11Value;
    public static boolean feature12Enabled;
    public static boolean feature13Enabled;
    public static boolean feature21Enabled;
    public static int feature21Value1;
    public static int feature21Value2;
    public static boolean feature23Enabled;
    public static int feature23Value;
    public static boolean feature41Enabled;
    public static int feature41Value1;
    public static int feature41Value2;
    public static int feature41Value3;
    public static int feature41Value4;
    public static int feature41Value5;
    public static int feature41Value6;
    public static int feature41Value7;
    public static boolean feature61Enabled;
    public static boolean feature63Enabled;
    public static int feature63Value;
    public static boolean feature68Enabled;
    public static int feature68Value1;
    public static int feature68Value2;
    public static int feature68Value3;
    public static int feature68Value4;
    public static boolean feature74Enabled;
    public static int feature74Value;
    public static boolean feature77Enabled;
    public static boolean feature78Enabled;
    public static boolean feature79Enabled;
    public static boolean feature80Enabled;
    public static boolean feature81Enabled;
    public static boolean feature82Enabled;
    public static boolean feature83Enabled;
    public static String feature200Text;
    public static boolean feature131Enabled;
    public static int keyFlags;
    public static boolean feature131IsOne;
    public static boolean feature131IsTwo;
    public static boolean invalidateEntireScreen;
    public static boolean pausedMessage;
    /**
     * When true, MainCanvas.collectGarbage() skips System.gc(). No row sets it.
     */
    public static boolean noGarbageCollection;

    /**
     * Column 0 is the row number itself, so hasField(rowId, 0) is true exactly when the row
     * exists.
     */
    private static boolean hasField(int rowId, int column) {
        String value;

        if (rows == null) {
            return false;
        }
        if ((value = getField(rowId, column)) != null) {
            if (value.equals("")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * -999 marks a missing or blank field. A non-numeric field makes Integer.valueOf throw
     * NumberFormatException, which load catches, so the whole load fails.
     */
    private static int getIntField(int rowId, int column) {
        String value;

        if (rows == null) {
            return -999;
        }
        if ((value = getField(rowId, column)) != null) {
            if (value.equals("")) {
                return -999;
            }
            return Integer.valueOf(value);
        }
        return -999;
    }

    private static String getField(int rowId, int column) {
        int start;
        int end;

        if (rows == null) {
            return null;
        }

        //---- Cache the line to avoid searching every time
        if (cachedRow != rowId) {
            // Keys are Integer objects, so rowId is boxed for the lookup; a miss clears the cache.
            cachedLine = (String) rows.get(new Integer(rowId));

            if (cachedLine == null) {
                cachedRow = -1;
                return null;
            } else {
                cachedRow = rowId;
            }
        }

        // Walks the commas from the start to reach the one before the wanted column. For "41, 3,
        // 7" and column 2, the commas sit at 2 and 5, no comma follows, and the result is "7";
        // column 1 gives "3".
        start = -1;
        for (int i = 0; i < column; i++) {
            if ((start = cachedLine.indexOf((int) ',', start + 1)) == -1) {
                return null;
            }
        }
        // The last column runs to the line end, and trim also drops a trailing '\r' that load
        // keeps.
        if ((end = cachedLine.indexOf((int) ',', start + 1)) == -1) {
            return cachedLine.substring(start + 1).trim();
        }
        return cachedLine.substring(start + 1, end).trim();
    }

    private static void loadFlags() {
        hasField(1, 0);
        hasField(2, 0);
        getIntField(2, 1);
        feature3Enabled = hasField(3, 0);

        feature11Enabled = hasField(11, 0);
        feature11Value = getIntField(11, 1);
        feature12Enabled = hasField(12, 0);
        feature13Enabled = hasField(13, 0);

        feature21Enabled = hasField(21, 0);
        feature21Value1 = getIntField(21, 1);
        feature21Value2 = getIntField(21, 2);
        hasField(22, 0);
        feature23Enabled = hasField(23, 0);
        feature23Value = getIntField(23, 1);

        feature41Enabled = hasField(41, 0);
        feature41Value1 = getIntField(41, 1);
        feature41Value2 = getIntField(41, 2);
        feature41Value3 = getIntField(41, 3);
        feature41Value4 = getIntField(41, 4);
        feature41Value5 = getIntField(41, 5);
        feature41Value6 = getIntField(41, 6);
        feature41Value7 = getIntField(41, 7);
        hasField(42, 0);
        hasField(43, 0);

        hasField(60, 0);
        feature61Enabled = hasField(61, 0);
        getIntField(61, 1);

        feature63Enabled = hasField(63, 0);
        feature63Value = getIntField(63, 1);

        hasField(65, 0);
        getIntField(65, 1);
        getIntField(65, 2);

        feature68Enabled = hasField(68, 0);
        feature68Value1 = getIntField(68, 1);
        feature68Value2 = getIntField(68, 2);
        feature68Value3 = getIntField(68, 3);
        feature68Value4 = getIntField(68, 4);

        hasField(73, 0);
        feature74Enabled = hasField(74, 0);
        feature74Value = getIntField(74, 1);
        hasField(76, 0);
        feature77Enabled = hasField(77, 0);
        feature78Enabled = hasField(78, 0);
        feature79Enabled = hasField(79, 0);
        feature80Enabled = hasField(80, 0);
        feature81Enabled = hasField(81, 0);
        feature82Enabled = hasField(82, 0);
        feature83Enabled = hasField(83, 0);

        getIntField(101, 1);

        hasField(102, 0);
        hasField(103, 0);
        getIntField(103, 1);

        hasField(111, 0);
        hasField(112, 0);
        hasField(113, 0);
        hasField(114, 0);
        hasField(115, 0);

        //---- Row 200 lists option keywords
        feature200Text = getField(200, 0);
        // getField left row 200 in cachedLine, so each keyword is found as a substring anywhere in
        // that whole line. Keywords set bits 2, 4, 8 and 16 of keyFlags; these flags are only ever
        // set, never cleared.
        if (feature200Text != null) {
            if (cachedLine.indexOf("HAS_NAV_KEYS") >= 0) {
                keyFlags |= 2;
            }
            if (cachedLine.indexOf("HAS_NUM_KEYS") >= 0) {
                keyFlags |= 4;
            }
            if (cachedLine.indexOf("HAS_OK_KEY") >= 0) {
                keyFlags |= 8;
            }
            if (cachedLine.indexOf("HAS_CNK_KEY") >= 0) {
                keyFlags |= 16;
            }
            if (cachedLine.indexOf("INVALIDATE_ENTIRE_SCREEN") >= 0) {
                invalidateEntireScreen = true;
            }
            if (cachedLine.indexOf("PAUSED_MESSAGE") >= 0) {
                pausedMessage = true;
            }
        }
        // With no key keyword, the default is 2 | 4 | 16, which is 22, leaving bit 8 clear.
        if (keyFlags == 0) {
            keyFlags |= 2;
            keyFlags |= 4;
            keyFlags |= 16;
        }
        feature131Enabled = hasField(131, 0);
        // Column 1 of row 131 selects a mode; any other value, including -999 for a blank field,
        // leaves both flags false.
        feature131IsOne = getIntField(131, 1) == 1;
        feature131IsTwo = getIntField(131, 1) == 2;
        getIntField(131, 1);
    }

    /**
     * Load configuration and set flags.
     */
    public static boolean load() {
        InputStream input;
        // An absolute path, resolved from the classpath root through String's class.
        String file = "/boxal.inf";

        try {
            input = file.getClass().getResourceAsStream(file);
            if (input == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                int data;
                char tmpChar;

                StringBuffer tmpStringBuf = new StringBuffer();
                rows = new Hashtable();
                // Each byte becomes one char, so multi-byte characters are not decoded, and
                // characters after the last '\n' never form a row.
                while ((data = input.read()) != -1) {
                    tmpChar = (char) data;
                    if (tmpChar == '\n') {
                        int index;
                        String line;

                        line = tmpStringBuf.toString();
                        // A line without a comma takes its key from the whole trimmed line, so
                        // "200\r" and "200" both give 200. Blank lines are skipped.
                        if ((index = line.indexOf((int) ',')) == -1) {
                            index = line.length();
                        }
                        if (line.trim().length() > 0) {
                            // The key is parsed from the text before the first comma. A
                            // non-numeric key throws and ends the load through the catch below,
                            // and a repeated key replaces the earlier line.
                            rows.put(new Integer(Integer.parseInt(line.substring(0, index).trim())), line);
                        }
                        tmpStringBuf.delete(0, tmpStringBuf.length());
                        continue;
                    }
                    tmpStringBuf.append(tmpChar);
                }
                // Flags are read only after the whole file is in rows; rows is then cleared, so
                // later helper calls return null, false or -999.
                input.close();
                loadFlags();
                rows = null;
                return true;
            } catch (Exception e) {
                System.out.println(e.toString());
                try {
                    input.close();
                } catch (Exception ignored) {
                }
                return false;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }
}
