/*
 * Keeps a fixed pool of event records in static arrays and hands them out by priority, highest
 * first and oldest first among equal priorities. init allocates every slot up front and must run
 * before any other method, since the others index entries and sequence directly. add fills the
 * next free slot and stamps it with a rising number in the parallel sequence array. The removal
 * methods swap entries toward the end and shrink count, and pollLowest copies the chosen entry
 * into one shared scratch record. All static methods synchronize on one lock.
 */
package com.ralvidor.maglet;

/**
 * A fixed-capacity event queue. Events are taken by priority, the
 * oldest first among events of equal priority.
 */
public final class EventQueue {

    /**
     * Per-event fields: each pooled instance holds one event, and a slot whose type is negative
     * counts as free.
     */
    int priority;
    int arg1;
    int arg2;
    long timestamp;
    int type;
    Object payload;
    /**
     * Slots 0 to count - 1 hold queued events; with non-negative event types, slots from count
     * onward have type -1, which add and contains use to stop scanning.
     */
    private static EventQueue[] entries;
    private static EventQueue scratch;
    private static int count;
    /**
     * Insertion number for each slot, swapped together with entries so age survives reordering; a
     * smaller number means an older event.
     */
    private static int[] sequence;
    private static int sequenceCounter;
    private static final Object lock = new Object();

    private EventQueue(int eventType, int firstArg, int secondArg, Object payloadValue, int entryPriority) {
        fill(eventType, firstArg, secondArg, payloadValue, entryPriority);
    }

    private void fill(int eventType, int firstArg, int secondArg, Object payloadValue, int entryPriority) {
        type = eventType;
        arg1 = firstArg;
        arg2 = secondArg;
        payload = payloadValue;
        priority = entryPriority;
        timestamp = System.currentTimeMillis();
    }

    private void reset() {
        type = -1;
        arg1 = -1;
        arg2 = -1;
        payload = null;
        priority = -1;
        timestamp = 0L;
    }

    /**
     * Returns true when the entry at leftIndex should yield to the one at rightIndex: its priority
     * is smaller, or priorities tie and its sequence is larger (newer). For priorities 3 and 3
     * with sequences 7 and 4 it returns true, so the older event wins.
     */
    private static boolean isLowerPriority(int leftIndex, int rightIndex) {

        if (entries[leftIndex].priority < entries[rightIndex].priority) {
            return true;
        }
        if (entries[leftIndex].priority == entries[rightIndex].priority && sequence[leftIndex] > sequence[rightIndex]) {
            return true;
        }

        return false;
    }

    private static void swap(int leftIndex, int rightIndex) {
        EventQueue tempEntry = entries[leftIndex];
        entries[leftIndex] = entries[rightIndex];
        entries[rightIndex] = tempEntry;
        int tempSequence = sequence[leftIndex];
        sequence[leftIndex] = sequence[rightIndex];
        sequence[rightIndex] = tempSequence;
    }

    /**
     * Initialize the queue. Queue contents are deleted.
     */
    public static void init(int capacity) {
        synchronized (lock) {
            entries = new EventQueue[capacity];

            for (int index = 0; index < capacity; index++) {
                entries[index] = new EventQueue(-1, -1, -1, null, -1);
            }

            scratch = new EventQueue(-1, -1, -1, null, -1);
            count = 0;
            sequence = new int[capacity];
            sequenceCounter = 0;
        }
    }

    /**
     * Returns true if queue is empty; false, otherwise.
     */
    public static boolean isEmpty() {
        synchronized (lock) {
            return count == 0;
        }
    }

    /**
     * Add specified type to the end of queue.
     */
    public static void add(int eventType, int firstArg, int secondArg, Object payloadValue, int entryPriority, int maxMatchingEvents) {
        synchronized (lock) {
            if (maxMatchingEvents > 0) {
                int matchingCount = 0;
                // Counting stops at the first free slot, so only queued events are counted.
                for (int index = 0; index < entries.length && entries[index].type >= 0; index++) {
                    if (entries[index].type == eventType) {
                        matchingCount++;
                    }
                }
                if (matchingCount >= maxMatchingEvents) {
                    return;
                }
            }

            // A full queue drops the new event without any signal to the caller.
            if (count >= entries.length) {
                return;
            }
            // Pre-increment makes the first event after init number 1.
            sequence[count] = ++sequenceCounter;
            entries[count++].fill(eventType, firstArg, secondArg, payloadValue, entryPriority);
        }
    }

    /**
     * Returns true if the queue contains an event of the specified type
     */
    public static boolean contains(int eventType) {
        synchronized (lock) {
            for (int index = 0; index < entries.length; index++) {
                if (entries[index].type < 0) {
                    return false;
                }
                if (entries[index].type == eventType) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Remove all events that do not match the specified event type.
     */
    public static void retainType(int eventType) {
        synchronized (lock) {
            int newCount = 0;
            // Matching entries are swapped to the front in their original order, with newCount and
            // count advancing together; every slot passed over is reset.
            count = 0;
            for (int index = 0; index < entries.length; index++) {
                if (entries[index].type == eventType) {
                    swap(newCount++, index);
                    count++;
                } else {
                    entries[index].reset();
                }
            }
            // With no surviving event to order against new ones, numbering restarts from 0.
            if (count == 0) {
                scratch.reset();
                sequenceCounter = 0;
            }
        }
    }

    /**
     * Remove all matching types from the event queue.
     */
    public static void removeType(int eventType) {
        synchronized (lock) {
            for (int index = 0; index < count; index++) {
                if (entries[index].type == eventType) {
                    // Swapping with the last entry changes slot order, but pollLowest orders by
                    // sequence, so the poll order stays the same.
                    swap(index, count - 1);
                    entries[count - 1].type = -1;
                    count--;
                    // re-check the entry swapped into this slot
                    index--;
                }
            }
        }
    }

    /**
     * Remove all events matching the specified type and arguments.
     */
    public static void removeMatching(int eventType, int firstArg, int secondArg) {
        synchronized (lock) {
            for (int index = 0; index < count; index++) {
                if (entries[index].type == eventType && entries[index].arg1 == firstArg && entries[index].arg2 == secondArg) {
                    swap(index, count - 1);
                    entries[count - 1].type = -1;
                    count--;
                    // re-check the entry swapped into this slot
                    index--;
                }
            }
        }
    }

    /**
     * Get the next event: the highest priority, oldest first among equals.
     */
    public static EventQueue pollLowest() {
        synchronized (lock) {
            // Requires a count of at least one, since the method reads entries[count - 1].
            int lowestIndex = 0;
            for (int index = 1; index < count; index++) {
                // Moves lowestIndex to any entry that beats it. With priorities [2, 5, 5] and
                // sequences [1, 2, 3], it moves to index 1 and stays there, because index 2 is
                // newer.
                if (isLowerPriority(lowestIndex, index)) {
                    lowestIndex = index;
                }
            }
            swap(lowestIndex, count - 1);
            // The event is copied into scratch, which every poll returns and overwrites, so a
            // caller must read its fields before the next poll.
            scratch.fill(entries[count - 1].type, entries[count - 1].arg1, entries[count - 1].arg2,
                    entries[count - 1].payload, entries[count - 1].priority);
            // fill stamped the current time, so the event's queued time is copied back.
            scratch.timestamp = entries[count - 1].timestamp;
            entries[count - 1].type = -1;
            count--;
            return scratch;
        }
    }
}
