/*
 * Adds a fixed screen position to an animation player built over a TileMap and draws three ways
 * there: the current animation frame, one step of a part sequence, or a single indexed frame.
 * Every draw mirrors the image when getFacing returns -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PositionedSprite extends AnimationPlayer {
   private int posX;
   private int posY;

   public PositionedSprite(TileMap store) {
      super(store);
   }

   public PositionedSprite(TileMap store, int x, int y, int anim) {
      // The position is stored before setAnimation runs, so the animation starts at the given
      // spot.
      super(store);
      this.posX = x;
      this.posY = y;
      this.setAnimation(anim);
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void paintAtPosition(Graphics graphics) {
      boolean mirrored = this.getFacing() == -1;
      this.drawWithOffsets(graphics, this.getAnimIndex(), this.getFrameIndex(), this.posX, this.posY, mirrored, null);
   }

   /**
    * frameState must hold at least one element; its first entry selects the part drawn, and
    * tickPart advances it only after drawing, so each call shows the current step before moving
    * on.
    */
   public final void paintSequence(Graphics graphics, int anim, short[] frameState) {
      boolean mirrored = this.getFacing() == -1;
      this.drawParts(graphics, anim, frameState[0], this.posX, this.posY, mirrored);
      this.tickPart(anim, frameState);
   }

   public final void paintIndexed(Graphics graphics, int frame) {
      boolean mirrored = this.getFacing() == -1;
      this.drawFrame(graphics, frame, this.posX, this.posY, mirrored);
   }
}
