/**
 * Simulates and draws one map actor whose behaviour depends on kind. The constructor unpacks frame
 * images from long entries of a ResourceReader and copies animation rows from
 * GameCanvas.levelEntries. On each tick, update builds a candidate posX/posY from prevX/prevY. It
 * follows the jump table, rides standingOn, scans GameCanvas.objects for support, applies gravity
 * and picks animState. applyBounds then commits and clamps the result into prevX/prevY, which draw
 * uses to cull, step the row and draw one cell. The static scratch fields are shared by all
 * instances.
 */
final class Sprite {

    /**
     * Pixel offset of the cell being drawn; draw resets it on each call.
     */
    static int cellOffset = 0;
    /**
     * Shared scratch. update uses dx and dy for path offsets, surface heights and slide x, and
     * draw reuses them for screen coordinates, so nothing in them lasts between calls.
     */
    static int dx;
    static int dy;
    /**
     * Loop counters and a segment index shared by every instance. Nested loops here use different
     * counters; nesting two uses of the same one would break the outer loop.
     */
    static int loopIndex;
    static int innerIndex;
    static int tileIndex;
    static int frameIndex;
    int startX;
    int startY;
    /**
     * Scripted stage, -1 when none. 0 climbs a kind-3 object, 1 crosses it, and 2 follows leaving
     * it, until the next landing. 4 slides down a kind-4 object. 5 and 6 only force animStates 13
     * and 14.
     */
    int jumpState;
    int kind;
    int variant;
    /**
     * Position committed by the last applyBounds; update builds the next candidate in posX/posY.
     */
    int prevX;
    int prevY;
    /**
     * Height at the last tick spent on an object; falls are measured as prevY - lastY.
     */
    int lastY;
    int velX;
    int velY;
    int deltaX;
    int deltaY;
    int posX;
    int posY;
    /**
     * Origin of the running jump path, taken from the committed position when the jump starts.
     */
    int baseX;
    int baseY;
    /**
     * Index into GameCanvas.jumpOffsetX/jumpOffsetY, or -1 when no path runs.
     */
    int pathStep;
    int jumpDirection;
    /**
     * World y used as the top clip edge while jumpState is set.
     */
    int clipTop;
    /**
     * Half the first frame's width, used to test platform ends; kinds 0 and 1 use 0, so only their
     * anchor point is tested.
     */
    int halfWidth;
    boolean active;
    boolean landed;
    int animDelay;
    int animCounter;
    boolean falling;
    boolean onSurface;
    boolean dying;
    boolean lookingUp;
    /**
     * standingOn is the object carrying the sprite, or null while airborne. platform is the spawn
     * object that reset restores.
     */
    MovingSprite standingOn;
    MovingSprite contact;
    MovingSprite platform;
    /**
     * One row per animState: [0] indexes frames, [1] is the tick limit between steps, and [2..]
     * are cell offsets already multiplied by that frame's width.
     */
    int[][] animFrames;
    int[] currentFrame;
    int animState;
    /**
     * Position in the current row; it stays at 2 or above, because entries 0 and 1 hold the frame
     * index and the tick limit.
     */
    int frameNo;
    int frameTick;
    boolean animDone;
    boolean alive;
    AnimatedSprite[] frames;
    AnimatedSprite frame;

    Sprite(int kind, int typeIndex, int startX, int startY,
            MovingSprite platform, int spriteIndex, int spriteCount,
            int animStartIndex, int animCount, ResourceReader reader) {
        this.jumpState = -1;
        this.pathStep = -1;
        this.animDelay = 10;
        this.falling = false;
        this.onSurface = false;
        this.dying = false;
        this.lookingUp = false;
        this.standingOn = null;
        this.platform = null;
        this.animFrames = null;
        this.currentFrame = null;
        this.alive = true;
        this.frames = null;
        this.frame = null;

        this.kind = kind;
        this.variant = typeIndex;
        posX = startX;
        this.startX = startX;
        prevX = posX;
        lastY = startY;
        posY = startY;
        this.startY = startY;
        prevY = posY;
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        this.platform = platform;
        standingOn = platform;
        frames = new AnimatedSprite[spriteCount];

        // Each image comes from one long entry, with ids from spriteIndex to spriteIndex +
        // spriteCount - 1.
        if (spriteCount == 1) {
            frames[0] = GameCanvas.unpackSprite(reader.getLong(spriteIndex));
        } else {
            for (int s = 0; s < spriteCount; s++) {
                frames[s] = GameCanvas.unpackSprite(reader.getLong(spriteIndex + s));
            }
        }

        if (kind == 0) {
            velX = 1;
        }

        frameTick = 0;
        animState = 0;
        animCounter = 0;
        frameNo = 2;
        animFrames = null;
        alive = true;
        halfWidth = frames[0].width >> 1;
        if (kind == 1 || kind == 0) {
            halfWidth = 0;
        }

        // Rows are copied from consecutive level entries starting at animStartIndex. For a row
        // whose frame is 16 px wide, bytes {3, 5, 0, 1, 2} become {3, 5, 0, 16, 32}. frame follows
        // the row being built, so its width scales that row, and it ends on the last row's frame.
        animFrames = new int[animCount][];
        loopIndex = 0;

        while (loopIndex < animCount) {
            ByteHolder lvlMap = GameCanvas.levelEntries[loopIndex + animStartIndex];
            animFrames[loopIndex] = new int[lvlMap.data.length];

            for (innerIndex = 0; innerIndex < animFrames[loopIndex].length; innerIndex++) {
                animFrames[loopIndex][innerIndex] = lvlMap.data[innerIndex];
                if (innerIndex == 0) {
                    frame = frames[animFrames[loopIndex][innerIndex]];
                }
                if (innerIndex > 1) {
                    animFrames[loopIndex][innerIndex] *= frame.width;
                }
            }

            loopIndex++;
        }

        // Starts at a random cell and tick of row 0, so sprites that share a row can be at
        // different points.
        frameNo = 2 + GameCanvas.randomBelow(animFrames[0].length - 2);
        frameTick = GameCanvas.randomBelow(animFrames[0][1]);
        active = true;
        falling = true;
        animDone = false;
        landed = false;
        dying = false;
        jumpState = -1;
        reset();
    }

    /**
     * Restores the spawn state. Kind 1 starts with jumpDirection = moveStep and animState 2.
     */
    final void reset() {
        posX = startX;
        prevX = startX;
        posY = startY;
        lastY = startY;
        prevY = startY;
        standingOn = platform;
        alive = true;
        dying = false;
        falling = true;
        onSurface = false;
        active = true;
        landed = false;
        animState = 0;

        if (kind == 1) {
            jumpDirection = GameCanvas.moveStep;
            animState = 2;
        }
    }

    /**
     * A jump starts only when no path is running, the sprite is not falling and no jumpState
     * sequence is active. It replays the jumpOffsetX/jumpOffsetY table from the current position.
     */
    final void startJump(int direction) {
        if (pathStep != -1 || falling || jumpState != -1) {
            return;
        }

        // The path starts from the committed position. standingOn is cleared so the riding code in
        // update no longer moves the sprite.
        pathStep = 0;

        // 99 keeps the current direction
        if (direction != 99) {
            jumpDirection = direction;
        }

        baseX = prevX;
        baseY = prevY;
        standingOn = null;
    }

    /**
     * Ignored during jumpState sequences. When no path is running it also stores dx as
     * jumpDirection, the direction the next jump takes.
     */
    final void setVelocity(int dx, int dy) {
        if (jumpState != -1) {
            return;
        }

        if (pathStep == -1) {
            velX = dx;
            jumpDirection = dx;
            velY = dy;
        }

        // The values are stored even during a path. There velX only steers the 1 px base drift,
        // because each path step overwrites velX and velY with the real displacement.
        velX = dx;
        velY = dy;
    }

    final void clearVelocity() {
        // Ignored while falling or during a jumpState sequence; during a jump path it zeroes velX,
        // which stops the base drift.
        if (jumpState != -1 || falling) {
            return;
        }

        velY = 0;
        velX = 0;
    }

    /**
     * While falling is set, gravity applies. Landing clears it and sets landed and onSurface.
     */
    final void update() {
        // frame is picked before any movement, so its height and extra below belong to the
        // previous tick's animState.
        frame = frames[animFrames[animState][0]];
        onSurface = false;

        // A dying kind-2 sprite is pinned 38 px above the player's committed point on each tick.
        if (dying && kind == 2) {
            posX = GameCanvas.player.prevX;
            prevX = posX;
            posY = GameCanvas.player.prevY;
            posY -= 38;
            prevY = posY;
        }

        // Kinds 2 and 3 stop moving once landed; returning here also skips applyBounds, so
        // prevX/prevY stay as they are.
        if (kind == 2 || kind == 3) {
            if (landed) {
                return;
            }
        }

        // Each path step adds a table offset to the base point. A negative jumpDirection mirrors
        // the offset and zero keeps it vertical. The base drifts 1 px per step in the direction of
        // velX.
        if (pathStep != -1) {
            dx = GameCanvas.jumpOffsetX[pathStep];
            dy = GameCanvas.jumpOffsetY[pathStep];

            if (jumpDirection < 0) {
                dx = -dx;
            }

            if (jumpDirection == 0) {
                dx = 0;
            }

            if (velX > 0) {
                baseX++;
            }

            if (velX < 0) {
                baseX--;
            }

            // Example: base (100, 200), table offset (3, 5) and jumpDirection -1 give posX 97 and
            // posY 195, since table y counts upward. velX then becomes the real displacement, so
            // the next step's drift follows this step's motion.
            posX = baseX + dx;
            posY = baseY - dy;
            velX = posX - prevX;
            deltaX = velX;
            velY = posY - prevY;
            deltaY = velY;
            pathStep++;

            if (pathStep >= GameCanvas.jumpOffsetX.length) {
                pathStep = -1;
                falling = true;
            }
        }

        if (standingOn != null) {
            if (standingOn.kind == 0) {
                posX = prevX + velX;

                // Kind 0 speeds up by 2 while its speed is under 6 and it is more than 10 px from
                // the edge behind it, so from 1 it goes 3, 5, 7 and holds. A zero velX counts as
                // moving left.
                if (kind == 0) {
                    if (velX > 0) {
                        if (velX < 6
                                && prevX - standingOn.startX > 10) {
                            velX += 2;
                        }
                    } else {
                        if (velX > -6
                                && standingOn.endX - prevX > 10) {
                            velX -= 2;
                        }
                    }
                }

                // Past either end of the span, kind 1 drops off, while kind 0 turns back at speed
                // 1 and is snapped onto the end point it crossed.
                if (posX - halfWidth < standingOn.minX || posX + halfWidth > standingOn.maxX) {
                    if (kind == 1) {
                        falling = true;
                        standingOn = null;
                    } else if (kind == 0) {
                        velX = velX > 0 ? -1 : 1;

                        if (posX - halfWidth < standingOn.startX) {
                            posX = standingOn.startX + halfWidth;
                            posY = standingOn.startY;
                        }

                        if (posX + halfWidth > standingOn.endX) {
                            posX = standingOn.endX - halfWidth;
                            posY = standingOn.endY;
                        }
                    }
                } else {
                    // y follows the line through startX/startY with slope deltaY/deltaX. startX
                    // 100, startY 200, deltaX 50, deltaY -10 and posX 125 give 200 + (25 × -10) /
                    // 50 = 195.
                    posY = standingOn.startY + (((posX - standingOn.startX) * standingOn.deltaY) / standingOn.deltaX);

                    if (kind == 1) {
                        if (GameCanvas.state == 0) {
                            // Marks the 20 px segment under the sprite once: posX - minX = 47
                            // gives segment 2. Each newly marked segment lowers sectionsLeft and
                            // goes to drawFloor through currentObject and drawFilter, which are
                            // set before the call.
                            tileIndex = (posX - standingOn.minX) / 20;

                            if (tileIndex < standingOn.segmentFlags.length
                                    && !standingOn.segmentFlags[tileIndex]) {
                                standingOn.segmentFlags[tileIndex] = true;
                                GameCanvas.sectionsLeft--;
                                GameCanvas.currentObject = standingOn;
                                GameCanvas.drawFilter = tileIndex;
                                GameCanvas.drawFloor();
                            }
                        }

                        // Looks for an object to move onto. The first kind-6, kind-4, kind-12 or
                        // kind-1 match ends the scan. A kind-5 object only cancels this tick's
                        // move and stops horizontal motion, and the scan goes on.
                        loopIndex = 0;

                        while (loopIndex < GameCanvas.objects.length) {
                            contact = GameCanvas.objects[loopIndex];
                            if (contact.kind == 6
                                    && contact.startX - (contact.size >> 1) <= posX
                                    && contact.startX + (contact.size >> 1) >= posX) {
                                if (posY >= contact.posY - 6
                                        && posY <= contact.posY + 6) {
                                    posY = contact.posY - 6;
                                    standingOn = contact;
                                    break;
                                }
                            }

                            if (contact.kind == 4
                                    && (contact.startY - 8) <= posY
                                    && (contact.endY - 20) >= posY) {
                                // dx is the object's x at this height, startX + (posY - startY) ×
                                // slope. Within 8 px the sprite snaps onto it and slides with
                                // jumpState 4.
                                dx = contact.startX + ((posY - contact.startY) * contact.slope);
                                if (dx - 8 <= posX && dx + 8 >= posX) {
                                    velY = GameCanvas.moveStep;
                                    posX = dx;
                                    standingOn = contact;
                                    jumpState = 4;
                                    break;
                                }
                            }

                            // Kind 5 blocks within 30 px across when the sprite's top, posY -
                            // frame.height, lies between the object's minY and posY.
                            if (velX != 0 && contact.kind == 5
                                    && (posY - frame.height) <= contact.posY
                                    && (posY - frame.height) >= contact.minY
                                    && (posX + 30) > contact.startX
                                    && (posX - 30) < contact.startX) {
                                posX = prevX;
                                posY = prevY;
                                velX = 0;
                            }

                            if (velY != 0) {
                                if (contact.kind == 12 && velY < 0) {
                                    if (contact.startX - 6 <= posX
                                            && contact.startX + 6 >= posX
                                            && contact.startY - 4 <= posY
                                            && contact.startY + 4 >= posY) {
                                        // Kind 12 is caught only while moving up, inside a 6 by 4
                                        // px box; the sprite snaps there with animState 14, and
                                        // GameCanvas.state becomes 33.
                                        standingOn = contact;
                                        prevX = contact.startX;
                                        posX = prevX;
                                        prevY = contact.startY;
                                        posY = prevY;
                                        velY = 0;
                                        animState = 14;
                                        animDone = false;
                                        GameCanvas.state = 33;
                                        break;
                                    }
                                } else if (contact.kind == 1) {

                                    // Kind 1 is entered at its lower end maxY when moving up, or
                                    // at its top minY when moving down, within 20 px of that end
                                    // and 16 px of its x.
                                    if (velY < 0 && contact.maxY - 20 <= posY
                                            && contact.maxY + 20 >= posY
                                            || velY > 0
                                            && contact.minY - 20 <= posY
                                            && contact.minY + 20 >= posY) {
                                        if (contact.startX - 16 <= posX
                                                && contact.startX + 16 >= posX) {
                                            posX = contact.startX;
                                            posY = velY < 0 ? contact.maxY : contact.minY;
                                            standingOn = contact;
                                            break;
                                        }
                                    }
                                }
                            }

                            loopIndex++;
                        }

                        // Pushing up while still on a kind-0 object starts a straight vertical
                        // jump.
                        if (standingOn != null && velY < 0
                                && standingOn.kind == 0) {
                            startJump(0);
                        }
                    }
                }
            } else if (standingOn.kind == 1) {
                // Kind 1 carries the sprite both ways while prevY stays inside minY..maxY and x
                // stays within 10 px of startX. animState 4 is up, 5 is down, and 6 is within 24
                // px of the top. Leaving sideways undoes the x move and starts a fall.
                if (prevY < standingOn.minY || prevY > standingOn.maxY) {
                    standingOn = null;
                } else {
                    posY += velY;
                    posX += velX;

                    if (standingOn.startX - 10 <= posX
                            && standingOn.startX + 10 >= posX) {
                        if (velY < 0) {
                            animState = 4;
                        } else if (velY > 0) {
                            animState = 5;
                        }

                        if (standingOn.minY + 24 >= prevY) {
                            animState = 6;
                        }
                    } else {
                        standingOn = null;
                        falling = true;
                        posX = prevX;
                    }
                }
            } else if (standingOn.kind == 2) {
                // Kind 2 holds the sprite within 20 px of its posX; beyond that the sprite drops,
                // and pushing up jumps straight up. Kind 6 below works the same, with half its
                // size as the reach.
                posX += velX;

                if (standingOn.posX - 20 <= posX && standingOn.posX + 20 >= posX) {
                } else {
                    standingOn = null;
                    falling = true;
                }

                if (velY < 0) {
                    startJump(0);
                }
            } else if (standingOn.kind == 6) {
                posX += velX;

                if (standingOn.startX - (standingOn.size >> 1) <= posX
                        && standingOn.startX + (standingOn.size >> 1) >= posX) {
                } else {
                    standingOn = null;
                    falling = true;
                }

                if (velY < 0) {
                    startJump(0);
                }
            } else if (standingOn.kind == 3) {
                posX = prevX + velX;
                posY = prevY + velY;

                // velY is set to -8 after this tick's move, so the climb speed applies from the
                // next tick. Above minY the sprite sits at minY - frame.extra, and jumpState 1
                // moves it 8 px per tick toward endX. Passing endX leaves it at the end point with
                // jumpState 2 and no support.
                if (jumpState == 0) {
                    velY = -8;

                    if (prevY < standingOn.minY) {
                        posY = standingOn.minY - frame.extra;
                        jumpState = 1;
                        velY = 0;
                        velX = standingOn.startX < standingOn.endX ? 8 : -8;
                    }
                }

                if ((jumpState == 1)
                        && ((velX > 0 && prevX > standingOn.endX)
                        || (velX < 0 && prevX < standingOn.endX))) {
                    clipTop = contact.endY;
                    posX = standingOn.endX;
                    posY = standingOn.endY;
                    jumpState = 2;
                    velX = 0;
                    velY = 0;
                    standingOn = null;
                }
            } else if (standingOn.kind == 4) {
                // Kind 4 slides moveStep down per tick and slope × moveStep across, until posY
                // reaches endY.
                velY = GameCanvas.moveStep;
                velX = standingOn.slope * GameCanvas.moveStep;
                posX = prevX + velX;
                posY = prevY + velY;
                loopIndex = 0;

                while (loopIndex < GameCanvas.objects.length) {
                    contact = GameCanvas.objects[loopIndex];

                    if (contact.kind == 0
                            && contact.startX - 1 <= posX
                            && contact.endX + 1 >= posX) {
                        dy = contact.startY + (((prevX - contact.startX) * contact.deltaY) / contact.deltaX);
                        if (dy - prevY >= -8
                                && dy - prevY <= 8) {
                            // Marks kind-0 segments at x - 12, x and x + 12 when that floor is
                            // within 8 px of prevY: posX - minX = 45 tests 33, 45 and 57, which
                            // marks segments 1 and 2.
                            for (innerIndex = -12; innerIndex <= 12; innerIndex += 12) {
                                tileIndex = (posX - contact.minX + innerIndex) / 20;
                                if (tileIndex < contact.segmentFlags.length
                                        && !contact.segmentFlags[tileIndex]) {
                                    contact.segmentFlags[tileIndex] = true;
                                    GameCanvas.sectionsLeft--;
                                    GameCanvas.currentObject = contact;
                                    GameCanvas.drawFilter = tileIndex;
                                    GameCanvas.drawFloor();
                                }
                            }
                        }
                    }

                    loopIndex++;
                }

                if (posY >= standingOn.endY) {
                    standingOn = null;
                    jumpState = -1;
                    falling = true;
                }
            }

            // While the sprite is supported, lastY follows it, so a later fall is measured from
            // here.
            lastY = posY;
        } else {
            // Airborne at or below the map bottom, the sprite counts as on a surface and stops
            // moving across.
            if (prevY + 1 >= GameCanvas.mapHeight) {
                jumpState = -1;
                onSurface = true;
                velX = 0;
            }

            // A fall caps horizontal speed at 2 px per tick in either direction.
            if (falling) {
                if (velX > 0) {
                    velX = 2;
                }

                if (velX < 0) {
                    velX = -2;
                }
            }

            posX = prevX + velX;
        }

        if (standingOn == null) {
            // The landing search runs only above the map bottom, and it stops at the first object
            // that gives support.
            if (prevY + 1 < GameCanvas.mapHeight) {
                loopIndex = 0;

                while (loopIndex < GameCanvas.objects.length && standingOn == null) {
                    contact = GameCanvas.objects[loopIndex];

                    // Kinds 0, 2 and 6 catch only a descending or pathless sprite, so a rising
                    // jump passes through them.
                    if (velY > 0 || pathStep == -1) {

                        // Kind 0 allows 2 px beyond the end it is approached from, and the surface
                        // height at prevX must be within 8 px of prevY. Landing from beyond either
                        // end snaps to that end point.
                        if (contact.kind == 0
                                && ((contact.startX - 2 <= posX && contact.endX >= posX && velX >= 0)
                                || (contact.startX <= posX && contact.endX + 2 >= posX && velX < 0))) {

                            dy = contact.startY + (((prevX - contact.startX) * contact.deltaY) / contact.deltaX);

                            if (dy - prevY >= -8
                                    && dy - prevY <= 8) {
                                standingOn = contact;
                                posY = dy;
                                if (prevX < contact.startX) {
                                    posX = contact.startX;
                                    posY = contact.startY;
                                }
                                if (prevX > contact.endX) {
                                    posX = contact.endX;
                                    posY = contact.endY;
                                }
                                velX = 0;
                                velY = 0;

                                if (kind == 0) {
                                    velX = 1;
                                }

                                falling = false;
                                onSurface = true;
                                landed = true;
                                pathStep = -1;
                                jumpState = -1;
                            }
                        }

                        // Kind 2 catches within 16 px across and 8 px vertically of its posX/posY.
                        if (contact.kind == 2
                                && contact.posX - 16 <= posX
                                && contact.posX + 16 >= posX
                                && contact.posY - 8 <= posY
                                && contact.posY + 8 >= posY) {
                            standingOn = contact;
                            posY = contact.posY;
                            velX = 0;
                            velY = 0;

                            if (kind == 0) {
                                velX = 1;
                            }

                            falling = false;
                            onSurface = true;
                            landed = true;
                            pathStep = -1;
                            jumpState = -1;
                        }

                        // Kind 6 tests the committed position and seats the sprite 6 px above its
                        // posY.
                        if (contact.kind == 6
                                && contact.startX - (contact.size >> 1) <= prevX
                                && contact.startX + (contact.size >> 1) >= prevX
                                && contact.posY - 6 <= prevY
                                && contact.posY + 6 >= prevY) {
                            standingOn = contact;
                            posY = contact.posY - 6;
                            velX = 0;
                            velY = 0;

                            if (kind == 0) {
                                velX = 1;
                            }

                            falling = false;
                            onSurface = true;
                            landed = true;
                            pathStep = -1;
                            jumpState = -1;
                        }
                    }

                    // Kind 3 is grabbed only while moving up, when its startY lies between the
                    // sprite's top, prevY - frame.extra, and its feet. The sprite snaps to startX,
                    // and jumpState 0 begins the climb.
                    if (contact.kind == 3
                            && velY < 0
                            && contact.startX - 8 <= prevX
                            && contact.startX + 8 >= prevX
                            && contact.startY >= prevY - frame.extra
                            && contact.startY <= prevY) {
                        clipTop = contact.startY;
                        standingOn = contact;
                        jumpState = 0;
                        posX = standingOn.startX;
                        velX = 0;
                        pathStep = -1;
                        falling = false;
                    }

                    loopIndex++;
                }

                if (standingOn == null
                        && pathStep == -1
                        && prevY < GameCanvas.mapHeight) {
                    falling = true;
                }
            }
        }

        if (falling) {
            // Gravity is moveStep, plus 2 after a fall of more than 40 px from lastY and 2 more
            // past 120 px; a 50 px fall gives moveStep + 2.
            velY = GameCanvas.moveStep;

            if (prevY - lastY > 40) {
                velY += 2;
            }

            if (prevY - lastY > 120) {
                velY += 2;
            }

            posY = prevY + velY;
        }

        // Applies to every kind except kind 1 outside state 0. velX < 0 picks an even state and
        // velX > 0 an odd one: 0/1 while falling and 2/3 otherwise. With no horizontal speed,
        // states 0, 2 and 8 fall back to 0, and all others to 1.
        if (GameCanvas.state == 0 || kind != 1) {
            // While the sprite moves vertically on an object, the animState set by the riding code
            // is kept.
            if (velY != 0 && standingOn != null) {
            } else if (velX < 0) {
                animState = falling ? 0 : 2;
            } else if (velX > 0) {
                animState = falling ? 1 : 3;
            } else if (animState == 0 || animState == 2 || animState == 8) {
                animState = 0;
            } else {
                animState = 1;
            }

            if (standingOn != null && velY == 0
                    && standingOn.kind == 1) {
                animState = 12;
            }

            // A running path or a kind-4 slide maps leftward motion or state 0 to 8, and rightward
            // motion or state 1 to 9.
            if (pathStep != -1 || jumpState == 4) {
                if (velX < 0 || animState == 0) {
                    animState = 8;
                }

                if (velX > 0 || animState == 1) {
                    animState = 9;
                }
            }

            // Kind 1 dies on touching down after a drop of more than 80 px from lastY, or at the
            // map bottom.
            if (onSurface && kind == 1) {
                if (posY - lastY > 80
                        || posY + 1 >= GameCanvas.mapHeight) {
                    die();
                }
            }

            if (jumpState == 5) {
                animState = 13;
            }

            if (jumpState == 6) {
                animState = 14;
            }
        }

        applyBounds();
    }

    final void die() {
        // Stops the sprite and plays death row 10 after states 0, 2 or 8, and row 11 otherwise,
        // from its first cell. With alive false the row plays once, and then the sprite stops
        // drawing.
        GameCanvas.state = 30;
        velY = 0;
        velX = 0;

        if (animState == 0 || animState == 2 || animState == 8) {
            animState = 10;
        } else {
            animState = 11;
        }

        frameNo = 2;
        animDone = false;
        alive = false;
    }

    final void applyBounds() {
        // The deltas are taken before clamping, so they give the requested move rather than the
        // clamped one.
        deltaX = posX - prevX;
        deltaY = posY - prevY;
        prevX = posX;
        prevY = posY;

        if (prevX < 0) {
            prevX = 0;
            velX = 0;
        }

        if (prevX > GameCanvas.mapWidth) {
            prevX = GameCanvas.mapWidth;
            velX = 0;
        }

        if (prevY < 0) {
            prevY = 0;
            velY = 0;
        }

        // Reaching the map bottom ends a fall.
        if (prevY > GameCanvas.mapHeight) {
            prevY = GameCanvas.mapHeight;
            velY = 0;
            falling = false;
        }
    }

    final void draw() {
        // A dying kind-2 sprite is hidden while the player is in jumpState 0 to 3.
        if (kind == 2 && dying) {
            if (GameCanvas.player.jumpState >= 0
                    && GameCanvas.player.jumpState < 4) {
                return;
            }
        }

        frame = frames[animFrames[animState][0]];

        if (frame != null && active) {
            // The anchor is the frame's bottom centre. A frame that is fully off screen is skipped
            // without advancing its animation.
            dx = prevX - GameCanvas.cameraX - (frame.width >> 1);
            dy = prevY - GameCanvas.cameraY - frame.height;

            if (dx <= -frame.width || dy <= -frame.height
                    || dx >= GameCanvas.screenWidth
                    || dy >= GameCanvas.screenHeight) {
                return;
            }

            cellOffset = 0;

            try {
                if (animFrames != null) {
                    currentFrame = animFrames[animState];

                    if (currentFrame != null) {
                        // A change of row can leave frameNo past the new row's end; it then
                        // restarts at 2.
                        if (frameNo >= currentFrame.length) {
                            frameNo = 2;
                        }

                        cellOffset = currentFrame[frameNo];
                        frameIndex = currentFrame[1];

                        // Kinds 0 and 11 step one tick sooner when moving faster than 1 px.
                        if ((kind == 0 || kind == 11)
                                && (velX > 1 || velX < -1)) {
                            frameIndex = currentFrame[1] - 1;
                        }

                        // A step happens once frameTick exceeds the limit. Since frameTick
                        // restarts at 0 and is raised on the same call, a limit of 3 steps on
                        // every 4th draw.
                        if (frameTick > frameIndex) {
                            if (kind != 11 || variant <= 0) {
                                // Kind 11 variant 0 plays forward to cell 4 and holds there while
                                // lookingUp. Otherwise it plays on, wrapping to cell 2, and holds
                                // at 2.
                                if (kind == 11 && variant == 0) {
                                    if (lookingUp) {
                                        if (frameNo != 4) {
                                            frameNo++;
                                            if (currentFrame.length <= frameNo) {
                                                frameNo = 4;
                                            }
                                        } else {
                                            frameNo = 4;
                                        }
                                    } else {
                                        if (frameNo != 2) {
                                            frameNo++;
                                            if (currentFrame.length <= frameNo) {
                                                frameNo = 2;
                                            }
                                        } else {
                                            frameNo = 2;
                                        }
                                    }
                                } else {
                                    frameNo++;
                                }
                            } else if (frameNo == 2) {
                                // Kind 11 with a variant above 0 waits on cell 2 for animDelay +
                                // randomBelow(animDelay) steps before playing the rest.
                                if (animCounter > 0) {
                                    animCounter--;
                                } else {
                                    animCounter = animDelay + GameCanvas.randomBelow(animDelay);
                                    frameNo++;
                                }
                            } else {
                                frameNo++;
                            }

                            // At the row's end a living sprite loops to cell 2, and a dead one is
                            // deactivated and no longer drawn; animDone is set in both cases.
                            if (currentFrame.length <= frameNo) {
                                if (alive) {
                                    frameNo = 2;
                                } else {
                                    active = false;
                                }

                                animDone = true;
                            }

                            frameTick = 0;
                        }

                        frameTick++;
                    }
                }
            } catch (Exception exception) {
            }

            // An exception while stepping is swallowed, and drawing goes on with cellOffset as far
            // as it was set.
            boolean visible;

            if (jumpState == -1) {
                visible = GameCanvas.clipTo(dx, dy, frame.width, frame.height, true);
            } else {
                // During a jumpState sequence the clip top is pushed down to clipTop, hiding
                // whatever lies above that height.
                visible = GameCanvas.clipTo(dx, dy > clipTop - GameCanvas.cameraY ? dy : clipTop - GameCanvas.cameraY, frame.width, frame.height, true);
            }

            if (visible) {
                // cellOffset shifts the image left by whole cells so the clip shows one cell.
                GameCanvas.drawImage(frame.spriteId, dx - cellOffset, dy);
            }
        }
    }
}
