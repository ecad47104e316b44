package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PositionedSprite extends AnimationPlayer {
   private int posX;
   private int posY;

   public PositionedSprite(TileMap store) {
      super(store);
   }

   public PositionedSprite(TileMap store, int x, int y, int anim) {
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
      boolean noPriority = this.getPriority() == -1;
      this.drawWithOffsets(graphics, this.getAnimIndex(), this.getFrameIndex(), this.posX, this.posY, noPriority, null);
   }

   public final void paintSequence(Graphics graphics, int index, short[] parts) {
      boolean noPriority = this.getPriority() == -1;
      this.drawParts(graphics, index, parts[0], this.posX, this.posY, noPriority);
      this.tickPart(index, parts);
   }

   public final void paintIndexed(Graphics graphics, int index) {
      boolean noPriority = this.getPriority() == -1;
      this.drawMirrored(graphics, index, this.posX, this.posY, noPriority);
   }
}
