/*
 * Thin wrapper that keeps a MIDP Graphics in a public field and forwards colour, line, rectangle
 * and clip calls to it unchanged; other classes here read that field directly for drawing calls it
 * does not forward.
 */
package com.ralvidor.ui;

import javax.microedition.lcdui.Graphics;

public final class Graphics2 {
	public Graphics graphics;

	public Graphics2(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}
}
