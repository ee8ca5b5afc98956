/*
 * Pairs a MIDP Image with its width and height, read once when the wrapper is built, and draws it
 * through a Graphics2. Instances come from a blank mutable image, an existing Image, or a resource
 * path via load, which gives null rather than throwing when the resource cannot be read. Every
 * draw anchors at the top-left corner, and getPainter hands out a Graphics2 for drawing into the
 * image itself.
 */
package com.ralvidor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Image2 {
	public Image image;
	public int width;
	public int height;

	/**
	 * Used only by load, which fills image, width and height itself once the image has loaded.
	 */
	private Image2() {
	}

	public Image2(int width, int height) {
		this.width = width;
		this.height = height;
		this.image = Image.createImage(width, height);
	}

	public Image2(Image image) {
		this.image = image;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns null when the resource cannot be read, so a caller that reads .image directly gets a
	 * NullPointerException.
	 */
	public static Image2 load(String path) {
		Image2 sprite = new Image2();
		sprite.image = loadImage(path);
		if (sprite.image == null) {
			return null;
		}
		sprite.width = sprite.image.getWidth();
		sprite.height = sprite.image.getHeight();
		return sprite;
	}

	public final void drawRegion2(Graphics2 g2, int dstX, int dstY, int width,
			int height, int srcX, int srcY) {
		drawRegionWithTransform(g2, dstX, dstY, width, height, srcX, srcY, 0);
	}

	private void drawRegionWithTransform(Graphics2 g2, int dstX, int dstY,
			int width, int height, int srcX, int srcY, int transform) {
		Graphics g = g2.graphics;
		// Transform 0 is MIDP's untransformed copy, and anchor 20 is TOP|LEFT, so dstX and dstY
		// give the cell's top-left corner.
		g.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY,
				20);
	}

	public final void draw(Graphics2 g2, int x, int y) {
		Graphics g = g2.graphics;
		g.drawImage(image, x, y, 20);
	}

	/**
	 * Builds a new wrapper on each call; MIDP only gives a Graphics for mutable images, such as
	 * those made by the width/height constructor.
	 */
	public final Graphics2 getPainter() {
		return new Graphics2(image.getGraphics());
	}
}
