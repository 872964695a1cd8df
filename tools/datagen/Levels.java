import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Levels, tiles, the hero bitmap, the animation tables and the level art (see DataGen).
 *
 * Tiles are 16 px, blocks 8x8 tiles. Every map has solid ground in its bottom block row, whose top
 * tile row R = 8 * (H - 1) is the floor; features sit in the block row above it. Each exit sits at
 * the far end of its map, where the hero's x clamp (3:260-270) still overlaps it.
 */
class Levels
{
    // ---- animation rows 0..29: width, height, frames, colour, label (row 0 is the hero bitmap) ----
    static final Object[][] ROWS = {
        {56, 56, 1, 0, "joe"},
        {16, 16, 1, 0x808080, "d26"}, {16, 16, 1, 0x808080, "d25"}, {16, 16, 1, 0x808080, "d27"},
        {12, 12, 1, 0xF0C020, "c"}, {24, 24, 1, 0xC08040, "story"}, {24, 24, 1, 0xE0A000, "box"},
        {20, 20, 1, 0x40C0F0, "up"}, {32, 32, 2, 0xFF6000, "boom"}, {32, 48, 1, 0x20A020, "EXIT"},
        // hero states 5..12 (rows 10..17): run, skid, jump, fall, rail, end, idle, double jump
        {40, 40, 2, 0x3060E0, "run"}, {40, 40, 2, 0x3060E0, "skid"}, {40, 40, 2, 0x3060E0, "jump"},
        {40, 40, 2, 0x3060E0, "fall"}, {40, 40, 2, 0x3060E0, "rail"}, {40, 40, 2, 0x3060E0, "end"},
        {40, 40, 2, 0x3060E0, "idle"}, {40, 40, 2, 0x3060E0, "jj"},
        // level rows 18..29: springboard, coin bag, trampoline, enemies 7/8/9, boss, switch armed,
        // switch pressed, receiver, helper (portrait 2), sinking boss (portrait 0)
        {24, 12, 1, 0xC0C0C0, "spr"}, {16, 16, 1, 0xF0C020, "bag"}, {32, 16, 1, 0x8040C0, "tramp"},
        {24, 24, 1, 0xE02020, "e7"}, {24, 24, 1, 0xE02020, "e8"}, {24, 24, 1, 0xE02020, "e9"},
        {56, 48, 2, 0xA00000, "BOSS"}, {16, 16, 1, 0x00C000, "sw"}, {16, 16, 1, 0x006000, "sw"},
        {24, 24, 1, 0x00A0A0, "rcv"}, {40, 32, 1, 0xC080C0, "help"}, {48, 40, 1, 0x800000, "boss"},
    };
    static final int[] STAGE_RGB = {0x3070D0, 0xB040B0, 0xA07020};

    // ---- tiles per set: sheet columns, tile count, see-through limit, then tile ids by kind ----
    static final int[] COLS = {8, 9, 7}, COUNT = {104, 72, 42};
    static final int GROUND = 0, DIRT = 1, WALL = 2, RAIL = 3, RAILL = 4, DEATH = 5, DEATH2 = 6, SPIKE = 7, SIGN = 8,
        RINGA = 9, RINGB = 10;
    // ring tiles come from the loop tables (1:207-208); everything else avoids those ids and the death ids
    static final int[][] TID = {
        {60, 61, 62, 64, 65, 80, 81, 3, 4, 83, 102},
        {36, 37, 38, 40, 41, 55, 56, 3, 10, 59, 71},
        {35, 36, 37, 39, 40, 29, 30, 3, 11, 31, 34},
    };
    static final int[] TILE_RGB = {0x30B030, 0x805030, 0x909090, 0xF0E000, 0xE0A000, 0x2040FF, 0x2040C0, 0xFF3030,
        0xFFFF40, 0xF0F0F0, 0xD0D0D0};

    // ---- blocks: SKY, GROUND, PIT (bottom row), STEP1, STEP2, RAILB, RINGL, RINGR, HAZ, SIGNB (row above) ----
    static final int SKY = 0, GRD = 1, PIT = 2, STEP1 = 3, STEP2 = 4, RAILB = 5, RINGL = 6, RINGR = 7, HAZ = 8, SIGNB = 9;
    // breakable wall block; kickSprite (piece 14) rewrites it to block 35/35/49, left empty here
    static final int[] WALLB = {60, 34, 48};
    // Only set 1 has walls (levels 5, 6), so only it needs blocks up to 35. Fewer blocks keep tile.bin's
    // set-2 chunks within 8 KB of the index: readChunk (6:832) moves with one unchecked skip().
    static final int[] BLOCKS = {10, 36, 10};

    static void write() throws IOException
    {
        DataGen.write("joe.bin", joe());
        List<byte[]> lall = new ArrayList<>(), hero = new ArrayList<>(), l1 = new ArrayList<>(), l2 = new ArrayList<>(),
            l3 = new ArrayList<>();
        for (int r = 1; r <= 9; r++)
            lall.add(rowPng(r, (Integer) ROWS[r][3]));
        for (int r = 10; r <= 17; r++)
            hero.add(rowPng(r, (Integer) ROWS[r][3]));
        for (int r = 18; r <= 29; r++)
        {
            l1.add(rowPng(r, STAGE_RGB[0] ^ (Integer) ROWS[r][3] & 0x7F7F7F));
            l2.add(rowPng(r, STAGE_RGB[1] ^ (Integer) ROWS[r][3] & 0x7F7F7F));
            if (r <= 24 || r >= 28)
                l3.add(rowPng(r, STAGE_RGB[2] ^ (Integer) ROWS[r][3] & 0x7F7F7F)); // 0-6 rows 18-24, 7 row 28, 8 row 29
        }
        DataGen.write("lall.bin", DataGen.pack(lall));
        DataGen.write("hero.bin", DataGen.pack(hero));
        DataGen.write("l1.bin", DataGen.pack(l1));
        DataGen.write("l2.bin", DataGen.pack(l2));
        DataGen.write("l3.bin", DataGen.pack(l3));
        for (int s = 0; s < 3; s++)
            DataGen.write("anim" + s + ".cfg", anim());

        List<byte[]> tile = new ArrayList<>(), loop = new ArrayList<>(), layer = new ArrayList<>(), alpha = new ArrayList<>();
        for (int s = 0; s < 3; s++)
        {
            tile.add(DataGen.png(sheet(s)));
            tile.add(types(s));
            tile.add(blockFile(s));
            loop.add(DataGen.png(frame(128, 80, 6, 0xFFFFFF)));
        }
        int[][] layerH = {{40, 56, 32, 24, 24}, {48, 64, 40}, {48, 64, 40}};
        int[][] layerRgb = {{0x208020, 0x60A060, 0xFFFFFF, 0xE0F0FF, 0xD0E8FF}, {0x301030, 0x603060, 0x804080},
            {0x806040, 0xA08060, 0xB0A090}};
        for (int s = 0; s < 3; s++)
            for (int i = 0; i < layerH[s].length; i++)
                layer.add(DataGen.png(hills(layerH[s][i], layerRgb[s][i], i)));
        for (int s = 0; s < 2; s++)
            alpha.add(DataGen.png(translucent(48, 12, s == 0 ? 0x4080FF : 0xFF6040)));
        DataGen.write("tile.bin", DataGen.pack(tile));
        DataGen.write("loop.bin", DataGen.pack(loop));
        DataGen.write("layer.bin", DataGen.pack(layer));
        DataGen.write("alpha.bin", DataGen.pack(alpha));

        List<byte[]> maps = new ArrayList<>(), objs = new ArrayList<>();
        for (int l = 0; l <= 10; l++)
        {
            Lvl v = level(l);
            maps.add(v.map());
            objs.add(v.objects());
        }
        DataGen.write("mmap.bin", DataGen.pack(maps));
        DataGen.write("obj.bin", DataGen.pack(objs));
    }

    // ======================================================================== levels

    static Lvl level(int l)
    {
        Lvl v;
        switch (l)
        {
            case 0: // walk-through: hints and a few coins; the exit has no animation here (12:198)
                v = new Lvl(l, 6, 3);
                v.o(15, 3).coins(6, 12).o(35, 8).o(36, 16).coins(18, 22).o(37, 24).coins(26, 30, 4).o(38, 32);
                v.put(5, SIGNB).o(14, 45);
                return v;
            case 1: // double jump; loop with a springboard
                v = new Lvl(l, 10, 3);
                v.o(15, 3).o(40, 6).coins(5, 14).o(9, 16).coins(18, 21).o(2, 22).coins(24, 25).o(44, 26).o(1, 30)
                    .coins(26, 29, 4).coins(31, 33).o(41, 34).loop(6).coins(54, 68).coins(54, 68, 4).o(14, 76);
                return v;
            case 2: // special platforms; story box, trampoline, coin bag, rail
                v = new Lvl(l, 10, 3);
                v.o(15, 3).coins(5, 9).o(42, 10).coins(11, 14).o(6, 16).coins(16, 17, 9).coins(18, 21).o(4, 22)
                    .coins(23, 25).o(43, 26).o(1, 30).coins(31, 35).o(28, 36).coins(37, 40).rail(5).coins(41, 46, 5)
                    .coins(48, 68).o(14, 76);
                return v;
            case 3: // long and tall: pit, rail, enemies; boss under the scene-2 strike (3136 px, piece 14), its
                    // trigger two tiles before it, so that the strike and the rise play on the screen and the
                    // hero, stopped as its front (x + 37) enters the trigger, stands clear of the rising boss
                v = new Lvl(l, 30, 10);
                v.o(15, 3).o(46, 8).coins(5, 12).o(7, 14).coins(16, 22).pit(3).coins(26, 29, 3).coins(33, 38)
                    .o(8, 40).coins(42, 48).rail(6).coins(49, 54, 5).coins(60, 70).coins(90, 100).o(9, 120)
                    .coins(124, 130).coins(150, 160).o(29, 194).o(13, 196).coins(214, 220).o(14, 236);
                return v;
            case 4: // brake; hazard; helper story box unlocks the exit; hidden boss with switches
                v = new Lvl(l, 10, 3);
                v.o(15, 3).coins(5, 9).o(1, 10).coins(11, 17).haz(2, 21).coins(22, 27).o(28, 28).coins(29, 35)
                    .o(18, 36).coins(37, 41).o(18, 42).coins(43, 47).o(19, 48).coins(49, 52).o(16, 54).coins(53, 59).coins(60, 68)
                    .o(14, 76);
                return v;
            case 5: // wall kick; story box; breakable wall; hidden boss with switches
                v = new Lvl(l, 10, 3);
                v.o(15, 3).coins(4, 5).o(45, 6).coins(7, 9).o(9, 10).coins(12, 15).o(1, 16).coins(17, 21).o(28, 22)
                    .coins(23, 41).coins(24, 38, 4).wall(5).coins(47, 49).o(18, 50).o(18, 53).o(19, 56).o(16, 60).coins(65, 70)
                    .o(14, 76);
                return v;
            case 6: // long: pit, rail, wall, enemies; the boss stands past x 3340 so its shot flies (2:572), its
                    // receiver just before it, so that its rise and sink play on the screen
                v = new Lvl(l, 28, 3);
                v.o(15, 3).coins(5, 16).o(7, 20).coins(22, 31).pit(4).coins(34, 37, 3).coins(40, 54).rail(7)
                    .coins(57, 62, 5).coins(66, 80).wall(12).coins(110, 125).o(8, 130).coins(140, 150)
                    .o(18, 190).o(18, 193).o(19, 213).o(16, 214).o(14, 220); // 8 * 28 - 4
                return v;
            case 7: // dash; trampoline, hazard, walking boss with alarm switch and receiver
                v = new Lvl(l, 10, 3);
                v.o(15, 3).coins(5, 8).o(6, 10).coins(10, 11, 9).coins(12, 17).haz(2, 22).coins(22, 25).o(1, 26)
                    .coins(27, 31).o(8, 32).coins(34, 43).coins(12, 17, 4).o(23, 44).coins(45, 47).o(20, 48).o(17, 56).coins(64, 70).coins(64, 70, 4)
                    .o(14, 76);
                return v;
            case 8: // boss on a plateau 448 px high, above any double jump (about 340), so that it can't be beaten
                    // once the chase below has started; each round a run from the switch (512) back to the
                    // receiver (256) by the boss (176), from which the story box is 2500 px away, further than
                    // the hero runs in the 5 s the boss takes to explode; room to land; then damaging trench,
                    // chase story box, steps up so the hero runs level with the target
                v = new Lvl(l, 29, 6).plateau(12);
                v.o(17, 11).o(20, 16).o(15, 20).o(23, 32).coins(40, 47).coins(64, 71).coins(88, 95).coins(112, 119)
                    .coins(156, 160).pit(20).coins(162, 165, 3).coins(167, 171).o(28, 172).put(22, STEP1);
                for (int b = 23; b < 29; b++)
                    v.put(b, STEP2);
                v.coins(173, 175).coins(177, 183).coins(185, 195).coins(198, 201).coins(218, 224).coins(218, 224, 4)
                    .o(14, 228);
                return v;
            case 9: // right to left (the sprite window starts at slots 100..150, 12:683)
                v = new Lvl(l, 10, 3);
                v.o(14, 2).coins(8, 16).rail(2).coins(17, 22, 5).coins(23, 25).o(17, 26).o(20, 34).coins(35, 37)
                    .o(23, 38).coins(40, 44).o(7, 46).coins(48, 58).o(28, 60).coins(62, 72).coins(62, 72, 4).o(15, 74);
                return v;
            default: // 10: bonus level
                v = new Lvl(l, 10, 3);
                v.o(15, 3).coins(5, 9).o(2, 10).coins(11, 13).o(4, 14).coins(15, 17).o(1, 18).coins(19, 20).o(6, 22)
                    .coins(22, 23, 9).loop(5).coins(46, 54).o(9, 56).o(7, 62).coins(64, 70).o(14, 76);
                return v;
        }
    }

    /** One level: block map (H rows of W blocks) and object records. */
    static class Lvl
    {
        final int l, set, w, h, floor;
        final byte[][] b;
        final List<int[]> objs = new ArrayList<>();
        final byte[][] blocks;

        Lvl(int l, int w, int h)
        {
            this.l = l;
            set = l == 10 ? 0 : l == 7 ? 2 : l >> 2;
            this.w = w;
            this.h = h;
            floor = 8 * (h - 1);
            b = new byte[h][w];
            for (int x = 0; x < w; x++)
                b[h - 1][x] = GRD;
            blocks = blocks(set);
        }

        Lvl put(int bx, int id)
        {
            b[h - 2][bx] = (byte) id;
            return this;
        }

        /** Block columns 0..bx-1 solid up to y 192 (block row 1 a STEP2): 128 * (h - 1) - 192 px over the floor. */
        Lvl plateau(int bx)
        {
            for (int x = 0; x < bx; x++)
            {
                for (int y = 2; y < h - 1; y++)
                    b[y][x] = GRD;
                b[1][x] = STEP2;
            }
            return this;
        }

        Lvl pit(int bx)
        {
            b[h - 1][bx] = PIT;
            return this;
        }

        Lvl rail(int bx)
        {
            return put(bx, RAILB);
        }

        /** Hazard marker block and its invisible hazard object (type 21 or 22). */
        Lvl haz(int bx, int type)
        {
            return put(bx, HAZ).o(type, 8 * bx + 3);
        }

        /** Breakable wall: tiles at block columns 4-5, the object one tile before them. */
        Lvl wall(int bx)
        {
            return put(bx, WALLB[set]).o(24, 8 * bx + 3);
        }

        /** Loop centred on block boundary 8*bx: gates 10 and 12 sit so both draw /loop.bin at the same place. */
        Lvl loop(int bx)
        {
            int x11 = 8 * bx;
            put(bx - 1, RINGL).put(bx, RINGR);
            return o(10, x11 - 11).o(3, x11 - 8).o(11, x11).o(12, x11 + 2);
        }

        Lvl coins(int x0, int x1)
        {
            return coins(x0, x1, 2);
        }

        /** A row of coins, `up` tiles above the local floor. */
        Lvl coins(int x0, int x1, int up)
        {
            for (int x = x0; x <= x1; x++)
                objs.add(new int[] {5, x, Math.min(surface(x), floor) - up}); // over a pit: from the floor
            return this;
        }

        Lvl o(int type, int x)
        {
            int s = surface(type == 16 || type == 13 ? x + 1 : x), y;
            switch (type)
            {
                case 24: case 21: case 22: case 16:
                    y = s - 1;
                    break;
                case 35: case 36: case 37: case 38: case 40: case 41: case 42: case 43: case 46:
                    y = s; // raised by 80 when loaded
                    break;
                case 7:
                    y = s - 4; // patrols 40 px either side of the record y, not of the dropped y
                    break;
                default:
                    y = s - 3; // hero start, gates, triggers; animated objects drop to the floor anyway
            }
            objs.add(new int[] {type, x, y});
            return this;
        }

        /** First solid (shape 1) tile row in tile column x, as the object drop looks for it (loop rings skipped). */
        int surface(int x)
        {
            int[] tt = typeTable(set);
            for (int y = 0; y < 8 * h; y++)
                if ((tt[tile(x, y)] & 0x3F00) >> 8 == 1 && tile(x, y) != TID[set][RINGA] && tile(x, y) != TID[set][RINGB])
                    return y;
            throw new IllegalStateException("no floor in column " + x + " of level " + l);
        }

        int tile(int x, int y)
        {
            return blocks[b[y >> 3][x >> 3]][(y & 7) * 8 + (x & 7)];
        }

        byte[] map()
        {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(w);
            o.write(h);
            for (byte[] row : b)
                o.write(row, 0, row.length);
            return o.toByteArray();
        }

        byte[] objects()
        {
            objs.sort((p, q) -> p[1] - q[1]); // stable: equal x keep their order
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            for (int[] r : objs)
            {
                o.write(r[0]);
                o.write(r[1]);
                o.write(r[1] >> 8);
                o.write(r[2]);
                o.write(r[2] >> 8);
            }
            return o.toByteArray();
        }
    }

    // ======================================================================== tiles

    static int[] typeTable(int s)
    {
        int[] t = new int[COUNT[s]];
        for (int k : new int[] {GROUND, DIRT, WALL, RINGA, RINGB})
            t[TID[s][k]] = 0x100; // shape 1: solid
        t[TID[s][RAIL]] = 0x1100; // solid only while falling with ability 0x2; pushes right
        t[TID[s][RAILL]] = 0x2100; // same, pushes left
        return t;
    }

    static byte[] types(int s)
    {
        int[] t = typeTable(s);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(t.length);
        for (int v : t)
        {
            o.write(v);
            o.write(v >> 8);
        }
        return o.toByteArray();
    }

    static BufferedImage sheet(int s)
    {
        BufferedImage img = new BufferedImage(16 * COLS[s], 16 * (COUNT[s] / COLS[s]), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int id = 1; id < COUNT[s]; id++)
        {
            int kind = -1;
            for (int k = 0; k < TID[s].length; k++)
                if (TID[s][k] == id)
                    kind = k;
            int x = 16 * (id % COLS[s]), y = 16 * (id / COLS[s]);
            if (kind == SPIKE || kind == SIGN)
                g.drawImage(DataGen.box(8, kind == SPIKE ? 8 : 16, TILE_RGB[kind], null), x + 4, y + (kind == SPIKE ? 8 : 0), null);
            else
                g.drawImage(DataGen.box(16, 16, kind < 0 ? 0x606060 : TILE_RGB[kind], null), x, y, null);
        }
        g.dispose();
        return img;
    }

    /** The 8x8 blocks of a set, 64 tile ids each (row-major). */
    static byte[][] blocks(int s)
    {
        byte[][] bl = new byte[BLOCKS[s]][64];
        int[] t = TID[s];
        fill(bl[GRD], 0, 0, 8, 1, t[GROUND]);
        fill(bl[GRD], 0, 1, 8, 7, t[DIRT]);
        bl[PIT] = bl[GRD].clone();
        if (s < 2)
            fill(bl[PIT], 2, 0, 4, 7, t[DEATH]); // instant death once the head (probe 19,1) gets in
        else
        {
            fill(bl[PIT], 2, 0, 4, 1, t[DEATH]); // stage 2: a shallow trench of damaging tiles
            fill(bl[PIT], 2, 1, 4, 1, t[DEATH2]);
            fill(bl[PIT], 2, 2, 4, 1, t[GROUND]);
        }
        fill(bl[STEP1], 0, 6, 8, 1, t[GROUND]);
        fill(bl[STEP1], 0, 7, 8, 1, t[DIRT]);
        fill(bl[STEP2], 0, 4, 8, 1, t[GROUND]);
        fill(bl[STEP2], 0, 5, 8, 3, t[DIRT]);
        fill(bl[RAILB], 1, 5, 6, 1, t[RAIL]);
        fill(bl[RINGL], 3, 1, 5, 1, t[RINGA]);
        fill(bl[RINGL], 3, 1, 1, 4, t[RINGA]);
        fill(bl[RINGR], 0, 1, 5, 1, t[RINGB]);
        fill(bl[RINGR], 4, 1, 1, 4, t[RINGB]);
        fill(bl[HAZ], 3, 7, 2, 1, t[SPIKE]);
        fill(bl[SIGNB], 5, 5, 1, 3, t[SIGN]);
        if (WALLB[s] < bl.length)
            fill(bl[WALLB[s]], 4, 5, 2, 3, t[WALL]);
        return bl;
    }

    static void fill(byte[] block, int x, int y, int w, int h, int id)
    {
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                block[j * 8 + i] = (byte) id;
    }

    /** s8 count, s8 S, then super-rows of S blocks laid out like an image 8S wide, 8 rows tall (12:555-586). */
    static byte[] blockFile(int s)
    {
        byte[][] bl = blocks(s);
        int S = 8, n = bl.length;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(n);
        o.write(S);
        for (int sr = 0; sr < (n + S - 1) / S; sr++)
            for (int row = 0; row < 8; row++)
                for (int k = 0; k < S; k++)
                    o.write(sr * S + k < n ? bl[sr * S + k] : new byte[64], row * 8, 8);
        return o.toByteArray();
    }

    // ======================================================================== animations

    /** One group per array: s8 count, u8 group size 1, flag 0xC0 (signed 16-bit), big-endian values. */
    static void group(ByteArrayOutputStream o, int[] v)
    {
        o.write(v.length);
        o.write(1);
        o.write(0xC0);
        for (int x : v)
        {
            o.write(x >> 8);
            o.write(x);
        }
    }

    /** The same table for every set: rows 0..29, one part per frame, frames side by side in one strip. */
    static byte[] anim()
    {
        int n = ROWS.length;
        int[] ids = new int[n], frames = new int[n], col2 = new int[n], wd = new int[n], ht = new int[n];
        List<int[]> sub = new ArrayList<>(), parts = new ArrayList<>();
        for (int r = 0; r < n; r++)
        {
            ids[r] = r;
            wd[r] = (Integer) ROWS[r][0];
            ht[r] = (Integer) ROWS[r][1];
            frames[r] = (Integer) ROWS[r][2];
            if (r == 0)
                continue; // row 0's frames and parts are not read
            for (int f = 0; f < frames[r]; f++)
            {
                sub.add(new int[] {f, 150});
                parts.add(new int[] {f * wd[r], 0, wd[r], ht[r], 0, 0});
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        group(o, ids);
        group(o, frames);
        group(o, col2);
        group(o, frames); // part counts
        group(o, wd);
        group(o, ht);
        for (int i = 0; i < 2; i++)
            group(o, column(sub, i));
        for (int i = 0; i < 6; i++)
            group(o, column(parts, i));
        return o.toByteArray();
    }

    static int[] column(List<int[]> rows, int i)
    {
        int[] c = new int[rows.size()];
        for (int k = 0; k < c.length; k++)
            c[k] = rows.get(k)[i];
        return c;
    }

    static byte[] rowPng(int r, int rgb) throws IOException
    {
        int w = (Integer) ROWS[r][0], h = (Integer) ROWS[r][1], n = (Integer) ROWS[r][2];
        BufferedImage img = new BufferedImage(w * n, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int f = 0; f < n; f++)
            g.drawImage(DataGen.box(w, h, f == 0 ? rgb : new Color(rgb).darker().getRGB() & 0xFFFFFF, (String) ROWS[r][4]), f * w, 0, null);
        g.dispose();
        return DataGen.png(img);
    }

    /** Hero bitmap: palette count, RGB palette (magenta first = transparent), u16 BE w, h, 2-bit pixels. */
    static byte[] joe()
    {
        int[] pal = {0xFF00FF, 0x3060E0, 0x102060, 0xFFFFFF};
        int w = 40, h = 40; // intSqrt(40^2 + 40^2) = 56, the hero clip (1:618)
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(pal.length);
        for (int c : pal)
        {
            o.write(c >> 16);
            o.write(c >> 8);
            o.write(c);
        }
        o.write(w >> 8);
        o.write(w);
        o.write(h >> 8);
        o.write(h);
        for (int y = 0; y < h; y++)
        {
            int acc = 0, bits = 0;
            for (int x = 0; x < w; x++)
            {
                int p = x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : x >= 26 && x < 32 && y >= 8 && y < 14 ? 3 : 1;
                acc = acc << 2 | p;
                if ((bits += 2) == 8)
                {
                    o.write(acc);
                    acc = bits = 0;
                }
            }
            if (bits > 0)
                o.write(acc << 8 - bits);
        }
        return o.toByteArray();
    }

    // ======================================================================== backdrop art

    /** A parallax strip 240 px wide: four plain boxes of different heights on a clear ground. */
    static BufferedImage hills(int h, int rgb, int seed)
    {
        BufferedImage img = new BufferedImage(240, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < 4; i++)
        {
            int bh = h * (5 + (i * 3 + seed) % 5) / 9;
            g.drawImage(DataGen.box(52, bh, rgb, null), i * 60 + 4, h - bh, null);
        }
        g.dispose();
        return img;
    }

    static BufferedImage frame(int w, int h, int t, int rgb)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        for (int i = 0; i < t; i++)
            g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
        g.dispose();
        return img;
    }

    static BufferedImage translucent(int w, int h, int rgb)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 128));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }
}
