/*
 * Holds one static byte array, which stays null until something assigns it.
 */
package com.ralvidor.bc.calendar;

public final class CalendarData {
    public static byte[] data;
}
