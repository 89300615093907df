/**
 * Moves a point by (dx, dy) on each update from the third call on; the constructor gives it a step
 * of 6 px upward.
 */
final class Drifter {

    int x;
    int y;
    int dx;
    int dy;
    int points;
    int frame;

    Drifter(int x, int y, int points) {
        this.x = x;
        this.y = y;
        this.points = points;
        dx = 0;
        dy = -6;
        frame = 0;
    }

    final void update() {
        if (frame > 1) {
            x += dx;
            y += dy;
        }
        frame++;
    }
}
