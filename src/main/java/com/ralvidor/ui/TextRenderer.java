/*
 * Draws fixed-width bitmap text from glyph sheets held in up to 16 static slots. addSprite
 * registers a sheet laid out in the fixed character order and computes each glyph's cell offset.
 * The draw methods map each character through charIndex to a cell and copy it with
 * Image2.drawRegion2, after shifting the start point for MIDP anchor bits. wrapText and wrapChars
 * compute line-start indices that drawLines and splitLines then use. Widths come only from each
 * slot's cell width plus spacing, so all characters measure the same.
 */
package com.ralvidor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
	/**
	 * Maps a character code below 256 to its position in the glyph order, or -1 when the sheet has
	 * no glyph for it.
	 */
	static final byte[] charIndex = new byte[256];
	private static Image2[] glyphs;
	private static byte[] metrics;
	private static byte[] spacing;
	private static short[][] glyphOffsets;
	private static final Object lock;
	static {
		int i;
		for (i = 0; i < 256; i++) {
			charIndex[i] = -1;
		}
		for (i = 0; i < "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_\u00c1\u00c0\u00c2\u00c4\u00c7\u00c9\u00c8\u00ca\u00ce\u00cd\u00d1\u00d4\u00d6\u00d2\u00d3\u00d9\u00da\u00db\u00dc\u00df\u00bf\u00a1\u00cc"
				.length(); i++) {
			char ch = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_\u00c1\u00c0\u00c2\u00c4\u00c7\u00c9\u00c8\u00ca\u00ce\u00cd\u00d1\u00d4\u00d6\u00d2\u00d3\u00d9\u00da\u00db\u00dc\u00df\u00bf\u00a1\u00cc"
					.charAt(i);
			charIndex[ch] = (byte) i;
			// Lower-case letters map to the same glyph as their upper-case form, 32 codes lower.
			if (ch >= 'A' && ch <= 'Z') {
				ch = (char) (ch + 32);
				charIndex[ch] = (byte) i;
			}
			// Codes 192 to 223 also give the code 32 higher the same glyph.
			if (ch >= 192 && ch <= 223) {
				ch = (char) (ch + 32);
				charIndex[ch] = (byte) i;
			}
		}
		glyphs = new Image2[16];
		// Two bytes per slot: metrics holds cell width then height, spacing holds character then
		// line spacing.
		metrics = new byte[32];
		spacing = new byte[32];
		glyphOffsets = new short[16][];
		lock = new Object();
	}

	private TextRenderer() {
	}

	public static int addSprite(Image2 sprite) {
		int brush = -1;
		try {
			brush = allocateSlot(sprite);
		} catch (Exception e) {
		}
		return brush;
	}

	/**
	 * Takes the first empty slot under the lock and throws IOException when all 16 are used, which
	 * addSprite turns into -1. A sheet narrower than 8 pixels gives a cell width of 0 and fails on
	 * the division before anything is written.
	 */
	private static int allocateSlot(Image2 sprite) throws IOException {
		synchronized (lock) {
			int slot = -1;
			for (int s = 0; s < glyphs.length; s++) {
				if (glyphs[s] == null) {
					slot = s;
					break;
				}
			}
			if (slot == -1) {
				throw new IOException();
			}
			int spriteWidth = sprite.width;
			int spriteHeight = sprite.height;
			int cellWidth = spriteWidth / 8;
			int cols = spriteWidth / cellWidth;
			// Divides the height by the number of rows the glyphs need, rounded up, so the sheet's
			// height sets the cell height.
			int cellHeight = spriteHeight
					/ (("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_\u00c1\u00c0\u00c2\u00c4\u00c7\u00c9\u00c8\u00ca\u00ce\u00cd\u00d1\u00d4\u00d6\u00d2\u00d3\u00d9\u00da\u00db\u00dc\u00df\u00bf\u00a1\u00cc"
							.length() + cols - 1) / cols);
			int charCount = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_\u00c1\u00c0\u00c2\u00c4\u00c7\u00c9\u00c8\u00ca\u00ce\u00cd\u00d1\u00d4\u00d6\u00d2\u00d3\u00d9\u00da\u00db\u00dc\u00df\u00bf\u00a1\u00cc"
					.length();
			metrics[slot * 2] = (byte) cellWidth;
			metrics[slot * 2 + 1] = (byte) cellHeight;
			spacing[slot * 2] = 0;
			spacing[slot * 2 + 1] = 0;
			glyphOffsets[slot] = new short[charCount * 2];
			for (int k = 0; k < charCount; k++) {
				// Glyph k sits at column k % 8 and row k / 8; with 10-pixel cells, k = 19 is at x
				// 30, y 2 * cellHeight.
				glyphOffsets[slot][k * 2] = (short) (k % (spriteWidth / cellWidth) * cellWidth);
				glyphOffsets[slot][k * 2 + 1] = (short) (k
						/ (spriteWidth / cellWidth) * cellHeight);
			}
			glyphs[slot] = sprite;
			return slot;
		}
	}

	public static void setSpacing(int slot, int charSpace, int lineSpace) {
		spacing[slot * 2] = (byte) charSpace;
		spacing[slot * 2 + 1] = (byte) lineSpace;
	}

	public static int measureText(int slot, String text) {
		return measureRange(slot, text, 0, text.length());
	}

	/**
	 * Its end argument is used as a character count, so the width is end times the advance,
	 * whatever the characters are.
	 */
	private static int measureRange(int slot, String text, int start, int end) {
		char[] chars = new char[end];
		text.getChars(start, end + start, chars, 0);
		return measureChars(slot, 0, end);
	}

	public static int getAdvance(int slot) {
		return metrics[slot * 2] + spacing[slot * 2];
	}

	/**
	 * Every character counts as cellWidth plus character spacing, so 5 characters at width 10 with
	 * spacing 1 give 55.
	 */
	private static int measureChars(int slot, int offset, int count) {
		int w = 0;
		for (int i = offset; i < offset + count; i++) {
			w += metrics[slot * 2] + spacing[slot * 2];
		}
		return w;
	}

	public static int getLineHeight(int slot) {
		return metrics[slot * 2 + 1] + spacing[slot * 2 + 1];
	}

	public static void drawText(Graphics2 g2, int slot, String text, int x,
			int y, int anchor) {
		drawTextRange(g2, slot, text, 0, text.length(), x, y, anchor);
	}

	public static void drawChars(Graphics2 g2, int slot, char[] chars,
			int offset, int count, int x, int y, int anchor) {
		Graphics g = g2.graphics;
		Image2 brush = glyphs[slot];
		short[] textOffsets = glyphOffsets[slot];
		int lineHeight = metrics[slot * 2 + 1] + spacing[slot * 2 + 1];
		// Anchor bit 32 (BOTTOM) raises y by one line and bit 2 (VCENTER) by half a line, so y
		// works as the top edge afterwards.
		if ((anchor & 32) != 0) {
			y -= lineHeight;
		} else if ((anchor & 2) != 0) {
			y -= lineHeight >> 1;
		}
		// Bit 8 (RIGHT) moves x left by the full width and bit 1 (HCENTER) by half of it.
		if ((anchor & 8) != 0) {
			x -= measureChars(slot, offset, count);
		}
		if ((anchor & 1) != 0) {
			x -= measureChars(slot, offset, count) >> 1;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		byte cellWidth = metrics[slot * 2];
		byte cellHeight = metrics[slot * 2 + 1];
		byte hspace = spacing[slot * 2];
		int cx = x;
		for (int i = 0; i < count; i++) {
			char ch = chars[offset + i];
			// A character outside the table, or beyond this slot's offsets, is drawn as a space,
			// and a space only advances x when it has no glyph.
			if (ch >= 256 || ch < 0 || charIndex[ch] == -1
					|| (charIndex[ch] << 1) >= glyphOffsets[slot].length) {
				ch = ' ';
			}
			byte index = charIndex[ch];
			if (index != -1) {
				int gx = textOffsets[index << 1];
				int gy = textOffsets[(index << 1) + 1];
				brush.drawRegion2(g2, cx, y, cellWidth, cellHeight, gx, gy);
			}
			cx += cellWidth + hspace;
		}
	}

	private static void drawTextRange(Graphics2 g2, int slot, String text,
			int offset, int count, int x, int y, int anchor) {
		Graphics g = g2.graphics;
		Image2 brush = glyphs[slot];
		short[] textOffsets = glyphOffsets[slot];
		int lineHeight = metrics[slot * 2 + 1] + spacing[slot * 2 + 1];
		int i = offset;
		// Trims characters at or below space from both ends first, so alignment ignores padding; "
		// Hi " with offset 0 and count 5 becomes offset 2 and count 2.
		while (count > 0 && text.charAt(i) <= ' ' && i < offset + count) {
			i++;
			offset++;
			count--;
		}
		// Moves i to the last character of the remaining range before trimming the trailing end.
		i += count - 1;
		while (count > 0 && text.charAt(i) <= ' ' && i > offset) {
			i--;
			count--;
		}
		if ((anchor & 32) != 0) {
			y -= lineHeight;
		} else if ((anchor & 2) != 0) {
			y -= lineHeight >> 1;
		}
		if ((anchor & 8) != 0) {
			x -= measureRange(slot, text, offset, count);
		}
		if ((anchor & 1) != 0) {
			x -= measureRange(slot, text, offset, count) >> 1;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		byte cellWidth = metrics[slot * 2];
		byte cellHeight = metrics[slot * 2 + 1];
		byte hspace = spacing[slot * 2];
		int cx = x;
		for (i = 0; i < count; i++) {
			char ch = text.charAt(offset + i);
			if (ch >= 256 || ch < 0 || charIndex[ch] == -1
					|| (charIndex[ch] << 1) >= glyphOffsets[slot].length) {
				ch = ' ';
			}
			byte index = charIndex[ch];
			if (index != -1) {
				int gx = textOffsets[index << 1];
				int gy = textOffsets[(index << 1) + 1];
				brush.drawRegion2(g2, cx, y, cellWidth, cellHeight, gx, gy);
			}
			cx += cellWidth + hspace;
		}
	}

	private static void drawWrapped(Graphics2 g2, int slot, String text,
			int[] breaks, int startLine, int x, int y, int clipHeight,
			int clipX, int clipY, int anchor) {
		int lineHeight = metrics[slot * 2 + 1] + spacing[slot * 2 + 1];
		int endLine = startLine + clipHeight / lineHeight + 1;
		int cx = x + clipX;
		for (int i = startLine; i < breaks.length && i <= endLine; i++) {
			if (y + clipY + lineHeight >= y) {
				// The last break has no following index, so its line runs to the end of the text.
				if (i + 1 == breaks.length) {
					drawTextRange(g2, slot, text, breaks[i], text.length()
							- breaks[i], cx, y + clipY, anchor);
				} else {
					drawTextRange(g2, slot, text, breaks[i], breaks[i + 1]
							- breaks[i], cx, y + clipY, anchor);
				}
				y += lineHeight;
			}
		}
	}

	public static void drawLines(Graphics2 g2, int slot, String text,
			int[] breaks, int x, int y, int anchor) {
		int viewWidth = 416;
		drawWrapped(g2, slot, text, breaks, 0, x, y, viewWidth, 0, 0, anchor);
	}

	public static int[] wrapText(String text, int slot, int maxWidth,
			boolean includeEmpty) {
		return computeBreaks(text.toCharArray(), null, slot, maxWidth,
				includeEmpty);
	}

	public static int[] wrapChars(char[] chars, int slot, int maxWidth,
			boolean includeEmpty) {
		return computeBreaks(chars, null, slot, maxWidth, includeEmpty);
	}

	private static final int[] computeBreaks(char[] text, Font font, int slot,
			int maxWidth, boolean includeEmpty) {
		// breaks[0] is always 0 and each later entry is the index where a line starts; the array
		// grows 10 entries at a time.
		int length = text.length;
		int[] breaks = new int[10];
		int count = 0;
		int lastSpace = -1;
		int width = 0;
		int flush = 0;
		int cursor = 0;
		// Caches each character's width the first time it is seen; with no font, every width is
		// getAdvance(slot).
		byte[] charWidth = new byte[256];
		breaks[count++] = 0;
		for (int i = 0; i < length; i++) {
			char c = text[i];
			// Codes of 256 or more are overwritten with a space in the passed array, so wrapChars
			// changes the caller's array, while wrapText passes a copy.
			if (c >= charWidth.length) {
				text[i] = ' ';
				c = text[i];
			}
			if (charWidth[c] == 0) {
				charWidth[c] = (byte) (font != null ? font.charWidth(c)
						: getAdvance(slot));
			}
			width += charWidth[c];
			// A newline that is not the last character forces a break; other whitespace only
			// records a place where a break may go.
			if (c <= ' ') {
				lastSpace = i;
				if (c == '\n' && i + 1 < length) {
					flush = 1;
				}
			} else if (width > maxWidth) {
				flush = 1;
			}
			if (flush != 0) {
				int moved = 0;
				if (count >= breaks.length) {
					int[] expanded = new int[breaks.length + 10];
					System.arraycopy(breaks, 0, expanded, 0, breaks.length);
					breaks = expanded;
				}
				// Breaks after the last whitespace on the current line if there is one; otherwise,
				// when includeEmpty is false, breaks right at the character that overflowed.
				if (lastSpace >= breaks[count - 1]) {
					breaks[count] = lastSpace + 1;
					moved = 1;
				} else if (!includeEmpty && i > breaks[count - 1]) {
					breaks[count] = i;
					moved = 1;
				}
				if (moved != 0) {
					// Rewinds so the loop continues at the new line start with width 0; "HELLO
					// WORLD" at advance 6 and max 30 overflows at W, breaks at 6 and gives [0, 6].
					i = breaks[count] - 1;
					count++;
					flush = 0;
					width = 0;
				}
			}
		}
		int[] result = new int[count];
		System.arraycopy(breaks, 0, result, 0, count);
		return result;
	}

	public static String[] splitLines(String text, int[] breaks) {
		// Each line runs from one break to the next and is trimmed, so [0, 6] on "HELLO WORLD"
		// gives "HELLO" and "WORLD"; fewer than two breaks returns the text whole.
		if (breaks != null && breaks.length >= 2) {
			String[] lines = new String[breaks.length];
			for (int i = 0; i < breaks.length - 1; i++) {
				lines[i] = text.substring(breaks[i], breaks[i + 1]).trim();
			}
			lines[lines.length - 1] = text.substring(breaks[breaks.length - 1])
					.trim();
			return lines;
		}
		return new String[] { text };
	}
}
