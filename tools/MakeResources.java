import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources in their plainest working form: the strings (l), the tables (c),
 * the 32 levels (d) and one image group file (1) of placeholder boxes. JDK only; not part of the
 * game. Run: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeStrings();
        writeTables();
        writeImages();
        writeLevels();
    }

    // ---- strings ----

    static final String[] LEVEL_NAMES = {
        "First Steps", "Hills", "Company", "Treasure", "Power", "Watchers", "Going Up",
        "Rides", "Crushers", "Slides", "Tubes", "Lamps", "Teleport", "Other Hills",
        "More Company", "Hidden Treasure", "More Power", "Sleepers", "Going Down",
        "Long Rides", "Heavy Crushers", "Slopes Down", "Back Tubes", "Dark Lamps",
        "Far Teleport", "Deep Treasure", "Deep Power", "Deep Tubes", "Deep Watchers",
        "Deep Crushers", "Deep Lamps", "The Last Mine"
    };

    static void writeStrings() throws IOException {
        String[] s = new String[78];
        for (int i = 0; i < s.length; i++) {
            s[i] = "";
        }
        for (int i = 0; i < 32; i++) {
            s[5 + i] = LEVEL_NAMES[i];
        }
        s[37] = "Well done";
        s[38] = "All levels";
        s[39] = "are open";
        s[41] = "Get ready";
        s[42] = "Level";
        s[43] = "Level";
        s[44] = "on";
        s[45] = "off";
        s[46] = "You made it!";
        s[47] = "Game over";
        s[49] = "Press a key";
        s[50] = "Main menu";
        s[51] = "New game";
        s[52] = "Choose level";
        s[53] = "High scores";
        s[55] = "Help";
        s[56] = "About";
        s[57] = "Exit";
        s[58] = "Paused";
        s[59] = "Resume";
        s[60] = "Main menu";
        s[64] = "Your name:";
        s[65] = "Walk every floor of the mine before the time runs out: each piece of floor you step on"
                + " is claimed, and when all are claimed the level is done. Arrows or 4 and 6 walk,"
                + " up and down or 2 and 8 climb ladders. 5 or fire jumps the way you walk, 1 and 3"
                + " jump left and right, and up on a floor jumps straight up. Left soft key pauses,"
                + " right soft key goes back. Falls of more than four floors' height kill. Enemies"
                + " and watchers cost a life. Pick ups give a life, points, a stone that stops the"
                + " next enemy, or eight seconds of power over enemies. Lifts and moving platforms"
                + " carry you, crushers fall on you, slides take you down, tubes take you up and"
                + " across, and pressing up on a transporter takes you to the next one.";
        s[66] = "A mine platform game for phones, version 1.0. Claim every floor of 32 levels:"
                + " walk, climb, jump and ride through the mine, keep away from what moves, and"
                + " beat the clock. The high scores and the levels you have reached are kept on"
                + " the phone. The art is placeholder boxes.";
        s[67] = "Sound";
        s[68] = "On";
        s[69] = "Off";
        s[70] = "Music";
        s[71] = "On";
        s[72] = "Off";
        s[73] = "New high";
        s[74] = "score!";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (String t : s) {
            out.writeUTF(t);
        }
        save("l", bytes.toByteArray());
    }

    // ---- tables (/c) ----

    // A section entry: id byte stored minus 128, type byte, 16-bit count, elements.
    static void entry(DataOutputStream out, int id, int type, long[] values) throws IOException {
        out.writeByte(id - 128);
        out.writeByte(type);
        out.writeShort(values.length);
        for (long v : values) {
            if (type == 0) {
                out.writeByte((int) v);
            } else if (type == 2) {
                out.writeInt((int) v);
            } else {
                out.writeLong(v);
            }
        }
    }

    static void record(DataOutputStream out, int id, ByteArrayOutputStream payload) throws IOException {
        out.writeByte(id);
        out.writeInt(payload.size());
        out.write(payload.toByteArray());
    }

    // Sprite parameters, one byte each, in AnimatedSprite's constructor order.
    static long sprite(int image, int offsetX, int offsetY, int cycle, int extra, int width, int height) {
        return image | (long) offsetX << 8 | (long) offsetY << 16 | (long) cycle << 24
                | (long) extra << 32 | (long) width << 40 | (long) height << 48;
    }

    static void writeTables() throws IOException {
        long[] sprites = new long[87];
        // floors, subtype 0: claimed flat, slope 4, slope -4; then the same unclaimed
        for (int i = 0; i < 3; i++) {
            sprites[i] = sprite(5, 0, 0, 0, 0, 20, 8);
            sprites[3 + i] = sprite(6, 0, 0, 0, 0, 20, 8);
        }
        for (int i = 36; i < 44; i++) {
            sprites[i] = sprite(7, 0, 0, 0, 24, 12, 16); // player; extra is the tube catch
        }
        sprites[44] = sprite(8, 0, 0, 0, 0, 16, 16); // burst
        sprites[45] = sprite(9, 0, 0, 0, 0, 10, 12); // lives icon
        sprites[46] = sprite(10, 0, 0, 0, 0, 14, 14); // enemy under power
        sprites[47] = sprite(11, 0, 0, 0, 0, 24, 22); // HUD start
        sprites[48] = sprite(12, 0, 0, 0, 0, 16, 22); // HUD middle
        sprites[49] = sprite(13, 0, 0, 0, 0, 2, 22); // HUD end
        sprites[50] = sprite(14, 0, 0, 16, 8, 16, 8); // ladder body
        sprites[51] = sprite(15, 0, 0, 16, 8, 16, 8); // ladder top
        sprites[54] = sprite(16, 0, 0, 12, 8, 12, 8); // decoration top
        sprites[55] = sprite(17, 0, 0, 4, 8, 4, 8); // decoration body
        sprites[56] = sprite(18, 0, 0, 4, 8, 4, 8); // tube post
        sprites[57] = sprite(19, 0, 0, 16, 8, 16, 8); // tube start cap
        sprites[58] = sprite(20, 0, 0, 8, 8, 8, 8); // tube right cap
        sprites[59] = sprite(21, 0, 0, 8, 8, 8, 8); // tube rail
        sprites[60] = sprite(22, 0, 0, 8, 8, 8, 8); // tube left cap
        sprites[61] = sprite(23, 0, 0, 16, 8, 16, 8); // tube end cap
        sprites[62] = sprite(24, 0, 0, 0, 8, 28, 8); // slide straight down
        sprites[63] = sprite(25, 0, 0, 0, 8, 28, 8); // slide right
        sprites[64] = sprite(26, 0, 0, 0, 8, 54, 8); // slide left
        sprites[65] = sprite(27, 0, 0, 0, 8, 28, 8); // slide rails: straight, right, left
        sprites[66] = sprite(28, 0, 0, 0, 8, 28, 8);
        sprites[67] = sprite(29, 0, 0, 0, 8, 54, 8);
        sprites[68] = sprite(30, 0, 0, 0, 8, 28, 8); // slide top
        sprites[69] = sprite(31, 0, 0, 24, 12, 24, 12); // crusher head
        sprites[70] = sprite(32, 0, 0, 6, 8, 6, 8); // crusher shaft
        sprites[71] = sprite(33, 0, 0, 20, 20, 20, 20); // transporter base
        sprites[72] = sprite(34, 0, 0, 0, 0, 12, 16); // transporter frames
        sprites[73] = sprite(35, 0, 0, 24, 6, 24, 6); // lift platform
        sprites[74] = sprite(36, 0, 0, 2, 8, 2, 8); // lift shaft
        sprites[75] = sprite(37, 0, 0, 0, 0, 12, 12); // watcher
        sprites[76] = sprite(38, 0, 0, 0, 0, 12, 12); // sleeper
        sprites[77] = sprite(39, 0, 0, 64, 0, 32, 6); // moving platform, two cells
        sprites[78] = sprite(40, 0, 0, 0, 0, 14, 14); // enemies
        sprites[79] = sprite(41, 0, 0, 0, 0, 14, 14);
        for (int v = 0; v < 7; v++) {
            sprites[80 + v] = sprite(42 + v, 0, 0, 0, 0, 10, 10); // pickups
        }
        // Animation rows 87 to 167: frame index, ticks a step, cells.
        byte[][] rows = new byte[81][];
        rows[0] = new byte[] {0, 2, 0, 1, 2, 3}; // burst
        rows[1] = new byte[] {0, 40, 0, 1, 2}; // watcher: step 2 safe, 3 and 4 strike
        rows[2] = new byte[] {0, 2, 0, 1, 2, 1}; // sleeper: waits at step 2
        rows[3] = new byte[] {0, 2, 0, 1}; // enemy under power
        byte[][] player = {
            {0, 3, 0}, {1, 3, 1}, {2, 2, 0, 2}, {3, 2, 1, 3}, {4, 2, 0, 1}, {4, 2, 1, 0},
            {4, 3, 0}, {0, 3, 0}, {0, 3, 2}, {1, 3, 3}, {0, 2, 0, 2, 0, 2, 0, 2},
            {1, 2, 1, 3, 1, 3, 1, 3}, {4, 3, 0}, {0, 3, 0}, {0, 2, 0, 1, 2, 3, 0, 1, 2, 3},
            {0, 2, 3, 2, 1, 0, 3, 2, 1, 0}
        };
        for (int i = 0; i < 16; i++) {
            rows[4 + i] = player[i];
        }
        for (int i = 20; i < 32; i++) {
            rows[i] = new byte[] {0, 2, 0, 1}; // enemies, six rows a subtype
        }
        for (int v = 0; v < 7; v++) {
            rows[74 + v] = new byte[] {0, 4, 0}; // pickups
        }
        ByteArrayOutputStream section0 = new ByteArrayOutputStream();
        DataOutputStream s0 = new DataOutputStream(section0);
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != 0) {
                entry(s0, i, 3, new long[] {sprites[i]});
            }
        }
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                long[] values = new long[rows[i].length];
                for (int k = 0; k < values.length; k++) {
                    values[k] = rows[i][k];
                }
                entry(s0, 87 + i, 0, values);
            }
        }
        // Section 1: the two font tables, then 74 glyph widths at half size.
        ByteArrayOutputStream section1 = new ByteArrayOutputStream();
        DataOutputStream s1 = new DataOutputStream(section1);
        entry(s1, 0, 2, new long[0]);
        entry(s1, 1, 2, new long[0]);
        long[] widths = new long[74];
        java.util.Arrays.fill(widths, 4);
        entry(s1, 2, 2, widths);
        // Section 2: every image is entry i of group 1.
        ByteArrayOutputStream section2 = new ByteArrayOutputStream();
        long[] info = new long[62];
        for (int i = 0; i < info.length; i++) {
            info[i] = 1 << 8 | i;
        }
        entry(new DataOutputStream(section2), 0, 2, info);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        record(out, 0, section0);
        record(out, 1, section1);
        record(out, 2, section2);
        save("c", file.toByteArray());
    }

    // ---- images: plain boxes ----

    static BufferedImage[] images = new BufferedImage[62];

    // A strip of cells, each a box of one colour; inset leaves a clear border in each cell.
    static void strip(int id, int cellW, int cellH, int inset, int... colours) {
        BufferedImage image = new BufferedImage(cellW * colours.length, cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(i * cellW + inset, inset, cellW - 2 * inset, cellH - 2 * inset);
        }
        g.dispose();
        images[id] = image;
    }

    // A box of colour at (x, y, w, h) in an otherwise clear image.
    static void box(int id, int width, int height, int x, int y, int w, int h, int colour) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(x, y, w, h);
        g.dispose();
        images[id] = image;
    }

    static void writeImages() throws IOException {
        strip(0, 120, 60, 0, 0x3060c0); // first splash
        strip(1, 160, 120, 0, 0x806020); // title
        // The font: one box per glyph cell, 20 cells of 8 x 16 a row.
        BufferedImage font = new BufferedImage(160, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = font.createGraphics();
        g.setColor(new Color(0xf0e0a0));
        for (int i = 0; i < 74; i++) {
            g.fillRect(i % 20 * 8 + 1, i / 20 * 16 + 3, 6, 11);
        }
        g.dispose();
        images[2] = font;
        strip(3, 16, 16, 2, 0xe0c000); // menu cursor
        strip(4, 120, 60, 0, 0xc03030); // second splash
        strip(5, 20, 8, 0, 0x40c040); // floor, claimed
        strip(6, 20, 8, 0, 0x806040); // floor, unclaimed
        strip(7, 12, 16, 0, 0x2040ff, 0x4080ff, 0x20c0ff, 0xa0a0ff); // player
        strip(8, 16, 16, 0, 0xffffff, 0xffff00, 0xff8000, 0xff0000); // burst
        strip(9, 10, 12, 0, 0x2040ff); // lives icon
        strip(10, 14, 14, 0, 0x00ffff, 0x008080); // enemy under power
        strip(11, 24, 22, 0, 0x404060); // HUD
        strip(12, 16, 22, 0, 0x303050);
        strip(13, 2, 22, 0, 0x606080);
        strip(14, 16, 8, 2, 0xc0a060); // ladder
        strip(15, 16, 8, 0, 0xe0c080);
        strip(16, 12, 8, 0, 0xffff80); // decoration
        strip(17, 4, 8, 0, 0x707070);
        strip(18, 4, 8, 0, 0x909090); // tube
        strip(19, 16, 8, 0, 0xa0a0c0);
        strip(20, 8, 8, 0, 0xa0a0c0);
        strip(21, 8, 8, 0, 0x8080a0);
        strip(22, 8, 8, 0, 0xa0a0c0);
        strip(23, 16, 8, 0, 0xa0a0c0);
        strip(24, 28, 8, 0, 0x6060a0); // slide bodies: straight, right, left
        strip(25, 28, 8, 0, 0x6060a0);
        box(26, 54, 8, 26, 0, 28, 8, 0x6060a0);
        box(27, 28, 8, 12, 0, 4, 8, 0xc0c0ff); // slide rails
        box(28, 28, 8, 12, 0, 4, 8, 0xc0c0ff);
        box(29, 54, 8, 38, 0, 4, 8, 0xc0c0ff);
        strip(30, 28, 8, 0, 0x8080c0); // slide top
        strip(31, 24, 12, 0, 0xa0a0a0); // crusher head
        strip(32, 6, 8, 0, 0x606060); // crusher shaft
        strip(33, 20, 20, 0, 0x8040a0); // transporter
        strip(34, 12, 16, 0, 0xff80ff, 0xc060c0, 0xff40ff, 0xa020a0);
        strip(35, 24, 6, 0, 0xc0c040); // lift
        strip(36, 2, 8, 0, 0x808040);
        strip(37, 12, 12, 0, 0x80ff80, 0xffff00, 0xff0000); // watcher: safe, warning, strike
        strip(38, 12, 12, 0, 0x80ff80, 0xff8000, 0xff0000); // sleeper
        strip(39, 32, 6, 0, 0x40a0a0, 0x60c0c0); // moving platform
        strip(40, 14, 14, 0, 0xff2020, 0xc00000); // enemies
        strip(41, 14, 14, 0, 0xff20ff, 0xc000c0);
        int[] pickups = {0x2040ff, 0x808080, 0x00ffff, 0xffd700, 0xc0c0c0, 0xcd7f32, 0xffffff};
        for (int v = 0; v < 7; v++) {
            strip(42 + v, 10, 10, 0, pickups[v]);
        }
        strip(61, 16, 16, 0, 0x101018); // background tile
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        for (int i = 0; i < images.length; i++) {
            if (images[i] == null) {
                strip(i, 1, 1, 0, 0); // unused slot
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(images[i], "png", png);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        out.writeInt(-1);
        save("1", file.toByteArray());
    }

    // ---- levels (/d) ----

    // Entries in pixels: {type, subtype, coordinates...}; the file holds half pixels.
    static final int FLOOR = 0, LADDER = 1, PLATFORM = 2, TUBE = 3, SLIDE = 4, CRUSHER = 5,
            LIFT = 6, DECORATION = 7, HAZARD = 11, TRANSPORTER = 12, ENEMY = 13, PICKUP = 14,
            PLAYER = 16;

    static final class Level {
        int width = 176;
        int height = 220;
        List<int[]> entries = new ArrayList<int[]>();

        Level add(int... entry) {
            entries.add(entry);
            return this;
        }

        Level floor(int x1, int y1, int x2, int y2) {
            return add(FLOOR, 0, x1, y1, x2, y2);
        }

        Level ladder(int x, int y1, int y2) {
            return add(LADDER, 0, x, y1, y2);
        }

        Level player(int x, int y) {
            return add(PLAYER, 0, x, y);
        }

        // The same level seen in a mirror.
        Level mirror() {
            Level m = new Level();
            m.width = width;
            m.height = height;
            for (int[] e : entries) {
                int[] c = e.clone();
                c[2] = width - c[2];
                if (c.length == 6) {
                    c[4] = width - c[4];
                }
                m.entries.add(c);
            }
            return m;
        }

        // This level above the other one, joined by a ladder at x from this level's floor at
        // y 200 to the other's top floor; the other's player start is kept.
        Level above(Level lower, int x, int lowerTop) {
            Level m = new Level();
            m.height = 440;
            for (int[] e : entries) {
                if (e[0] != PLAYER) {
                    m.entries.add(e);
                }
            }
            for (int[] e : lower.entries) {
                int[] c = e.clone();
                c[3] += 220;
                if (c.length == 6) {
                    c[5] += 220;
                } else if (c.length == 5) {
                    c[4] += 220;
                }
                m.entries.add(c);
            }
            return m.ladder(x, 200, 220 + lowerTop);
        }
    }

    static Level[] levels() {
        Level[] base = new Level[14];
        // 1: floors, a ladder and the player; off the upper floor's right end is a deadly fall
        base[1] = new Level().floor(16, 200, 156, 200).floor(16, 112, 116, 112)
                .ladder(96, 112, 200).player(36, 200);
        // 2: slopes of 4 and -4
        base[2] = new Level().floor(16, 200, 96, 200).floor(96, 200, 156, 188)
                .floor(16, 120, 76, 132).floor(76, 132, 156, 132)
                .ladder(136, 132, 192).player(36, 200);
        // 3: enemies
        base[3] = new Level().floor(16, 200, 156, 200).floor(16, 140, 156, 140)
                .floor(16, 80, 156, 80).ladder(136, 140, 200).ladder(36, 80, 140)
                .add(ENEMY, 0, 96, 140).add(ENEMY, 1, 96, 80).player(36, 200);
        // 4: pickups: a life and points
        base[4] = new Level().floor(16, 200, 156, 200).floor(16, 120, 156, 120)
                .ladder(136, 120, 200).add(PICKUP, 3, 76, 200).add(PICKUP, 4, 116, 200)
                .add(PICKUP, 0, 36, 120).add(PICKUP, 5, 76, 120).add(PICKUP, 6, 116, 120)
                .player(36, 200);
        // 5: the stone and the power against enemies
        base[5] = new Level().floor(16, 200, 156, 200).floor(16, 140, 156, 140)
                .floor(16, 80, 156, 80).ladder(136, 140, 200).ladder(36, 80, 140)
                .add(PICKUP, 1, 96, 200).add(ENEMY, 0, 96, 140).add(PICKUP, 2, 76, 140)
                .add(ENEMY, 1, 96, 80).player(36, 200);
        // 6: hazards: a watcher and a sleeper
        base[6] = new Level().floor(16, 200, 156, 200).floor(16, 120, 156, 120)
                .ladder(136, 120, 200).add(HAZARD, 0, 116, 200).add(HAZARD, 1, 76, 120)
                .player(36, 200);
        // 7: a lift
        base[7] = new Level().floor(16, 200, 116, 200).add(LIFT, 0, 106, 128, 200)
                .floor(120, 136, 160, 136).ladder(150, 80, 136).floor(16, 80, 156, 80)
                .player(36, 200);
        // 8: moving platforms, up and down and across
        base[8] = new Level().floor(20, 200, 120, 200).add(PLATFORM, 0, 136, 120, 136, 196)
                .floor(20, 120, 120, 120).ladder(40, 60, 120).floor(20, 60, 60, 60)
                .add(PLATFORM, 0, 80, 60, 112, 60).floor(136, 60, 156, 60).player(36, 200);
        // 9: crushers
        base[9] = new Level().floor(16, 200, 156, 200).floor(16, 120, 156, 120)
                .ladder(136, 120, 200).add(CRUSHER, 0, 96, 104, 200).add(CRUSHER, 0, 56, 40, 120)
                .player(36, 200);
        // 10: slides to the right and to the left
        base[10] = new Level().floor(56, 80, 116, 80).add(SLIDE, 0, 116, 80, 156, 120)
                .floor(116, 120, 156, 120).add(SLIDE, 0, 116, 120, 36, 200)
                .floor(36, 160, 96, 160).ladder(56, 80, 160).ladder(46, 160, 200)
                .floor(16, 200, 156, 200).player(36, 200);
        // 11: a tube
        base[11] = new Level().floor(16, 200, 156, 200).add(TUBE, 0, 136, 192, 36, 120)
                .floor(16, 120, 96, 120).player(36, 200);
        // 12: decorations
        base[12] = new Level().add(DECORATION, 0, 96, 150, 200).add(DECORATION, 0, 56, 70, 120)
                .floor(16, 200, 156, 200).floor(16, 120, 156, 120).ladder(136, 120, 200)
                .add(ENEMY, 0, 76, 120).player(36, 200);
        // 13: a ring of three transporters on a wide map
        base[13] = new Level().floor(16, 200, 156, 200).floor(196, 200, 336, 200)
                .floor(196, 120, 336, 120).add(TRANSPORTER, 0, 136, 200)
                .add(TRANSPORTER, 0, 216, 200).add(TRANSPORTER, 0, 316, 120).player(36, 200);
        base[13].width = 352;
        Level[] all = new Level[32];
        for (int i = 1; i <= 13; i++) {
            all[i - 1] = base[i];
        }
        for (int i = 2; i <= 13; i++) {
            all[i + 11] = base[i].mirror();
        }
        all[25] = base[4].above(base[3], 96, 80);
        all[26] = base[6].above(base[5], 56, 80);
        all[27] = base[11].above(base[9], 96, 120);
        all[28] = base[12].above(base[6], 116, 120);
        all[29] = base[9].above(base[4], 56, 120);
        all[30] = base[5].above(base[12], 96, 120);
        all[31] = base[11].above(base[3], 96, 80).mirror();
        return all;
    }

    static void writeLevels() throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        for (Level level : levels()) {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(block);
            b.writeShort(level.width / 2);
            b.writeShort(level.height / 2);
            for (int[] e : level.entries) {
                b.writeByte(e[0]);
                b.writeByte(e[1]);
                for (int k = 2; k < e.length; k++) {
                    b.writeShort(e[k] / 2);
                }
            }
            b.writeInt(0); // four bytes the game does not read
            out.writeShort(block.size());
            out.write(block.toByteArray());
        }
        save("d", file.toByteArray());
    }

    static void save(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
