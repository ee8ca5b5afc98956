/*
 * Reference-counted store for images, regions and frame sets, named by an index resource read in
 * the constructor. Slot 0 of each table is reserved as "none": lookups with 0 return null and
 * releases ignore it. Getting a frame set takes a reference to each of its cells' regions, and
 * loading a region takes a reference to its image, so releases cascade down the same chain. With
 * caching unset, counts that fall to 0 leave the data loaded until evictUnused sweeps it.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.ui.Image2;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteCache {
      private String[] imagePaths;
      private int[] imageRefs;
      Image2[] images;

      private int[] regionRefs;
      Region[] regions;

      private int[] frameSetRefs;
      private FrameData[] frameSets;

      private boolean caching = false;
      private CacheListener listener;
      /**
       * Running sum of width times height over loaded images.
       */
      private int pixelCount = 0;

      /**
       * Sweeps frame sets, then regions, then images: unloading a frame set lowers region counts
       * and unloading a region lowers image counts, so one call frees a whole unused chain.
       */
      public final void evictUnused() {
            int i;
            int len;
            if (frameSets != null) {
                  len = frameSets.length;
                  for (i = 0; i < len; ++i) {
                        if (i != 0 && frameSetRefs[i] == 0) {
                              unloadFrameSet(i);
                        }
                  }
            }

            if (regions != null) {
                  len = regions.length;
                  for (i = 0; i < len; ++i) {
                        if (i != 0 && regionRefs[i] == 0) {
                              unloadRegion(i);
                        }
                  }
            }

            if (images != null) {
                  len = images.length;
                  for (i = 0; i < len; ++i) {
                        if (i != 0 && images[i] != null && imageRefs[i] == 0) {
                              destroyImage(i);
                        }
                  }

            }

      }

      /**
       * Layout: a short count then that many UTF paths, first for images, then regions, then frame
       * sets; each table gets count + 1 slots with slot 0 left empty, so ids start at 1.
       */
      private void readIndex(InputStream s) throws IOException {
            DataInputStream d = new DataInputStream(s);
            short count = d.readShort();
            images = new Image2[count + 1];
            imageRefs = new int[count + 1];
            imagePaths = new String[count + 1];

            int path;
            String i;
            for (path = 1; path < count + 1; ++path) {
                  i = d.readUTF();
                  imagePaths[path] = i;
            }

            count = d.readShort();
            regions = new Region[count + 1];
            regionRefs = new int[count + 1];

            for (path = 1; path < count + 1; ++path) {
                  String regionPath = d.readUTF();
                  regions[path] = new Region(regionPath);
            }

            count = d.readShort();
            frameSets = new FrameData[count + 1];
            frameSetRefs = new int[count + 1];

            for (path = 1; path < count + 1; ++path) {
                  i = d.readUTF();
                  frameSets[path] = new FrameData(i);
            }
      }

      /**
       * A missing resource becomes an IOException, and the stream is closed even when parsing
       * fails.
       */
      private void open(String index) throws IOException {
            InputStream m;
            if ((m = GameMidlet.getResourceStream(index)) == null) {
                  throw new IOException("File not found: " + index);
            } else {
                  try {
                        this.readIndex(m);
                  } finally {
                        m.close();
                  }
            }
      }

      public final void clear() {
            this.images = null;
            this.imageRefs = null;
            this.imagePaths = null;
            this.regions = null;
            this.frameSets = null;
            this.listener = null;
      }

      /**
       * Loads on first use and adds the image's area to pixelCount; every call adds one reference.
       */
      final Image2 loadImage(int idx) {
            if (idx == 0) {
                  return null;
            } else {
                  if (this.images[idx] == null) {
                        this.images[idx] = Image2.load(this.imagePaths[idx]);
                        int sz = this.images[idx].width * this.images[idx].height;
                        this.pixelCount += sz;
                  }

                  ++this.imageRefs[idx];
                  return this.images[idx];
            }
      }

      private void releaseImage(int idx) {
            if (this.images[idx] != null) {
                  // Clamped at 0 so extra releases cannot drive the count negative; with caching
                  // set the image is dropped at 0.
                  if (--this.imageRefs[idx] <= 0) {
                        this.imageRefs[idx] = 0;
                        if (this.caching) {
                              this.destroyImage(idx);
                        }
                  }
            }
      }

      /**
       * Nulling the slot makes the next loadImage read the file again.
       */
      private void destroyImage(int idx) {
            int sz = this.images[idx].width * this.images[idx].height;
            this.pixelCount -= sz;
            this.images[idx] = null;
      }

      /**
       * Loads on first use, which also takes an image reference, and adds one reference per call;
       * a load error returns null without counting.
       */
      final Region getRegion(int idx) {
            try {
                  if (idx == 0) {
                        return null;
                  } else {
                        if (!this.regions[idx].loaded) {
                              this.regions[idx].load(this);
                        }
                  }
            } catch (IOException e) {
                  return null;
            }

            ++this.regionRefs[idx];
            return this.regions[idx];
      }

      final void releaseRegion(int idx) {
            if (idx == 0) {
                  return;
            }

            // Only loaded regions are counted down, so releases after an unload do nothing.
            if (this.regions[idx].loaded) {
                  --this.regionRefs[idx];
                  if (this.regionRefs[idx] == 0 && this.caching) {
                        this.unloadRegion(idx);
                  }
            }

      }

      private void unloadRegion(int idx) {
            if (idx == 0) {
                  return;
            } else {
                  // Gives back the image reference Region.load took, before the region clears its
                  // image id.
                  this.releaseImage(this.regions[idx].imageId);
                  this.regions[idx].unload();
            }
      }

      final FrameData getFrameSet(int idx) {
            try {
                  if (idx == 0) {
                        return null;
                  }

                  if (!this.frameSets[idx].loaded) {
                        this.frameSets[idx].load(this);
                  }
            } catch (IOException e) {
                  return null;
            }

            ++this.frameSetRefs[idx];
            return this.frameSets[idx];
      }

      final void releaseFrameSet(int idx) {
            if (idx == 0) {
                  return;
            }

            if (this.frameSets[idx].loaded) {
                  --this.frameSetRefs[idx];
                  if (this.frameSetRefs[idx] == 0 && this.caching) {
                        this.unloadFrameSet(idx);
                  }
            }

      }

      private void unloadFrameSet(int idx) {
            if (idx == 0) {
                  return;
            }

            FrameData fs;
            if ((fs = this.frameSets[idx]).loaded) {
                  // Returns the one region reference FrameData.load took for each cell.
                  for (int i = 0; i < fs.indices.length; ++i) {
                        int cells = fs.regionIndices[i].length;

                        for (int j = 0; j < cells; ++j) {
                              this.releaseRegion(fs.regionIds[i][j]);
                        }
                  }

                  fs.unload();
            }

      }

      public SpriteCache(String index) throws IOException {
            this.open(index);
      }
}
