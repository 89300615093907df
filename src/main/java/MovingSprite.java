/**
 * Models an object that runs between two end points, with its behaviour picked by the integer
 * kind. computeSegments must run before update, because it orders the end points and sets the
 * bounding box, deltas, slope and velocity that update reads. Each update call moves kinds 2, 6
 * and 5 by one step. A kind 2 or 6 object carries a player whose standingOn field points at it,
 * and a kind 5 object can kill the player.
 */
final class MovingSprite {

    int kind;
    int speed;
    int deltaX;
    int deltaY;
    int slope;
    int pauseTimer;
    int offset;
    int posX;
    int posY;
    int lastX;
    int lastY;
    int velocity;
    int size;
    int bounceOffset;
    int targetX;
    int targetY;
    MovingSprite next;
    int spin = 0;
    /**
     * One flag per 20-unit stretch of the path; only kind 0 allocates it.
     */
    boolean[] segmentFlags = null;

    int startX;
    int startY;
    int endX;
    int endY;
    int minX;
    int maxX;
    int minY;
    int maxY;

    MovingSprite(int kind, int speed, int startX, int startY, int endX, int endY){
        this.kind = kind;
        this.speed = speed;
        this.startX = startX;
        this.endX = endX;
        this.startY = startY;
        this.endY = endY;
    }

    final int computeSegments() {
        int segments = 0;
        // The box is taken before the swap, so it covers the original points either way.
        this.minX = this.startX < this.endX ? this.startX : this.endX;
        this.maxX = this.startX > this.endX ? this.startX : this.endX;
        this.minY = this.startY < this.endY ? this.startY : this.endY;
        this.maxY = this.startY > this.endY ? this.startY : this.endY;
        // Swap end points so the path runs left-to-right, or top-to-bottom for vertical kinds
        if (this.kind != 3 && this.kind != 4 && this.startX > this.endX
                || (this.kind == 4 || this.kind == 6) && this.startY > this.endY) {
            int n = this.startX;
            this.startX = this.endX;
            this.endX = n;
            n = this.startY;
            this.startY = this.endY;
            this.endY = n;
        }
        // Runs after the swap, so posY starts at the lower or rightmost end point.
        this.posY = this.endY;
        this.velocity = 4;
        this.deltaX = this.endX - this.startX;
        this.deltaY = this.endY - this.startY;
        this.slope = 0;
        if (this.kind == 6) {
            this.velocity = 4;
        }
        if (this.kind == 0) {
            this.spin = 6 * this.speed;
            // Slope is deltaY per 20 units of x. When abs(deltaY*200/deltaX) % 20 is 10 or more,
            // it moves one step away from zero. For example, deltaX 60 and deltaY 29 give 580/60 =
            // 9, then 5800/60 = 96 and 96 % 20 = 16, so the slope becomes 10.
            this.slope = this.deltaY * 20 / this.deltaX;
            if (GameCanvas.abs(this.deltaY * 200 / this.deltaX) % 20 >= 10) {
                this.slope += this.deltaX * this.deltaY >= 0 ? 1 : -1;
            }
            if (this.slope == 4) {
                ++this.spin;
            }
            if (this.slope == -4) {
                this.spin += 2;
            }
            this.offset = this.slope < 0 ? this.slope + 2 : 0;
            // Rounds deltaX up to whole 20-unit segments; e.g. deltaX 50 gives 2 with remainder
            // 10, so 3. The swap makes deltaX non-negative here.
            int count = (this.endX - this.startX) / 20;
            if ((this.endX - this.startX) % 20 > 0) {
                ++count;
            }
            this.segmentFlags = new boolean[count];
            for (int i = 0; i < count; ++i) {
                this.segmentFlags[i] = false;
            }
            segments = count;
        }
        if (this.kind == 2) {
            if (this.deltaX != 0) {
                // When deltaX is zero the path is vertical, so the slope stays 0 and update moves
                // posY instead.
                this.slope = this.deltaY * 20 / this.deltaX;
                if (GameCanvas.abs(this.deltaY * 200 / this.deltaX) % 20 >= 10) {
                    this.slope += this.deltaX * this.deltaY >= 0 ? 1 : -1;
                }
            }
            this.lastX = this.posX = this.startX;
            this.lastY = this.posY = this.startY;
            this.velocity = 4;
        }
        if (this.kind == 4) {
            this.spin = 0;
            this.slope = 0;
            // Kind 4 only records the horizontal direction: 1 for right, -1 for left, 0 for none.
            if (this.deltaX > 0) {
                this.slope = 1;
                this.spin = 1;
            }
            if (this.deltaX < 0) {
                this.slope = -1;
                this.spin = 2;
            }
        }
        return segments;
    }

    final void update() {
        if (this.kind == 2) {
            if (this.pauseTimer > 0) {
                --this.pauseTimer;
            } else {
                if (this.deltaX != 0) {
                    this.posX += this.velocity;
                    // posY is recomputed from the line through the start point rather than
                    // stepped, so it stays on the path.
                    this.posY = this.startY + (this.posX - this.startX) * this.slope / 20;
                    // The bounds check runs after the move, so the object can be one step past the
                    // box when it turns. It then waits 30 calls before moving back.
                    if (this.posX < this.minX || this.posX > this.maxX) {
                        this.velocity = -this.velocity;
                        this.pauseTimer = 30;
                    }
                } else {
                    this.posY += this.velocity;
                    if (this.posY < this.minY || this.posY > this.maxY) {
                        this.velocity = -this.velocity;
                        this.pauseTimer = 30;
                    }
                }
                if (GameCanvas.player.standingOn == this) {
                    // The player is shifted by how far the platform moved this step, measured from
                    // the player's previous position.
                    GameCanvas.player.posX = GameCanvas.player.prevX + this.posX - this.lastX;
                    GameCanvas.player.posY = GameCanvas.player.prevY + this.posY - this.lastY;
                }
                this.lastX = this.posX;
                this.lastY = this.posY;
            }
        }
        if (this.kind == 6) {
            if (this.pauseTimer > 0) {
                --this.pauseTimer;
            } else {
                this.posY += this.velocity;
                // The top turning point is raised by bounceOffset plus 8 above minY.
                if (this.posY - this.bounceOffset - 8 <= this.minY || this.posY > this.maxY) {
                    this.velocity = -this.velocity;
                    this.pauseTimer = 30;
                }
                if (GameCanvas.player.standingOn == this) {
                    GameCanvas.player.posY = GameCanvas.player.prevY + this.posY - this.lastY;
                }
                this.lastY = this.posY;
            }
        }
        if (this.kind == 5) {
            this.posY += this.velocity;
            // The object moves down at 10 once it is within 20 of minY, and back up at 4 from
            // maxY, so it drops fast and rises slowly.
            if (this.minY + 20 > this.posY) {
                this.velocity = 10;
            }
            if (this.posY >= this.maxY) {
                this.velocity = -4;
            }
            this.targetX = GameCanvas.player.prevX;
            this.targetY = GameCanvas.player.prevY;
            // The player dies only while the object moves down and is within half its size plus 8
            // of startX horizontally. The player's y must also be from posY to just under 30 below
            // it, and the game state must be 0.
            if (this.velocity > 0 && this.startX - (this.size >> 1) - 8 <= this.targetX && this.startX + (this.size >> 1) + 8 >= this.targetX && this.targetY >= this.posY && this.targetY - 30 < this.posY && GameCanvas.state == 0) {
                GameCanvas.player.die();
            }
        }
    }
}
