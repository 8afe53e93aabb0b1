/*
 * Keeps per-instance playback state for a shared Sprite: setAnimation picks and rewinds an
 * animation, updateFinished advances it once per tick, and draw renders the current or forced
 * frame. sprite and frames must be set before use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

   public int posX;
   public int posY;
   public int baseY;

   public int frameCount;
   public boolean disabled;

   public Animation spriteDef;

   public boolean loop = true;
   private boolean pendingReset;

   // [0] current frame, [1] animation, [2] and [3] playback state
   private int[] frameIndices = new int[4];

   public boolean finished;


   private int forcedFrame = -1;

   public boolean locked;
   public boolean hidden;
   public boolean visible = true;
   public boolean mirrored;

   public Image[] frames;


   /**
    * The non-short-circuit | always evaluates both sides. It restarts when forced or when the
    * animation changes, clears forcedFrame, and sets pendingReset so the next update shows the
    * first frame instead of skipping it.
    */
   public final void apply(int animation, boolean restart, boolean loop) {
     if (restart | animation != this.frameIndices[1]) {
        this.frameIndices[1] = animation;
        frameIndices[2] = frameIndices[3] = 0;
        this.frameIndices[0] = this.spriteDef.frameAt(this.frameIndices[1], this.frameIndices[2]);
        this.finished = false;
        this.forcedFrame = -1;
        this.loop = loop;
        this.pendingReset = true;
     }
  }

   public final void prepare() {
     if (this.pendingReset) {
        this.pendingReset = false;
     } else {
        // Hands the whole index array to the sprite, which updates it in place; the returned flag
        // becomes finished.
        this.finished = this.spriteDef.advance(this.frameIndices, this.loop);
     }
  }

   public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, boolean mirror) {
        if (!this.hidden) {
           drawFrame(graphics, x, y, this.forcedFrame != -1 ? this.forcedFrame : this.frameIndices[0], flipX, flipY, mirror);
        }
   }

   public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean flipX, boolean flipY, boolean mirror) {
        if (!this.hidden) {
           this.spriteDef.drawFrame(graphics, this.frames, x, y, frame, flipX, flipY, mirror);
        }
   }

   /**
    * Returns slot 1, the animation number, not the current frame.
    */
   public final int stage() {
     return this.frameIndices[1];
  }

   public final int getBound(int index, boolean flipX) {
     return this.spriteDef.measureWidth(this.frameIndices[0], index, flipX);
  }

   public final int getSpan(int index, boolean flipY) {
     return this.spriteDef.measureHeight(this.frameIndices[0], index, flipY);
  }

   public final boolean intersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
     if (!this.locked && !this.hidden) {
        // Boxes whose two corners coincide never hit. Comparisons are strict, so (0,0)-(10,10) and
        // (10,0)-(20,10) give 10<10 false: touching edges do not count.
        if ((x1 != x2 || y1 != y2) && (x3 != x4 || y3 != y4)) {
           return x3 < x2 && y3 < y2 && x4 > x1 && y4 > y1;
        }
     }
     return false;
  }

   public static boolean overlaps(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
     // Inclusive bounds: x=0,width=10 and x2=10 give 10<=10, so touching edges count here, unlike
     // intersects.
     if (y2 + height2 >= y && y2 <= y + height && x2 + width2 >= x && x2 <= x + width) {
        return true;
     }
     return false;
  }

   public final void release() {
     // Leaves forcedFrame, finished and loop untouched.
     this.frameIndices[3] = this.frameIndices[2] = this.frameIndices[1] = this.frameIndices[0] = 0;
     this.pendingReset = false;
  }
}
