/*
 * Plays one frame set from a SpriteCache, where each frame holds cells (region rectangles with
 * anchor offsets) and an optional script of short words that steps through them. The constructor
 * takes a frame-set reference. setFrame picks a frame and runs its script at once, update feeds
 * elapsed ticks to the script interpreter, and draw copies the current cell's rectangle to the
 * screen. The size getters read rectangles through getRegion/releaseRegion pairs, and release
 * returns the frame-set reference.
 */
package com.ralvidor.slic;

import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.Image2;
import java.util.Random;

public final class AnimationPlayer {
      /**
       * Frame-set id in the cache; 0 means no frame set, so no script runs and draw paints
       * nothing.
       */
      protected int sequence;
      protected boolean visible;
      protected int frame;
      protected int pc;
      protected short[] script;
      /**
       * Cell shown within the current frame; it indexes region ids and rectangle indices, and
       * offsets at two words per cell.
       */
      protected int cell;

      /**
       * Ticks gathered toward the wait opcode at pc; back to 0 when a wait completes or a frame is
       * set.
       */
      protected int waitTicks;
      /**
       * Ticks of the current update not yet used; after a wait completes the surplus stays here
       * for the next wait in the same call.
       */
      protected int remainingTicks;

      /**
       * Cleared before each opcode and set only by advance, so an opcode that does not advance
       * ends the loop.
       */
      protected boolean continueScript;

      /**
       * Set when the script runs past its end or the frame has no script; update does nothing
       * while it is true.
       */
      public boolean finished;
      protected FrameData frameData;
      protected SpriteCache cache;

      /**
       * The script table has one slot per frame even when a frame has no script, so its length is
       * the frame count.
       */
      private int frameCount() {
            return this.frameData != null ? this.frameData.indices.length : 0;
      }

      public final void setFrame(int i) {
            this.frame = i;
            // A null or empty script slot leaves the frame without a script, finished at once and
            // showing cell 0.
            if (this.sequence != 0 && this.frameData.indices != null && this.frameData.indices.length > 0 && this.frameData.indices[i] != null && this.frameData.indices[i].length > 0) {
                  this.script = this.frameData.indices[this.frame];
            } else {
                  this.script = null;
            }

            this.cell = 0;
            this.pc = 0;
            this.waitTicks = 0;
            this.finished = this.script == null || this.script.length == 0;
            // Running update with 0 ticks executes the leading non-wait opcodes (cell, visibility)
            // before any time passes.
            this.update(0);
      }

      // Runs the frame script until it has to wait or reaches its end.
      public final void update(int dt) {
            if (!this.finished && this.script != null && this.script.length != 0) {
                  this.remainingTicks = dt;

                  // The loop stops only at a wait that still lacks ticks, at an opcode that does
                  // not advance, or at the script end.
                  do {
                        this.continueScript = false;
                        int time;
                        // Opcodes: 0 wait n ticks, 2 next cell, 3 skip one operand, 4 jump to word
                        // n, 5 set cell n, 6 skip n words, 7 show, 8 hide; 1 and unknown codes do
                        // not advance, so every later update stops on the same word.
                        switch (this.script[this.pc]) {
                              case 0:
                                    time = this.script[this.pc + 1];
                                    // Example: n = 5 with 3 ticks leaves waitTicks 3; a later
                                    // update of 4 makes 7, passes the wait and hands the surplus 2
                                    // ticks to the next opcode in the same call.
                                    if (this.waitTicks >= time) {
                                          this.waitTicks -= time;
                                          this.advance(2);
                                    } else {
                                          this.waitTicks += this.remainingTicks;
                                          this.remainingTicks = 0;
                                          if (this.waitTicks >= time) {
                                                this.remainingTicks = this.waitTicks - time;
                                                this.waitTicks = 0;
                                                this.advance(2);
                                          }
                                    }
                                    break;
                              case 1:
                              default:
                                    break;
                              case 2:
                                    ++this.cell;
                                    // Wraps to cell 0 after the frame's last cell.
                                    if (this.cell >= this.frameData.regionIndices[this.frame].length) {
                                          this.cell = 0;
                                    }

                                    this.advance(1);
                                    break;
                              case 3:
                                    this.advance(2);
                                    break;
                              case 4:
                                    this.pc = this.script[this.pc + 1];
                                    // advance(0) only re-checks bounds, so a jump target at or
                                    // past the end finishes the script.
                                    this.advance(0);
                                    break;
                              case 5:
                                    this.cell = this.script[this.pc + 1];
                                    this.advance(2);
                                    break;
                              case 6:
                                    this.advance(2 + this.script[this.pc + 1]);
                                    break;
                              case 7:
                                    this.visible = true;
                                    this.advance(1);
                                    break;
                              case 8:
                                    this.visible = false;
                                    this.advance(1);
                        }
                  } while (this.continueScript);

            }
      }

      private void advance(int ahead) {
            this.pc += ahead;
            if (this.pc >= this.script.length) {
                  this.pc = 0;
                  this.continueScript = false;
                  this.finished = true;
            } else {
                  this.continueScript = true;
            }

      }

      public final void draw(Graphics2 g, int x, int y) {
            if (this.visible && this.sequence != 0) {
                  short regionId;
                  if ((regionId = this.frameData.regionIds[this.frame][this.cell]) != 0) {
                        // Reads the cache tables without taking a reference; the region stays
                        // loaded through the reference FrameData.load took for this cell.
                        Region region = this.cache.regions[regionId];
                        Image2 image = this.cache.images[region.imageId];
                        // Offsets are x, y pairs and rectangles are x, y, w, h quads: cell 2 reads
                        // offsets[4] and [5], and rectangle index 3 reads rects[12] to [15].
                        x -= this.frameData.offsets[this.frame][this.cell << 1];
                        y -= this.frameData.offsets[this.frame][(this.cell << 1) + 1];
                        int base;
                        int srcX = region.rects[base = this.frameData.regionIndices[this.frame][this.cell] * 4];
                        int srcY = region.rects[base + 1];
                        int w = region.rects[base + 2];
                        int h = region.rects[base + 3];
                        image.drawRegion2(g, x, y, w, h, srcX, srcY);
                  }
            }
      }

      public final short getWidth() {
            return this.cellValue(this.frame, this.cell, 2);
      }

      public final short getHeight() {
            return this.cellValue(this.frame, this.cell, 3);
      }

      public final short getOffsetX() {
            return this.frameData.offsets[this.frame][this.cell << 1];
      }

      public final short getOffsetY() {
            return this.frameData.offsets[this.frame][(this.cell << 1) + 1];
      }

      public final short getMaxWidth() {
            return this.maxValue(2);
      }

      public final short getMaxHeight() {
            return this.maxValue(3);
      }

      public final short getFrameHeight() {
            return this.frameValue(this.frame, 3);
      }

      /**
       * Reads field index (2 width, 3 height) of a cell's rectangle, 0 for an empty cell; the
       * get/release pair leaves the region's count as it was, though with caching set the release
       * can unload a region nothing else holds.
       */
      private short cellValue(int frameIndex, int i, int index) {
            short regionId;
            if ((regionId = this.frameData.regionIds[frameIndex][i]) == 0) {
                  return 0;
            } else {
                  short regionIndex = this.frameData.regionIndices[frameIndex][i];
                  Region region = this.cache.getRegion(regionId);
                  short value = region.rects[regionIndex * 4 + index];
                  this.cache.releaseRegion(regionId);
                  return value;
            }
      }

      /**
       * Maximum starts at 0, so a frame with no cells or only empty cells gives 0.
       */
      private short frameValue(int frame, int index) {
            int max = 0;

            for (int i = 0; i < this.frameData.regionIds[frame].length; ++i) {
                  int value = this.cellValue(frame, i, index);
                  if (max < value) {
                        max = value;
                  }
            }

            return (short) max;
      }

      /**
       * Largest value over every frame of the set, 0 without frame data.
       */
      private short maxValue(int index) {
            int max = 0;

            for (int f = 0; f < this.frameCount(); ++f) {
                  int value = this.frameValue(f, index);
                  if (max < value) {
                        max = value;
                  }
            }

            return (short) max;
      }

      /**
       * Returns the frame-set reference taken in the constructor; with the script gone, later
       * updates do nothing.
       */
      public final void release() {
            this.cache.releaseFrameSet(this.sequence);
            this.script = null;
      }

      public AnimationPlayer(SpriteCache renderer, int sequence) {
            this.cache = renderer;
            this.setSequence(sequence);
      }

      /**
       * getFrameSet loads the frame set on first use and counts one reference for this player.
       */
      private void setSequence(int sequence) {
            this.sequence = sequence;
            this.frameData = this.cache.getFrameSet(sequence);
            this.visible = true;
            this.cell = 0;
            this.pc = 0;
            this.setFrame(0);
      }

      static {
            new Random();
      }
}
