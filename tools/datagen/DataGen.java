import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes every data file the game reads, in its plainest working form: placeholder art (labels
 * carry their word), the text table, fonts, sounds and music here; levels, tiles and animations
 * in Levels.java.
 *
 * Run from the project's root:
 *   javac -d target/datagen tools/datagen/*.java && java -Djava.awt.headless=true -cp target/datagen DataGen src/main/resources
 */
public class DataGen
{
    static File out;

    public static void main(String[] args) throws IOException
    {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        writeText();
        writeFonts();
        writeImages();
        writeSounds();
        Levels.write();
    }

    // ---------------------------------------------------------------- text.bin

    /** Every text id the game reads (0..198); ids it never reads hold "-". Markup: ~ or _ ends a page, \ breaks a line. */
    static String[] texts()
    {
        String[] t = new String[199];
        java.util.Arrays.fill(t, "-");
        // dialog labels and questions
        t[0] = "No";
        t[1] = "OK";
        t[2] = "Yes";
        t[3] = "Also clear the best results of every level?";
        t[82] = "Leave the paused game and start a duel?";
        t[83] = "Turn sound on?";
        t[95] = "Quit this level?";
        t[96] = "Start a new game? Your progress will be lost.";
        t[100] = "Music and sounds are both on. Which one do you keep?";
        t[123] = "OK";
        t[125] = "Back";
        t[128] = "Music";
        t[132] = "Sounds";
        // duel
        t[5] = "Player 2, it is your turn! Press 5 to play the same level.";
        t[8] = "Duel\\Two players take turns on the same level. First choose what counts: points, coins, time or the total.\\Press any key.";
        t[9] = "Winner!";
        t[121] = "Finish level 1 to open the duel.";
        // scene 1 (level 2): guide (0) and hero (1)
        t[59] = "Hello there! I am glad you made it this far.";
        t[28] = "Who are you?";
        t[50] = "A friend. The boss has taken the power cells of the whole land.";
        t[30] = "Where is he now?";
        t[54] = "Far away, beyond the hills and the caves.";
        t[58] = "Pick up the upgrades on your way. You will need them.";
        t[25] = "Thanks. I will find him.";
        // scene 2 (level 3): lightning, then the boss rises
        t[24] = "Whoa! Where did that lightning come from?";
        t[29] = "So you are the one throwing it! Stomp him three times!";
        // scene 3 (level 4 start): helper (2) and hero
        t[17] = "Hey, you! Wait a moment!";
        t[45] = "What is it?";
        t[18] = "The exit of this level is locked. Find me inside and I will open it.";
        t[40] = "All right, I will look for you.";
        // scene 4 (level 4 box): the helper appears, then leaves
        t[19] = "You found me!";
        t[44] = "Can you open the exit now?";
        t[16] = "It is open. Good luck!";
        t[41] = "The exit is open. Let's go!";
        t[38] = "The exit is locked. I have to find the helper first.";
        // scene 5 (level 5 box)
        t[47] = "You are getting closer.";
        t[33] = "The boss keeps running away.";
        t[55] = "He hides under the ground.";
        t[27] = "How do I get him out?";
        t[51] = "Look for the two switches.";
        t[43] = "And then?";
        t[48] = "Press both switches, then touch the pad.";
        t[42] = "Got it!";
        // scene 6 (level 6): the boss rises
        t[32] = "The ground is shaking!";
        t[26] = "There he is!";
        t[76] = "Press both switches, then touch the pad!";
        // scene 7 (level 8): the flyer takes a cell, the chase
        t[21] = "Hey! That flyer has a power cell!";
        t[35] = "Come back! I will catch you!";
        t[34] = "Too slow. It got away.";
        t[39] = "Got the power cell back!";
        // scene 8 (level 9): guide, hero and boss (3)
        t[49] = "This is it. The boss is near.";
        t[37] = "I am ready.";
        t[56] = "Be careful!";
        t[11] = "So you came at last.";
        t[36] = "Give back the power cells!";
        t[15] = "Never! They are mine now.";
        t[23] = "Then I will take them.";
        t[14] = "Try it, little one!";
        t[20] = "Here I come!";
        t[10] = "My alarm will stop you!";
        t[57] = "Use the switch, then hit him!";
        t[12] = "You cannot touch me!";
        t[52] = "Hit him three times!";
        t[13] = "Grr!";
        t[31] = "Let's finish this.";
        // level 0
        t[22] = "Time to practise. Let's go!";
        t[53] = "Well done! Your training is over.~Now choose a level on the map.";
        t[46] = "Off I go!";
        // hints
        t[68] = "Collect 50 coins in a level to earn a gold mark on the map.";
        t[69] = "Run fast to go all the way round a loop.";
        t[70] = "Careful! Look before you jump.";
        t[71] = "Press UP, 2 or 5 to jump.";
        t[72] = "I cannot get up there yet. I need a double jump.";
        t[73] = "This wall looks weak. If only I could kick walls...";
        t[74] = "Jump on enemies to beat them.";
        t[75] = "Land on a trampoline to bounce up high.";
        t[77] = "A rail! It carries me along.";
        t[78] = "Land on a coin box to get its coins.";
        t[79] = "Double tap LEFT or RIGHT to dash, once you can.";
        // messages
        t[80] = "About\\A small platform game.\\Thanks for playing!\\Press 5.";
        t[81] = "Level 10 opens when levels 1 to 9 are done with 50 coins each.";
        t[92] = "Error. Please restart the game.";
        t[93] = "Loading...";
        t[94] = "Ouch! I have to try that again.";
        t[97] = "Paused. Press 5 to go on.";
        t[99] = "Fewer than 50 coins this time. Get 50 for a gold mark!";
        t[137] = "Player";
        t[147] = "Loading";
        t[196] = "Have fun!";
        t[198] = "Profile";
        // help
        t[84] = "Controls\\LEFT or 4, RIGHT or 6: run.\\UP, 2 or 5: jump.\\Left soft key: quit the level.\\Right soft key: menu.";
        t[85] = "You have no special moves yet. Find the upgrades in the levels.";
        t[86] = "Double jump\\Press UP twice quickly to jump again in the air. It costs one heart.";
        t[87] = "Special platforms\\You can stand on the arrow platforms. They push you along.";
        t[88] = "Brake\\Double tap against your run to stop at once.";
        t[89] = "Kick walls\\Run fast into a cracked wall to break it. It costs one heart.";
        t[90] = "Dash\\Double tap LEFT or RIGHT to dash. It costs one heart.";
        t[101] = "Collect coins, stomp enemies and reach the exit. Good luck!";
        // trick names (score labels)
        t[103] = "Stomp";
        t[104] = "Double jump";
        t[105] = "Loop";
        t[106] = "Dash";
        t[107] = "Rail";
        t[108] = "Hop";
        t[109] = "Wall kick";
        // level and world names
        t[111] = "Level";
        t[112] = "Hills";
        t[113] = "Caves";
        t[114] = "Factory";
        t[115] = "Bonus level";
        // ending pages (hero, guide, ...)
        t[139] = "We did it! The boss is beaten.";
        t[140] = "Thank you! The cells are back.";
        t[141] = "The hills are quiet again.";
        t[142] = "Everyone can go home now.";
        t[143] = "That was a long run.";
        t[144] = "Try the levels again for 50 coins each.";
        t[145] = "See you next time!";
        t[146] = "The End";
        // loading tips: prefix + " " + body
        String[] pre = {"Tip:", "Hint:", "Remember:", "Note:", "Did you know?"};
        String[] body = {
            "Collect 50 coins in a level to earn a gold mark.",
            "Jump on enemies to beat them.",
            "Run fast to go round a loop.",
            "Trampolines throw you high up.",
            "Every 1000 points give back a heart.",
            "Land on a coin box to get its coins.",
            "Upgrades give you new moves.",
            "Double tap a direction to dash.",
            "Press UP twice to double jump.",
            "Cracked walls break when you kick them at speed.",
            "A coin bag holds more than one coin.",
            "Tricks in a row make a combo.",
            "Play the duel with a friend.",
            "Finish a level fast for a better total.",
            "Arrow platforms push you along.",
            "Springboards push you forward.",
            "Watch out for spikes!",
            "Lightning hurts. Keep moving!",
            "Switches open the way to the boss.",
            "Music and sounds can be turned off in Options.",
            "The right soft key opens the menu.",
        };
        for (int i = 0; i < pre.length; i++)
            t[158 + i] = pre[i];
        for (int i = 0; i < body.length; i++)
            t[163 + i] = body[i];
        // upgrades, told by the guide
        t[185] = "You found the brake! Double tap against your run to stop at once.";
        t[187] = "You found the double jump! Press UP twice quickly to jump again in the air.";
        t[189] = "One more heart! You can hold more energy now.";
        t[191] = "You can stand on the arrow platforms now!";
        t[193] = "You can kick walls now! Run fast into a cracked wall.";
        t[195] = "You found the dash! Double tap LEFT or RIGHT.";
        return t;
    }

    /**
     * text.bin, little-endian: u16 count, u16 longest length, u8 range count, ranges {u8 first
     * code, u8 count, u16 first char}, 2 skipped bytes, u16 K and 2K skipped bytes, then each
     * string's bytes ended by 0xFF. One range maps bytes 0x20..0x7E to the same characters.
     */
    static void writeText() throws IOException
    {
        String[] t = texts();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int longest = 0;
        for (String s : t)
            longest = Math.max(longest, s.length());
        le16(o, t.length);
        le16(o, longest);
        o.write(1);
        o.write(0x20);
        o.write(0x5F);
        le16(o, 0x20);
        le16(o, 0);
        le16(o, 0);
        for (String s : t)
        {
            for (char c : s.toCharArray())
            {
                if (c < 0x20 || c > 0x7E)
                    throw new IllegalArgumentException("text outside ASCII: " + s);
                o.write(c);
            }
            o.write(0xFF);
        }
        write("text.bin", o.toByteArray());
    }

    static void le16(ByteArrayOutputStream o, int v)
    {
        o.write(v);
        o.write(v >> 8);
    }

    // ---------------------------------------------------------------- font.bin

    static final String ASCII;
    static
    {
        StringBuilder b = new StringBuilder();
        for (char c = 0x21; c <= 0x7E; c++)
            b.append(c);
        ASCII = b.toString();
    }

    /**
     * font.bin: chunk 2k the glyph sheet of font k, chunk 2k+1 its metrics. Font 0 small (map
     * line, trick names), font 1 the text font, font 2 the HUD digits: '0'..'9' and ':' white, and
     * 'A'..'J' drawn as the digits 0..9 in yellow, since the counters write 'A' + digit.
     */
    static void writeFonts() throws IOException
    {
        List<byte[]> chunks = new ArrayList<byte[]>();
        font(chunks, new Font("DejaVu Sans", Font.PLAIN, 9), ASCII, null, true);
        font(chunks, new Font("DejaVu Sans", Font.PLAIN, 10), ASCII, null, true);
        font(chunks, new Font("DejaVu Sans", Font.BOLD, 9), "0123456789:ABCDEFGHIJ", "0123456789:0123456789", false);
        write("font.bin", pack(chunks));
    }

    /**
     * One font: a sheet of 16 cells a row, each glyph white (yellow for HUD letters) with a black
     * shadow one pixel right and down if shadow is set, and the metrics the reader expects
     * (big-endian): s16 count, boolean compact (true: one char a glyph), s16 space advance << 8 |
     * gap, s16 line info (height = hi - lo + 2), then per glyph u16 char, s32 srcX<<24 | srcY<<16
     * | w<<8 | h, s32 offX<<24 | offY<<16 | advance<<8.
     */
    static void font(List<byte[]> chunks, Font f, String chars, String shown, boolean shadow) throws IOException
    {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = scratch.createGraphics();
        sg.setFont(f);
        FontMetrics fm = sg.getFontMetrics();
        // the ink band of all glyphs decides the cell height and baseline
        java.awt.font.FontRenderContext frc = sg.getFontRenderContext();
        int top = 0, bottom = 0, cellW = 0;
        String drawn = shown != null ? shown : chars;
        for (char c : drawn.toCharArray())
        {
            java.awt.Rectangle r = f.createGlyphVector(frc, new char[] {c}).getPixelBounds(frc, 0, 0);
            top = Math.min(top, r.y);
            bottom = Math.max(bottom, r.y + r.height);
            cellW = Math.max(cellW, fm.charWidth(c) + 1);
        }
        int pad = shadow ? 1 : 0;
        int cellH = bottom - top + pad;
        int cols = 16, rows = (chars.length() + cols - 1) / cols;
        BufferedImage sheet = new BufferedImage(cols * cellW, rows * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(m);
        d.writeShort(chars.length());
        d.writeBoolean(true);
        d.writeShort((fm.charWidth(' ') + pad) << 8);
        d.writeShort((cellH + 1 - 2) << 8);
        for (int i = 0; i < chars.length(); i++)
        {
            char c = chars.charAt(i), s = drawn.charAt(i);
            int x = (i % cols) * cellW, y = (i / cols) * cellH;
            String one = String.valueOf(s);
            if (shadow)
            {
                g.setColor(Color.BLACK);
                g.drawString(one, x + 1, y - top + 1);
            }
            g.setColor(c != s ? Color.YELLOW : Color.WHITE);
            g.drawString(one, x, y - top);
            int w = fm.charWidth(s) + pad;
            d.writeChar(c);
            d.writeInt(x << 24 | y << 16 | w << 8 | cellH);
            d.writeInt(w << 8);
        }
        g.dispose();
        sg.dispose();
        chunks.add(png(sheet));
        chunks.add(m.toByteArray());
    }

    // ---------------------------------------------------------------- images

    static final int BLUE = 0x2050A0, DARK = 0x203040, GREEN = 0x308030, RED = 0xB03030, GREY = 0x707070, GOLD = 0xC09020;

    /** Plain placeholders at the sizes the drawing code uses them (target screen 240x320). */
    static void writeImages() throws IOException
    {
        write("disketa.png", png(box(32, 20, DARK, "Wait")));
        write("nos.png", png(box(160, 60, BLUE, "Splash")));
        write("hud.png", png(box(82, 24, DARK, null)));        // clock background, drawn at ((W-82)/2, 0)
        write("hud_lr.png", png(box(80, 18, DARK, null)));     // background of the coin and point counters

        // particles: 0 small (becomes a coin), 1 medium, 2 large
        write("particle.bin", pack(list(box(4, 4, GOLD, null), box(6, 6, 0xE0E0E0, null), box(8, 8, 0xFFFFFF, null))));

        BufferedImage coins = new BufferedImage(8 * 19, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = coins.createGraphics();
        for (int i = 0; i < 8; i++)                            // coin icon strip, 8 frames 19 px apart
            g.drawImage(box(16, 16, (i & 1) == 0 ? GOLD : 0xE0B040, "C"), i * 19, 0, null);
        g.dispose();
        write("hud.bin", pack(list(
            box(8, 8, 0xFFFFFF, null),                         // 0, 1 particles by the hero
            box(8, 8, 0xFFFF80, null),
            coins,                                             // 2
            box(12, 12, GREY, null),                           // 3 empty heart
            box(12, 12, 0xFFFFFF, null),                       // 4 blinking heart
            box(12, 12, RED, null),                            // 5 full heart
            box(72, 4, 0xFF8032, null),                        // 6 speed bar
            box(100, 20, RED, "Combo 2"),                      // 7 first combo banner
            box(8, 16, GOLD, null),                            // 8 loading bar left cap
            box(8, 16, GOLD, null),                            // 9 loading bar end
            box(8, 10, 0xFFFF80, null),                        // 10 loading bar fill
            box(24, 24, BLUE, null),                           // 11 corner
            box(44, 44, GREEN, "Loading"),                     // 12, 13 blinking icon
            box(44, 44, BLUE, "Loading"),
            checker(80, 0x3070B0, 0x2860A0),                   // 14 menu background tile
            checker(80, 0x60A040, 0x509030),                   // 15 transition and map background tile
            box(16, 16, 0x284878, null),                       // 16 message and results background tile
            box(100, 20, RED, "Combo 4"),                      // 17..19 combo banners
            box(100, 20, RED, "Combo 6"),
            box(100, 20, GOLD, "Combo 8"))));

        // text box frame: tiles 0 clear, 1 fill, 2 border; map 30 tiles wide, row 0 clear, rows 1..13 a framed panel
        BufferedImage tiles = new BufferedImage(24, 8, BufferedImage.TYPE_INT_ARGB);
        g = tiles.createGraphics();
        g.setColor(new Color(DARK));
        g.fillRect(8, 0, 8, 8);
        g.setColor(new Color(0xA0C0E0));
        g.fillRect(16, 0, 8, 8);
        g.dispose();
        byte[] map = new byte[30 * 14];
        for (int r = 1; r < 14; r++)
            for (int c = 0; c < 30; c++)
                map[r * 30 + c] = (byte) (r == 1 || r == 13 || c == 0 || c == 29 ? 2 : 1);
        List<byte[]> box = new ArrayList<byte[]>();
        box.add(png(tiles));
        box.add(map);
        write("textbox.bin", pack(box));

        write("menuEx.bin", pack(list(
            box(80, 40, BLUE, "Logo"),                         // 0 map logo, top right
            box(80, 120, BLUE, "Logo"),                        // 1 menu logo, left column
            box(90, 16, DARK, "Main menu"),                    // 2 top left of the main menu
            box(90, 16, DARK, "Options"),                      // 3 top right of Options
            box(240, 20, DARK, null))));                       // 4 bottom bar

        // main menu items keep 11 px clear on the left and right, where the cursor is drawn over them
        String[] labels = {"Continue", "New game", "Duel", "Options", "Help", "About", "Exit",
            "Music", "Sounds", "Volume", "Vibra", "Flash", "Size", "Invulnerable", "Back",
            "Full", "1", "2", "3", "On", "Off"};
        List<BufferedImage> menu = new ArrayList<BufferedImage>();
        menu.add(box(10, 16, GOLD, ">"));                      // 0 cursor, mirrored on the right
        for (int i = 0; i < labels.length; i++)
            menu.add(i < 7 ? inset(box(58, 22, BLUE, labels[i]), 80, 11) : i < 15 ? box(72, 16, BLUE, labels[i]) : box(30, 14, GREEN, labels[i]));
        write("menu.bin", pack(menu.toArray(new BufferedImage[0])));

        write("map.bin", pack(list(
            box(170, 180, 0x70A050, "Map"),                    // 0 map picture, the path spans 18..150 x 17..164
            box(32, 20, GOLD, "You"),                          // 1 cursor, drawn at node -10,-22
            box(12, 12, GREY, null),                           // 2 level not done
            box(12, 12, GREEN, null),                          // 3 done
            box(12, 12, GOLD, null),                           // 4 done with 50 coins
            box(8, 8, 0xE0E0A0, null))));                      // 5 path dot, drawn at +2,+2

        BufferedImage flyer = new BufferedImage(99, 24, BufferedImage.TYPE_INT_ARGB);
        g = flyer.createGraphics();
        for (int i = 0; i < 3; i++)                            // 3 frames of 33 px
            g.drawImage(box(33, 24, 0x805090, "Fly" + (i + 1)), i * 33, 0, null);
        g.dispose();
        write("win.bin", pack(list(
            box(10, 10, GOLD, null),                           // 0 item the flyer carries
            flyer,                                             // 1
            box(50, 16, BLUE, "Coins"),                        // 2
            box(120, 24, BLUE, "Results"),                     // 3
            box(58, 16, BLUE, "Player 2"),                     // 4
            box(58, 16, BLUE, "Player 1"),                     // 5
            box(50, 16, BLUE, "Total"),                        // 6
            box(50, 16, BLUE, "Points"),                       // 7
            box(58, 16, BLUE, "This run"),                     // 8
            box(50, 16, BLUE, "Time"),                         // 9
            box(16, 16, GREY, null),                           // 10 unused
            box(58, 16, BLUE, "Best"))));                      // 11

        List<BufferedImage> intro = new ArrayList<BufferedImage>();
        for (int p = 1; p <= 4; p++)                           // four boot pages, two frames each
        {
            intro.add(box(240, 320, 0x305080, "Intro " + p));
            intro.add(box(240, 320, 0x406090, "Intro " + p));
        }
        intro.add(box(240, 200, BLUE, "Title"));               // 8 title, dropped to the top
        intro.add(box(180, 40, GOLD, "Get ready"));            // 9 dropped below it
        write("intro.bin", pack(intro.toArray(new BufferedImage[0])));

        write("outro.bin", pack(list(
            box(160, 40, BLUE, "The End"),                     // 0, 1 ending title, alternating
            box(160, 40, GOLD, "The End"),
            box(40, 320, GREEN, null),                         // 2, 3 background, alternating: tiled along the top
            box(40, 320, 0x60A060, null))));                   // only, so as tall as the screen

        write("start.bin", pack(list(                          // countdown
            box(20, 16, RED, "1"),
            box(20, 16, RED, "2"),
            box(20, 16, RED, "3"),
            box(32, 16, GREEN, "GO"))));
    }

    static List<byte[]> list(BufferedImage... images) throws IOException
    {
        List<byte[]> l = new ArrayList<byte[]>();
        for (BufferedImage i : images)
            l.add(png(i));
        return l;
    }

    static byte[] pack(BufferedImage[] images) throws IOException
    {
        return pack(list(images));
    }

    /** The image placed at x in a clear image w wide. */
    static BufferedImage inset(BufferedImage b, int w, int x)
    {
        BufferedImage img = new BufferedImage(w, b.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(b, x, 0, null);
        g.dispose();
        return img;
    }

    /** A square tile of two colours in 2x2 squares, so a scrolling background shows its motion. */
    static BufferedImage checker(int s, int a, int b)
    {
        BufferedImage img = box(s, s, a, null);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(b));
        g.fillRect(s / 2, 0, s / 2, s / 2);
        g.fillRect(0, s / 2, s / 2, s / 2);
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------- sounds and music

    /** sfx.bin: 8 short MIDI sounds; then the stage tunes and the menu tune, each a short looping Standard MIDI File. */
    static void writeSounds() throws IOException
    {
        List<byte[]> sfx = new ArrayList<byte[]>();
        sfx.add(midi(115, 60, new int[] {84}));                          // 0 rail
        sfx.add(midi(9, 200, new int[] {88, 93}));                       // 1 coin, tally
        sfx.add(midi(80, 150, new int[] {60, 67, 72}));                  // 2 trampoline
        sfx.add(midi(9, 120, new int[] {72, 76, 79, 84}));               // 3 pickup, stomp
        sfx.add(midi(30, 170, new int[] {48, 45}));                      // 4 hurt
        sfx.add(midi(56, 300, new int[] {67, 72, 76, 79, 0, 84, 84}));   // 5 level end
        sfx.add(midi(80, 400, new int[] {67, 64, 60, 55, 52, 48, 0, 36})); // 6 death
        sfx.add(midi(117, 300, new int[] {40, 0, 36, 0, 33, 33}));       // 7 boss hit
        write("sfx.bin", pack(sfx));
        write("joe_gravo.mid", midi(0, 250, new int[] {60, 64, 67, 64, 65, 69, 72, 69, 67, 65, 64, 62, 60, 0, 60, 0}));
        write("joe_gravo2.mid", midi(48, 300, new int[] {57, 60, 64, 60, 55, 59, 62, 59, 53, 57, 60, 57, 52, 0, 52, 0}));
        write("joe_gravo3.mid", midi(81, 200, new int[] {48, 48, 55, 48, 51, 48, 53, 51, 48, 48, 55, 48, 58, 55, 53, 51}));
        write("joe_gravoM.mid", midi(4, 300, new int[] {72, 67, 64, 67, 69, 65, 60, 65, 67, 64, 60, 64, 62, 0, 60, 0}));
    }

    /**
     * A format-0 Standard MIDI File: one track with a tempo, a program change on channel 0 and
     * the given notes (0 is a rest), each lasting ms milliseconds, at 96 ticks a quarter note.
     */
    static byte[] midi(int program, int ms, int[] notes)
    {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        int tempo = ms * 1000;                                  // one note = one quarter note
        t.write(0);
        t.write(new byte[] {(byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo}, 0, 6);
        t.write(0);
        t.write(0xC0);
        t.write(program);
        int rest = 0;
        for (int n : notes)
        {
            if (n == 0)
            {
                rest += 96;
                continue;
            }
            varLen(t, rest);
            t.write(0x90);
            t.write(n);
            t.write(100);
            varLen(t, 90);
            t.write(0x80);
            t.write(n);
            t.write(0);
            rest = 6;
        }
        varLen(t, rest);
        t.write(new byte[] {(byte) 0xFF, 0x2F, 0}, 0, 3);
        byte[] track = t.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'}, 0, 18);
        be32(o, track.length);
        o.write(track, 0, track.length);
        return o.toByteArray();
    }

    static void varLen(ByteArrayOutputStream o, int v)
    {
        if (v >= 0x80)
            varLen7(o, v >> 7);
        o.write(v & 0x7F);
    }

    static void varLen7(ByteArrayOutputStream o, int v)
    {
        if (v >= 0x80)
            varLen7(o, v >> 7);
        o.write(0x80 | (v & 0x7F));
    }

    static void be32(ByteArrayOutputStream o, int v)
    {
        o.write(v >> 24);
        o.write(v >> 16);
        o.write(v >> 8);
        o.write(v);
    }

    /** A pack: (chunks + 1) little-endian u32 offsets, the first being the header size, then the chunks. */
    static byte[] pack(List<byte[]> chunks)
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int pos = 4 * (chunks.size() + 1);
        le32(o, pos);
        for (byte[] c : chunks)
        {
            pos += c.length;
            le32(o, pos);
        }
        for (byte[] c : chunks)
            o.write(c, 0, c.length);
        return o.toByteArray();
    }

    static void le32(ByteArrayOutputStream o, int v)
    {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    static byte[] png(BufferedImage img) throws IOException
    {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** A plain box of one colour with a darker frame, and its label centred in a plain font if one is given. */
    static BufferedImage box(int w, int h, int rgb, String label)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker());
        g.drawRect(0, 0, w - 1, h - 1);
        if (label != null)
            label(g, w, h, label, Color.WHITE);
        g.dispose();
        return img;
    }

    /** Draws text centred in w x h, in the largest plain font size that fits (at most 12). */
    static void label(Graphics2D g, int w, int h, String text, Color c)
    {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        int size = 12;
        FontMetrics fm;
        do
        {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            fm = g.getFontMetrics();
        } while (size-- > 6 && (fm.stringWidth(text) > w - 2 || fm.getAscent() > h));
        g.setColor(c);
        g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
    }

    static void write(String name, byte[] data) throws IOException
    {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }
}
