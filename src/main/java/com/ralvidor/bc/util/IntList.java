package com.ralvidor.bc.util;

/**
 * Simple Integer-only List.
 */
public final class IntList {

    /**
     * Only the first size slots hold values; the rest may hold stale entries after clear.
     */
    private int[] data;
    /**
     * the size of the list as it is being used by that object.
     */
    public int size = 0;

    /**
     * Creates a list with an initial capacity of 20.
     */
    public IntList() {
        this(20);
    }

    /**
     * Private constructor using initial size.
     *
     * @param initSize the initial size of the array.
     */
    private IntList(int initSize) {
        this.data = new int[initSize];
        this.size = 0;

    }

    /**
     * Clears out the list completely.
     */
    public final void clear() {
        // The backing array is kept, so capacity is not released and old values stay until
        // overwritten.
        this.size = 0;

    }

    /**
     * returns the value stored at given index in list.
     *
     * @param index the index within list.
     * @return the value stored at the index, or 0 if the index is out of range.
     */
    public final int get(int index) {

        // Out-of-range reads return 0 instead of throwing, so a stored 0 cannot be told from a
        // missing value.
        return (index < this.size && index >= 0) ? this.data[index] : 0;
    }

    /**
     * Adds the value to the end of the list.
     *
     * @param add the value to add.
     */
    public final void add(int add) {
        // Growth doubles the array, so a capacity of 20 becomes 40 after the first overflow.
        while (this.data.length < this.size + 1) {
            this.grow();
        }
        this.data[this.size++] = add;

    }

    /**
     * bulk add method.
     *
     * @param add1 the array of ints to add to the list.
     */
    public final void addAll(int[] add1) {
        // Loops until the whole batch fits, e.g. 15 used of 20 plus 30 new needs two doublings to
        // 80.
        while (this.data.length < this.size + add1.length) {
            this.grow();
        }
        for (int i = 0; i < add1.length; i++) {
            this.data[this.size++] = add1[i];
        }
    }

    /**
     * Removes and returns the value at the given index, clamped to the list's bounds.
     *
     * @param removeAt the index in the array at which to remove the value.
     * @return the value that was stored at the index.
     */
    public final int removeAt(int removeAt) {
        // An index past the end removes the last value and a negative one removes the first; on an
        // empty list nothing is removed and 0 is returned.
        if (this.size == 0) {
            return 0;
        }
        if (removeAt >= this.size) {
            removeAt = this.size - 1;
        }
        if (removeAt < 0) {
            removeAt = 0;
        }
        int toReturn = this.data[removeAt];
        // Removing the last value makes from equal size, so shiftLeft returns early and only size
        // changes.
        this.shiftLeft(removeAt + 1, 1);
        this.size--;
        return toReturn;
    }

    /**
     * shifts the values from the given index onward to the left, zeroing the freed slots at the end.
     *
     * @param from  the first index to shift.
     * @param times the number of places to shift left.
     */
    private void shiftLeft(int from, int times) {
        if (from < 1 || from >= this.size) {
            return;
        }
        // The shift is limited to from places so the copy never starts before index 0.
        int maxLeft = (from > times) ? times : from;
        // The whole tail to the array's end is copied, not just the used part, then the freed
        // slots are zeroed.
        System.arraycopy(this.data, from, this.data, from - maxLeft, this.data.length - from);
        for (int i = this.data.length - maxLeft; i < this.data.length; i++) {
            this.data[i] = 0;
        }

    }

    /**
     * doubles the capacity of the backing array.
     */
    private void grow() {
        // A zero-length array would never grow, but only the capacity of 20 is used here.
        int newSize = this.data.length * 2;
        int[] newData = new int[newSize];
        System.arraycopy(this.data, 0, newData, 0, this.size);
        this.data = newData;
    }

    /**
     * returns true if the IntList is empty.
     *
     * @return true if the list is empty.
     */
    public final boolean isEmpty() {
        return ((this.size == 0) ? true : false);
    }

}
