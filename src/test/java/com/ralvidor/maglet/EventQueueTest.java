/*
 * Checks the static EventQueue through adds and drains. drain polls until the queue is empty and
 * spells each event as its type followed by its first argument, so each expected string gives the
 * leaving order. Each test calls init first because the queue is shared.
 */
package com.ralvidor.maglet;

import static org.junit.Assert.*;

import org.junit.Test;

/** maglet.EventQueue's order: highest priority first, the oldest first among equals (plain classes, no game). */
public class EventQueueTest {

    private static String drain() {
        StringBuilder order = new StringBuilder();
        while (!EventQueue.isEmpty()) {
            EventQueue event = EventQueue.pollLowest();
            order.append(event.type).append(event.arg1).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void eventsLeaveByPriorityThenInTheOrderTheyCame() {
        EventQueue.init(16);
        // The fifth argument orders departures: 15 leaves before 8 and 8 before 5, and equal
        // values leave in the order they were added.
        EventQueue.add(3, 1, 0, null, 5, 0);
        EventQueue.add(9, 1, 0, null, 8, 0);
        EventQueue.add(3, 2, 0, null, 5, 0);
        EventQueue.add(1, 1, 0, null, 15, 0);
        EventQueue.add(9, 2, 0, null, 8, 0);
        EventQueue.add(3, 3, 0, null, 5, 0);
        assertEquals("11 91 92 31 32 33", drain());
        assertTrue(EventQueue.isEmpty());
    }

    @Test
    public void aTypeCanBeCappedCountedAndRemovedWithoutDisturbingTheRest() {
        EventQueue.init(16);
        // A last argument of 2 caps type 3 at two events. The first test's 0 caps nothing, since
        // all three of its type 3 events come out.
        EventQueue.add(3, 1, 0, null, 5, 2);
        EventQueue.add(3, 2, 0, null, 5, 2);
        EventQueue.add(3, 3, 0, null, 5, 2); // a third is one too many
        EventQueue.add(8, 1, 7, null, 5, 0);
        EventQueue.add(9, 1, 0, null, 5, 0);
        EventQueue.add(8, 2, 7, null, 5, 0);
        EventQueue.add(8, 1, 6, null, 5, 0);
        assertTrue(EventQueue.contains(8));
        assertFalse(EventQueue.contains(4));
        // Only the event that matches the type, first and third arguments is removed; the one with
        // third argument 6 stays.
        EventQueue.removeMatching(8, 1, 7);
        EventQueue.removeType(9);
        assertFalse(EventQueue.contains(9));
        assertEquals("31 32 82 81", drain());

        EventQueue.add(3, 1, 0, null, 1, 0);
        EventQueue.add(5, 1, 0, null, 9, 0);
        EventQueue.add(3, 2, 0, null, 1, 0);
        EventQueue.retainType(3);
        assertEquals("31 32", drain());
    }
}
