/*
 * Keeps per-instance playback state for a shared Animation: setAction picks and rewinds an
 * action, advanceAnimation advances it once per tick, and draw renders the current or forced
 * frame. spriteDef and frames must be set before use.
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
   private boolean skipNextAdvance;

   // [0] current frame, [1] action, [2] step, [3] ticks on that step
   private int[] playState = new int[4];

   public boolean finished;


   private int forcedFrame = -1;

   public boolean locked;
   public boolean hidden;
   public boolean visible = true;
   public boolean mirrored;

   public Image[] frames;


   /**
    * The non-short-circuit | always evaluates both sides. It restarts when forced or when the
    * action changes, clears forcedFrame, and sets skipNextAdvance so the next update shows the
    * first frame instead of skipping it.
    */
   public final void setAction(int action, boolean restart, boolean loop) {
     if (restart | action != this.playState[1]) {
        this.playState[1] = action;
        playState[2] = playState[3] = 0;
        this.playState[0] = this.spriteDef.frameAt(this.playState[1], this.playState[2]);
        this.finished = false;
        this.forcedFrame = -1;
        this.loop = loop;
        this.skipNextAdvance = true;
     }
  }

   public final void advanceAnimation() {
     if (this.skipNextAdvance) {
        this.skipNextAdvance = false;
     } else {
        // Hands the whole index array to spriteDef (the Animation), which updates it in place;
        // the returned flag becomes finished.
        this.finished = this.spriteDef.advance(this.playState, this.loop);
     }
  }

   public final void draw(Graphics graphics, int x, int y, boolean flipX, boolean flipY, boolean mirror) {
        if (!this.hidden) {
           drawFrame(graphics, x, y, this.forcedFrame != -1 ? this.forcedFrame : this.playState[0], flipX, flipY, mirror);
        }
   }

   public final void drawFrame(Graphics graphics, int x, int y, int frame, boolean flipX, boolean flipY, boolean mirror) {
        if (!this.hidden) {
           this.spriteDef.drawFrame(graphics, this.frames, x, y, frame, flipX, flipY, mirror);
        }
   }

   /**
    * Returns slot 1, the action number, not the current frame.
    */
   public final int getAction() {
     return this.playState[1];
  }

   public final int getBoxEdge(int index, boolean flipX) {
     return this.spriteDef.boxEdge(this.playState[0], index, flipX);
  }

   public final int getBoxEdgeFlipY(int index, boolean flipY) {
     return this.spriteDef.boxEdgeFlipY(this.playState[0], index, flipY);
  }

   public final boolean intersects(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom) {
     if (!this.locked && !this.hidden) {
        // Boxes whose two corners coincide never hit. Comparisons are strict, so (0,0)-(10,10) and
        // (10,0)-(20,10) give 10<10 false: touching edges do not count.
        if ((aLeft != aRight || aTop != aBottom) && (bLeft != bRight || bTop != bBottom)) {
           return bLeft < aRight && bTop < aBottom && bRight > aLeft && bBottom > aTop;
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
     this.playState[3] = this.playState[2] = this.playState[1] = this.playState[0] = 0;
     this.skipNextAdvance = false;
  }
}
