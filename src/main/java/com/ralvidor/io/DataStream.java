/*
 * Reads and writes fixed-width integers, bytes, booleans and length-prefixed strings over either a
 * window of a byte array or a pair of streams. A set buffer takes precedence over input for reads,
 * while writes go to the buffer and then also to output when each is set. Failures never escape as
 * IOException: they are stored in error and reads return 0. Byte order differs by method: readInt
 * and writeInt are big-endian, while the LittleEndian methods, readShort, writeShort and the
 * string length are little-endian.
 */
package com.ralvidor.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final public class DataStream {

    public byte[] buffer;
    public int offset;
    /**
     * Size of the window measured from offset; position is compared against it, not against the
     * array length.
     */
    private int limit;
    /**
     * Bytes consumed or produced so far, relative to offset.
     */
    public int position;
    public InputStream input;
    public OutputStream output;
    /**
     * Last failure seen by any read or write; only setBuffer clears it, so callers check it after
     * a sequence of calls.
     */
    public IOException error;
    /**
     * Counts the bytes each write asked for, including writes that failed or had no target.
     */
    public int bytesWritten;

    /**
     * Switches to buffer mode after reset drops any streams and the stored error. Example: offset
     * 10 and limit 4 expose buffer[10] to buffer[13]; one readInt consumes them and sets position
     * to 4.
     */
    final public void setBuffer(byte[] b, int o, int l) {
        reset();
        buffer = b;
        offset = o;
        limit = l;
        position = 0;
        bytesWritten = 0;
    }

    private void reset() {
        input = null;
        output = null;
        buffer = null;
        offset = 0;
        limit = 0;
        position = 0;
        error = null;
    }

    final public int readInt() {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                // Position advances before the bound check, so an overrun leaves it past limit and
                // later buffered reads and writes also fail until setBuffer. With limit 4 and
                // position 2 this makes position 6 > 4 and raises EOFException, which the catch
                // below stores.
                position += 4;
                if (position > limit) {
                    throw new EOFException();
                }
                // Big-endian: bytes 12 34 56 78 yield 0x12345678.
                return (buffer[tmp] & 0xFF) << 24 | (buffer[tmp + 1] & 0xFF) << 16
                        | (buffer[tmp + 2] & 0xFF) << 8 | (buffer[tmp + 3] & 0xFF);
            } else if (input != null) {
                // Java evaluates the operands left to right, so the first byte read from the
                // stream lands in the top 8 bits.
                return (input.read() & 0xFF) << 24 | (input.read() & 0xFF) << 16
                        | (input.read() & 0xFF) << 8 | (input.read() & 0xFF);
            }
        } catch (IOException exception) {
            error = exception;
            return 0;
        }
        // Reached only when neither buffer nor input is set.
        throw new NullPointerException();
    }

    final public byte readByte() {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 1;
                if (position > limit) {
                    throw new EOFException();
                }
                return buffer[tmp];
            } else if (input != null) {
                return (byte) input.read();
            }
        } catch (IOException exception) {
            error = exception;
            return 0;
        }
        throw new NullPointerException();
    }

    /**
     * Returns 0 to 255 in a short, unlike readByte, which keeps the sign: byte 0xFF gives 255 here
     * and -1 there.
     */
    private short readUnsignedByte() {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 1;
                if (position > limit) {
                    throw new EOFException();
                }
                return (short) (buffer[tmp] & 0xFF);
            } else if (input != null) {
                return (short) (input.read() & 0xFF);
            }
        } catch (IOException exception) {
            error = exception;
            return 0;
        }
        throw new NullPointerException();
    }

    final public void writeInt(int i) {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 4;
                if (position > limit) {
                    throw new EOFException();
                }
                // The byte casts keep only the low 8 bits, so the sign bits that >> copies in from
                // a negative i do not matter; 0x12345678 is stored as 12 34 56 78.
                buffer[tmp] = (byte) ((i & 0xFF000000) >> 24);
                buffer[tmp + 1] = (byte) ((i & 0xFF0000) >> 16);
                buffer[tmp + 2] = (byte) ((i & 0xFF00) >> 8);
                buffer[tmp + 3] = (byte) (i & 0xFF);
            }
            // Independent of the buffer branch: with both targets set each receives the bytes, but
            // a buffer overrun throws first and skips the stream too.
            if (output != null) {
                output.write((byte) ((i & 0xFF000000) >> 24));
                output.write((byte) ((i & 0xFF0000) >> 16));
                output.write((byte) ((i & 0xFF00) >> 8));
                output.write((byte) (i & 0xFF));
            }
        } catch (IOException exception) {
            error = exception;
        }
        // Counted even when the write failed or neither target was set.
        bytesWritten += 4;
    }

    final public void writeByte(byte value) {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 1;
                if (position > limit) {
                    throw new EOFException();
                }
                buffer[tmp] = value;
            }
            if (output != null) {
                output.write(value);
            }
        } catch (IOException exception) {
            error = exception;
        }
        bytesWritten += 1;
    }

    final public void writeBoolean(boolean v) {
        // Stored as a single byte 1 or 0; readBoolean takes any non-zero byte as true.
        int val = v ? 1 : 0;
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 1;
                if (position > limit) {
                    throw new EOFException();
                }
                buffer[tmp] = (byte) val;
            }
            if (output != null) {
                output.write((byte) val);
            }
        } catch (IOException exception) {
            error = exception;
        }
        bytesWritten += 1;
    }

    final public int readIntLittleEndian() {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 4;
                if (position > limit) {
                    throw new EOFException();
                }
                // Little-endian: bytes 78 56 34 12 yield 0x12345678.
                return (buffer[tmp + 3] & 0xFF) << 24 | (buffer[tmp + 2] & 0xFF) << 16
                        | (buffer[tmp + 1] & 0xFF) << 8 | (buffer[tmp] & 0xFF);
            } else if (input != null) {
                return (input.read() & 0xFF) | (input.read() & 0xFF) << 8
                        | (input.read() & 0xFF) << 16 | (input.read() & 0xFF) << 24;
            }
        } catch (IOException exception) {
            error = exception;
            return 0;
        }
        throw new NullPointerException();
    }

    final public short readShort() {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 2;
                if (position > limit) {
                    throw new EOFException();
                }
                // Signed result: bytes FF FF give -1, whereas readUnsignedShort gives 65535 for
                // the same pair.
                return (short) ((buffer[tmp + 1] & 0xFF) << 8 | (buffer[tmp] & 0xFF));
            } else if (input != null) {
                return (short) ((input.read() & 0xFF) | (input.read() & 0xFF) << 8);
            }
        } catch (IOException exception) {
            error = exception;
            return 0;
        }
        throw new NullPointerException();
    }

    private int readUnsignedShort() {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 2;
                if (position > limit) {
                    throw new EOFException();
                }
                return (int) ((buffer[tmp] & 0xFF) | (buffer[tmp + 1] & 0xFF) << 8);
            } else if (input != null) {
                return (int) ((input.read() & 0xFF) | (input.read() & 0xFF) << 8);
            }
        } catch (IOException exception) {
            error = exception;
            return 0;
        }
        throw new NullPointerException();
    }

    final public void writeIntLittleEndian(int i) {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 4;
                if (position > limit) {
                    throw new EOFException();
                }
                buffer[tmp] = (byte) (i & 0xFF);
                buffer[tmp + 1] = (byte) ((i & 0xFF00) >> 8);
                buffer[tmp + 2] = (byte) ((i & 0xFF0000) >> 16);
                buffer[tmp + 3] = (byte) ((i & 0xFF000000) >> 24);
            }
            if (output != null) {
                output.write((byte) (i & 0xFF));
                output.write((byte) ((i & 0xFF00) >> 8));
                output.write((byte) ((i & 0xFF0000) >> 16));
                output.write((byte) ((i & 0xFF000000) >> 24));
            }
        } catch (IOException exception) {
            error = exception;
        }
        bytesWritten += 4;
    }

    final public void writeShort(short s) {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 2;
                if (position > limit) {
                    throw new EOFException();
                }
                buffer[tmp] = (byte) (s & 0xFF);
                buffer[tmp + 1] = (byte) ((s & 0xFF00) >> 8);
            }
            if (output != null) {
                output.write((byte) (s & 0xFF));
                output.write((byte) ((s & 0xFF00) >> 8));
            }
        } catch (IOException exception) {
            error = exception;
        }
        bytesWritten += 2;
    }

    /**
     * Takes an int but keeps only its low 16 bits, so a value of 65536 is written as 00 00.
     */
    private void writeShortLittleEndian(int i) {
        try {
            if (buffer != null) {
                int tmp = offset + position;
                position += 2;
                if (position > limit) {
                    throw new EOFException();
                }
                buffer[tmp] = (byte) (i & 0xFF);
                buffer[tmp + 1] = (byte) ((i >> 8) & 0xFF);
            }
            if (output != null) {
                output.write((byte) (i & 0xFF));
                output.write((byte) ((i >> 8) & 0xFF));
            }
        } catch (IOException exception) {
            error = exception;
        }
        bytesWritten += 2;
    }

    final public boolean readBoolean() {
        return readUnsignedByte() != 0;
    }

    /**
     * Format is a little-endian unsigned 16-bit length, then one byte per char; each char keeps
     * only its low 8 bits, so only chars 0 to 255 come back unchanged, and "Hi" becomes 02 00 48
     * 69.
     */
    final public void writeString(String s) {
        // A null s throws NullPointerException here, before anything is written.
        int len = s.length();
        writeShortLittleEndian(len);
        for (int i = 0; i < len; i++) {
            writeByte((byte) s.charAt(i));
        }
    }

    final public String readString() {
        // Length ranges from 0 to 65535; a failed length read gives 0, so an empty string is
        // returned and error is set.
        int len = readUnsignedShort();
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            // Each byte maps directly to a char from 0 to 255, the inverse of the truncation in
            // writeString.
            chars[i] = (char) readUnsignedByte();
        }
        return new String(chars);
    }
}
