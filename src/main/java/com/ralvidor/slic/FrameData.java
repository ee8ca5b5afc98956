/*
 * Holds one frame set's data, filled by load from a resource read through DataInputStream
 * (big-endian) and dropped again by unload. Per frame it keeps cell anchor offsets as x, y pairs,
 * region ids, rectangle indices within each region and an optional script that AnimationPlayer
 * runs.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FrameData {
      private String path;
      public boolean loaded = false;
      public short[][] indices;
      public short[][] offsets;

      public short[][] regionIds;
      public short[][] regionIndices;

      FrameData(String path) {
            this.path = path;
      }

      /**
       * Layout: short frame count; per frame a short cell count, then offset x, offset y, region
       * id and rectangle index for each cell, then a short script length and that many script
       * words.
       */
      final void load(SpriteCache caller) throws IOException {
            InputStream s = GameMidlet.getResourceStream(path);
            DataInputStream d = new DataInputStream(s);
            int frames = d.readShort();

            indices = new short[frames][];
            offsets = new short[frames][];
            regionIds = new short[frames][];
            regionIndices = new short[frames][];

            for (int j = 0; j < frames; j++) {
                  int cells = d.readShort();

                  offsets[j] = new short[cells * 2];
                  regionIds[j] = new short[cells];
                  regionIndices[j] = new short[cells];

                  for (int k = 0; k < cells; k++) {
                        this.offsets[j][k * 2] = d.readShort();
                        this.offsets[j][k * 2 + 1] = d.readShort();
                        this.regionIds[j][k] = d.readShort();
                        this.regionIndices[j][k] = d.readShort();
                        // Loads the region and its image and takes one reference per cell, which
                        // SpriteCache.unloadFrameSet gives back cell by cell.
                        caller.getRegion(this.regionIds[j][k]);
                  }

                  cells = d.readShort();
                  // A zero length leaves the frame's script slot null.
                  if (cells != 0) {
                        indices[j] = new short[cells];

                        for (int m = 0; m < cells; m++) {
                              indices[j][m] = d.readShort();
                        }
                  }
            }

            s.close();
            loaded = true;
      }

      final void unload() {
            indices = (short[][]) null;
            offsets = (short[][]) null;
            regionIds = (short[][]) null;
            regionIndices = (short[][]) null;
            loaded = false;
      }
}
