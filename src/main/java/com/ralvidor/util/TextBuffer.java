package com.ralvidor.util;

 /**
	* Implementation of a ring buffer suitable for streaming purposes.
	* The implementation garanties that there is always enough space
	* to fit the data to be recorded, the buffer is resized transparently.
	*/
 public final class TextBuffer
 {

	 /**
		* The head of the buffer (the index of the first stored character)
		*/
	 private int head;

	 /**
		* The tail of the buffer (the index of the last stored character)
		*/
	 private int tail;

	 /**
		* The capacity in characters the buffer can hold before resize
		*/
	 private int capacity;

	 /**
		* The buffer used for writting characters
		*/
	 public char[] chars;

	 /**
		* The record buffer length used for number to string conversion
		*/
	 private static final int RECORDLENGTH = 16;

	 /**
		* The digits for holding the string represenation of a number.
		*/
	 private char[] digits = new char[RECORDLENGTH];

	 public TextBuffer () {
		 this (32);
	 }

	 /**
		* Create a char ring buffer with specific capacity. The buffer may grow
		* while the number of chars appended to it increases
		* @param capacity the capacity in characters of the ring buffer
		*/
	 public TextBuffer (final int capacity) {
		 this.capacity = capacity;
		 this.chars = new char[this.capacity];
		 this.head = 0;
		 // A tail of -1 with head 0 means empty, so length() gives 0.
		 this.tail = -1;
	 }

	 /**
		* Get the number of characters stored in the buffer
		*/
	 public final int length () {
		 // Assumes tail is at or after head; after a wrap the value is not the stored count.
		 return this.tail - this.head + 1;
	 }

	 /**
		* Resize the ring buffer to a given capacity. Data is preserved
		* @param capacity the new buffer capacity
		*/
	 private void resize (final int capacity) {
		 // create a new array with the new capacity
		 char[] newBuffer = new char[capacity];

		 // get the current size of the bufer
		 final int size = this.length ();

		 // empty buffer
		 if (size == 0) {
			 // The empty case keeps tail at -1, so length() stays 0.
			 this.tail = -1;
		 }
		 // foldback
		 else {
			 if (this.head <= this.tail) {
				 // we only have havier capacity this case
				 final int len = Math.min (size, this.capacity - this.head);
				 System.arraycopy (this.chars, this.head, newBuffer, 0, len);
				 this.tail = (this.head + len - 1);
			 } else {
				 // Wrapped data is unfolded only when growing; otherwise nothing is copied and the
				 // new array is empty of the old data.
				 if ((this.head > this.tail && capacity > this.capacity)) {
					 // we have only bigger capacity in this case
					 final int len = this.capacity - this.head;
					 System.arraycopy (this.chars, this.head, newBuffer, 0, len);
					 System.arraycopy (this.chars, 0, newBuffer, len, size - len);
					 this.tail = (size - 1);
				 }
			 }
		 }

		 // set the head to zero
		 this.head = 0;

		 // use the new array as the buffer
		 this.chars = newBuffer;

		 // assign the capacity
		 this.capacity = capacity;
	 }

	 /**
		* Translate all characters stored in the ring buffer to a string
		*/
	 public final String toString () {
		 // Reads from index 0, so this holds only while head is 0.
		 return new String (this.chars, 0, this.length ());
	 }

	 /**
		* Clear up the ring buffer's state
		*/
	 public final void clear () {
		 this.head = 0;
		 this.tail = -1;
	 }

	 /**
		* Append a character to the ring buffer
		* @param ch the character appended to the ring buffer
		*/
	 public final void append (final char ch) {
		 // get the number of caracters stored inside the buffer
		 int size = this.length ();

		 // ensure capacity frist
		 if (size == this.capacity) {
			 // Grows by half; e.g. 32 becomes 48 and then 72.
			 this.resize (Math.max (capacity + 1, capacity * 3 >> 1));
			 size = this.length ();
		 }

		 // but check for capacity anyway
		 if (size < this.capacity) {
			 this.chars[++this.tail] = ch;
			 // ++tail has already written at tail, so this check only runs after that index was in
			 // range, and it only matches when tail reached capacity.
			 if (this.tail == this.capacity) {
				 this.tail = (-1);
			 }
		 }
	 }

	 /**
		* Append a string into the ring buffer
		* @param str the string to append
		*/
	 public final void append (final String str) {
		 final int len = str.length ();
		 for (int ii = 0; ii < len; ii++) {
			 this.append (str.charAt (ii));
		 }
	 }

	 /**
		* Append an array of bytes into the ring buffer
		* @param bytes the source bytes
		* @param offset the index of the first byte to append
		* @param length the number of bytes to append
		*/
	 public final void append (final byte[] bytes, final int offset, final int length) {
		 for (int ii = 0; ii < length; ii++) {
			 this.append ((char) (bytes[offset + ii] & 0xFF));
		 }
	 }

	 /**
		* Append an array of character into the ring buffer
		* @param chars the source characters
		* @param offset the index of the first character to append
		* @param count the number of characters to append
		*/
	 public final void append (final char[] chars, final int offset, final int count) {
		 for (int ii = 0; ii < count; ii++) {
			 this.append (chars[offset + ii]);
		 }
	 }

	 /**
		* Append an signed integer into the ring buffer
		* @param number the number to be appended to the buffer
		*/
	 public final void append (final int number) {
		 // Widened to long so that Integer.MIN_VALUE becomes positive as well.
		 long number0 = number < 0 ? -(long) number : number;
		 int index = 0;

		 // take the lowest digit
		 int digit = (int) (number0 % 10);

		 // store the digit
		 this.digits[index] = (char) ('0' + digit);
		 index++;

		 // remove the lowest digit
		 number0 -= digit;

		 // iterate over all digits and append them to the buffer
		 long temp = 0;
		 // RECORDLENGTH of 16 holds any int's 10 digits.
		 while (number0 > 0 && index < RECORDLENGTH) {
			 // extract the nth digit
			 temp = number0 / 10;
			 digit = (int) (temp % 10);

			 // store the digit
			 this.digits[index] = (char) ('0' + digit);
			 index++;

			 // advance to discover other digits
			 number0 = temp - digit;
		 }

		 // handle negative number, append negative sign to the string
		 if (number < 0) {
			 this.append ('-');
		 }

		 // summarize all digits that we've appended to string
		 // in reverse order
		 for (int ii = index - 1; ii >= 0; ii--) {
			 this.append (this.digits[ii]);
		 }
	 }

	 /**
		* Set the character a the given offset from the buffer head
		* @param offset the offset from the buffer head
		* @param ch the character to store
		*/
	 public final void setAt (int offset, char ch) {
		 offset += this.head;
		 final int size = this.length ();
		 // Wraps the offset back by the stored count and not by capacity.
		 while (offset >= this.capacity) {
			 offset -= size;
		 }
		 this.chars[offset] = ch;
	 }
 }
