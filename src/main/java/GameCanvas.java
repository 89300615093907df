/*
 * Runs a tile-and-sprite game on a full-screen MIDP Canvas. A single game thread (run) ticks about
 * every 50 ms and dispatches on the integer state to one of several phases: splash screens, the
 * level intro, play, death and level-end sequences, list menus and name entry. After each tick it
 * repaints, and paint draws whatever that state needs. loadLevel reads the level from the resource
 * "/d" in two passes, pre-renders the static scenery into a map-sized offscreen image, and paint
 * then draws moving objects, actors, the player, score numbers and the HUD over it. Images are
 * requested with loadImage and read in bulk by loadAllImages, either from packed group files or by
 * name, while scores and settings live in an RMS record store. Almost all working state is held in
 * static fields shared between methods, such as currentObject, chainHead, drawX, drawY and
 * loopIndex, so a helper expects its caller to have set them and may overwrite them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

    /**
     * Implements RecordFilter and RecordComparator only so that enumerateRecords can pass this
     * object to the record store. matches accepts every record and compare reports every pair as
     * equal, so records come back in the store's own order.
     */
    public final class GameCanvas extends Canvas implements Runnable, RecordFilter, RecordComparator
    {

        /**
         * Updates only the two screen-size fields. The layout that depends on them, such as
         * maxCameraX, halfScreenW, hudWidth, the offscreen image and list paddings, is recomputed
         * only on the next loadLevel or showList.
         */
        protected final void sizeChanged(int width, int height)
        {
            screenWidth = width;
            screenHeight = height;
        }

        /**
         * Any exception inside the try is swallowed, so a missing resource leaves later fields
         * null while the thread still starts. The image tables must exist before loadLevel runs,
         * because loadImage indexes images and imageStates, and strings must be read before
         * levelNames is filled from them.
         */
        public GameCanvas(Miner miner)
        {
            midlet = miner;
            repaintNeeded = false;
            // The canvas is made current before full-screen mode is set, and getWidth and
            // getHeight are read only further down, after that switch.
            Display.getDisplay(miner).setCurrent(this);
            // Besides opening the store, openRecords writes the default score table on first run
            // and reads soundOn and musicOn from their setting records.
            openRecords();
            setFullScreenMode(true);
            cheatMode = false;
            try
            {
                // Each of the 62 image slots has a state: -1 means no load is pending and 0 means
                // loadImage has requested it and loadNextImage has not yet read it.
                images = new Image[62];
                imageStates = new int[62];
                loopIndex = 61;
                while(loopIndex >= 0)
                {
                    images[loopIndex] = null;
                    imageStates[loopIndex] = -1;
                    loopIndex--;
                }
                // Section 2 of the level resource gives imageInfo, one int per image slot. A value
                // of 0 means the image is loaded by name from strings[index]. A positive value
                // holds a group file number in bits 8 to 15 and an entry index within that file in
                // bits 0 to 7, as loadNextImage decodes them.
                ResourceReader reader = ResourceReader.loadSection(levelFile, 2);
                imageInfo = reader.getInts(0);
                reader.clearData();
                // Section 1 gives three int tables: fontTable0, fontTable1 and the per-glyph
                // widths. Each is doubled below, matching the doubled coordinates used for all
                // level data.
                ResourceReader fontReader = ResourceReader.loadSection(levelFile, 1);
                fontTable0 = fontReader.getInts(0);
                fontTable1 = fontReader.getInts(1);
                imageWidths = fontReader.getInts(2);
                fontReader.clearData();
                // The loop is bounded by fontTable0.length, so fontTable1 must be at least that
                // long.
                for(int i = 0; i < fontTable0.length; i++)
                {
                    fontTable0[i] *= 2;
                    fontTable1[i] *= 2;
                }
                imageOffsetX = new int[imageWidths.length];
                imageOffsetY = new int[imageWidths.length];
                drawX = 0;
                drawY = 0;
                // glyphs are laid out in rows of 160 pixels, 16 pixels high
                for(int i = 0; i < imageWidths.length; i++)
                {
                    // Each glyph's offset is the pen position before its width is added. With
                    // doubled widths 20 and 24, glyph 0 sits at (0, 0) and glyph 1 at (20, 0). The
                    // row wraps only after a glyph reaches 160, so the glyph that crosses the edge
                    // stays in the old row.
                    imageWidths[i] *= 2;
                    imageOffsetX[i] = drawX;
                    imageOffsetY[i] = drawY;
                    drawX += imageWidths[i];
                    if(drawX >= 160)
                    {
                        drawX = 0;
                        drawY += 16;
                    }
                }
                // drawText copies text into this 32-character buffer, so longer strings are cut to
                // 32 characters when drawn.
                charBuffer = new char[32];
                // The sizes fix how many sprite groups each table holds: spriteSetA has 6 sprites
                // per group (20 groups), wall, switch, pipe, bridge and ladder tables have 2 per
                // group, doorSprites 1 per group, and sideSprites and lampSprites hold a single
                // group of 6 and 7.
                spriteSetA = new AnimatedSprite[120];
                wallSprites = new AnimatedSprite[12];
                doorSprites = new AnimatedSprite[6];
                switchSprites = new AnimatedSprite[6];
                sideSprites = new AnimatedSprite[6];
                lampSprites = new AnimatedSprite[7];
                pipeSprites = new AnimatedSprite[6];
                bridgeSprites = new AnimatedSprite[4];
                ladderSprites = new AnimatedSprite[4];
                for(int i = 0; i < spriteSetA.length; i++)
                    spriteSetA[i] = null;
                for(int i = 0; i < wallSprites.length; i++)
                    wallSprites[i] = null;
                for(int i = 0; i < doorSprites.length; i++)
                    doorSprites[i] = null;
                for(int i = 0; i < switchSprites.length; i++)
                    switchSprites[i] = null;
                for(int i = 0; i < sideSprites.length; i++)
                    sideSprites[i] = null;
                for(int i = 0; i < lampSprites.length; i++)
                    lampSprites[i] = null;
                for(int i = 0; i < pipeSprites.length; i++)
                    pipeSprites[i] = null;
                for(int i = 0; i < bridgeSprites.length; i++)
                    bridgeSprites[i] = null;
                for(int i = 0; i < ladderSprites.length; i++)
                    ladderSprites[i] = null;
                inputChars = new char[3];
                // levelNames is filled from strings[5] to strings[36], one name per level index 0
                // to 31.
                levelNames = new String[32];
                strings = new String[78];
                loadStrings();
                for(int i = levelNames.length - 1; i >= 0; i--)
                    levelNames[i] = strings[5 + i];
                effects = new Vector();
                // State 100 is the first splash screen, so the loadLevel call below only loads
                // splash image 0 instead of building a level.
                state = 100;
            }
            catch(Exception exception) { }
            // The thread starts before the level data is ready, but run does no work until ready
            // becomes true at the end of the constructor.
            startThread();
            levelIndex = 0;
            // mapWidth and mapHeight take the screen size until a level is loaded, so code that
            // clamps to the map has sane bounds on the splash screens.
            mapWidth = screenWidth = getWidth();
            mapHeight = screenHeight = getHeight();
            random = new Random(System.currentTimeMillis());
            loadLevel();
            ready = true;
        }

        /**
         * Tries to open the existing store first. Only when that fails is it created and seeded
         * with nine type-0 score records, each with value 0, a score and a three-letter name. The
         * settings are read on both paths.
         */
        final void openRecords()
        {
            try
            {
                recordStore = RecordStore.openRecordStore(recordStoreName, false);
            }
            catch(Exception exception)
            {
                try
                {
                    recordStore = RecordStore.openRecordStore(recordStoreName, true);
                    // default high score table
                    recordData = "ABC";
                    // The id 32000 makes writeRecord append rather than overwrite. The score comes
                    // from the value argument and the name from recordData, which is set just
                    // before each call.
                    writeRecord(32000, 0, 1100);
                    recordData = "D F";
                    writeRecord(32000, 0, 1200);
                    recordData = "GHI";
                    writeRecord(32000, 0, 1300);
                    recordData = "JKL";
                    writeRecord(32000, 0, 1400);
                    recordData = "MNO";
                    writeRecord(32000, 0, 1500);
                    recordData = "PQR";
                    writeRecord(32000, 0, 1600);
                    recordData = "S U";
                    writeRecord(32000, 0, 1700);
                    recordData = "VWX";
                    writeRecord(32000, 0, 1800);
                    recordData = "YZB";
                    writeRecord(32000, 0, 2000);
                }
                catch(Exception exception1) { }
            }
            // findSetting returns 0 when no setting record exists, so on a fresh store both
            // soundOn and musicOn become 0, replacing the field initialisers.
            soundOn = findSetting(soundSetting);
            musicOn = findSetting(musicSetting);
        }

        final void closeRecords()
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Exception exception) { }
        }

        /**
         * Reads strings.length UTF strings in order from the resource "/l". If the stream is
         * short, the remaining entries stay null. If the resource is missing, in stays null, and
         * the close below throws an exception that is caught.
         */
        static final void loadStrings()
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream(midlet.getClass().getResourceAsStream("/l"));
                for(int i = 0; i < strings.length; i++)
                    strings[i] = in.readUTF();
            }
            catch(Exception exception) { }
            try
            {
                in.close();
            }
            catch(Exception exception) { }
        }

        /**
         * Used for the random pixels and goalActor placement in state 15. For example,
         * randomBelow(176) yields a value from 0 to 175.
         */
        static final int randomBelow(int bound)
        {
            // Clearing the sign bit gives a result from 0 to bound - 1. bound must be positive.
            return (random.nextInt() & 0x7fffffff) % bound;
        }

        /**
         * Drops every reference to level data so that the System.gc call at the end can reclaim it
         * before the next load. It ends by setting state to 0, so callers set the state they want
         * after calling it, as handleSelect and state 20 in run do.
         */
        final void unloadAssets()
        {
            screenReady = false;
            graphics = null;
            offscreenGraphics = null;
            offscreenImage = null;
            lines = null;
            checkedFlags = null;
            for(loopIndex = 0; loopIndex < spriteSetA.length; loopIndex++)
                spriteSetA[loopIndex] = null;
            for(loopIndex = 0; loopIndex < wallSprites.length; loopIndex++)
                wallSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < doorSprites.length; loopIndex++)
                doorSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < switchSprites.length; loopIndex++)
                switchSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < sideSprites.length; loopIndex++)
                sideSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < lampSprites.length; loopIndex++)
                lampSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < pipeSprites.length; loopIndex++)
                pipeSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < bridgeSprites.length; loopIndex++)
                bridgeSprites[loopIndex] = null;
            for(loopIndex = 0; loopIndex < ladderSprites.length; loopIndex++)
                ladderSprites[loopIndex] = null;
            currentSprite = null;
            hudBar = null;
            hudMid = null;
            hudEnd = null;
            titleSprite = null;
            subtitleSprite = null;
            hudIcon = null;
            // the font (2) and the menu cursor (3) stay loaded
            for(loopIndex = images.length - 1; loopIndex >= 0; loopIndex--)
                if(loopIndex != 3 && loopIndex != 2)
                    clearImage(loopIndex);
            // Sets actors, player, objects and similar fields to null. Any code that runs before
            // the next loadLevel and touches them, such as updateGame or paint in play states,
            // would fail, which is why callers switch state right after this.
            bonusActor = null;
            objects = null;
            actors = null;
            actorTemp = null;
            player = null;
            goalActor = null;
            currentObject = null;
            chainHead = null;
            effect = null;
            row = null;
            text = null;
            tempText = null;
            levelStream = null;
            levelEntries = null;
            state = 0;
            System.gc();
        }

        /**
         * Starts a list screen (state 70) with the given title. cursorList chooses a cursor list
         * over a scrolled text page, and withChecks adds on/off flags. Entries are added afterwards
         * with addWrappedLine or addLines.
         */
        final void showList(String title, boolean cursorList, boolean withChecks)
        {
            message = null;
            state = 70;
            scrollOffset = 0;
            selectedIndex = 0;
            // The title starts 32 pixels down. The bottom padding grows with the screen: 0 below
            // 128 pixels, 12 from 128, and 24 from 140 upwards.
            topPadding = 32;
            bottomPadding = 0;
            if(screenHeight >= 128)
                bottomPadding = 12;
            if(screenHeight >= 140)
                bottomPadding = 24;
            // The title wraps 8 pixels inside the screen width. maxLineWidth ends as the width of
            // its widest line, measured with measureText.
            wrappedLines = wrapText(title, screenWidth - 8);
            maxLineWidth = 0;
            lineCount = wrappedLines.size();
            for(loopIndex = 0; loopIndex < lineCount; loopIndex++)
            {
                line = (String)wrappedLines.elementAt(loopIndex);
                tmpY = measureText(line);
                if(tmpY > maxLineWidth)
                    maxLineWidth = tmpY;
            }

            // maxWidth is reset here and raised by wrapText for every entry added afterwards.
            // paint centres the entries on it.
            maxWidth = 0;
            // The number of 24-pixel rows between the paddings, less the title rows plus one. On a
            // 208-pixel screen the bottom padding is 24, so (208 - 32 - 24) / 24 = 6, and a
            // one-line title leaves 6 - 1 + 1 = 6 rows.
            visibleLines = (screenHeight - topPadding - bottomPadding) / 24 - lineCount + 1;
            vertical = cursorList;
            hasChecks = withChecks;
            // lines holds one Vector per entry, and each of those holds that entry's wrapped rows.
            // The per-entry grouping lets updateMenu scroll a whole multi-row entry into view.
            lines = new Vector();
            if(withChecks)
                checkedFlags = new Vector();
            // Column widths are cleared for each new list. With measuring set, decodeChar records
            // the widest text before each tab while wrapText measures the entries, and drawTextRun
            // later jumps to those widths.
            for(columnIndex = 0; columnIndex < columnWidths.length; columnIndex++)
                columnWidths[columnIndex] = 0;

            columnIndex = 0;
            measuring = true;
            offsetX = 0;
            loadImage(3);
            loadImage(2);
            loadAllImages();
            screenReady = true;
        }

        /**
         * Starts the three-letter entry screen with the given prompt. All three letters start as
         * 'a', and scrollOffset is the letter being set.
         */
        final void showNameEntry(String prompt)
        {
            // paint draws this prompt in state 80. cursorX and cursorY pick a cell of the 7 by 4
            // letter grid drawn from alphabet.
            line = prompt;
            inputChars[0] = 'a';
            inputChars[1] = 'a';
            inputChars[2] = 'a';
            cursorX = 0;
            cursorY = 0;
            scrollOffset = 0;
            state = 80;
            loadImage(2);
            loadAllImages();
            screenReady = true;
        }

        /**
         * The flag of the given entry in a check list.
         */
        final boolean isChecked(int entry)
        {
            return ((Boolean)checkedFlags.elementAt(entry)).booleanValue();
        }

        // the seven sprite parameters are packed one per byte
        static final AnimatedSprite unpackSprite(long packed)
        {
            // For example, a low byte of 5 and a second byte of 16 give imageId 5 and originX 16.
            // The top byte (bits 56 to 63) is ignored. The image is only requested here, and is
            // read later by loadAllImages.
            int imageId = (int)(packed & 255L);
            int originX = (int)(packed >> 8 & 255L);
            int originY = (int)(packed >> 16 & 255L);
            int cycleLength = (int)(packed >> 24 & 255L);
            int extra = (int)(packed >> 32 & 255L);
            int width = (int)(packed >> 40 & 255L);
            int height = (int)(packed >> 48 & 255L);
            loadImage(imageId);
            return new AnimatedSprite(imageId, originX, originY, cycleLength, extra, width, height);
        }

        /**
         * What it does depends on state. States 100, 102 and 99 load one splash image into
         * titleSprite, 98 loads only the font, and 101 only sets a timer. Any other state builds
         * the level at levelIndex. The shared tail then resets input, HUD and clip values and
         * marks the screen ready.
         */
        final void loadLevel()
        {
            screenReady = false;
            isHeld = false;
            message = null;
            try
            {
                if(state == 100)
                {
                    // In states 100, 102 and 99, run subtracts 50 from timer per tick, so 2000
                    // lasts 40 ticks. In state 98 it subtracts 1, so 5 lasts 5 ticks, and state
                    // 101's 50 lasts 50 ticks.
                    timer = 2000;
                    loadImage(0);
                    loadAllImages();
                    if(images[0] != null)
                    {
                        offsetX = images[0].getWidth();
                        offsetY = images[0].getHeight();
                        titleSprite = new AnimatedSprite(0, 0, 0, offsetX, offsetY, offsetX, offsetY);
                    }
                } else
                if(state == 102)
                {
                    timer = 2000;
                    loadImage(4);
                    loadAllImages();
                    if(images[4] != null)
                    {
                        offsetX = images[4].getWidth();
                        offsetY = images[4].getHeight();
                        titleSprite = new AnimatedSprite(4, 0, 0, offsetX, offsetY, offsetX, offsetY);
                    }
                } else
                if(state == 99)
                {
                    timer = 2000;
                    loadImage(1);
                    loadImage(2);
                    loadAllImages();
                    if(images[1] != null)
                    {
                        offsetX = images[1].getWidth();
                        offsetY = images[1].getHeight();
                        titleSprite = new AnimatedSprite(1, 0, 0, offsetX, offsetY, offsetX, offsetY);
                    }
                } else
                if(state == 98)
                {
                    timer = 5;
                    loadImage(2);
                    loadAllImages();
                } else
                if(state == 101)
                    timer = 50;
                else
                {
                    // unloadAssets sets state to 0, so from here on the level build runs as state
                    // 0 and the block after the build pre-renders the scenery.
                    unloadAssets();
                    // Section 0 of "/c" supplies the packed sprite longs read with getLong by
                    // index, and, from index 87 on, the 81 byte arrays kept in levelEntries.
                    ResourceReader reader = ResourceReader.loadSection(levelFile, 0);
                    // A null nextLevelName marks the last level: state 2 in run then goes to the
                    // ending scroll (14) instead of the next-level scroll (20).
                    if(levelIndex >= 31)
                        nextLevelName = null;
                    else
                        nextLevelName = strings[5 + levelIndex + 1];
                    sectionCount = 0;
                    player = null;
                    floorCount = 0;
                    levelEntries = new ByteHolder[81];
                    for(loopIndex = 0; loopIndex < levelEntries.length; loopIndex++)
                        levelEntries[loopIndex] = new ByteHolder(reader.getBytes(87 + loopIndex));

                    chainHead = null;
                    // the level is read twice: the first pass counts the entries, the second builds them
                    try
                    {
                        actorCount = 0;
                        objectCount = 0;
                        passIndex = 0;
                        while(passIndex < 2)
                        {
                            // The file is reopened on each pass. It is a run of chunks, each
                            // prefixed by its length as a short, so skipping levelIndex chunks
                            // lands on this level's chunk.
                            levelStream = new DataInputStream(midlet.getClass().getResourceAsStream("/d"));
                            for(objIndex = 0; objIndex < levelIndex; objIndex++)
                            {
                                chunkLength = levelStream.readShort();
                                levelStream.skipBytes(chunkLength);
                            }
                            // After 8 bytes are taken off the chunk length, objIndex counts the
                            // bytes used by each entry, including its two header bytes, and the
                            // entry loop stops when it reaches chunkLength.
                            chunkLength = levelStream.readShort() - 4;
                            chunkLength -= 4;
                            // Map sides are capped at 220 file units before being doubled to
                            // pixels, so a 300 by 100 map becomes 440 by 200.
                            mapWidth = levelStream.readShort();
                            mapHeight = levelStream.readShort();
                            if(mapWidth > 220)
                                mapWidth = 220;
                            if(mapHeight > 220)
                                mapHeight = 220;
                            mapWidth *= 2;
                            mapHeight *= 2;
                            clipWidth = mapWidth;
                            clipHeight = mapHeight;
                            offsetY = 0;
                            offsetX = 0;
                            // A map narrower than the screen is centred. A 200-pixel map on a
                            // 240-pixel screen gets offsetX 20 and mapWidth 240, and offsetX is
                            // added to every x read below.
                            if(mapWidth < screenWidth)
                            {
                                offsetX = screenWidth - mapWidth >> 1;
                                mapWidth = screenWidth;
                            }
                            if(mapHeight < screenHeight)
                            {
                                offsetY = screenHeight - mapHeight >> 1;
                                mapHeight = screenHeight;
                            }
                            // Pass 0 only counts. Pass 1 allocates arrays of exactly those sizes
                            // and resets the counts so they act as insert positions. Both passes
                            // must apply the same counting tests, or pass 1 would overrun the
                            // arrays.
                            if(passIndex != 0)
                            {
                                objects = new MovingSprite[objectCount];
                                actors = new Sprite[actorCount];
                                actorCount = 0;
                                objectCount = 0;
                            }
                            objIndex = 0;
                            while(objIndex < chunkLength)
                            {
                                currentObject = null;
                                // Each entry begins with a type byte and a sub byte. The sub byte
                                // chooses which sprite group of that type's table the entry uses.
                                objType = levelStream.read();
                                objSub = levelStream.read();
                                switch(objType)
                                {
                                default:
                                    break;

                                case 0:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    x2 = levelStream.readShort() * 2 + offsetX;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 10;
                                    // Only floors whose ends differ in x are counted or built.
                                    // Because the test is the same on both passes, objectCount
                                    // matches the allocated length.
                                    if(x1 != x2)
                                        if(passIndex == 0)
                                            objectCount++;
                                        else
                                        {
                                            floorCount++;
                                            // A group's six floor sprites are unpacked once, from
                                            // longs objSub*6 to objSub*6+5. For sub 2 these are
                                            // longs 12 to 17 into slots 12 to 17.
                                            if(spriteSetA[objSub * 6] == null)
                                            {
                                                loopIndex = 0;
                                                tmpY = objSub * 6;
                                                while(loopIndex < 6)
                                                {
                                                    spriteSetA[tmpY] = unpackSprite(reader.getLong(0 + tmpY));
                                                    loopIndex++;
                                                    tmpY++;
                                                }
                                            }
                                            currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                            currentObject.computeSegments();
                                            objects[objectCount++] = currentObject;
                                        }
                                    break;

                                case 1:
                                    x1 = x2 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 8;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        // Entries of type 1 are vertical: both ends share x1. The
                                        // group's two sprites come from longs 50 + 2*objSub and 51
                                        // + 2*objSub.
                                        if(wallSprites[objSub << 1] == null)
                                        {
                                            wallSprites[objSub << 1] = unpackSprite(reader.getLong(50 + objSub + objSub));
                                            wallSprites[objSub + objSub + 1] = unpackSprite(reader.getLong(51 + objSub + objSub));
                                        }
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 2:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    x2 = levelStream.readShort() * 2 + offsetX;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 10;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        // Every door sub value takes its sprite from long 77 and
                                        // stores it in its own slot.
                                        if(doorSprites[objSub] == null)
                                            doorSprites[objSub] = unpackSprite(reader.getLong(77));
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 3:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    x2 = levelStream.readShort() * 2 + offsetX;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 10;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        // The six sprites of this type come from longs 56 to 61
                                        // when objSub is 0. sideSprites has only six slots, so
                                        // only sub value 0 fits.
                                        if(sideSprites[objSub * 6] == null)
                                        {
                                            loopIndex = 0;
                                            tmpY = objSub * 6;
                                            while(loopIndex < 6)
                                            {
                                                sideSprites[tmpY] = unpackSprite(reader.getLong(56 + tmpY));
                                                loopIndex++;
                                                tmpY++;
                                            }
                                        }
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 4:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    x2 = levelStream.readShort() * 2 + offsetX;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 10;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        // Seven sprites come from longs 62 + objSub*7 onward.
                                        // lampSprites has seven slots, so only sub value 0 fits.
                                        if(lampSprites[objSub * 7] == null)
                                        {
                                            loopIndex = 0;
                                            tmpY = objSub * 7;
                                            while(loopIndex < 7)
                                            {
                                                lampSprites[tmpY] = unpackSprite(reader.getLong(62 + tmpY));
                                                loopIndex++;
                                                tmpY++;
                                            }
                                        }
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 5:
                                    x1 = x2 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 8;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        if(pipeSprites[objSub << 1] == null)
                                        {
                                            pipeSprites[objSub << 1] = unpackSprite(reader.getLong(69 + objSub + objSub));
                                            pipeSprites[objSub + objSub + 1] = unpackSprite(reader.getLong(70 + objSub + objSub));
                                        }
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        // size and bounceOffset are copied from the group's first
                                        // sprite (its cycleLength and extra) before
                                        // computeSegments runs. paint uses bounceOffset when it
                                        // draws type 6 entries.
                                        currentObject.size = pipeSprites[objSub << 1].cycleLength;
                                        currentObject.bounceOffset = pipeSprites[objSub << 1].extra;
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 6:
                                    x1 = x2 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 8;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        if(ladderSprites[objSub << 1] == null)
                                        {
                                            ladderSprites[objSub << 1] = unpackSprite(reader.getLong(73 + objSub + objSub));
                                            ladderSprites[objSub + objSub + 1] = unpackSprite(reader.getLong(74 + objSub + objSub));
                                        }
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        currentObject.size = ladderSprites[objSub << 1].cycleLength;
                                        currentObject.bounceOffset = ladderSprites[objSub << 1].extra;
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 7:
                                    x1 = x2 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    y2 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 8;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        if(switchSprites[objSub << 1] == null)
                                        {
                                            switchSprites[objSub << 1] = unpackSprite(reader.getLong(54 + objSub + objSub));
                                            switchSprites[objSub + objSub + 1] = unpackSprite(reader.getLong(55 + objSub + objSub));
                                        }
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x2, y2);
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                    }
                                    break;

                                case 11:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 6;
                                    if(passIndex == 0)
                                        actorCount++;
                                    else
                                    {
                                        // The sub value shifts both the long index and another
                                        // constructor argument. Sub 1 animates with a delay of 20
                                        // instead of 8.
                                        actorTemp = new Sprite(11, objSub, x1, y1, null, 75 + objSub, 1, 1 + objSub, 1, reader);
                                        actorTemp.animDelay = 8;
                                        if(objSub == 1)
                                            actorTemp.animDelay = 20;
                                        actors[actorCount++] = actorTemp;
                                    }
                                    break;

                                case 12:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 6;
                                    if(passIndex == 0)
                                        objectCount++;
                                    else
                                    {
                                        if(bridgeSprites[objSub + objSub] == null)
                                        {
                                            bridgeSprites[objSub << 1] = unpackSprite(reader.getLong(71 + objSub + objSub));
                                            bridgeSprites[objSub + objSub + 1] = unpackSprite(reader.getLong(72 + objSub + objSub));
                                        }
                                        // Type 12 entries are single points: start and end are the
                                        // same. The first one read is remembered in chainHead so
                                        // the chain built after parsing can close into a loop.
                                        currentObject = new MovingSprite(objType, objSub, x1, y1, x1, y1);
                                        currentObject.computeSegments();
                                        objects[objectCount++] = currentObject;
                                        if(chainHead == null)
                                            chainHead = currentObject;
                                    }
                                    break;

                                case 13:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 6;
                                    if(passIndex == 0)
                                        actorCount++;
                                    else
                                        actors[actorCount++] = new Sprite(0, objSub, x1, y1, null, 78 + objSub, 1, 20 + objSub * 6, 6, reader);
                                    break;

                                case 14:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 6;
                                    if(passIndex == 0)
                                        actorCount++;
                                    else
                                    {
                                        actors[actorCount++] = new Sprite(2, objSub, x1, y1, null, 80 + objSub, 1, 74 + objSub, 1, reader);
                                        // Only the first variant-2 pickup creates bonusActor.
                                        // paint draws this one shared sprite at the place of every
                                        // active kind-0 actor while isHeld is true.
                                        if(objSub == 2 && bonusActor == null)
                                            bonusActor = new Sprite(2, 0, 0, 0, null, 46, 1, 3, 1, reader);
                                    }
                                    break;

                                case 15:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 6;
                                    // Type 15 entries are read so the byte count stays right, but
                                    // nothing is built from them.
                                    break;

                                case 16:
                                    x1 = levelStream.readShort() * 2 + offsetX;
                                    y1 = levelStream.readShort() * 2 + offsetY;
                                    objIndex += 6;
                                    // The player is built only on pass 1, and a later type-16
                                    // entry replaces an earlier one. updateCamera below reads
                                    // player, so a level needs one.
                                    if(passIndex != 0)
                                        player = new Sprite(1, 0, x1, y1, null, 36, 8, 4, 16, reader);
                                    break;
                                }
                            }
                            // Closing and dropping the stream after each pass lets the second pass
                            // start again from the beginning of the file.
                            levelStream.close();
                            levelStream = null;
                            System.gc();
                            passIndex++;
                        }
                    }
                    catch(Exception exception)
                    {
                        // A read failure ends the parse where it happened. The objects and actors
                        // built up to that point are kept.
                        try
                        {
                            levelStream.close();
                        }
                        catch(Exception exception1) { }
                    }
                    // goalActor is one effect sprite reused for the death burst (state 3), the
                    // capture burst in updateGame and the random bursts of state 15. It starts
                    // inactive.
                    goalActor = new Sprite(3, 0, 0, 0, null, 44, 1, 0, 1, reader);
                    goalActor.active = false;
                    scoreX = 0;
                    // Links the type-12 entries into a ring in file order. With entries A, B and C
                    // and chainHead starting as A, the reverse walk sets C.next to A, B.next to C
                    // and A.next to B, so state 33 stepping to standingOn.next wraps from the last
                    // to the first. A single entry links to itself.
                    for(loopIndex = objects.length - 1; loopIndex >= 0; loopIndex--)
                    {
                        currentObject = objects[loopIndex];
                        if(currentObject.kind == 12)
                        {
                            currentObject.next = chainHead;
                            chainHead = currentObject;
                        }
                    }

                    // HUD sprites come from longs 45 and 47 to 49. hudHeight is the bar's height,
                    // and updateGame uses it to keep the player from scrolling under the HUD.
                    hudIcon = unpackSprite(reader.getLong(45));
                    hudBar = unpackSprite(reader.getLong(47));
                    hudMid = unpackSprite(reader.getLong(48));
                    hudEnd = unpackSprite(reader.getLong(49));
                    hudWidth = screenWidth;
                    hudHeight = hudBar.height;
                    reader.clearData();
                    // The camera's largest offsets. When the map is not larger than the screen
                    // they are clamped to 0, so the camera cannot move.
                    maxCameraX = mapWidth - screenWidth;
                    maxCameraY = mapHeight - screenHeight;
                    if(maxCameraX < 0)
                        maxCameraX = 0;
                    if(maxCameraY < 0)
                        maxCameraY = 0;
                    // Half the screen size is the follow line. On a 176-pixel-wide screen,
                    // leftward moves scroll once the player is left of x 88 on screen, and
                    // rightward moves once it is right of 88.
                    halfScreenW = screenWidth >> 1;
                    halfScreenH = screenHeight >> 1;
                    updateCamera();
                    // The level allows 300 seconds. case 0 in run subtracts the whole seconds
                    // since startTime from this.
                    timeLimit = 300L;
                    pauseTime = -1L;
                    // In cheatMode lives are topped back to 3 at the start of every level.
                    if(cheatMode)
                        lives = 3;
                    invulnFrames = 0;
                    // The font image is released while the map-sized offscreen image is built from
                    // background tile 61. It is requested again near the end of this method.
                    clearImage(2);
                    loadImage(61);
                    loadAllImages();
                    System.gc();
                    createOffscreen();
                }
                // With drawFilter at -1, drawFloor draws every segment and counts each unset
                // one into sectionCount.
                drawFilter = -1;
                // Only a freshly built level reaches this with state 0. Scenery is drawn once into
                // the offscreen image, and the pass order sets the layering, because later passes
                // draw over earlier ones.
                if(state == 0)
                {
                    // Bridges take successive frames of their image strip, so the frame counter
                    // starts at 0 for each level.
                    drawCount = 0;
                    drawObjects(7);
                    drawObjects(4);
                    drawObjects(3);
                    drawObjects(12);
                    drawObjects(1);
                    drawObjects(0);
                    drawObjects(51);
                    drawObjects(50);
                    // the static parts are now in the offscreen image, so their sprites can go
                    loopIndex = 0;
                    // drawFloor takes sprites 3 to 5 of a group only for unset segments, which are
                    // already on the offscreen image. Without them, a filtered redraw can draw
                    // only set segments.
                    while(loopIndex < spriteSetA.length)
                    {
                        if(spriteSetA[loopIndex + 3] != null)
                            images[spriteSetA[loopIndex + 3].spriteId] = null;
                        if(spriteSetA[loopIndex + 4] != null)
                            images[spriteSetA[loopIndex + 4].spriteId] = null;
                        if(spriteSetA[loopIndex + 5] != null)
                            images[spriteSetA[loopIndex + 5].spriteId] = null;
                        spriteSetA[loopIndex + 3] = null;
                        spriteSetA[loopIndex + 4] = null;
                        spriteSetA[loopIndex + 5] = null;
                        loopIndex += 6;
                    }
                    loopIndex = 0;
                    while(loopIndex < switchSprites.length)
                    {
                        if(switchSprites[loopIndex] != null)
                            images[switchSprites[loopIndex].spriteId] = null;
                        switchSprites[loopIndex] = null;
                        loopIndex++;
                    }
                    loopIndex = 0;
                    while(loopIndex < sideSprites.length)
                    {
                        if(sideSprites[loopIndex] != null)
                            images[sideSprites[loopIndex].spriteId] = null;
                        sideSprites[loopIndex] = null;
                        loopIndex++;
                    }
                    effects.removeAllElements();
                }
                // Runs for every state handled above, including the splash states, so the tail
                // also resets input, the HUD and the clip for them.
                System.gc();
                // sectionsLeft is the number of sections still to claim. The run loop ends the
                // level when it reaches 0.
                sectionsLeft = sectionCount;
                loadImage(2);
                loadAllImages();
                // Keys still held from the previous screen are dropped so they do not act on the
                // new one.
                clearKeys();
                hudTimer = 20;
                pendingY = 0;
                hudOffset = 0;
                // The clip is set back to screen size for paint, after the offscreen drawing used
                // map-sized clips.
                clipWidth = screenWidth;
                clipHeight = screenHeight;
                ready = true;
                screenReady = true;
                // timeLeft is measured from this moment. Resuming from the pause menu moves
                // startTime forward by the length of the pause.
                startTime = System.currentTimeMillis();
            }
            catch(Exception exception) { }
        }

        /**
         * Centres the camera on the player, then clamps it to the map. With the player at x 300, a
         * 176-pixel screen and a 440-pixel map, cameraX = 300 - 88 = 212, which is below
         * maxCameraX 264 and is kept.
         */
        static final void updateCamera()
        {
            cameraX = player.prevX - (screenWidth >> 1);
            if(mapWidth <= screenWidth)
                cameraX = 0;
            cameraY = player.prevY - (screenHeight >> 1);
            if(cameraX < 0)
                cameraX = 0;
            if(cameraY < 0)
                cameraY = 0;
            if(cameraX >= maxCameraX)
                cameraX = maxCameraX;
            if(cameraY >= maxCameraY)
                cameraY = maxCameraY;
        }

        /**
         * Makes a map-sized mutable image and points both graphics and offscreenGraphics at it, so
         * the drawing helpers write into it until paint switches graphics back. Image 61 is tiled
         * from the top-left corner, and tiles that cross the right or bottom edge are cut off by
         * the image bounds. Without the tile image the map is filled black, and the tile image is
         * released once drawn.
         */
        static final void createOffscreen()
        {
            offsetX = mapWidth;
            offsetY = mapHeight;
            offscreenImage = Image.createImage(offsetX, offsetY);
            offscreenGraphics = graphics = offscreenImage.getGraphics();
            if(images[61] != null)
            {
                int tileWidth = images[61].getWidth();
                int tileHeight = images[61].getHeight();
                for(loopIndex = 0; loopIndex < offsetX; loopIndex += tileWidth)
                {
                    for(tmpY = 0; tmpY < offsetY; tmpY += tileHeight)
                        drawImage(61, loopIndex, tmpY);

                }
            } else
            {
                setColor(0);
                fillRect(0, 0, offsetX, offsetY);
            }
            clearImage(61);
            System.gc();
        }

        /**
         * Called by checkHighScore when play ends, so the large offscreen image can be reclaimed
         * before the menus.
         */
        static final void releaseOffscreen()
        {
            offscreenImage = null;
            offscreenGraphics = null;
            System.gc();
        }

        /**
         * Draws floor currentObject into the offscreen image as 20-pixel segments, moving down by
         * slope per segment. A floor from x 40 to 100 has segments at 40, 60 and 80. Set segments
         * take sprite spin of the group and unset ones take 3 + spin. With drawFilter at a segment
         * index, only that segment is redrawn, together with nearby wall tops and the lamp tops.
         */
        static final void drawFloor()
        {
            clipWidth = mapWidth;
            clipHeight = mapHeight;
            graphics = offscreenGraphics;
            tmpY = currentObject.startX;
            drawX = currentObject.startX;
            // offset moves the whole floor vertically from its stored start y.
            drawY = currentObject.startY + currentObject.offset;
            for(objIndex = 0; tmpY < currentObject.endX; objIndex++)
            {
                if(currentObject.segmentFlags[objIndex])
                    currentSprite = spriteSetA[currentObject.spin];
                else
                {
                    // Sections are counted only with drawFilter at -1, so sectionCount is the
                    // number of unset segments at load time.
                    if(drawFilter == -1)
                        sectionCount++;
                    currentSprite = spriteSetA[3 + currentObject.spin];
                }
                if(currentSprite != null)
                {
                    if(drawFilter == objIndex || drawFilter == -1)
                        currentSprite.drawClipped(drawX, drawY, currentObject.startX, 0, (currentObject.endX - currentObject.startX) + 4, mapHeight);
                    // While redrawing one segment, every type-1 object whose x is within 28 pixels
                    // of the segment and whose top is within 20 pixels of the floor's height range
                    // has its top redrawn, so the new segment does not cover it. chainHead is set
                    // because drawLadderTop reads it, and passIndex is reused as the loop counter.
                    if(drawFilter == objIndex)
                        for(passIndex = 0; passIndex < objects.length; passIndex++)
                        {
                            chainHead = objects[passIndex];
                            if(chainHead.kind == 1 && chainHead.startX - 28 <= drawX && chainHead.startX + 28 >= drawX && currentObject.minY - 20 <= chainHead.minY && currentObject.maxY + 20 >= chainHead.minY)
                                drawLadderTop();
                        }
                }
                tmpY += 20;
                drawX += 20;
                drawY += currentObject.slope;
            }

            if(drawFilter != -1)
                drawObjects(51);
        }

        /**
         * Draws chainHead's top piece: the second sprite of its wall group, indexed by speed the
         * same way loading indexed by objSub. It is tiled down from minY until 24 pixels are
         * covered and held to the object's height. With a step of 8, three tiles land at minY,
         * minY + 8 and minY + 16.
         */
        static final void drawLadderTop()
        {
            clipWidth = mapWidth;
            clipHeight = mapHeight;
            graphics = offscreenGraphics;
            currentSprite = wallSprites[1 + (chainHead.speed << 1)];
            if(currentSprite != null)
            {
                tileStep = currentSprite.extra;
                drawX = chainHead.startX - (currentSprite.cycleLength >> 1);
                y1 = 0;
                drawY = chainHead.minY;
                while(y1 < 24)
                {
                    currentSprite.drawClipped(drawX, drawY, 0, chainHead.minY, mapWidth, chainHead.maxY - chainHead.minY);
                    drawY += tileStep;
                    y1 += tileStep;
                }
            }
        }

        /**
         * The pass number chooses which object kind and which layer to draw. 50 and 51 are second
         * layers for kinds 1 and 4. Each object is drawn in its own try, so a failure skips only
         * that object.
         */
        static final void drawObjects(int pass)
        {
            clipWidth = mapWidth;
            clipHeight = mapHeight;
            graphics = offscreenGraphics;
            for(loopIndex = 0; loopIndex < objects.length; loopIndex++)
                try
                {
                    // chainHead is set to each object because drawLadderTop draws chainHead.
                    currentObject = chainHead = objects[loopIndex];
                    if(pass == 0 && currentObject.kind == 0)
                        drawFloor();
                    else
                    if(pass == 1 && currentObject.kind == 1)
                    {
                        // The group's first sprite is tiled vertically from minY to maxY, centred
                        // on startX. The limit starts 2 pixels below minY.
                        currentSprite = wallSprites[currentObject.speed << 1];
                        if(currentSprite != null)
                        {
                            tileStep = currentSprite.extra;
                            drawX = currentObject.startX - (currentSprite.cycleLength >> 1);
                            y1 = currentObject.minY;
                            drawY = currentObject.minY;
                            while(y1 < currentObject.maxY)
                            {
                                currentSprite.drawClipped(drawX, drawY, 0, currentObject.minY + 2, mapWidth, currentObject.maxY - currentObject.minY);
                                drawY += tileStep;
                                y1 += tileStep;
                            }
                        }
                    } else
                    if(pass == 50 && currentObject.kind == 1)
                        drawLadderTop();
                    else
                    if(pass == 7 && currentObject.kind == 7)
                    {
                        // The first sprite of the group is drawn once at the top. The second is
                        // tiled down the rest of the height, with its limit starting one tile
                        // below the top so it does not cover the first.
                        tileStep = 0;
                        currentSprite = switchSprites[currentObject.speed << 1];
                        if(currentSprite != null)
                        {
                            tileStep = currentSprite.extra;
                            drawX = currentObject.startX - (currentSprite.cycleLength >> 1);
                            currentSprite.drawClipped(drawX, currentObject.minY, 0, currentObject.minY, mapWidth, currentObject.maxY - currentObject.minY);
                        }
                        currentSprite = switchSprites[1 + (currentObject.speed << 1)];
                        if(currentSprite != null)
                        {
                            drawX = currentObject.startX - (currentSprite.cycleLength >> 1);
                            tileStep = currentSprite.extra;
                            y1 = currentObject.minY;
                            drawY = currentObject.minY;
                            while(y1 < currentObject.maxY)
                            {
                                currentSprite.drawClipped(drawX, drawY, 0, currentObject.minY + tileStep, mapWidth, currentObject.maxY - currentObject.minY - tileStep);
                                drawY += tileStep;
                                y1 += tileStep;
                            }
                        }
                    } else
                    if(pass == 3 && currentObject.kind == 3)
                    {
                        // Draws two vertical runs down from baseY, 40 pixels above the highest
                        // point, to each end's y. It then draws a horizontal run along baseY from
                        // minX to maxX, pieces 4 and 2 at the two ends of that run, and pieces 1
                        // and 5 just above the start and end points. Each piece is centred on its
                        // x by half its cycleLength.
                        x1 = currentObject.startX;
                        y1 = currentObject.startY;
                        x2 = currentObject.endX;
                        y2 = currentObject.endY;
                        baseY = currentObject.minY - 40;
                        stepDelta = 0;
                        currentSprite = sideSprites[currentObject.speed * 6];
                        if(currentSprite != null)
                        {
                            for(drawY = baseY; drawY <= y1; drawY += currentSprite.extra)
                                currentSprite.drawClipped(x1 - (currentSprite.cycleLength >> 1), drawY, 0, baseY, mapWidth, y1 - baseY - 3);
                            for(drawY = baseY; drawY <= y2; drawY += currentSprite.extra)
                                currentSprite.drawClipped(x2 - (currentSprite.cycleLength >> 1), drawY, 0, baseY, mapWidth, y2 - baseY - 3);

                        }
                        currentSprite = sideSprites[currentObject.speed * 6 + 3];
                        if(currentSprite != null)
                        {
                            drawX = currentObject.minX;
                            while(drawX <= currentObject.maxX)
                            {
                                currentSprite.drawClipped(drawX, baseY - (currentSprite.extra >> 1), currentObject.minX, 0, currentObject.maxX - currentObject.minX, mapHeight);
                                drawX += currentSprite.cycleLength;
                            }
                        }
                        currentSprite = sideSprites[currentObject.speed * 6 + 4];
                        if(currentSprite != null)
                            currentSprite.drawClipped(currentObject.minX - (currentSprite.cycleLength >> 1), baseY - (currentSprite.extra >> 1), 0, 0, mapWidth, mapHeight);
                        currentSprite = sideSprites[currentObject.speed * 6 + 2];
                        if(currentSprite != null)
                            currentSprite.drawClipped(currentObject.maxX - (currentSprite.cycleLength >> 1), baseY - (currentSprite.extra >> 1), 0, 0, mapWidth, mapHeight);
                        currentSprite = sideSprites[currentObject.speed * 6 + 1];
                        if(currentSprite != null)
                            currentSprite.drawClipped(currentObject.startX - (currentSprite.cycleLength >> 1), y1 - currentSprite.extra, 0, 0, mapWidth, mapHeight);
                        currentSprite = sideSprites[currentObject.speed * 6 + 5];
                        if(currentSprite != null)
                            currentSprite.drawClipped(currentObject.endX - (currentSprite.cycleLength >> 1), y2 - currentSprite.extra, 0, 0, mapWidth, mapHeight);
                    } else
                    if(pass == 4 && currentObject.kind == 4)
                    {
                        // Tiles run down the slope starting 14 pixels left of startX, and 26
                        // further left when slope is negative. Each tile moves extra pixels down
                        // and slope*extra across, so with slope 1 and extra 10 every tile is 10
                        // lower and 10 to the right.
                        x1 = currentObject.startX - 14 - (currentObject.slope >= 0 ? 0 : 26);
                        currentSprite = lampSprites[currentObject.speed * 4 + currentObject.spin];
                        stepDelta = currentObject.slope * currentSprite.extra;
                        if(currentSprite != null)
                        {
                            tmpY = currentObject.startY;
                            for(drawX = x1; tmpY < currentObject.endY;)
                            {
                                currentSprite.drawClipped(drawX, tmpY, 0, currentObject.minY, mapHeight, currentObject.maxY - currentObject.minY);
                                tmpY += currentSprite.extra;
                                drawX += stepDelta;
                            }
                        }
                    } else
                    if(pass == 51 && currentObject.kind == 4)
                    {
                        x1 = currentObject.startX - 14 - (currentObject.slope >= 0 ? 0 : 26);
                        currentSprite = lampSprites[currentObject.speed * 4 + currentObject.spin + 3];
                        stepDelta = currentObject.slope * currentSprite.extra;
                        if(currentSprite != null)
                        {
                            tmpY = currentObject.startY;
                            for(drawX = x1; tmpY < currentObject.endY;)
                            {
                                currentSprite.drawClipped(drawX, tmpY, 0, currentObject.minY, mapHeight, currentObject.maxY - currentObject.minY);
                                tmpY += currentSprite.extra;
                                drawX += stepDelta;
                            }
                        }
                        // A flat entry (slope 0) takes its cap from slot 6 of the group, and a
                        // sloped one takes the slope sprite chosen by spin.
                        if(currentObject.slope == 0)
                            currentSprite = lampSprites[currentObject.speed * 4 + 6];
                        else
                            currentSprite = lampSprites[currentObject.speed * 4 + currentObject.spin];
                        if(currentSprite != null)
                            currentSprite.drawClipped(x1, currentObject.startY, 0, currentObject.minY, mapHeight, chainHead.maxY - currentObject.minY);
                    } else
                    if(pass == 12 && currentObject.kind == 12)
                    {
                        // The base sprite is drawn above startY. The second sprite comes from a
                        // strip of frames: the clip is one frame wide and the image is shifted
                        // left by width * drawCount. With 16-pixel frames, the third bridge drawn
                        // (drawCount 2) is shifted 32 pixels and shows frame 2.
                        currentSprite = bridgeSprites[currentObject.speed << 1];
                        if(currentSprite != null)
                        {
                            drawX = currentObject.startX - (currentSprite.cycleLength >> 1);
                            drawY = currentObject.startY - (y1 = currentSprite.extra);
                            currentSprite.drawClipped(drawX, drawY, drawX, drawY, currentSprite.width, currentSprite.height);
                            currentSprite = bridgeSprites[(currentObject.speed << 1) + 1];
                            if(currentSprite != null)
                            {
                                drawX = currentObject.startX - (currentSprite.width >> 1);
                                drawY = (currentObject.startY - y1) + 2;
                                setClip(drawX, drawY, currentSprite.width, currentSprite.height);
                                drawImage(currentSprite.spriteId, drawX - currentSprite.width * drawCount++, drawY);
                            }
                        }
                    }
                }
                catch(Exception exception) { }
        }

        /**
         * Adds a score effect at (x, y). Callers pass the points just scored.
         */
        final void addEffect(int x, int y, int points)
        {
            effect = new Drifter(x, y, points);
            effects.addElement(effect);
        }

        // maps a key code to its direction or action bit
        protected static final int keyToBit(int keyCode)
        {
            int bit = 0;
            switch(keyCode)
            {
            default:
                break;

            case -3:
            case KEY_NUM4:
                bit = 1;
                break;

            case -4:
            case KEY_NUM6:
                bit = 2;
                break;

            case -1:
            case KEY_NUM2:
                bit = 4;
                break;

            case -2:
            case KEY_NUM8:
                bit = 8;
                break;

            case KEY_NUM5:
            case -5:
                bit = 16;
                break;

            case KEY_NUM1:
                bit = 32;
                break;

            case KEY_NUM3:
                bit = 64;
                break;

            case -6:
                bit = 128;
                break;
            }
            return bit;
        }

        protected final int mapKey(int keyCode)
        {
            return keyCode;
        }

        /**
         * heldKeys is a stack of distinct bits with the newest last, and updateGame acts only on
         * the top one. Pressing 4 then 6 leaves [1, 2], so the player moves right. heldCount stops
         * at 11, so once the stack is full each new key overwrites the top slot. An unmapped key
         * pushes bit 0.
         */
        protected final void keyPressed(int keyCode)
        {
            lastKey = mapKey(keyCode);
            int bit = keyToBit(lastKey);
            boolean held = false;
            for(int index = 0; index < heldCount && !held; index++)
                if(bit == heldKeys[index])
                    held = true;

            if(!held)
            {
                heldKeys[heldCount] = bit;
                if(heldCount + 1 < heldKeys.length)
                    heldCount++;
            }
            keyDown = true;
        }

        /**
         * Removes the first entry matching the released key by shifting the later ones down one
         * place. keyDown goes false even when other keys are still held, which run's case 0 checks
         * together with heldCount.
         */
        protected final void keyReleased(int keyCode)
        {
            keyCode = mapKey(keyCode);
            int bit = keyToBit(keyCode);
            for(int index = 0; index < heldCount; index++)
            {
                if(bit != heldKeys[index])
                    continue;
                for(int next = index + 1; next < heldKeys.length; next++)
                    heldKeys[next - 1] = heldKeys[next];

                heldCount--;
                break;
            }

            keyDown = false;
        }

        /**
         * -15 is the no-key marker that run, updateGame, updateMenu and updateNameEntry test
         * against. keyDown is left as it is.
         */
        protected final void clearKeys()
        {
            lastKey = -15;
            heldCount = 0;
        }

        /**
         * Advances each score number and removes it once it leaves the map. Removing without
         * advancing the index makes the next element the one checked next. The top limit is 0, or
         * negative when the map is shorter than the screen.
         */
        final void updateEffects()
        {
            loopIndex = 0;
            while(loopIndex < effects.size())
            {
                effect = (Drifter)effects.elementAt(loopIndex);
                effect.update();
                drawY = mapHeight - screenHeight;
                if(drawY > 0)
                    drawY = 0;
                if(effect.x < 0 || effect.y < drawY || effect.x > mapWidth || effect.y > mapHeight)
                    effects.removeElementAt(loopIndex);
                else
                    loopIndex++;
            }
        }

        /**
         * Runs one tick of play in states 0, 5, 30, 31, 33, 34 and 35. It moves effects and
         * objects, handles the small-screen HUD slide, applies player input in state 0, resolves
         * actor contacts, moves the player and scrolls the camera.
         */
        final void updateGame()
        {
            long now = System.currentTimeMillis();
            updateEffects();
            for(loopIndex = 0; loopIndex < objects.length; loopIndex++)
                objects[loopIndex].update();

            // On screens under 80 pixels high, pendingY 1 slides the HUD back down toward offset
            // 0. This happens at least every 3 seconds, or on every tick outside state 0, while a
            // key in state 0 sets -1 to slide it up.
            if(screenHeight < 80 && (now - lastTapTime > 3000L || state != 0))
            {
                pendingY = 1;
                lastTapTime = now;
            }

            if(state == 0)
            {
                // repaintNeeded is public, so other code can set it to push play into the pause
                // menu. The pause start is stored so resuming can add the paused time to the
                // timers.
                if(repaintNeeded)
                {
                    pauseTime = now;
                    menuMode = 10;
                    showMenuScreen();
                    repaintNeeded = false;
                }
                if(screenHeight < 80 && lastKey != -15)
                {
                    pendingY = -1;
                    lastTapTime = now;
                }
                // Only the most recently pressed held key acts. The four directions set a velocity
                // of moveStep, 5 starts a jump with 99, and 1 and 3 start jumps with -moveStep and
                // moveStep.
                if(heldCount > 0)
                {
                    switch(heldKeys[heldCount - 1])
                    {
                    case 1:
                        player.setVelocity(-moveStep, 0);
                        break;

                    case 2:
                        player.setVelocity(moveStep, 0);
                        break;

                    case 4:
                        player.setVelocity(0, -moveStep);
                        break;

                    case 8:
                        player.setVelocity(0, moveStep);
                        break;

                    case 16:
                        player.startJump(99);
                        break;

                    case 32:
                        player.startJump(-moveStep);
                        break;

                    case 64:
                        player.startJump(moveStep);
                        break;

                    // Bit 128 opens the pause menu (10) while lives remain. With no lives left it
                    // opens the main menu (0) and cancels any pending redirect to the pause menu.
                    case 128:
                        clearKeys();
                        pauseTime = now;
                        if(lives > 0)
                            menuMode = 10;
                        else
                        {
                            menuMode = 0;
                            pendingMenu = false;
                        }
                        showMenuScreen();
                        break;
                    }
                }
            }// end STATE 0

            for(loopIndex = 0; loopIndex < actors.length; loopIndex++)
            {
                // Captured actors are set to null in this loop, so slots are null-checked.
                // actorTemp keeps the reference for the rest of the iteration even after its slot
                // is cleared.
                actorTemp = actors[loopIndex];
                //check for active actor (i.e. non-null)
                if(actorTemp != null && actorTemp.active)
                {
                    actors[loopIndex].update();
                    actorTemp.lookingUp = false;
                    // A dying kind-2 actor is switched off once the player's dying flag clears, or
                    // at any time during states 1 to 32.
                    if(actorTemp.kind == 2 && actorTemp.dying && (!player.dying || state > 0 && state < 33))
                        actors[loopIndex].active = false;
                    // Contacts are checked only in state 0 and only between an actor and a player
                    // standing on the same object. Within 60 pixels the actor looks up, and within
                    // 20 pixels the contact rules below apply.
                    if(state == 0 && actorTemp.standingOn == player.standingOn && player.standingOn != null)
                    {
                        if(actorTemp.prevX - player.prevX >= -60 && actorTemp.prevX - player.prevX <= 60)
                            actorTemp.lookingUp = true;
                        if(actorTemp.prevX - player.prevX >= -20 && actorTemp.prevX - player.prevX <= 20)
                        {
                            // Kind 0 and frame-2-free kind 11 variant 0 are harmful. With lives
                            // left and no invulnerability, touching one kills the player (state 3)
                            // unless isHeld is set, in which case the actor is removed for 25
                            // points. A kind 11 actor with another variant, outside frame 2, kills
                            // under the same conditions.
                            if(actorTemp.kind == 0 || actorTemp.kind == 11 && actorTemp.variant == 0 && actorTemp.frameNo != 2)
                            {
                                if(!actorTemp.dying)
                                {
                                    if(lives > 0 && invulnFrames == 0 && (!player.dying || isHeld))
                                    {
                                        if(actorTemp.kind != 0 && actorTemp.kind != 11 || !isHeld)
                                            state = 3;
                                        else
                                        {
                                            addEffect(player.prevX, player.prevY, 25);
                                            score += 25;
                                            actors[loopIndex] = null;
                                        }
                                    }
                                    // When the player's dying flag is set without isHeld, touching
                                    // a kind 11 actor with a non-zero variant kills the player.
                                    // Touching a kind 0 or kind 11 variant 0 actor instead removes
                                    // it, clears the flag, gives 25 points and plays the goalActor
                                    // burst at the player.
                                    if(player.dying && !isHeld && actorTemp.kind == 11 && actorTemp.variant != 0)
                                        state = 3;
                                    if(player.dying && !isHeld && (actorTemp.kind == 0 || actorTemp.kind == 11 && actorTemp.variant == 0))
                                    {
                                        actors[loopIndex] = null;
                                        player.dying = false;
                                        addEffect(player.prevX, player.prevY, 25);
                                        score += 25;
                                        goalActor.frameNo = 2;
                                        goalActor.prevX = player.prevX;
                                        goalActor.prevY = player.prevY;
                                        goalActor.animDone = false;
                                        goalActor.active = true;
                                        goalActor.alive = false;
                                    }
                                }
                            } else
                            if(actorTemp.kind == 11 && actorTemp.variant != 0 && actorTemp.frameNo != 2 && lives > 0 && invulnFrames == 0)
                                state = 3;
                            // Kind 2 actors are pickups. Variant 1 sets the dying flag on both it
                            // and the player. Variant 2 starts the 8-second held period that run
                            // times from lastTouch. Other variants are collected and switched off.
                            if(actorTemp.kind == 2)
                            {
                                if(actorTemp.variant == 1)
                                {
                                    if(!actorTemp.dying && !player.dying && !isHeld)
                                        actorTemp.dying = player.dying = true;
                                } else
                                if(actorTemp.variant == 2)
                                {
                                    if(!isHeld && !player.dying)
                                    {
                                        isHeld = true;
                                        actorTemp.dying = player.dying = true;
                                        lastTouch = now;
                                        holdTimer = 0;
                                    }
                                } else
                                {
                                    // Variant 0 gives a life. Otherwise the points are 100 for
                                    // variant 3, 50 for 4, 20 for 6 and 10 for any other.
                                    // drawCount is used only as a temporary for this value.
                                    if(actorTemp.variant == 0)
                                        lives++;
                                    else
                                    {
                                        drawCount = 10;
                                        switch(actorTemp.variant)
                                        {
                                        case 3:
                                            drawCount = 100;
                                            break;

                                        case 4:
                                            drawCount = 50;
                                            break;

                                        case 5:
                                            drawCount = 10;
                                            break;

                                        case 6:
                                            drawCount = 20;
                                            break;
                                        }
                                        addEffect(player.prevX, player.prevY, drawCount);
                                        score += drawCount;
                                    }
                                    actors[loopIndex].active = false;
                                }
                            }
                        }
                    }
                }

            }

            // In state 5, the death burst, the player stays frozen while everything else keeps
            // moving.
            if(state != 5)
                player.update();

            // The camera moves by the player's own step when it passes the follow line in its
            // direction of travel. The top line is pushed down by hudHeight so the player stays
            // below the HUD. The camera is then clamped to the map.
            playerScreenX = player.prevX - cameraX;
            playerScreenY = player.prevY - cameraY;
            if(playerScreenX < halfScreenW && player.deltaX < 0)
                cameraX += player.deltaX;
            if(playerScreenX > screenWidth - halfScreenW && player.deltaX > 0 )
                cameraX += player.deltaX;
            if(playerScreenY < halfScreenH + hudHeight && player.deltaY < 0)
                cameraY += player.deltaY;
            if(playerScreenY > screenHeight - halfScreenH && player.deltaY > 0)
                cameraY += player.deltaY;

            if(cameraX < 0)
                cameraX = 0;
            if(cameraY < 0)
                cameraY = 0;
            if(cameraX >= maxCameraX)
                cameraX = maxCameraX;
            if(cameraY >= maxCameraY)
                cameraY = maxCameraY;
            // The offset is kept between -12 and 0, and the slide stops at either end. Starting
            // from 0 with pendingY -1, it goes -1, -2 and so on to -12 over twelve ticks.
            if(screenHeight < 80)
            {
                if(pendingY < 0)
                    hudOffset += pendingY;
                else
                if(pendingY > 0)
                    hudOffset += pendingY;
                if(hudOffset >= 0)
                {
                    pendingY = 0;
                    hudOffset = 0;
                }
                if(hudOffset < -12)
                {
                    hudOffset = -12;
                    pendingY = 0;
                }
            }
        }

        /**
         * Handles one key per tick from lastKey and clears it at the end. -7 is Back everywhere
         * except the main menu (menuMode 0). Select toggles a check flag, or saves on a check
         * list's last entry, closes a single-choice page, or passes the selected entry to
         * handleSelect.
         */
        final void updateMenu()
        {
            if(lines != null)
                try
                {
                    switch(lastKey)
                    {
                    case -7:
                        if(menuMode != 0)
                        {
                            clearKeys();
                            if(hasChecks)
                                saveSettings();
                            else
                                handleBack();
                        }
                        break;

                    case -6:
                    case -5:
                    case KEY_NUM5:
                        if(hasChecks)
                        {
                            // Every entry except the last has a check flag. Selecting the last
                            // entry saves the settings instead.
                            if(selectedIndex + 1 < lines.size())
                                checkedFlags.setElementAt(new Boolean(!((Boolean)checkedFlags.elementAt(selectedIndex)).booleanValue()), selectedIndex);
                            else
                            {
                                clearKeys();
                                if(hasChecks)
                                    saveSettings();
                                else
                                    handleBack();
                            }
                        } else
                        if(singleChoice)
                        {
                            clearKeys();
                            handleBack();
                        } else
                        {
                            handleSelect(selectedIndex);
                        }
                        break;

                    case -2:
                    case KEY_NUM8:
                        // Cursor lists move the selection by one entry. Text pages scroll by a
                        // whole page of visibleLines rows.
                        if(vertical)
                            selectedIndex++;
                        else
                            scrollOffset += visibleLines;
                        break;

                    case -1:
                    case KEY_NUM2:
                        if(vertical)
                            selectedIndex--;
                        else
                            scrollOffset -= visibleLines;
                        break;

                    // 4 and 6 move the selection a page at a time.
                    case KEY_NUM4:
                        selectedIndex -= visibleLines;
                        break;

                    case KEY_NUM6:
                        selectedIndex += visibleLines;
                        break;
                    }
                    // Keeps the selection inside the list after any move, including the page jumps
                    // from 4 and 6.
                    if(selectedIndex < 0)
                        selectedIndex = 0;
                    if(selectedIndex >= lines.size())
                        selectedIndex = lines.size() - 1;
                    if(vertical)
                    {
                        if(selectedIndex < 0)
                            selectedIndex = 0;
                        if(selectedIndex >= lines.size())
                            selectedIndex = lines.size() - 1;
                        // lineCount started as the title's row count and addWrappedLine added each
                        // entry's rows, so this difference is the total number of entry rows and
                        // serves as the bottom limit for scrolling.
                        tmpY = lineCount - wrappedLines.size();
                        int firstRow = 0;
                        // keep the whole selected entry inside the visible rows
                        for(loopIndex = 0; loopIndex < lines.size(); loopIndex++)
                        {
                            row = (Vector)lines.elementAt(loopIndex);
                            if(loopIndex == selectedIndex)
                            {
                                // firstRow is the first row of the selected entry. The first loop
                                // scrolls up to it. The second scrolls down until the entry's last
                                // row is visible, but never past the last row. With 4 visible rows
                                // and a one-row entry at row 5, scrollOffset goes from 0 to 2.
                                for(; firstRow < scrollOffset; scrollOffset--) ;
                                for(; scrollOffset + visibleLines <= firstRow + row.size() - 1 && scrollOffset + visibleLines <= tmpY; scrollOffset++) ;
                            }
                            firstRow += row.size();
                        }

                    } else
                    {
                        // Text pages have one row per entry, so this keeps a full page showing and
                        // never goes below 0. With 10 rows and 4 visible, a scrollOffset of 8
                        // becomes 6.
                        if(scrollOffset + visibleLines > lines.size())
                            scrollOffset = lines.size() - visibleLines;

                        if(scrollOffset < 0)
                            scrollOffset = 0;
                    }
                }
                catch(Exception exception) { }
            clearKeys();
        }

        /**
         * Moves a cursor over the 7 by 4 letter grid and fills three letter slots, with
         * scrollOffset as the current slot. Back or * leaves for the main menu without saving.
         */
        final void updateNameEntry()
        {
            try
            {
                switch(lastKey)
                {
                case -7:
                case KEY_STAR:
                    clearKeys();
                    menuMode = 0;
                    showMenuScreen();
                    break;

                case -6:
                case -5:
                case KEY_NUM5:
                    // Selecting '_' steps back one slot. Selecting anything else moves to the next
                    // slot, and on the third slot saves the name.
                    if(alphabet.charAt(cursorY * 7 + cursorX) == '_')
                    {
                        if(scrollOffset > 0)
                            scrollOffset--;
                        break;
                    }
                    if(scrollOffset >= 2)
                    {
                        saveScore(new String(inputChars));
                        break;
                    }
                    scrollOffset++;
                    break;

                case -4:
                case KEY_NUM6:
                    if(cursorX < 6)
                        cursorX++;
                    break;

                case -3:
                case KEY_NUM4:
                    if(cursorX > 0)
                        cursorX--;
                    break;

                case -2:
                case KEY_NUM8:
                    if(cursorY < 3)
                        cursorY++;
                    break;

                case -1:
                case KEY_NUM2:
                    if(cursorY > 0)
                        cursorY--;
                    break;
                }
                // After any key, the letter under the cursor is written into the current slot,
                // except for '_'. The grid index is cursorY*7 + cursorX, so row 3 column 5 is 26,
                // which is '.', stored as a space.
                inputChar = alphabet.charAt(cursorY * 7 + cursorX);
                if(inputChar != '_')
                {
                    if(inputChar == '.')
                        inputChar = ' ';
                    inputChars[scrollOffset] = inputChar;
                }
            }
            catch(Exception exception) { }
            clearKeys();
        }

        // narrows the clip to the part of the rectangle inside the current bounds; false if nothing is left
        static final boolean clipTo(int x, int y, int width, int height, boolean flag)
        {
            // The bounds start at the origin and run to clipWidth and clipHeight. With a 176 by
            // 208 bound, x -5 and width 20 become x 0 and width 15.
            if(x < clipWidth && y < clipHeight)
            {
                if(width <= 0)
                    return false;
                if(height <= 0)
                    return false;
                if(x < 0)
                {
                    if((width += x) <= 0)
                        return false;
                    x = 0;
                }
                if(y < 0)
                {
                    if((height += y) <= 0)
                        return false;
                    y = 0;
                }
                if(x + width > clipWidth)
                    width = clipWidth - x;
                if(y + height > clipHeight)
                    height = clipHeight - y;
                graphics.setClip(x, y, width, height);
                return true;
            }
            return false;
        }

        static final void setClip(int x, int y, int width, int height)
        {
            graphics.setClip(x, y, width, height);
        }

        /**
         * An image that is not loaded is skipped.
         */
        static final void drawImage(int imageId, int x, int y)
        {
            if(images[imageId] != null)
                graphics.drawImage(images[imageId], x, y, Graphics.TOP | Graphics.LEFT);
        }

        static final void setColor(int rgb)
        {
            graphics.setColor(rgb);
        }

        static final void fillRect(int x, int y, int width, int height)
        {
            graphics.fillRect(x, y, width, height);
        }

        static final void drawLine(int fromX, int fromY, int toX, int toY)
        {
            graphics.drawLine(fromX, fromY, toX, toY);
        }

        static final void drawRect(int x, int y, int width, int height)
        {
            graphics.drawRect(x, y, width, height);
        }

        public final void paint(Graphics g)
        {
            // From here the drawing helpers write to the screen instead of the offscreen image,
            // and the bounds become the screen.
            graphics = g;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            setClip(0, 0, screenWidth, screenHeight);
            setColor(0);
            // The two splash states 100 and 102 use a white background, and everything else uses
            // black.
            if(state == 100 || state == 102)
                setColor(0xffffff);
            fillRect(0, 0, screenWidth, screenHeight);
            try
            {
                if(state == 101)
                {
                    offsetY = screenHeight - 16 >> 1;
                    text = strings[37];
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY - 24);
                    text = strings[38];
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY);
                    text = strings[39];
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY + 24);
                } else
                if(state == 100 || state == 102)
                {
                    if(titleSprite != null)
                    {
                        // The title is centred vertically with 9 pixels to spare. When showHint is
                        // set and a subtitle exists, the pair is centred instead, with a blue rule
                        // 4 pixels under the title and the subtitle 9 pixels under it.
                        offsetY = (screenHeight - titleSprite.height) - 9 >> 1;
                        if(showHint && subtitleSprite != null)
                        {
                            offsetY = ((screenHeight - titleSprite.height) - subtitleSprite.height) - 9 >> 1;
                            setColor(0x0000ff);
                            setClip(0, 0, screenWidth, screenHeight);
                            drawLine(screenWidth - titleSprite.width >> 1, (offsetY + titleSprite.height) + 4, (screenWidth - titleSprite.width >> 1) + titleSprite.width, (offsetY + titleSprite.height) + 4);
                            subtitleSprite.draw(screenWidth - subtitleSprite.width >> 1, offsetY + titleSprite.height + 9);
                        }
                        titleSprite.draw(screenWidth - titleSprite.width >> 1, offsetY);
                    }
                } else
                if(state == 99)
                {
                    if(titleSprite != null)
                        titleSprite.draw(screenWidth - titleSprite.width >> 1, screenHeight - titleSprite.height >> 1);
                    // On screens under 100 pixels high, strings 49 and 50 are drawn over the
                    // middle of the splash image.
                    if(screenHeight < 100)
                    {
                        text = strings[49];
                        drawText(text, screenWidth - measureText(text) >> 1, screenHeight >> 1);
                        text = strings[50];
                        drawText(text, screenWidth - measureText(text) >> 1, (screenHeight >> 1) + 16);
                    }
                } else
                if(state == 98)
                {
                    text = levelNames[levelIndex];
                    if(text == null)
                        text = " ";
                    // A name is shortened when (length + 3) * 8 reaches the screen width. On a
                    // 128-pixel screen, names of 13 characters or more are cut to 128 / 8 - 5 = 11
                    // characters plus three dots.
                    if((text.length() + 3) * 8 >= screenWidth)
                    {
                        text = text.substring(0, screenWidth / 8 - 5);
                        text = text + '.' + '.' + '.';
                    }
                    offsetY = screenHeight - 16 >> 1;
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY + 24);
                    text = strings[41];
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY - 24);
                    text = strings[42] + ' ' + (levelIndex + 1);
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY);
                } else
                if(state == 220)
                {
                    // The prompt shown before name entry. Its two lines sit slightly below the
                    // centre, since (screenHeight + 16) >> 1 is used.
                    offsetY = screenHeight + 16 >> 1;
                    text = strings[73];
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY - 24);
                    text = strings[74];
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY);
                } else
                if(state == 60)
                {
                    offsetY = screenHeight - 16 >> 1;
                    text = strings[43] + ' ' + chosenLevel;
                    drawText(text, screenWidth - measureText(text) >> 1, offsetY);
                } else
                if(state == 80)
                {
                    // The grid is 168 pixels wide (7 cells of 24) and centred. The prompt sits at
                    // the top-left, and the three letter boxes are right-aligned in the last 72
                    // pixels of the same row. On a 176-pixel screen the grid starts at x 4 and the
                    // boxes at 100.
                    offsetY = (screenHeight - (24 * 5)) - 10 >> 1;
                    if(offsetY < 0)
                        offsetY = 0;
                    drawX = screenWidth - 168 >> 1;
                    drawY = offsetY;
                    drawText(line, drawX + 4, drawY + 4);
                    drawX = (drawX + 168) - 72;
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(0x604000);
                    // The box of the slot being edited is filled, and spaces are shown as '.' so
                    // an empty slot stays visible.
                    fillRect(drawX + 24 * scrollOffset, drawY, 24, 24);
                    drawX += 4;
                    charBuffer[0] = inputChars[0];
                    if(charBuffer[0] == ' ')
                        charBuffer[0] = '.';
                    drawTextRun(0, 1, drawX, drawY + 4);
                    drawX += 24;
                    charBuffer[0] = inputChars[1];
                    if(charBuffer[0] == ' ')
                        charBuffer[0] = '.';
                    drawTextRun(0, 1, drawX, drawY + 4);
                    drawX += 24;
                    charBuffer[0] = inputChars[2];
                    if(charBuffer[0] == ' ')
                        charBuffer[0] = '.';
                    drawTextRun(0, 1, drawX, drawY + 4);
                    // The letter grid starts 28 pixels under the prompt row, and its frame is
                    // drawn 2 pixels outside it on each side.
                    drawX = screenWidth - 168 >> 1;
                    drawY += 28;
                    for(loopIndex = 0; loopIndex < 4; loopIndex++)
                    {
                        for(tmpY = 0; tmpY < 7; tmpY++)
                        {
                            charBuffer[0] = alphabet.charAt(loopIndex * 7 + tmpY);
                            drawTextRun(0, 1, tmpY * 24 + drawX + 4, drawY + loopIndex * 24 + 4);
                        }

                    }
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(0xa0b060);
                    drawRect(cursorX * 24 + drawX, cursorY * 24 + drawY, 24, 24);
                    setColor(0x604000);
                    drawRect(drawX - 2, drawY - 2, 172, 100);
                } else
                if(state != 200)
                {
                    if(state == 70)
                    {
                        // Entries are centred on maxWidth, the widest entry measured by wrapText,
                        // including the check column on check lists.
                        offsetX = maxWidth;
                        if(lines != null && lines.size() > 0)
                        {
                            drawY = (selectedIndex - scrollOffset) * 24 + topPadding;
                            offsetY = 0;
                            // listHeight is the height of the whole list. When the list fits, it is
                            // centred vertically.
                            int listHeight = (lines.size() + wrappedLines.size()) * 24 + topPadding + topPadding + bottomPadding;
                            if(listHeight < screenHeight)
                                offsetY = (screenHeight - listHeight >> 1) + 12;
                            drawX = screenWidth - maxLineWidth >> 1;
                            for(int k = 0; k < wrappedLines.size(); k++)
                            {
                                text = ((String)wrappedLines.elementAt(k)).trim();
                                textWidth = measureText(text);
                                // Title lines start 24 pixels above topPadding plus the centring
                                // offset, each centred on its own width after trimming.
                                drawText(text, screenWidth - textWidth >> 1, (topPadding + offsetY - 24) + k * 24);
                            }

                            // Entry rows start bottomPadding below the last title row. shown
                            // counts rows across all entries, and only rows from scrollOffset to
                            // scrollOffset + visibleLines - 1 are drawn.
                            y1 = topPadding + offsetY + bottomPadding + (wrappedLines.size() - 1) * 24;
                            int shown = 0;
                            for(int k = 0; k < lines.size(); k++)
                            {
                                row = (Vector)lines.elementAt(k);
                                int l = 0;
                                while(l < row.size())
                                {
                                    if(shown >= scrollOffset && shown - scrollOffset < visibleLines)
                                    {
                                        text = (String)row.elementAt(l);
                                        // On check lists, every entry but the last gets a tab and
                                        // ':' followed by strings 44 or 45 for its flag. The tab
                                        // makes drawTextRun jump to the measured column.
                                        if(k + 1 < lines.size() && hasChecks)
                                        {
                                            text = text + "\t:";
                                            text = text + (((Boolean)checkedFlags.elementAt(k)).booleanValue() ? strings[44] : strings[45]);
                                        }
                                        // Cursor lists are indented 12 pixels, and the cursor
                                        // image is drawn 24 pixels left of the first row of the
                                        // selected entry.
                                        x1 = screenWidth - offsetX >> 1;
                                        if(vertical)
                                            x1 += 12;
                                        if(k == selectedIndex && l == 0 && vertical)
                                        {
                                            setClip(0, 0, screenWidth, screenHeight);
                                            drawImage(3, x1 - 24, y1);
                                        }
                                        drawText(text, x1, y1);
                                        y1 += 24;
                                    }
                                    l++;
                                    shown++;
                                }
                            }

                        }
                    } else
                    if(screenReady)
                    {
                        setColor(0);
                        // Play view: the pre-rendered scenery is drawn shifted by the camera.
                        // Objects that change every frame, together with actors, the player and
                        // effects, are drawn over it in screen coordinates.
                        g.drawImage(offscreenImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
                        for(loopIndex = 0; loopIndex < objects.length; loopIndex++)
                        {
                            currentObject = objects[loopIndex];
                            if(currentObject.kind == 2)
                            {
                                currentSprite = doorSprites[currentObject.speed];
                                if(currentSprite != null)
                                {
                                    drawX = currentObject.posX - (currentSprite.width >> 1) - cameraX;
                                    drawY = currentObject.posY - cameraY;
                                    // Doors are animated by shifting their image strip left by
                                    // advanceFrame's value inside a clip one sprite wide.
                                    if(clipTo(drawX, drawY, currentSprite.width, currentSprite.height, true))
                                        drawImage(currentSprite.spriteId, drawX - currentSprite.advanceFrame(), drawY);
                                }
                            }
                            // Type 5 and 6 entries change length as they move, so they are drawn
                            // each frame. A repeated body is drawn from minY down to posY, then
                            // the end sprite sits at posY.
                            if(currentObject.kind == 5)
                            {
                                x1 = currentObject.startX - cameraX;
                                y1 = currentObject.minY - cameraY;
                                y2 = currentObject.posY - cameraY;
                                currentSprite = pipeSprites[1 + (currentObject.speed << 1)];
                                if(currentSprite != null)
                                {
                                    drawY = currentObject.minY;
                                    for(tmpY = y1; drawY < currentObject.posY;)
                                    {
                                        currentSprite.drawClipped(x1 - (currentSprite.cycleLength >> 1), tmpY, 0, y1, mapWidth, currentObject.posY - currentObject.minY - 12);
                                        drawY += currentSprite.extra;
                                        tmpY += currentSprite.extra;
                                    }

                                }
                                currentSprite = pipeSprites[currentObject.speed << 1];
                                if(currentSprite != null)
                                    currentSprite.drawClipped(x1 - (currentSprite.cycleLength >> 1), y2 - currentSprite.extra, 0, y1, mapWidth, currentObject.posY - currentObject.minY);
                            }
                            if(currentObject.kind == 6)
                            {
                                x1 = currentObject.startX - cameraX;
                                y1 = currentObject.minY - cameraY;
                                y2 = currentObject.posY - cameraY;
                                currentSprite = ladderSprites[1 + (currentObject.speed << 1)];
                                if(currentSprite != null)
                                {
                                    drawY = currentObject.minY;
                                    for(tmpY = y1; drawY < currentObject.posY;)
                                    {
                                        currentSprite.drawClipped(x1 - (currentSprite.cycleLength >> 1), tmpY, 0, y1, mapWidth, (currentObject.posY - currentObject.minY) - currentObject.bounceOffset);
                                        drawY += currentSprite.extra;
                                        tmpY += currentSprite.extra;
                                    }

                                }
                                currentSprite = ladderSprites[currentObject.speed << 1];
                                if(currentSprite != null)
                                    currentSprite.drawClipped(x1 - (currentSprite.cycleLength >> 1), y2 - currentSprite.extra, 0, y1, mapWidth <= screenWidth ? screenWidth : mapWidth, currentObject.posY - currentObject.minY);
                                // Type 6 entries also get a small two-line marker at their top,
                                // drawn with a clip covering the larger of map and screen.
                                setClip(0, 0, mapWidth <= screenWidth ? screenWidth : mapWidth, mapHeight <= screenHeight ? screenHeight : mapHeight);
                                setColor(0x909090);
                                drawLine(x1 - 4, y1, x1 + 4, y1);
                                setColor(0x606090);
                                drawLine(x1 - 2, y1 + 1, x1 + 2, y1 + 1);
                            }
                        }

                        // While isHeld is set, active kind-0 actors are drawn as the shared
                        // bonusActor. The variant-2 pickup is hidden on ticks when holdTimer is 0.
                        // With 5 seconds held, holdTicksLeft is 3, so it blinks off one tick in
                        // four, and it blinks faster as the 8 seconds run out.
                        for(loopIndex = 0; loopIndex < actors.length; loopIndex++)
                            if(actors[loopIndex] != null)
                                if(isHeld && actors[loopIndex].kind == 0 && actors[loopIndex].active)
                                {
                                    bonusActor.prevX = actors[loopIndex].prevX;
                                    bonusActor.prevY = actors[loopIndex].prevY;
                                    bonusActor.draw();
                                } else
                                if(!isHeld || actors[loopIndex].kind != 2 || actors[loopIndex].variant != 2 || holdTimer != 0)
                                    actors[loopIndex].draw();

                        // The player blinks while invulnerable: it is drawn only when the
                        // remaining frame count is even.
                        if(invulnFrames % 2 == 0)
                            player.draw();
                        for(loopIndex = 0; loopIndex < effects.size(); loopIndex++)
                        {
                            effect = (Drifter)effects.elementAt(loopIndex);
                            // Score effects are drawn as their point value at their map position
                            // less the camera.
                            drawText(Integer.toString(effect.points), effect.x - cameraX, effect.y - cameraY);
                        }

                    }
                }
                // The HUD shows in play-related states until it has slid 24 or more pixels up. It
                // is made of a left piece, middle pieces repeated to the screen edge, and an end
                // piece 2 pixels from the right.
                if(hudBar != null && hudOffset > -24 && (state < 14 || state == 30 || state == 31 || state == 33 || state == 34 || state == 35 || state == 20 || state == 40 || state == 50))
                {
                    hudBar.draw(0, hudOffset);
                    for(loopIndex = hudBar.width; loopIndex < screenWidth;)
                    {
                        hudMid.draw(loopIndex, hudOffset);
                        loopIndex += hudMid.width;
                    }

                    hudEnd.draw(screenWidth - 2, hudOffset);
                    if(screenWidth >= 128)
                    {
                        charBuffer[0] = '#';
                        // writeNumber puts one digit after the '#', so 12 lives show as "#2".
                        writeNumber(lives, 1, 1);
                        drawTextRun(0, 2, scoreX + 100, hudOffset + 4);
                        hudIcon.draw(scoreX + 78, hudOffset + 2);
                    }
                    // On narrow screens the lives count replaces the score while hudTimer runs,
                    // which is 20 ticks after a level start, a death or a respawn.
                    if(screenWidth < 128 && hudTimer != 0)
                    {
                        hudIcon.draw(hudWidth - 35, hudOffset + 1);
                        charBuffer[0] = '#';
                        writeNumber(lives, 1, 1);
                        drawTextRun(0, 2, hudWidth - 22, hudOffset + 2);
                    } else
                    {
                        writeNumber(score, 0, 5);
                        drawTextRun(0, 5, (hudWidth + scoreX) - 86, hudOffset + 4);
                    }
                    // The seconds left are shown as three digits, and the score as five.
                    writeNumber((int)timeLeft, 0, 3);
                    drawTextRun(0, 3, scoreX + 24, hudOffset + 4);
                    setClip(0, hudOffset, screenWidth, screenHeight);
                    if(sectionCount > 0 && state == 0)
                    {
                        setColor(0x00a0a0);
                        // The line grows with the share of sections claimed: 10 of 40 on a
                        // 176-pixel HUD gives 44 pixels.
                        drawLine(scoreX, (hudOffset + hudHeight) - 1, scoreX + (hudWidth * (sectionCount - sectionsLeft)) / sectionCount, (hudOffset + hudHeight) - 1);
                    }
                }
                if(state == 15)
                {
                    setClip(0, 0, screenWidth, screenHeight);
                    // Ten random pixels a frame in random colours.
                    for(loopIndex = 0; loopIndex < 10; loopIndex++)
                    {
                        drawX = randomBelow(screenWidth);
                        drawY = randomBelow(screenHeight);
                        setColor(0x404040 + randomBelow(0x404040));
                        drawLine(drawX, drawY, drawX, drawY);
                    }

                }
                if(state == 14 || state == 15)
                {
                    text = strings[46];
                    // The text moves with the camera: y is the centre plus mapHeight less cameraY.
                    // It reaches the centre when state 14's scrolling brings cameraY to mapHeight.
                    drawText(text, screenWidth - measureText(text) >> 1, (((screenHeight - 16) >> 1) + mapHeight) - cameraY);
                }
                if(state == 50)
                {
                    text = strings[47];
                    offsetX = measureText(text);
                    setColor(0);
                    setClip(0, 0, screenWidth, screenHeight);
                    // A black box with a 16-pixel margin and a coloured frame is drawn around the
                    // centred text.
                    fillRect((screenWidth - offsetX >> 1) - 16, (screenHeight >> 1) - 16, offsetX + 32, 32);
                    setColor(0xb2a277);
                    drawRect((screenWidth - offsetX >> 1) - 16, (screenHeight >> 1) - 16, offsetX + 32, 32);
                    drawText(text, screenWidth - offsetX >> 1, screenHeight - 16 >> 1);
                }
                // goalActor is drawn after the world and the HUD, so its bursts sit on top.
                if(goalActor != null)
                    goalActor.draw();
                // A message replaces everything drawn before it with a black screen and one
                // centred line.
                if(message != null)
                {
                    setClip(0, 0, screenWidth, screenHeight);
                    setColor(0);
                    fillRect(0, 0, screenWidth, screenHeight);
                    drawText(message, screenWidth - measureText(message) >> 1, screenHeight - 16 >> 1);
                }
            }
            catch(Exception exception) { }
        }

        // writes the value as that many decimal digits into charBuffer from index start
        final void writeNumber(int value, int start, int digits)
        {
            // Always writes that many digits with leading zeros and drops higher digits: 1234 with
            // digits = 5 gives "01234", and 123456 gives "23456".
            valueToConvert = value;
            digitIndex = digits - 1;
            while(digitIndex >= 0)
            {
                charBuffer[start + digitIndex] = (char)(valueToConvert % 10 + '0');
                digitIndex--;
                valueToConvert /= 10;
            }
        }

        /**
         * The loop ends when gameThread is cleared or replaced, which stopThread does. It wakes
         * every 10 ms but runs a frame only when more than 50 ms have passed and ready is true.
         */
        public final void run()
        {
            repaintNeeded = false;
            currentThread = Thread.currentThread();
            do
            {
                if(currentThread != gameThread || gameThread == null)
                    break;
                try
                {
                    Thread.sleep(10L);
                }
                catch(Exception exception) { }
                currentTimeMillis = System.currentTimeMillis();
                Thread.yield();
                if(pauseCounter > 0)
                    pauseCounter--;
                if(currentTimeMillis - lastFrameTime > 50L && ready)
                {
                    lastFrameTime = currentTimeMillis;
                    // currentTimeMillis is reused here as the time since the held period began.
                    currentTimeMillis = System.currentTimeMillis() - lastTouch;
                    // The held period lasts 8 seconds. After that, every captured variant-2 pickup
                    // is reset and switched off and the player's dying flag is cleared.
                    if(isHeld)
                        if(currentTimeMillis > 8000L)
                        {
                            isHeld = false;
                            for(loopIndex = 0; loopIndex < actors.length; loopIndex++)
                                if(actors[loopIndex] != null && actors[loopIndex].kind == 2 && actors[loopIndex].variant == 2 && actors[loopIndex].dying)
                                {
                                    actors[loopIndex].reset();
                                    actors[loopIndex].active = false;
                                    player.dying = false;
                                }

                        } else
                        {
                            // holdTicksLeft is the whole seconds remaining, and holdTimer counts
                            // down from it and restarts, which paint uses to blink the pickup.
                            holdTicksLeft = 8 - (int)(currentTimeMillis / 1000L);
                            holdTimer--;
                            if(holdTimer < 0)
                                holdTimer = holdTicksLeft;
                        }
                    try
                    {
                        // Both counters count frames of about 50 ms, so 40 frames of
                        // invulnerability last about 2 seconds.
                        if(invulnFrames > 0)
                            invulnFrames--;
                        if(hudTimer > 0)
                            hudTimer--;
                        switch(state)
                        {
                        default:
                            break;

                        case 0:
                            updateGame();
                            // When all keys are up but a key was seen, input is cleared and the
                            // player stops.
                            if(!keyDown && lastKey != -15 && heldCount == 0)
                            {
                                clearKeys();
                                player.clearVelocity();
                            }
                            timeLeft = timeLimit - (int)((System.currentTimeMillis() - startTime) / 1000L);
                            // Running out of time also empties lives, so state 3 and then state 40
                            // end the game instead of respawning.
                            if(timeLeft <= 0L)
                            {
                                lives = 0;
                                state = 3;
                            }
                            // No sections left: 100 points, then the time bonus.
                            if(sectionsLeft <= 0)
                            {
                                addEffect(player.prevX, player.prevY, 100);
                                score += 100;
                                state = 1;
                            }
                            break;

                        case 1:
                            // The time bonus adds 10 points per tick and takes 10 seconds off per
                            // tick until none are left. 95 seconds left gives 10 ticks and 100
                            // points. timeLeft is recomputed only in state 0, so it is not reset
                            // while counting down.
                            updateEffects();
                            score += 10;
                            timeLeft -= 10L;
                            if(timeLeft < 0L)
                            {
                                timeLeft = 0L;
                                state = 2;
                            }
                            break;

                        case 2:
                            // If there is a next level, the player shows frame 2 and state 20
                            // scrolls the level away. After the last level, state 14 scrolls into
                            // the ending.
                            if(nextLevelName != null)
                            {
                                player.frameNo = 2;
                                state = 20;
                            } else
                            {
                                state = 14;
                            }
                            break;

                        case 3:
                            // Starts a death: a life is lost, the player is hidden and the
                            // goalActor burst plays at its place for 25 ticks in state 5.
                            hudTimer = 20;
                            lives--;
                            player.active = false;
                            goalActor.active = true;
                            goalActor.frameNo = 2;
                            goalActor.prevX = player.prevX;
                            goalActor.prevY = player.prevY;
                            goalActor.animDone = false;
                            timerFrames = 25;
                            state = 5;
                            break;

                        case 5:
                            updateGame();
                            if(goalActor.animDone)
                                goalActor.active = false;
                            timerFrames--;
                            if(timerFrames <= 0)
                            {
                                goalActor.active = false;
                                state = 40;
                            }
                            break;

                        case 14:
                            // The camera scrolls down 6 pixels a tick past the map bottom, which
                            // brings paint's strings[46] text into view. State 15 then plays
                            // random bursts for 100 ticks or until a key.
                            cameraY += 6;
                            if(cameraY > mapHeight)
                            {
                                state = 15;
                                timerFrames = 100;
                                goalActor.animDone = true;
                            }
                            break;

                        case 15:
                            if(goalActor.animDone)
                            {
                                goalActor.prevX = randomBelow(screenWidth - 40) + cameraX + 20;
                                goalActor.prevY = randomBelow(screenHeight - 40) + cameraY + 20;
                                goalActor.animDone = false;
                                goalActor.active = true;
                            }
                            timerFrames--;
                            if(timerFrames <= 0 || keyDown)
                            {
                                goalActor.active = false;
                                state = 51;
                            }
                            break;

                        case 20:
                            // The camera scrolls down and the HUD slides up until the map is gone,
                            // and then the next level is loaded.
                            updateEffects();
                            cameraY += 6;
                            hudOffset -= 2;
                            if(cameraY - 2 > mapHeight)
                            {
                                // When the index is already at levelCount with cheatEnabled, the
                                // ending screen (101) is shown instead of another level.
                                if(levelCount <= levelIndex + 1 && cheatEnabled)
                                {
                                    unloadAssets();
                                    state = 101;
                                    loadLevel();
                                } else
                                {
                                    // levelIndex is advanced inside this condition, so the
                                    // increment has to stay ahead of storeLevelReached and
                                    // loadLevel.
                                    if(levelCount > ++levelIndex || !cheatEnabled)
                                        storeLevelReached(levelIndex);
                                    unloadAssets();
                                    state = 98;
                                    loadLevel();
                                }
                            }
                            break;

                        case 30:
                            // Waits for the player's animation. When it ends a life is lost and
                            // state 31 waits 20 ticks before state 40 decides between respawning
                            // and game over.
                            updateGame();
                            player.applyBounds();
                            if(player.animDone)
                            {
                                timerFrames = 20;
                                hudTimer = 20;
                                lives--;
                                state = 31;
                            }
                            break;

                        case 31:
                            updateGame();
                            player.applyBounds();
                            timerFrames--;
                            if(timerFrames <= 0)
                                state = 40;
                            break;

                        case 33:
                            updateGame();
                            player.applyBounds();
                            if(player.animDone)
                            {
                                // Once the animation ends, the player moves to the next entry of
                                // the ring built in loadLevel, 1 pixel above its start, and stays
                                // hidden while state 34 pans the camera there.
                                player.standingOn = player.standingOn.next;
                                player.prevX = player.posX = player.standingOn.startX;
                                player.prevY = player.posY = player.lastY = player.standingOn.startY - 1;
                                player.animDone = false;
                                player.active = false;
                                state = 34;
                            }
                            break;

                        case 34:
                            updateGame();
                            player.applyBounds();
                            // The target is the camera centred on the player, clamped like
                            // updateCamera.
                            targetCameraX = player.prevX - (screenWidth >> 1);
                            targetCameraY = player.prevY - (screenHeight >> 1);
                            if(targetCameraX < 0)
                                targetCameraX = 0;
                            if(targetCameraY < 0)
                                targetCameraY = 0;
                            if(targetCameraX >= maxCameraX)
                                targetCameraX = maxCameraX;
                            if(targetCameraY >= maxCameraY)
                                targetCameraY = maxCameraY;
                            if(targetCameraX < cameraX)
                                cameraX -= 2;
                            if(targetCameraX > cameraX)
                                cameraX += 2;
                            if(targetCameraY < cameraY)
                                cameraY -= 2;
                            if(targetCameraY > cameraY)
                                cameraY += 2;
                            // Within 2 pixels on both axes the camera snaps to the target, the
                            // player reappears and state 35 plays its arrival.
                            if(targetCameraX - 2 <= cameraX && targetCameraX + 2 >= cameraX && targetCameraY - 2 <= cameraY && targetCameraY + 2 >= cameraY)
                            {
                                cameraX = targetCameraX;
                                cameraY = targetCameraY;
                                player.animState = 15;
                                player.active = true;
                                state = 35;
                                break;
                            }
                            // The division cannot be by zero: reaching here means at least one
                            // axis is more than 2 pixels off, and that axis is the divisor. With
                            // (40, 20) remaining, the extra step is 2 across and 1 down.
                            drawX = targetCameraX - cameraX;
                            drawY = targetCameraY - cameraY;
                            if(abs(drawX) > abs(drawY))
                            {
                                drawY = (drawY << 1) / drawX;
                                drawX = drawX <= 0 ? -2 : 2;
                            } else
                            {
                                drawX = (drawX << 1) / drawY;
                                drawY = drawY <= 0 ? -2 : 2;
                            }
                            cameraX += drawX;
                            cameraY += drawY;
                            break;

                        case 35:
                            updateGame();
                            player.applyBounds();
                            // When the arrival animation ends, play resumes with the player
                            // falling from its new place.
                            if(player.animDone)
                            {
                                state = 0;
                                player.falling = true;
                                player.standingOn = null;
                            }
                            break;

                        case 40:
                            if(lives > 0)
                            {
                                // Every actor is reset except collected pickups, which are kind-2
                                // actors with a variant other than 1 or 2. The player gets 40
                                // frames of invulnerability and the camera centres on it.
                                for(loopIndex = 0; loopIndex < actors.length; loopIndex++)
                                    if(actors[loopIndex] != null && (actors[loopIndex].kind != 2 || actors[loopIndex].variant == 1 || actors[loopIndex].variant == 2))
                                    {
                                        actors[loopIndex].reset();
                                        actors[loopIndex].active = true;
                                    }

                                player.reset();
                                player.active = true;
                                isHeld = false;
                                invulnFrames = 40;
                                updateCamera();
                                hudTimer = 20;
                                state = 0;
                            } else
                            {
                                timerFrames = 70;
                                state = 50;
                            }
                            break;

                        case 50:
                            // The HUD slides off while the game-over text shows for 70 ticks or
                            // until a key.
                            if(hudOffset >= -24)
                                hudOffset -= 2;
                            timerFrames--;
                            if(timerFrames < 0 || keyDown)
                                state = 51;
                            break;

                        case 51:
                            clearKeys();
                            screenReady = false;
                            menuMode = 0;
                            pendingMenu = false;
                            // checkHighScore chooses between the name entry and the main menu.
                            checkHighScore();
                            break;

                        case 60:
                            // This and the other timed screens below show until their timer runs
                            // out, or end at once when any key has been pressed.
                            timer -= 50;
                            if(timer > 0 && lastKey == -15)
                                break;
                            menuMode = 0;
                            showMenuScreen();
                            clearKeys();
                            break;

                        case 70:
                            updateMenu();
                            break;

                        case 80:
                            updateNameEntry();
                            break;

                        case 98:
                            timer--;
                            if(timer > 0 && lastKey == -15)
                                break;
                            // Setting state 0 before loadLevel makes it build the level instead of
                            // another splash.
                            state = 0;
                            loadLevel();
                            break;

                        case 99:
                            // The splash order is 100, then 102, then 99, then the main menu.
                            timer -= 50;
                            if(timer > 0 && lastKey == -15)
                                break;
                            clearKeys();
                            titleSprite = null;
                            screenReady = false;
                            resetMenu();
                            break;

                        case 100:
                            timer -= 50;
                            if(timer > 0 && lastKey == -15)
                                break;
                            clearKeys();
                            titleSprite = null;
                            subtitleSprite = null;
                            state = 102;
                            loadLevel();
                            break;

                        case 101:
                            // After the ending screen, the score is checked for the high score
                            // table.
                            timer--;
                            if(timer > 0 && lastKey == -15)
                                break;
                            menuMode = 0;
                            pendingMenu = false;
                            checkHighScore();
                            break;

                        case 102:
                            timer -= 50;
                            if(timer > 0 && lastKey == -15)
                                break;
                            clearKeys();
                            titleSprite = null;
                            subtitleSprite = null;
                            state = 99;
                            loadLevel();
                            break;

                        case 200:
                            timer -= 50;
                            if(timer > 0 && lastKey == -15)
                                break;
                            message = null;
                            menuMode = 0;
                            showMenuScreen();
                            clearKeys();
                            break;

                        case 220:
                            timer -= 50;
                            if(timer > 0 && lastKey == -15)
                                break;
                            // ready is false while the name-entry screen is being set up.
                            ready = false;
                            showNameEntry(strings[64]);
                            ready = true;
                            break;
                        }
                    }
                    catch(Exception exception1) { }
                    // serviceRepaints blocks until paint has run, so one frame's drawing finishes
                    // before the next tick starts updating.
                    repaintScreen();
                }
            } while(true);
        }

        public final void repaintScreen()
        {
            repaint();
            serviceRepaints();
        }

        public static final int abs(int i)
        {
            if(i >= 0)
                return i;
            return -i;
        }

        /**
         * Synchronized, and a second thread is never started while one is recorded in gameThread.
         */
        public final synchronized void startThread()
        {
            if(gameThread == null)
            {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }

        /**
         * Closes the store and clears gameThread, which run notices at the top of its next pass
         * and then exits.
         */
        public final synchronized void stopThread()
        {
            closeRecords();
            gameThread = null;
        }

        static final void drawText(String s, int x, int y)
        {
            textLength = s.length();
            if(textLength > charBuffer.length)
                textLength = charBuffer.length;
            for(charIndex = 0; charIndex < textLength; charIndex++)
                charBuffer[charIndex] = s.charAt(charIndex);

            drawTextRun(0, textLength, x, y);
        }

        // sets glyphIndex for currentChar; a tab moves to the next column, measuring its width when drawing is false
        static final void decodeChar(boolean drawing)
        {
            glyphIndex = 0;
            // In drawing mode a tab puts the pen at the current column start plus that column's
            // measured width. In measuring mode a tab adds 2, and while measuring is set it
            // records the text width before the tab as that column's width if it is the widest so
            // far.
            if(currentChar == '\t')
            {
                if(drawing)
                {
                    penX = columnOffset + columnWidths[columnIndex];
                    columnOffset = penX;
                } else
                {
                    penX += 2;
                    if(measuring)
                    {
                        columnOffset = penX - columnOffset;
                        if(columnOffset > columnWidths[columnIndex])
                            columnWidths[columnIndex] = columnOffset;
                    }
                }
                columnIndex++;
            }
            // Digits take glyphs 0 to 9, and letters take 10 to 35 in either case. Any character
            // not listed, including space, keeps glyph 0, so drawTextRun advances a space by glyph
            // 0's width without drawing it.
            if(currentChar >= '0' && currentChar <= '9')
                glyphIndex = currentChar - '0';
            if(currentChar >= 'a' && currentChar <= 'z')
                glyphIndex = currentChar - 'a' + 10;
            if(currentChar >= 'A' && currentChar <= 'Z')
                glyphIndex = currentChar - 'A' + 10;
            switch(currentChar)
            {
            case '!':
                glyphIndex = 73;
                break;

            case '#':
                glyphIndex = 36;
                break;

            case '(':
                glyphIndex = 43;
                break;

            case ')':
                glyphIndex = 44;
                break;

            case '*':
                glyphIndex = 41;
                break;

            case '+':
                glyphIndex = 69;
                break;

            case ',':
                glyphIndex = 40;
                break;

            case '-':
                glyphIndex = 70;
                break;

            case '.':
                glyphIndex = 37;
                break;

            case ':':
                glyphIndex = 38;
                break;

            case '?':
                glyphIndex = 71;
                break;

            case '@':
                glyphIndex = 42;
                break;

            case '_':
                glyphIndex = 39;
                break;

            // Latin-1 accented letters share one glyph for upper and lower case.
            case 224:
            case 192:
                glyphIndex = 45;
                break;

            case 193:
            case 225:
                glyphIndex = 46;
                break;

            case 194:
            case 226:
                glyphIndex = 47;
                break;

            case 196:
            case 228:
                glyphIndex = 48;
                break;

            case 195:
            case 227:
                glyphIndex = 48;
                break;

            case 197:
            case 229:
                glyphIndex = 49;
                break;

            case 198:
            case 230:
                glyphIndex = 50;
                break;

            case 231:
            case 199:
                glyphIndex = 51;
                break;

            case 232:
            case 200:
                glyphIndex = 52;
                break;

            case 233:
            case 201:
                glyphIndex = 53;
                break;

            case 234:
            case 202:
                glyphIndex = 54;
                break;

            case 235:
            case 203:
                glyphIndex = 55;
                break;

            case 236:
            case 204:
                glyphIndex = 56;
                break;

            case 237:
            case 205:
                glyphIndex = 57;
                break;

            case 238:
            case 206:
                glyphIndex = 58;
                break;

            case 239:
            case 207:
                glyphIndex = 59;
                break;

            case 241:
            case 209:
                glyphIndex = 60;
                break;

            case 242:
            case 210:
                glyphIndex = 61;
                break;

            case 243:
            case 211:
                glyphIndex = 62;
                break;

            case 244:
            case 212:
                glyphIndex = 63;
                break;

            case 245:
            case 213:
                glyphIndex = 64;
                break;

            case 246:
            case 214:
                glyphIndex = 64;
                break;

            case 249:
            case 217:
                glyphIndex = 65;
                break;

            case 218:
            case 250:
                glyphIndex = 66;
                break;

            case 219:
            case 251:
                glyphIndex = 67;
                break;

            case 252:
            case 220:
                glyphIndex = 68;
                break;

            case 8364:
                glyphIndex = 72;
                break;
            }
        }

        /**
         * Draws count characters of charBuffer, starting at index start, at (x, y). Spaces advance
         * the pen without drawing.
         */
        static final void drawTextRun(int start, int count, int x, int y)
        {
            try
            {
                penX = 0;
                columnOffset = 0;
                columnIndex = 0;
                for(charIndex = 0; charIndex < count; charIndex++)
                {
                    currentChar = charBuffer[charIndex + start];
                    decodeChar(true);
                    if(currentChar != '\t')
                    {
                        // The glyph cell is clipped on screen and the font image is shifted by the
                        // cell's offset, so only that glyph shows. For example, a glyph at (20,
                        // 16) in the sheet is drawn with the image 20 left and 16 up.
                        if(currentChar != ' ' && clipTo(penX + x, y, imageWidths[glyphIndex], 16, true))
                            drawImage(2, (penX + x) - imageOffsetX[glyphIndex], y - imageOffsetY[glyphIndex]);
                        penX += imageWidths[glyphIndex];
                        // Glyphs wider than 9 pixels overlap the next by one pixel. A 12-pixel
                        // glyph at pen 0 puts the next one at 11. measureText applies the same
                        // rule so centring matches.
                        if(imageWidths[glyphIndex] > 9)
                            penX--;
                    }
                }
            }
            catch(Exception exception) { }
        }

        /**
         * Uses the same advance rules as drawTextRun, without drawing. Tabs take the measuring
         * path of decodeChar, adding 2 and, when measuring is set, recording column widths.
         */
        static final int measureText(String s)
        {
            penX = 0;
            textLength = s.length();
            columnOffset = 0;
            columnIndex = 0;
            for(charIndex = 0; charIndex < textLength;)
            {
                currentChar = s.charAt(charIndex);
                decodeChar(false);
                if(currentChar != '\t')
                {
                    penX += imageWidths[glyphIndex];
                    if(imageWidths[glyphIndex] > 9)
                        penX--;
                }
                charIndex++;
            }

            return penX;
        }

        // splits the text into lines no wider than width, breaking after spaces and punctuation where possible
        static final Vector wrapText(String s, int width)
        {
            // pending holds the characters since the last break character and done holds the text
            // up to it. tmpY is the pen position at that break, so subtracting it after a line is
            // emitted leaves only the carried-over width.
            Vector rows = new Vector();
            int length = s.length();
            StringBuffer done = new StringBuffer();
            StringBuffer pending = new StringBuffer();
            tmpY = 0;
            penX = 0;
            loopIndex = 0;
            while(loopIndex < length)
            {
                currentChar = s.charAt(loopIndex);
                decodeChar(false);
                pending.append(currentChar);
                penX += imageWidths[glyphIndex];
                // Widths here leave out the one-pixel overlap that drawing uses, so wrapped lines
                // come out no wider than the limit. When no break character has been seen yet, the
                // pending text itself becomes the line, which splits a long word.
                if(penX >= width)
                {
                    if(done.length() > 0)
                    {
                        rows.addElement(done.toString().trim());
                        done.setLength(0);
                    } else
                    {
                        rows.addElement(pending.toString().trim());
                        pending.setLength(0);
                    }
                    penX -= tmpY;
                }
                if(currentChar == ' ' || currentChar == ',' || currentChar == '.' || currentChar == '@')
                {
                    done.append(pending.toString());
                    pending.setLength(0);
                    tmpY = penX;
                }
                loopIndex++;
            }
            if(done.length() + pending.length() > 0)
            {
                done.append(pending.toString());
                rows.addElement(done.toString().trim());
            }
            // The wider of the two flag strings is added to each row's width on check lists, so
            // maxWidth covers the flag column paint appends.
            int widest = measureText(strings[44]);
            int other = measureText(strings[45]);
            if(other > widest)
                widest = other;
            loopIndex = 0;
            while(loopIndex < rows.size())
            {
                tempText = (String)rows.elementAt(loopIndex);
                if(hasChecks)
                    tempText = tempText + "\t";
                textWidth = measureText(tempText);
                if(hasChecks)
                    textWidth += widest;
                if(textWidth > maxWidth)
                    maxWidth = textWidth;
                loopIndex++;
            }
            return rows;
        }

        /**
         * A leading space is dropped. Cursor lists wrap 12 pixels narrower for the cursor indent,
         * and lineCount grows by the rows added, which updateMenu uses to limit scrolling.
         */
        static final void addWrappedLine(String s)
        {
            if(lines == null)
                lines = new Vector();
            Vector rows = wrapText(s.charAt(0) == ' ' ? s.substring(1) : s, screenWidth - 2 - (vertical ? 12 : 0));
            lineCount += rows.size();
            lines.addElement(rows);
        }

        /**
         * Each wrapped row becomes its own entry, so text pages scroll one row at a time. It uses
         * lines as created by showList.
         */
        final void addLines(String s)
        {
            Vector rows = wrapText(s, screenWidth - 2);
            for(loopIndex = 0; loopIndex < rows.size(); loopIndex++)
            {
                Vector entry = new Vector();
                entry.addElement(rows.elementAt(loopIndex));
                lines.addElement(entry);
            }

        }

        final void resetMenu()
        {
            menuMode = 0;
            showMenuScreen();
        }

        /**
         * While pendingMenu is set, any request shows the pause menu (10). handleSelect sets it
         * when the pause menu is used, so a page opened from there returns to the pause menu.
         */
        final void showMenuScreen()
        {
            if(pendingMenu)
                menuMode = 10;
            pendingMenu = false;
            ready = false;
            switch(menuMode)
            {
            default:
                break;

            // The main menu's six entries become entries 0 to 5 in handleSelect: new game, level
            // list, scores, two text pages, and midlet's showEndAd. menuSize is the highest
            // unlocked level index, or 31 in cheatMode.
            case 0:
                if(cheatMode)
                    menuSize = 31;
                else
                    menuSize = loadMenuSize();
                showList(strings[50], true, false);
                addWrappedLine(strings[51]);
                addWrappedLine(strings[52]);
                addWrappedLine(strings[53]);
                addWrappedLine(strings[55]);
                addWrappedLine(strings[56]);
                addWrappedLine(strings[57]);
                singleChoice = false;
                break;

            case 1:
                ready = false;
                showList(strings[52], true, false);
                // Levels are listed from menuSize down to 0. With menuSize 3 the list reads 4, 3,
                // 2, 1, and handleSelect maps the selection back with menuSize - selectedIndex.
                for(int i = menuSize; i >= 0; i--)
                    addWrappedLine(Integer.toString(i + 1) + '.' + levelNames[i]);

                singleChoice = false;
                break;

            case 2:
                ready = false;
                singleChoice = true;
                showList(strings[53], false, false);
                loadHighScores();
                break;

            case 10:
                ready = false;
                singleChoice = false;
                showList(strings[58], true, false);
                addWrappedLine(strings[59]);
                addWrappedLine(strings[60]);
                addWrappedLine(strings[55]);
                addWrappedLine(strings[57]);
                break;

            case 301:
                ready = false;
                showList(strings[67], true, false);
                addWrappedLine(strings[68]);
                addWrappedLine(strings[69]);
                break;

            case 302:
                ready = false;
                showList(strings[70], true, false);
                addWrappedLine(strings[71]);
                addWrappedLine(strings[72]);
                break;
            }
            ready = true;
        }

        /**
         * Reads the first two check flags, writes them as setting records and returns to the main
         * menu.
         */
        final void saveSettings()
        {
            soundOn = isChecked(0) ? 0 : 1;
            musicOn = isChecked(1) ? 1 : 0;
            saveSetting(soundSetting, soundOn);
            saveSetting(musicSetting, musicOn);
            menuMode = 0;
            showMenuScreen();
        }

        /**
         * Overwrites the score record chosen by checkHighScore, or adds one when the id is
         * 32000. The store is reopened afterwards. The name "dee" turns on cheatMode.
         */
        final void saveScore(String name)
        {
            recordData = name;
            if(name.equals("dee"))
                cheatMode = true;
            writeRecord(scoreRecordId, 0, score);
            // The store is closed and reopened, and openRecords reads soundOn and musicOn again.
            closeRecords();
            openRecords();
            menuMode = 2;
            showMenuScreen();
        }

        /**
         * Back from the level list, the score table or a text page (menuModes 1 to 3) returns to
         * the main menu. Back in the pause menu acts as choosing its first entry, resume.
         */
        final void handleBack()
        {
            switch(menuMode)
            {
            case 1:
            case 2:
            case 3:
                closeMenu();
                showMenuScreen();
                return;

            case 10:
                handleSelect(0);
                break;

            default:
                break;
            }
        }

        final void handleSelect(int entry)
        {
            switch(menuMode)
            {
            case 0:
                // A new game clears score and the unlocked-level value, starts at index 0 with 3
                // lives, and goes through the level intro (98).
                if(entry == 0)
                {
                    closeMenu();
                    unloadAssets();
                    state = 98;
                    score = 0;
                    menuSize = 0;
                    levelIndex = 0;
                    lives = 3;
                    loadLevel();
                    return;
                }
                if(entry == 1)
                {
                    menuMode = 1;
                    showMenuScreen();
                    return;
                }
                if(entry == 2)
                {
                    menuMode = 2;
                    showMenuScreen();
                    return;
                }
                if(entry == 3)
                {
                    menuMode = 1;
                    ready = false;
                    showList(strings[55], false, false);
                    addLines(strings[65]);
                    singleChoice = true;
                    ready = true;
                    return;
                }
                if(entry == 4)
                {
                    menuMode = 1;
                    ready = false;
                    showList(strings[56], false, false);
                    addLines(strings[66]);
                    singleChoice = true;
                    ready = true;
                    return;
                }
                midlet.showEndAd();
                return;

            // Selecting index 1 with menuSize 3 starts level index 2, shown in the list as "3.".
            case 1:
                {
                    // the level list is shown in reverse order
                    int level = menuSize - selectedIndex;
                    closeMenu();
                    unloadAssets();
                    state = 98;
                    score = 0;
                    ready = true;
                    levelIndex = level;
                    lives = 3;
                    loadLevel();
                    return;
                }

            case 3:
                closeMenu();
                showMenuScreen();
                return;

            case 10:
                pendingMenu = true;
                if(entry == 0)
                {
                    // Resuming moves startTime and lastTouch forward by the paused time, so
                    // neither the level clock nor the held period counts the pause. A 12-second
                    // pause moves both 12000 ms later.
                    startTime += System.currentTimeMillis() - pauseTime;
                    lastTouch += System.currentTimeMillis() - pauseTime;
                    closeMenu();
                    state = 0;
                    ready = true;
                    return;
                }
                if(entry == 1)
                {
                    ready = false;
                    unloadAssets();
                    menuMode = 0;
                    pendingMenu = false;
                    showMenuScreen();
                    return;
                }
                if(entry == 2)
                {
                    // The help page is opened through the main-menu handler while pendingMenu
                    // stays set, so Back from it returns to the pause menu.
                    menuMode = 0;
                    handleSelect(3);
                    return;
                }
                midlet.showEndAd();
                return;

            case 301:
            case 302:
                if(entry == 0)
                    return;
                menuMode = 0;
                showMenuScreen();
                break;

            default:
                break;
            }
        }

        final void closeMenu()
        {
            menuMode = 0;
            System.gc();
        }

        /**
         * scoreRecordId ends as the id of the lowest stored score below the current score, or
         * 32000 when none is lower. With the default table of 1100 to 2000 and a score of 1500,
         * the 1100 record is the one to replace. With a score of 1000 nothing is lower.
         */
        final void checkHighScore()
        {
            releaseOffscreen();
            boolean found = false;
            int lowest = score;
            scoreRecordId = 32000;
            enumerateRecords("*");
            int id;
            // find the lowest high score below the current score
            while((id = nextRecord()) != -1)
                if(recordType == 0 && recordValue > 0 && recordText.charAt(0) != '#')
                {
                    found = true;
                    if(recordValue < lowest)
                    {
                        scoreRecordId = id;
                        lowest = recordValue;
                    }
                }
            // If scores exist and none is lower, the player goes straight to the main menu.
            // Otherwise state 220 leads to name entry, and saveScore overwrites the chosen record
            // or adds a new one when there are no score records.
            if(found && scoreRecordId == 32000)
            {
                menuMode = 0;
                showMenuScreen();
            } else
            {
                state = 220;
                timer = 2000;
                screenReady = true;
                ready = true;
            }
        }

        public final boolean matches(byte candidate[])
            throws IllegalArgumentException
        {
            return true;
        }

        public final int compare(byte first[], byte second[])
        {
            return 0;
        }

        final void enumerateRecords(String prefix)
        {
            try
            {
                if(recordEnum != null)
                    recordEnum.destroy();
                // Any earlier enumeration is destroyed first. The keepUpdated flag is true, so
                // records written while walking are reflected in the enumeration.
                recordEnum = recordStore.enumerateRecords(null, this, true);
            }
            catch(Exception exception) { }
        }

        /**
         * Reads a record's type, value and text into recordType, recordValue and recordText and
         * returns its id. It returns -1 at the end or on any failure, so an unreadable record ends
         * the walk.
         */
        final int nextRecord()
        {
            try
            {
                if(recordEnum.hasNextElement())
                {
                    int id = recordEnum.nextRecordId();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(id)));
                    recordType = in.readInt();
                    recordValue = in.readInt();
                    recordText = in.readUTF();
                    return id;
                }
            }
            catch(Exception exception) { }
            return -1;
        }

        /**
         * Returns the value of the setting record of the given type, or 0 when there is none. Sound
         * shares type 0 with scores, so the '#' test is what separates them.
         */
        final int findSetting(int type)
        {
            enumerateRecords("#");
            while(nextRecord() != -1)
                if(recordText.charAt(0) == '#' && recordType == type)
                    return recordValue;

            return 0;
        }

        final void saveSetting(int type, int value)
        {
            int recordId = -1;
            enumerateRecords("#");
            int id;
            while((id = nextRecord()) != -1)
                if(recordText.charAt(0) == '#' && recordType == type)
                    recordId = id;
            // Setting records carry "#" as their text, which is what sets them apart from score
            // records of the same type. recordData is restored afterwards so a name being saved is
            // not lost.
            String savedData = recordData;
            recordData = "#";
            writeRecord(recordId, type, value);
            recordData = savedData;
        }

        final int loadMenuSize()
        {
            return findSetting(levelSetting);
        }

        /**
         * Stores level as the highest unlocked level index when it is at least the stored value, or
         * when none is stored. Only the first matching record is examined.
         */
        final void storeLevelReached(int level)
        {
            int recordId = -1;
            int stored = 0;
            enumerateRecords("#");
            int id;
            // The recordId test stops the walk after the first matching record.
            while((id = nextRecord()) != -1 && recordId == -1)
                if(recordText.charAt(0) == '#' && recordType == levelSetting)
                {
                    recordId = id;
                    if(stored < recordValue)
                        stored = recordValue;
                }
            if(stored <= level || recordId == -1)
            {
                recordData = "#";
                writeRecord(recordId, levelSetting, level);
            }
        }

        /**
         * Collects every non-setting type-0 record into a Hashtable keyed by value * 10 + order,
         * sorts the keys ascending, and adds the top nine to the current list as rows of place,
         * name and score.
         */
        final void loadHighScores()
        {
            Hashtable scores = new Hashtable();
            // order counts down from 9 per record, so two scores of 1200 become keys 12009 and
            // 12008 and both stay in the table.
            int order = 9;
            enumerateRecords("*");
            do
            {
                if(nextRecord() == -1)
                    break;
                if(recordType == 0 && recordValue >= 0 && recordText.charAt(0) != '#')
                {
                    // the last digit keeps equal scores apart
                    scores.put(new Integer(recordValue * 10 + order), recordText);
                    if(recordText.equals("dee"))
                        cheatMode = true;
                    order--;
                }
            } while(true);
            sortedKeys = new int[scores.size()];
            Enumeration keys = scores.keys();
            for(int index = 0; index < sortedKeys.length; index++)
                sortedKeys[index] = ((Integer)keys.nextElement()).intValue();

            // After sorting ascending, the walk starts from the last key, so the highest score is
            // listed first.
            quickSort(0, sortedKeys.length - 1);
            int index = sortedKeys.length - 1;
            for(int place = 0; place < 9 && index >= 0; place++, index--)
            {
                String name = (String)scores.get(new Integer(sortedKeys[index]));
                // Names are padded to three characters so the tab columns line up.
                if(name.length() < 2)
                    name = name + " ";
                if(name.length() < 3)
                    name = name + " ";
                // Dividing by 10 removes the order digit and leaves the score.
                String scoreText = Integer.toString(sortedKeys[index] / 10);
                if(sortedKeys[index] < 10)
                    scoreText = "0" + scoreText;
                if(sortedKeys[index] < 100)
                    scoreText = "0" + scoreText;
                if(sortedKeys[index] < 1000)
                    scoreText = "0" + scoreText;
                if(sortedKeys[index] < 10000)
                    scoreText = "0" + scoreText;
                // Each row is place, '.', tab, name, tab, score. The tabs make decodeChar align
                // names and scores in columns across rows.
                addWrappedLine(Integer.toString(place + 1) + '.' + '\t' + name + '\t' + scoreText);
            }

            sortedKeys = null;
            System.gc();
        }

        /**
         * Partitions sortedKeys[first..last] around its last element and returns that element's
         * final index.
         */
        final int partition(int first, int last)
        {
            int pivot = sortedKeys[last];
            int low = first - 1;
            int high = last;
            while(true)
            {
                high--;
                if(sortedKeys[high] > pivot && high != low + 1)
                    continue;
                do
                    low++;
                while(sortedKeys[low] < pivot && low != high - 1);
                int swap = sortedKeys[low];
                sortedKeys[low] = sortedKeys[high];
                sortedKeys[high] = swap;
                if(low >= high)
                {
                    sortedKeys[high] = sortedKeys[low];
                    sortedKeys[low] = sortedKeys[last];
                    sortedKeys[last] = swap;
                    return low;
                }
            }
        }

        /**
         * Sorts sortedKeys[first..last] ascending in place. An empty or single-element range
         * returns at once.
         */
        final void quickSort(int first, int last)
        {
            if(first < last)
            {
                int pivot = partition(first, last);
                quickSort(first, pivot - 1);
                quickSort(pivot + 1, last);
            }
        }

        /**
         * The record layout is int type, int value, then recordData as UTF. Failures are
         * dropped.
         */
        final void writeRecord(int recordId, int type, int value)
        {
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(type);
                out.writeInt(value);
                out.writeUTF(recordData);
                byte data[] = bytes.toByteArray();
                // 32000 and -1 mean there is no record to overwrite
                if(recordId == 32000 || recordId == -1)
                    recordStore.addRecord(data, 0, data.length);
                else
                    recordStore.setRecord(recordId, data, 0, data.length);
            }
            catch(Exception exception) { }
        }

        /**
         * Resetting the state to -1 cancels any pending request as well, and a later loadImage
         * will request the slot again.
         */
        public static final void clearImage(int imageId)
        {
            images[imageId] = null;
            imageStates[imageId] = -1;
        }

        /**
         * Only marks the slot as requested, and only if it is empty. Nothing is read until
         * loadAllImages.
         */
        public static final void loadImage(int imageId)
        {
            if(images[imageId] == null)
            {
                imageStates[imageId] = 0;
                loadingGroup = -1;
                loadedCount = 0;
            }
        }

        /**
         * Loads one image per call until none is pending. An exception stops the loop and leaves
         * the remaining requests marked.
         */
        public static final void loadAllImages()
        {
            try
            {
                while(loadNextImage() != -1) ;
                loadedCount = 0;
            }
            catch(Exception exception) { }
        }

        // loads one requested image, from a packed group file or by name; -1 when nothing is left to load
        public static final int loadNextImage()
            throws Exception
        {
            // When no group file is open, the first requested image that lives in a group picks
            // the file to open. Group numbers above 40 open the file named by the number less 40.
            if(loadingGroup == -1)
            {
                for(int index = 0; index < imageStates.length && loadingGroup == -1; index++)
                    if(imageStates[index] == 0 && imageInfo[index] > 0)
                    {
                        int file;
                        loadingGroup = file = imageInfo[index] >> 8 & 0xff;
                        if(loadingGroup > 40)
                            file -= 40;
                        try
                        {
                            ResourceReader.open(Integer.toString(file));
                        }
                        catch(Exception exception)
                        {
                            loadingGroup = -1;
                            throw exception;
                        }
                        groupEntry = 0;
                    }

            }
            if(loadingGroup != -1)
            {
                do
                {
                    // A group file is a run of length-prefixed entries ending with -1.
                    // groupEntry is the index of the entry about to be read.
                    int length = ResourceReader.readInt();
                    if(length == -1)
                    {
                        loadingGroup = -1;
                        ResourceReader.closeStream();
                        return 0;
                    }
                    // Each entry is given to the first requested image whose group and entry index
                    // match, and is decoded into it. Entries nobody requested are skipped by
                    // length, and one image is loaded per call.
                    for(int index = 0; index < imageStates.length; index++)
                    {
                        if(imageStates[index] != 0 || imageInfo[index] <= 0)
                            continue;
                        int group = imageInfo[index] >> 8 & 0xff;
                        int entry = imageInfo[index] & 0xff;
                        if(group == loadingGroup && entry == groupEntry)
                        {
                            byte data[] = new byte[length];
                            ResourceReader.readBytes(data, 0, length);
                            try
                            {
                                // A decode failure leaves the slot null but still clears its
                                // request, so a bad entry is not retried.
                                images[index] = Image.createImage(data, 0, length);
                            }
                            catch(Exception exception1) { }
                            imageStates[index] = -1;
                            loadedCount++;
                            groupEntry++;
                            return 0;
                        }
                    }

                    ResourceReader.skipBytes(length);
                    groupEntry++;
                } while(true);
            }
            // Images with imageInfo 0 are loaded by resource path, using the string at the same
            // index in strings as the path.
            for(int index = 0; index < imageStates.length; index++)
                if(imageStates[index] == 0 && imageInfo[index] == 0 && images[index] == null)
                {
                    try
                    {
                        images[index] = Image.createImage(strings[index]);
                    }
                    catch(Exception exception2) { }
                    imageStates[index] = -1;
                    loadedCount++;
                    return 0;
                }

            return -1;
        }

        boolean showHint = false;
        /**
         * Countdown for the timed screens. run subtracts 50 per tick on splash screens and 1 on
         * the level intro and ending.
         */
        static int timer = 2000;
        static int fontTable0[];
        static int fontTable1[];
        static Miner midlet;
        Thread gameThread;
        /**
         * Step passed to setVelocity for held direction keys, and the sideways argument for the 1
         * and 3 jumps.
         */
        static int moveStep = 8;
        /**
         * The jump arc that startJump replays: step i puts the sprite jumpOffsetX[i] across and
         * jumpOffsetY[i] above where it left the ground. It rises, comes back to height 0 at the
         * last step, and then the sprite falls.
         */
        static int jumpOffsetX[] = {
            2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24
        };
        static int jumpOffsetY[] = {
            8, 15, 20, 24, 26, 27, 26, 24, 20, 15, 8, 0
        };
        static AnimatedSprite hudBar;
        static AnimatedSprite hudMid;
        static AnimatedSprite hudEnd;
        static AnimatedSprite titleSprite;
        static AnimatedSprite subtitleSprite;
        static AnimatedSprite hudIcon;
        /**
         * Floor sprites, six per group: slots 0 to 2 for set segments and 3 to 5 for unset ones,
         * chosen by spin.
         */
        static AnimatedSprite spriteSetA[];
        static AnimatedSprite wallSprites[];
        static AnimatedSprite doorSprites[];
        static AnimatedSprite switchSprites[];
        static AnimatedSprite sideSprites[];
        static AnimatedSprite lampSprites[];
        static AnimatedSprite pipeSprites[];
        static AnimatedSprite bridgeSprites[];
        static AnimatedSprite ladderSprites[];
        static AnimatedSprite currentSprite;
        /**
         * Slot 2 is the font, 3 the menu cursor, 0, 4 and 1 the three splash images, and 61 the
         * background tile.
         */
        static Image images[];
        static int imageInfo[];
        static int imageStates[];
        /**
         * Doubled glyph widths, indexed by the glyph numbers from decodeChar.
         */
        static int imageWidths[];
        static int imageOffsetX[];
        static int imageOffsetY[];
        static String strings[] = null;
        Sprite actors[] = null;
        Sprite actorTemp = null;
        static Sprite player = null;
        Sprite goalActor = null;
        static String text;
        static String tempText;
        static int scoreX;
        static int hudWidth;
        static int hudHeight;
        static int hudOffset;
        static int pendingY;
        static MovingSprite objects[] = null;
        static MovingSprite currentObject = null;
        /**
         * Scratch pointer for drawLadderTop and drawFloor. During loading it also holds the first
         * type-12 entry so the ring can be closed.
         */
        static MovingSprite chainHead = null;
        static Vector effects = null;
        Drifter effect = null;
        /**
         * Map size in pixels after doubling and after padding to at least the screen size.
         */
        static int mapWidth = -1;
        static int mapHeight = -1;
        static int cameraX = 0;
        static int cameraY = 0;
        static int targetCameraX = 0;
        static int targetCameraY = 0;
        static int maxCameraX = 0;
        static int maxCameraY = 0;
        static int screenWidth = 0;
        static int screenHeight = 0;
        int levelIndex = 0;
        int objectCount;
        int actorCount;
        /**
         * Shared loop counter. Many helpers reset it, so a caller's loop over loopIndex must not
         * call one of them in its body.
         */
        static int loopIndex;
        static int tmpY;
        static int objIndex;
        static int drawX;
        static int drawY;
        static int x1;
        static int y1;
        static int x2;
        static int y2;
        static int baseY;
        static int passIndex;
        static int offsetX;
        static int offsetY;
        static int textWidth;
        static int chunkLength;
        static int stepDelta;
        static int tileStep;
        /**
         * -1 draws every floor segment and counts the unset ones, and a segment index redraws only
         * that segment.
         */
        static int drawFilter;
        /**
         * Frame counter for bridges during pre-rendering, also reused as a temporary for pickup
         * points.
         */
        static int drawCount;
        int objType;
        int objSub;
        int halfScreenW;
        int halfScreenH;
        int playerScreenX = 0;
        int playerScreenY = 0;
        int floorCount = 0;
        static Vector row;
        static int score = 0;
        int lives = 0;
        /**
         * Sections still unclaimed. The level ends when this reaches 0, and the HUD line shows the
         * claimed share of sectionCount.
         */
        static int sectionsLeft;
        static int sectionCount;
        static int timerFrames;
        boolean ready;
        /**
         * -15 means no key has been pressed since the last clearKeys.
         */
        static int lastKey = -15;
        int invulnFrames = 0;
        static Random random = null;
        static long startTime;
        static long pauseTime;
        long timeLimit;
        long timeLeft;
        long lastTouch;
        long lastTapTime = 0L;
        /**
         * Current phase. run's switch and paint both dispatch on it, and loadLevel uses it to
         * choose what to load.
         */
        static int state;
        static int hudTimer = 0;
        static char charBuffer[] = null;
        static boolean screenReady = false;
        Sprite bonusActor = null;
        /**
         * True for up to 8 seconds after a variant-2 pickup is touched. Meanwhile kind-0 actors
         * can be captured for points and are drawn as bonusActor.
         */
        boolean isHeld = false;
        static Graphics graphics = null;
        static String nextLevelName = null;
        static Vector lines = null;
        static Vector checkedFlags = null;
        static int selectedIndex = 0;
        static String line;
        static Vector wrappedLines;
        static int maxLineWidth;
        static int maxWidth;
        static int lineCount;
        /**
         * First visible row in lists, and the letter slot being edited during name entry.
         */
        static int scrollOffset;
        static int visibleLines;
        static int topPadding;
        static int bottomPadding;
        /**
         * True for cursor lists where up and down move the selection, false for text pages where
         * they scroll.
         */
        static boolean vertical = true;
        static boolean hasChecks = true;
        static boolean singleChoice = false;
        static char inputChars[] = null;
        /**
         * 28 characters filling the 7 by 4 name grid: '.' enters a space and '_' steps back.
         */
        static String alphabet = "abcdefghijklmnopqrstuvwxyz._";
        static int cursorX;
        static int cursorY;
        static String levelNames[] = null;
        static DataInputStream levelStream = null;
        char inputChar;
        static int pauseCounter = 0;
        /**
         * Widths of up to eight tab columns, measured while a list is built and used when it is
         * drawn.
         */
        static int columnWidths[] = new int[8];
        static int columnIndex = 0;
        static int columnOffset = 0;
        static boolean measuring;
        static String levelFile = "/c";
        static String recordStoreName = "boxit";
        /**
         * Public request flag. In state 0, updateGame turns it into the pause menu and clears it.
         */
        public static boolean repaintNeeded;
        public static int clipWidth;
        public static int clipHeight;
        public static ByteHolder levelEntries[];
        static Image offscreenImage = null;
        static Graphics offscreenGraphics = null;
        static boolean keyDown = false;
        /**
         * Stack of held key bits, newest last. Its top entry is the only one updateGame acts on.
         */
        static int heldKeys[] = new int[12];
        static int heldCount = 0;
        int valueToConvert;
        int digitIndex;
        Thread currentThread = null;
        long lastFrameTime = 0L;
        long currentTimeMillis = 0L;
        int holdTimer;
        int holdTicksLeft;
        public static String message = null;
        static int charIndex;
        static int textLength;
        static int penX;
        static int glyphIndex;
        static char currentChar;
        static int chosenLevel = -1;
        /**
         * Setting record types. Sound shares type 0 with score records, and the "#" text tells
         * them apart.
         */
        static int soundSetting = 0;
        static int levelSetting = 1;
        static int musicSetting = 2;
        static RecordStore recordStore = null;
        static String recordData = new String();
        /**
         * 0 is the main menu, 1 the level list and text pages, 2 the score table, 10 the pause
         * menu, and 301 and 302 two-entry lists.
         */
        static int menuMode = 0;
        static int menuSize = 0;
        static int soundOn = 1;
        static int musicOn = 0;
        /**
         * Id of the score record saveScore overwrites, or 32000 to add one.
         */
        static int scoreRecordId = 0;
        static boolean cheatMode;
        /**
         * When set, showMenuScreen shows the pause menu whatever mode was asked for.
         */
        static boolean pendingMenu = false;
        static boolean cheatEnabled = false;
        static int levelCount = 3;
        int recordType;
        int recordValue;
        String recordText = null;
        RecordEnumeration recordEnum = null;
        int sortedKeys[] = null;
        /**
         * Index of the next entry to be read from the open group file, and the group number of
         * that file, or -1 when none is open.
         */
        static int groupEntry;
        static int loadedCount;
        static int loadingGroup;
    }
