/*
 * Builds a multi-part sprite from a "/<id>.meta.spr" description: each sequence is a run of cells
 * in flat parallel arrays, and each cell is an AnimationPlayer placed at a fixed position. The
 * constructor reads only the description. loadStep then creates the players one sequence per call,
 * and after the last one it marks the sprite loaded and restarts the current sequence. Until then
 * draw, update, setSequence and the queries do nothing or return defaults. Version 2 files add a
 * per-cell delay that holds back each cell's script after a restart.
 */
package com.ralvidor.slic;

import com.ralvidor.maglet.GameMidlet;
import com.ralvidor.ui.Graphics2;
import java.io.IOException;
import java.io.InputStream;

public final class Sprite {
      public int version;
      /**
       * Start index and cell count of each sequence in the flat cell arrays, indexed by sequence
       * number.
       */
      public int[] sequenceStart;
      public int[] sequenceLength;
      /**
       * Frame-set id given to each cell's AnimationPlayer.
       */
      public int[] cellIds;
      /**
       * Frame each cell's player starts at whenever its sequence is restarted.
       */
      public int[] cellFrames;
      /**
       * Cell anchor positions relative to the sprite's draw point.
       */
      public int[] cellX;
      public int[] cellY;
      public AnimationPlayer[] cells;
      public int sequenceCount;
      public int cellCount;
      public int currentSequence;
      private SpriteCache cache;
      public boolean loaded;
      /**
       * Number of the next sequence loadStep will create players for.
       */
      private int loadProgress;
      public boolean hasTimers;
      public int[] cellTimers;
      /**
       * Delay left for each cell of the current sequence, indexed by position within the sequence
       * rather than by flat cell index.
       */
      public int[] remainingTimers;

      public final void draw(Graphics2 g, int x, int y) {
            if (!this.loaded) {
                  return;
            }

            int count = this.sequenceLength[this.currentSequence];
            int start = this.sequenceStart[this.currentSequence];

            for (int i = 0; i < count; ++i) {
                  if (this.cells[start + i] != null) {
                        this.cells[start + i].draw(g, x + this.cellX[start + i], y + this.cellY[start + i]);
                  }
            }

      }

      public final void setSequence(int sequence) {
            this.currentSequence = sequence;
            // Before loading only the choice is kept; loadStep calls this again once every player
            // exists.
            if (!this.loaded) {
                  return;
            }

            int count = this.sequenceLength[this.currentSequence];
            int start = this.sequenceStart[this.currentSequence];
            int i;
            if (this.hasTimers) {
                  this.remainingTimers = null;
                  this.remainingTimers = new int[count];
            }

            for (i = 0; i < count; ++i) {
                  if (this.hasTimers) {
                        this.remainingTimers[i] = this.cellTimers[start + i];
                  }

                  // Setting the frame resets each player's script, so the sequence plays from its
                  // start.
                  this.cells[start + i].setFrame(this.cellFrames[start + i]);
            }

      }

      public final void update(int dt) {
            if (!this.loaded) {
                  return;
            }

            int count = this.sequenceLength[this.currentSequence];
            int start = this.sequenceStart[this.currentSequence];

            for (int i = 0; i < count; ++i) {
                  if (this.cells[start + i] != null) {
                        // The update that brings a delay to 0 or below is used up by the delay:
                        // delay 100 with 40-tick updates goes 60, 20, -20, so the cell's script
                        // first runs on the fourth update.
                        if (this.hasTimers && this.remainingTimers[i] > 0) {
                              this.remainingTimers[i] -= dt;
                        } else {
                              this.cells[start + i].update(dt);
                        }
                  }
            }

      }

      public final int getWidth() {
            return this.loaded ? this.measure(0) : 0;
      }

      /**
       * Measures the current sequence from each cell's current rectangle: mode 0 width, 1 height,
       * 2 leftmost x, 3 topmost y. A cell spans pos to pos + size, where pos is its placement
       * minus its anchor offset. Example: a cell at x 10, offset 2, width 20 covers 8 to 28, and
       * one at x 30, offset 0, width 5 covers 30 to 35, so the width is 35 - 8 = 27.
       */
      private int measure(int mode) {
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            int count = this.sequenceLength[this.currentSequence];
            int start = this.sequenceStart[this.currentSequence];
            AnimationPlayer c = null;
            boolean isEmpty = true;
            short size = 0;
            int pos = 0;

            for (int i = 0; i < count; ++i) {
                  if ((c = this.cells[start + i]) != null) {
                        isEmpty = false;
                        if (mode != 0 && mode != 2) {
                              if (mode == 1 || mode == 3) {
                                    size = c.getHeight();
                                    pos = this.cellY[start + i] - c.getOffsetY();
                              }
                        } else {
                              size = c.getWidth();
                              pos = this.cellX[start + i] - c.getOffsetX();
                        }

                        // Empty cells, which have size 0, do not widen the bounds.
                        if (size > 0) {
                              if (pos < min) {
                                    min = pos;
                              }

                              if (pos + size > max) {
                                    max = pos + size;
                              }
                        }
                  }
            }

            int value = 0;
            // A sequence with no created players measures 0.
            if (isEmpty) {
                  return 0;
            } else {
                  if (mode != 0 && mode != 1) {
                        if (mode == 2 || mode == 3) {
                              value = min;
                        }
                  } else {
                        value = max - min;
                  }

                  return value;
            }
      }

      /**
       * True when every player in the current sequence has run its script to the end; an empty
       * sequence counts as finished, an unloaded sprite never does.
       */
      public final boolean isFinished() {
            if (!this.loaded) {
                  return false;
            }

            int count = this.sequenceLength[this.currentSequence];
            int start = this.sequenceStart[this.currentSequence];

            for (int i = 0; i < count; ++i) {
                  if (!this.cells[start + i].finished) {
                        return false;
                  }
            }

            return true;
      }

      /**
       * Spreads loading across calls, one sequence number per call, and returns true once the last
       * is made and on every call after.
       */
      public final boolean loadStep() {
            if (this.loaded) {
                  return true;
            } else {
                  this.loadSequence(this.loadProgress);
                  ++this.loadProgress;
                  if (this.loadProgress == this.sequenceCount) {
                        this.loaded = true;
                        this.setSequence(this.currentSequence);
                        return true;
                  } else {
                        return false;
                  }
            }
      }

      private void loadSequence(int sequence) {
            int start = this.sequenceStart[sequence];
            int count = this.sequenceLength[sequence];

            for (int i = 0; i < count; ++i) {
                  // Each player takes its own frame-set reference from the cache, returned by
                  // release.
                  this.cells[start + i] = new AnimationPlayer(this.cache, this.cellIds[start + i]);
                  this.cells[start + i].setFrame(this.cellFrames[start + i]);
            }

      }

      /**
       * Drops the tables and releases every created player, returning their frame-set references
       * to the cache.
       */
      public final void release() {
            this.sequenceStart = null;
            this.sequenceLength = null;
            this.cellIds = null;
            this.cellFrames = null;
            this.cellX = null;
            this.cellY = null;
            this.cellTimers = null;
            this.remainingTimers = null;
            if (this.cells != null) {
                  for (int i = 0; i < this.cellCount; ++i) {
                        if (this.cells[i] != null) {
                              this.cells[i].release();
                              this.cells[i] = null;
                        }
                  }

                  this.cells = null;
            }

      }

      // Reads a little-endian 32-bit integer.
      private static int readInt(InputStream s) throws IOException {
            int a = s.read();
            a &= 255;
            int b = s.read();
            b &= 255;
            int c = s.read();
            c &= 255;
            int d = s.read();
            d &= 255;
            // Example: bytes 01 02 00 00 give 1 + (2 << 8) = 513.
            return a + (b << 8) + (c << 16) + (d << 24);
      }

      /**
       * File layout, all little-endian ints: version, sequence count, cell count, then for each
       * sequence its number and cell count, followed per cell by id, frame, x, y and, in version
       * 2, a delay. Cells are packed in file order, so a sequence's start is the running total of
       * earlier counts whatever its number.
       */
      public Sprite(SpriteCache cache, int id) {
            this.cache = cache;
            this.loaded = false;
            this.loadProgress = 0;
            String path = "/" + Integer.toString(id) + ".meta.spr";
            InputStream stream = GameMidlet.getResourceStream(path);
            int sequenceIndex = 0;
            int ofs = 0;
            int index = 0;

            try {
                  this.version = readInt(stream);
                  this.sequenceCount = readInt(stream);
                  this.sequenceStart = new int[this.sequenceCount];
                  this.sequenceLength = new int[this.sequenceCount];

                  this.cellCount = readInt(stream);
                  this.cellIds = new int[this.cellCount];
                  this.cellFrames = new int[this.cellCount];
                  this.cellX = new int[this.cellCount];
                  this.cellY = new int[this.cellCount];
                  if (this.version == 2) {
                        this.hasTimers = true;
                        this.cellTimers = new int[this.cellCount];
                  } else {
                        this.hasTimers = false;
                  }

                  this.cells = new AnimationPlayer[this.cellCount];

                  for (int i = 0; i < this.sequenceCount; ++i) {
                        sequenceIndex = readInt(stream);
                        ofs = readInt(stream);
                        // ofs holds this sequence's cell count.
                        this.sequenceLength[sequenceIndex] = ofs;
                        this.sequenceStart[sequenceIndex] = index;

                        for (int j = 0; j < ofs; ++j) {
                              this.cellIds[index + j] = readInt(stream);
                              this.cellFrames[index + j] = readInt(stream);
                              this.cellX[index + j] = readInt(stream);
                              this.cellY[index + j] = readInt(stream);
                              if (this.hasTimers) {
                                    this.cellTimers[index + j] = readInt(stream);
                              }
                        }

                        index += ofs;
                  }
            } catch (IOException e) {
                  ;
            } finally {
                  try {
                        stream.close();
                  } catch (IOException e) {
                        ;
                  }

            }

            this.currentSequence = 0;
      }
}
