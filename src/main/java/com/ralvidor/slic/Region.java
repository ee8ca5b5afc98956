package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Rectangle table for one image, loaded on demand by SpriteCache.
 */
public final class Region {
      private String path;
      public boolean loaded = false;
      public int imageId;
      public short[] rects;

      Region(String path) {
            this.path = path;
      }

      final void load(SpriteCache caller) throws IOException {
            InputStream s = GameMidlet.getResourceStream(path);
            DataInputStream d = new DataInputStream(s);
            this.imageId = d.readShort();
            // Holds one image reference for as long as the region stays loaded;
            // SpriteCache.unloadRegion releases it.
            caller.loadImage(this.imageId);
            int entries = d.readShort();
            // Four shorts per entry: x, y, width, height.
            this.rects = new short[entries * 4];

            for (int i = 0; i < entries; ++i) {
                  this.rects[i * 4 + 0] = d.readShort();
                  this.rects[i * 4 + 1] = d.readShort();
                  this.rects[i * 4 + 2] = d.readShort();
                  this.rects[i * 4 + 3] = d.readShort();
            }

            s.close();
            this.loaded = true;
      }

      final void unload() {
            this.rects = null;
            // evictUnused unloads every unreferenced region again on each call; with the image id
            // cleared, an unloaded region no longer releases an image another region still holds.
            this.imageId = 0;
            this.loaded = false;
      }
}
