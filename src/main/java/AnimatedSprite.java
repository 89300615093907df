/**
 * Stores one sprite image id with its anchor offsets and size, and draws it through GameCanvas
 * clipping, either whole or cut to a given rectangle. The frame counter and its delay are static,
 * so every instance shares one animation clock, and each new instance resets it to zero. The clip
 * fields are also static and are overwritten on every drawClipped call.
 */
public final class AnimatedSprite {

    int offsetX;
    int offsetY;
    int cycleLength;
    int extra;
    int width;
    int height;
    int spriteId;
    static int clipX;
    static int clipY;
    static int clipRight;
    static int clipBottom;
    static int frameOffset;
    static int frameDelay;

    public AnimatedSprite(int spriteId, int offsetX, int offsetY, int cycleLength, int extra, int width, int height) {
        this.spriteId = spriteId;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.cycleLength = cycleLength;
        this.extra = extra;
        this.width = width;
        this.height = height;
        AnimatedSprite.frameOffset = 0;
        AnimatedSprite.frameDelay = 0;
    }

    /**
     * Moves the shared offset on by one frame width every fifth call, wrapping at cycleLength;
     * e.g. width 16, cycleLength 48 gives 16, 32, then 0.
     */
    final int advanceFrame() {
        if (frameDelay <= 0) {
            frameDelay = 4;
            frameOffset += this.width;
        } else {
            --frameDelay;
        }
        if (frameOffset >= this.cycleLength) {
            frameOffset = 0;
        }
        return frameOffset;
    }

    final void draw(int x, int y) {
        if (GameCanvas.clipTo(x, y, this.width, this.height, true)) {
            GameCanvas.drawImage(this.spriteId, x - this.offsetX, y - this.offsetY);
        }
    }

    final void drawClipped(int x, int y, int rectX, int rectY, int rectW, int rectH) {
        // Intersects the sprite box with the rectangle; e.g. x 10, width 20 against rect 0..25
        // gives clipX 10, clipRight 25, a clip width of 15.
        clipX = x > rectX ? x : rectX;
        clipY = y > rectY ? y : rectY;
        clipRight = x + this.width < rectX + rectW ? x + this.width : rectX + rectW;
        clipBottom = y + this.height < rectY + rectH ? y + this.height : rectY + rectH;
        if (GameCanvas.clipTo(clipX, clipY, clipRight - clipX, clipBottom - clipY, true)) {
            GameCanvas.drawImage(this.spriteId, x - this.offsetX, y - this.offsetY);
        }
    }
}
