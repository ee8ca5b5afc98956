import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder art, fonts and sounds into the resource folder (default
 * src/main/resources, or the folder given as the only argument):
 *
 * <ul>
 * <li>every PNG the screens load by name: blank flat-colour boxes, with plain frames where the
 * screen's structure has to show, sized for the 360 x 320 layout (40 px header, the 352 x 176
 * panel at x 4, y 40, a 104 px footer with 22 px top and bottom bars);</li>
 * <li>the five font sheets, 8 columns x 10 rows of equal cells in TextRenderer's glyph order;</li>
 * <li>the sprite pack /main.spk with its sheets, region files and frame-set files under /spk/,
 * and the /&lt;id&gt;.meta.spr sprite files, their cells blank boxes of the same kind;</li>
 * <li>short, quiet MIDI and PCM WAV sounds.</li>
 * </ul>
 *
 * Run from the project root: {@code java tools/art/ArtGen.java}
 */
public class ArtGen {

    static File res;

    public static void main(String[] args) throws IOException {
        res = new File(args.length > 0 ? args[0] : "src/main/resources");
        new File(res, "spk").mkdirs();
        fonts();
        images();
        pack();
        sounds();
        System.out.println("art written to " + res);
    }

    // ---------------------------------------------------------------------------------------
    // palette
    // ---------------------------------------------------------------------------------------
    static final int BLACK = 0x000000, WHITE = 0xFFFFFF, GOLD = 0xD4AF37, DARK_GOLD = 0x8C6D1F;
    static final int HEAD = 0x0E3B16, CREAM = 0xF2EEDC, SKY = 0x8EC3E8, GRASS = 0x3F8F35;
    static final int DIRT = 0xA0703F, TURF = 0x4C9E3C, DARK_WOOD = 0x4A2E15, RED = 0xC62828;
    static final int BLUE = 0x1E5AAE, GREY = 0x8A8A8A, DARK_GREY = 0x3A3A3A, YELLOW = 0xFFE14D;
    static final int ORANGE = 0xFF9A1F, GREEN = 0x2E8B3A, PURPLE = 0x7B1FA2;

    /** Colour of each runner 1 to 14 (post icons, stall boxes, badges, saddle cloths). */
    static final int[] CLOTH = {0xD32F2F, 0xF5F5F5, 0x1E50C8, 0xF2D21B, 0x2E8B3A, 0x202020,
            0xF57C00, 0xF48FB1, 0x26C6DA, 0x7B1FA2, 0x9E9E9E, 0x9CCC65, 0x795548, 0x880E4F};

    interface Painter {
        void paint(Graphics2D g, int w, int h);
    }

    // ---------------------------------------------------------------------------------------
    // drawing helpers
    // ---------------------------------------------------------------------------------------
    static BufferedImage image(int w, int h, Painter p) {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        p.paint(g, w, h);
        g.dispose();
        return b;
    }

    static void png(String name, int w, int h, Painter p) throws IOException {
        write(name, image(w, h, p));
    }

    static void write(String name, BufferedImage b) throws IOException {
        File f = new File(res, name.substring(1));
        f.getParentFile().mkdirs();
        ImageIO.write(b, "png", f);
    }

    static Color c(int rgb) {
        return new Color(rgb);
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(c(rgb));
        g.fillRect(x, y, w, h);
    }

    /** A frame of the given thickness, inside the box. */
    static void frame(Graphics2D g, int x, int y, int w, int h, int rgb, int t) {
        g.setColor(c(rgb));
        g.fillRect(x, y, w, t);
        g.fillRect(x, y + h - t, w, t);
        g.fillRect(x, y, t, h);
        g.fillRect(x + w - t, y, t, h);
    }

    /** A flat box with a one-pixel frame. */
    static void box(Graphics2D g, int x, int y, int w, int h, int fillRgb, int frameRgb) {
        fill(g, fillRgb, x, y, w, h);
        frame(g, x, y, w, h, frameRgb, 1);
    }

    /** Painter of a whole tile: a flat box with a frame of the given thickness. */
    static Painter boxed(int fillRgb, int frameRgb, int t) {
        return (g, w, h) -> {
            fill(g, fillRgb, 0, 0, w, h);
            frame(g, 0, 0, w, h, frameRgb, t);
        };
    }

    /** Painter of a whole tile in one flat colour. */
    static Painter flat(int rgb) {
        return (g, w, h) -> fill(g, rgb, 0, 0, w, h);
    }

    static int mix(int a, int b, int t) {
        int r = ((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t / 255;
        int gg = ((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t / 255;
        int bb = (a & 255) + ((b & 255) - (a & 255)) * t / 255;
        return (r << 16) | (gg << 8) | bb;
    }

    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final String[] FAMILIES = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    /** The named family if installed (Debian fonts-dejavu-core), else the fallback. */
    static Font font(String family, String fallback, int style, float size) {
        String name = Arrays.asList(FAMILIES).contains(family) ? family : fallback;
        return new Font(name, style, 10).deriveFont(size);
    }

    // ---------------------------------------------------------------------------------------
    // fonts: TextRenderer reads 8 columns x ceil(79 / 8) = 10 rows of equal cells; the advance is
    // the cell width and the line height the cell height. Lowercase letters use the uppercase
    // glyphs, and the 80th cell stays empty. Glyphs are DejaVu Sans Mono Bold on a transparent
    // background.
    // ---------------------------------------------------------------------------------------
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ !#$%.?,+-:;/()\"'&@_"
            + "\u00c1\u00c0\u00c2\u00c4\u00c7\u00c9\u00c8\u00ca\u00ce\u00cd\u00d1\u00d4\u00d6\u00d2\u00d3\u00d9\u00da\u00db\u00dc\u00df\u00bf\u00a1\u00cc";

    static void fonts() throws IOException {
        // The default fonts are 8 x 12 (the layout's line and column unit), the outlined font
        // 10 x 14 (drawn with one pixel less spacing), the bet-ticket fonts 7 x 11 so that a line
        // of about 25 characters fits the 176-pixel ticket.
        fontSheet("/font_default_white_slim.png", 8, 12, 11f, 10, WHITE, false);
        fontSheet("/font_default_orange_slim.png", 8, 12, 11f, 10, ORANGE, false);
        fontSheet("/font_bold_white_outlined.png", 10, 14, 12f, 11, WHITE, true);
        fontSheet("/font_bet_ticket_black.png", 7, 11, 10f, 9, BLACK, false);
        fontSheet("/font_bet_ticket_red.png", 7, 11, 10f, 9, 0xC00000, false);
    }

    static void fontSheet(String name, int cw, int ch, float size, int baseline, int rgb, boolean outline)
            throws IOException {
        Font f = font("DejaVu Sans Mono", Font.MONOSPACED, Font.BOLD, size);
        BufferedImage sheet = new BufferedImage(cw * 8, ch * 10, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < GLYPHS.length(); i++) {
            String s = GLYPHS.substring(i, i + 1);
            // The glyph's coverage, drawn in white on a cell of its own so it cannot reach into
            // a neighbour.
            BufferedImage cell = image(cw, ch, (g, w, h) -> {
                g.setFont(f);
                FontMetrics fm = g.getFontMetrics();
                g.setColor(Color.WHITE);
                float x = (w - fm.charWidth(s.charAt(0))) / 2f;
                g.drawString(s, x, baseline);
            });
            int ox = (i % 8) * cw, oy = (i / 8) * ch;
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    int a = cell.getRGB(x, y) >>> 24;
                    int argb;
                    if (outline) {
                        int o = 0;
                        for (int dy = -1; dy <= 1; dy++) {
                            for (int dx = -1; dx <= 1; dx++) {
                                int xx = x + dx, yy = y + dy;
                                if (xx >= 0 && yy >= 0 && xx < cw && yy < ch) {
                                    o = Math.max(o, cell.getRGB(xx, yy) >>> 24);
                                }
                            }
                        }
                        o = Math.min(255, o * 2);
                        // glyph colour over a black outline
                        int alpha = a + o * (255 - a) / 255;
                        int v = alpha == 0 ? 0 : 255 * a / alpha;
                        int r = ((rgb >> 16) & 255) * v / 255, gg = ((rgb >> 8) & 255) * v / 255, b = (rgb & 255) * v / 255;
                        argb = (alpha << 24) | (r << 16) | (gg << 8) | b;
                    } else {
                        argb = (a << 24) | rgb;
                    }
                    sheet.setRGB(ox + x, oy + y, argb);
                }
            }
        }
        write(name, sheet);
    }

    // ---------------------------------------------------------------------------------------
    // images loaded by name: flat boxes, framed where a structure has to show
    // ---------------------------------------------------------------------------------------
    static void images() throws IOException {
        // Publisher intro: a box on black for 1.5 s, a box revealed in 8 x 8 tiles over a 3 x 3
        // sheet of 32-pixel cells (corner, edge, centre: a frame around the screen).
        png("/c2mlogo.png", 120, 48, boxed(WHITE, GREY, 1));
        png("/lib-intro_ralvidor_logo.png", 160, 48, boxed(GOLD, DARK_GOLD, 2));
        png("/lib-intro_bg.png", 96, 96, (g, w, h) -> {
            fill(g, 0x102A43, 0, 0, w, h);
            frame(g, 0, 0, w, h, 0x3D6A8F, 4);
        });

        // Title screen: the backdrop (as wide as the screen, so the code keeps it), a box where
        // the title goes, and the two menu arrows.
        png("/splash.png", 360, 480, flat(0x2B5A2A));
        png("/splash_logo.png", 256, 80, boxed(0x1F4F1A, GOLD, 2));
        png("/arrowleft.png", 12, 16, flat(YELLOW));
        png("/arrowright.png", 12, 16, flat(YELLOW));

        // Post-position icons: 7 per row of 23 x 10 cells, posts 1 to 7 then 8 to 14, each in
        // its runner's colour.
        png("/totenums.png", 161, 20, (g, w, h) -> {
            for (int i = 0; i < 14; i++) {
                box(g, (i % 7) * 23 + 1, (i / 7) * 10, 21, 10, CLOTH[i], DARK_GREY);
            }
        });

        // Message box frame: 12-pixel pieces, an 18-pixel top bar (the title sits in it) and a
        // 14-pixel bottom bar (the scroll arrows sit on it); the background tile is square.
        int frameFill = 0x5B3A1A;
        png("/alex_menu_topleft.png", 12, 18, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, 0, w, 2);
            fill(g, GOLD, 0, 0, 2, h);
        });
        png("/alex_menu_top.png", 12, 18, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, 0, w, 2);
        });
        png("/alex_menu_topright.png", 12, 18, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, 0, w, 2);
            fill(g, GOLD, w - 2, 0, 2, h);
        });
        png("/alex_menu_left.png", 12, 16, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, 0, 2, h);
        });
        png("/alex_menu_right.png", 12, 16, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, w - 2, 0, 2, h);
        });
        png("/alex_menu_bottomleft.png", 12, 14, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, h - 2, w, 2);
            fill(g, GOLD, 0, 0, 2, h);
        });
        png("/alex_menu_bottom.png", 12, 14, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, h - 2, w, 2);
        });
        png("/alex_menu_bottomright.png", 12, 14, (g, w, h) -> {
            fill(g, frameFill, 0, 0, w, h);
            fill(g, GOLD, 0, h - 2, w, 2);
            fill(g, GOLD, w - 2, 0, 2, h);
        });
        png("/alex_menu_bgtile.png", 32, 32, flat(0x173D12));
        png("/m_up.png", 14, 10, flat(WHITE));
        png("/m_dn.png", 14, 10, flat(WHITE));

        // Place marks of the field list: 1st to 4th in gold, silver, bronze and blue.
        int[] medal = {0xE0B000, 0xC0C0C0, 0xCD7F32, 0x3F7FD0};
        String[] place = {"1st", "2nd", "3rd", "4th"};
        for (int i = 0; i < 4; i++) {
            png("/" + place[i] + ".png", 12, 12, boxed(medal[i], mix(medal[i], BLACK, 100), 1));
        }

        // Banner around the panel: a 40-pixel header (two text lines from x 12, so its end pieces
        // are 12 wide), a 22-pixel footer top bar and a 22-pixel bottom bar that holds the
        // soft-key labels and the cash box; the other pieces are 16 pixels wide. The gold lines
        // frame the banner.
        png("/head_left.png", 12, 40, (g, w, h) -> {
            fill(g, HEAD, 0, 0, w, h);
            fill(g, GOLD, 0, h - 3, w, 2);
            fill(g, GOLD, 1, 0, 2, h - 1);
        });
        png("/head_body_tile.png", 16, 40, (g, w, h) -> {
            fill(g, HEAD, 0, 0, w, h);
            fill(g, GOLD, 0, h - 3, w, 2);
        });
        png("/head_right.png", 12, 40, (g, w, h) -> {
            fill(g, HEAD, 0, 0, w, h);
            fill(g, GOLD, 0, h - 3, w, 2);
            fill(g, GOLD, w - 3, 0, 2, h - 1);
        });
        Painter footTop = (g, w, h) -> {
            fill(g, HEAD, 0, 0, w, h);
            fill(g, GOLD, 0, 1, w, 2);
            fill(g, DARK_GOLD, 0, h - 2, w, 1);
        };
        png("/foot_top_left.png", 16, 22, (g, w, h) -> {
            footTop.paint(g, w, h);
            fill(g, GOLD, 1, 1, 2, h - 2);
        });
        png("/foot_top_body_tile.png", 16, 22, footTop);
        png("/foot_top_right.png", 16, 22, (g, w, h) -> {
            footTop.paint(g, w, h);
            fill(g, GOLD, w - 3, 1, 2, h - 2);
        });
        Painter footBot = (g, w, h) -> {
            fill(g, HEAD, 0, 0, w, h);
            fill(g, GOLD, 0, 1, w, 2);
        };
        png("/foot_bot_left.png", 16, 22, (g, w, h) -> {
            footBot.paint(g, w, h);
            fill(g, GOLD, 1, 1, 2, h - 1);
        });
        png("/foot_bot_body_tile.png", 16, 22, footBot);
        png("/foot_bot_right.png", 16, 22, (g, w, h) -> {
            footBot.paint(g, w, h);
            fill(g, GOLD, w - 3, 1, 2, h - 1);
        });
        Painter cash = (g, w, h) -> {
            fill(g, 0x151515, 0, 0, w, h);
            fill(g, GOLD, 0, 1, w, 2);
            fill(g, DARK_GOLD, 0, h - 2, w, 2);
        };
        png("/foot_cash_box_left.png", 16, 22, (g, w, h) -> {
            cash.paint(g, w, h);
            fill(g, GOLD, 0, 1, 2, h - 1);
        });
        png("/foot_cash_box_tile.png", 16, 22, cash);
        png("/foot_cash_box_right.png", 16, 22, (g, w, h) -> {
            cash.paint(g, w, h);
            fill(g, GOLD, w - 2, 1, 2, h - 1);
        });
        // Three-slice button sheet: left cap, middle, right cap of 8 pixels. Row 0 is the look of
        // the entry not chosen (paintButtonTwo), row 1 at buttonHeight 20 the chosen one
        // (paintButtonOne), lit.
        png("/buttons.png", 24, 40, (g, w, h) -> {
            for (int row = 0; row < 2; row++) {
                int y = row * 20, fillC = row == 1 ? 0x2F7A2A : 0x1A3F16, edge = row == 1 ? YELLOW : DARK_GOLD;
                fill(g, fillC, 0, y, 24, 20);
                fill(g, edge, 0, y, 24, 2);
                fill(g, edge, 0, y + 18, 24, 2);
                fill(g, edge, 0, y, 2, 20);
                fill(g, edge, 22, y, 2, 20);
            }
        });

        // Full-screen pictures drawn from y 0 (the header covers their top 40 rows), the
        // 16-pixel strips that fill the 4-pixel bands beside the 352-pixel panel, and the pieces
        // of the end-of-season screen.
        png("/payout_desk.png", 360, 216, flat(0x7D5A3C));
        png("/bg_loft.png", 360, 216, flat(0x9C7A50));
        png("/bg_paddock.png", 360, 216, flat(0x5F9F55));
        png("/win_base_bg.png", 16, 48, (g, w, h) -> {
            fill(g, 0x5A3A1E, 0, 0, w, h);
            fill(g, GOLD, 0, 0, w, 3);
        });
        png("/trophy.png", 48, 72, boxed(GOLD, DARK_GOLD, 2));
        png("/new.png", 24, 12, boxed(RED, 0x7F0000, 1));
        png("/bg_bet_extend.png", 16, 216, flat(0x3C6E9E));
        png("/bg_paddock_extend.png", 16, 216, flat(0x5F9F55));
        png("/bg_payout_extend.png", 16, 216, flat(0x7D5A3C));
        png("/bg_race_extend.png", 16, 216, flat(0x4A7A3A));
        png("/bg_loft_left_extend.png", 16, 216, flat(0x9C7A50));
        png("/bg_loft_right_extend.png", 16, 216, flat(0x9C7A50));

        // Race: the pause console (the buttons of the pack sit on it), the oval map pieces (left
        // end, straight, straight at the finish, right end: 70 high, the track a frame of dirt
        // round a green infield that RaceScreen's curves follow), the top-four box with its four
        // slots, the course marks and the photo-finish pieces.
        png("/pause_console.png", 360, 26, (g, w, h) -> {
            fill(g, 0x202020, 0, 0, w, h);
            fill(g, GREY, 0, 0, w, 2);
        });
        png("/oval_left.png", 48, 70, (g, w, h) -> {
            fill(g, DIRT, 0, 1, w, 68);
            fill(g, GRASS, 10, 11, w - 10, 48);
        });
        png("/oval_right.png", 48, 70, (g, w, h) -> {
            fill(g, DIRT, 0, 1, w, 68);
            fill(g, GRASS, 0, 11, w - 10, 48);
        });
        png("/oval_middle.png", 16, 70, (g, w, h) -> {
            fill(g, DIRT, 0, 1, w, 68);
            fill(g, GRASS, 0, 11, w, 48);
        });
        png("/oval_middle_finish.png", 16, 70, (g, w, h) -> {
            fill(g, DIRT, 0, 1, w, 68);
            fill(g, GRASS, 0, 11, w, 48);
            fill(g, WHITE, 7, 59, 2, 10);
        });
        png("/top_four_box.png", 96, 18, (g, w, h) -> {
            fill(g, 0x202020, 0, 0, w, h);
            frame(g, 0, 0, w, h, GOLD, 1);
            for (int x = 24; x < w; x += 24) {
                fill(g, GOLD, x, 2, 1, h - 4);
            }
        });
        png("/furlongMark.png", 6, 30, flat(WHITE));
        png("/finishMark.png", 10, 33, boxed(RED, WHITE, 2));
        png("/pfFinishMark.png", 24, 120, (g, w, h) -> fill(g, BLACK, 11, 0, 2, h));
        png("/pfPattern.png", 16, 16, flat(0xC8C0A8));
        png("/pfHorse.png", 48, 24, flat(0x202020));

        // Travel map: the track table's 320 x 188 space at scale 1.5, one flat colour.
        png("/usa_map.png", 480, 282, boxed(0x9CC47A, 0x5B8FC9, 4));
    }

    // ---------------------------------------------------------------------------------------
    // sprite pack
    //
    // /main.spk (big-endian): short images, UTF paths; short regions, UTF paths; short frame
    // sets, UTF paths (tables are 1-based). A region file: short image index, short count, count
    // x {x, y, w, h}. A frame-set file: short frames; per frame short cells, cells x {offX, offY,
    // region, rect}, short script length and the script. AnimationPlayer draws a cell at
    // (x - offX, y - offY). Script opcodes: 0 t waits t ms, 2 steps to the next cell, 4 p jumps;
    // running off the end finishes the frame, and an empty script is finished at once.
    // ---------------------------------------------------------------------------------------

    static class Sheet {
        final String name;
        final int maxWidth;
        final List<int[]> rects = new ArrayList<>();
        final List<Painter> painters = new ArrayList<>();
        int x, y, rowHeight, width, height, index;

        Sheet(String name, int maxWidth) {
            this.name = name;
            this.maxWidth = maxWidth;
        }

        /** Adds a tile and returns its rectangle index in the sheet's region file. */
        int add(int w, int h, Painter p) {
            if (x + w > maxWidth) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            rects.add(new int[] {x, y, w, h});
            painters.add(p);
            x += w;
            rowHeight = Math.max(rowHeight, h);
            width = Math.max(width, x);
            height = Math.max(height, y + rowHeight);
            return rects.size() - 1;
        }
    }

    /** One cell of a frame: anchor offset, sheet and tile. */
    static int[] cell(int offX, int offY, Sheet s, int rect) {
        return new int[] {offX, offY, s.index, rect};
    }

    static class Frame {
        final List<int[]> cells = new ArrayList<>();
        short[] script = new short[0];

        Frame add(int[] c) {
            cells.add(c);
            return this;
        }

        Frame script(int... s) {
            script = new short[s.length];
            for (int i = 0; i < s.length; i++) {
                script[i] = (short) s[i];
            }
            return this;
        }
    }

    /** Steps through the frame's cells every ms, forever. */
    static int[] loop(int ms) {
        return new int[] {0, ms, 2, 4, 0};
    }

    /** Shows each of n cells for ms, then finishes on the last one. */
    static int[] once(int ms, int n) {
        int[] s = new int[n * 3 - 1];
        for (int i = 0, p = 0; i < n; i++) {
            s[p++] = 0;
            s[p++] = ms;
            if (i < n - 1) {
                s[p++] = 2;
            }
        }
        return s;
    }

    static final List<Sheet> sheets = new ArrayList<>();
    static final Map<Integer, List<Frame>> frameSets = new TreeMap<>();
    static final Map<Integer, String> frameSetNames = new TreeMap<>();
    /** Sprite id -> sequences; each sequence is a list of {frameSet, startFrame, x, y}. */
    static final Map<Integer, List<List<int[]>>> sprites = new TreeMap<>();
    static int nextFrameSet = 129;

    static Sheet sheet(String name, int maxWidth) {
        Sheet s = new Sheet(name, maxWidth);
        sheets.add(s);
        s.index = sheets.size();
        return s;
    }

    static List<Frame> frames(int id, String name) {
        List<Frame> f = new ArrayList<>();
        frameSets.put(id, f);
        frameSetNames.put(id, name);
        return f;
    }

    /** A frame set at the next free id above the ids the code names. */
    static int newFrameSet(String name, List<Frame> f) {
        int id = nextFrameSet++;
        frameSets.put(id, f);
        frameSetNames.put(id, name);
        return id;
    }

    static List<int[]> seq(int[]... cells) {
        return new ArrayList<>(Arrays.asList(cells));
    }

    /** Offsets that put a tile's top-left at panel (px, py) when drawn at screen (x, y). */
    static int[] panelAt(int x, int y, int px, int py) {
        return new int[] {x - 4 - px, y - 40 - py};
    }

    /** A frame with one cell. */
    static Frame one(int offX, int offY, Sheet s, int tile) {
        return new Frame().add(cell(offX, offY, s, tile));
    }

    static void pack() throws IOException {
        Sheet misc = sheet("misc", 256);
        Sheet race = sheet("race", 512);
        Sheet map = sheet("map", 256);
        Sheet loft = sheet("loft", 512);
        Sheet paddock = sheet("paddock", 512);
        Sheet scene = sheet("scene", 704);
        Sheet show = sheet("show", 512);

        // Ids 1 to 128 are the ids the code asks for; the ones it never names hold a small
        // static box so that the table has no holes.
        int gapTile = misc.add(16, 16, boxed(GREY, DARK_GREY, 1));

        // 123: the hand holding the bet ticket, drawn right of the 176-pixel ticket at its top;
        // its size gives the ticket height (160: the ticket fills the panel from y 56 to 216) and,
        // with its 40-pixel width, the ticket x (106). setAnimation(2).
        int hand = misc.add(40, 160, (g, w, h) -> {
            fill(g, CREAM, 0, 0, 8, h);
            box(g, 8, 60, 32, 44, 0xE0A47A, 0x9C6B4A);
        });
        List<Frame> ticket = frames(123, "ticket");
        for (int i = 0; i < 3; i++) {
            ticket.add(one(0, 0, misc, hand));
        }

        // 96: the prompt/help button (Layout.promptSprite), next to the race buttons 92-95:
        // frame 0 normal, 1 highlighted, 2 help shown. 24 x 24, standing on the point it is
        // drawn at (the bottom-left corner).
        List<Frame> prompt = frames(96, "prompt");
        int[][] promptLook = {{HEAD, GOLD}, {0x2F7A2A, YELLOW}, {GOLD, WHITE}};
        for (int[] look : promptLook) {
            prompt.add(one(0, 24, misc, misc.add(24, 24, boxed(look[0], look[1], 2))));
        }

        // 81: flag icons of the field list and the paddock (frames 0-3 the four flags a horse
        // can be marked with, 4 unmarked), centred on the point.
        int[] flagColour = {RED, BLUE, YELLOW, GREEN, GREY};
        List<Frame> rank = frames(81, "rankIcons");
        for (int i = 0; i < 5; i++) {
            rank.add(one(6, 6, misc, misc.add(12, 12, boxed(flagColour[i], BLACK, 1))));
        }

        // 128: the falling flags of the season finale (frames 0-3), centred.
        List<Frame> confettiFlags = frames(128, "flags");
        for (int i = 0; i < 4; i++) {
            confettiFlags.add(one(3, 4, misc, misc.add(6, 8, flat(flagColour[i]))));
        }

        raceFrames(race);
        mapFrames(map);
        loftFrames(loft);
        paddockFrames(paddock);
        sceneFrames(scene);
        showFrames(show);

        for (int id = 1; id <= 128; id++) {
            if (!frameSets.containsKey(id)) {
                List<Frame> f = frames(id, "unused");
                for (int i = 0; i < 8; i++) {
                    f.add(one(8, 8, misc, gapTile));
                }
            }
        }

        // sheets and region files
        for (Sheet s : sheets) {
            BufferedImage b = new BufferedImage(s.width, s.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = b.createGraphics();
            for (int i = 0; i < s.rects.size(); i++) {
                int[] r = s.rects.get(i);
                Graphics2D t = (Graphics2D) g.create(r[0], r[1], r[2], r[3]);
                s.painters.get(i).paint(t, r[2], r[3]);
                t.dispose();
            }
            g.dispose();
            write("/spk/" + s.name + ".png", b);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(s.index);
            d.writeShort(s.rects.size());
            for (int[] r : s.rects) {
                for (int v : r) {
                    d.writeShort(v);
                }
            }
            save("/spk/" + s.name + ".rgn", bytes.toByteArray());
        }

        // frame-set files; identical ones share a file
        Map<String, String> written = new LinkedHashMap<>();
        String[] fsPaths = new String[frameSets.size() + 1];
        int expected = 1;
        for (Map.Entry<Integer, List<Frame>> e : frameSets.entrySet()) {
            if (e.getKey() != expected++) {
                throw new IllegalStateException("frame-set ids must run 1.." + frameSets.size());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            d.writeShort(e.getValue().size());
            for (Frame f : e.getValue()) {
                d.writeShort(f.cells.size());
                for (int[] cl : f.cells) {
                    for (int v : cl) {
                        d.writeShort(v);
                    }
                }
                d.writeShort(f.script.length);
                for (short v : f.script) {
                    d.writeShort(v);
                }
            }
            String key = Arrays.toString(bytes.toByteArray());
            String path = written.get(key);
            if (path == null) {
                path = "/spk/" + e.getKey() + "_" + frameSetNames.get(e.getKey()) + ".ani";
                save(path, bytes.toByteArray());
                written.put(key, path);
            }
            fsPaths[e.getKey()] = path;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeShort(sheets.size());
        for (Sheet s : sheets) {
            d.writeUTF("/spk/" + s.name + ".png");
        }
        d.writeShort(sheets.size());
        for (Sheet s : sheets) {
            d.writeUTF("/spk/" + s.name + ".rgn");
        }
        d.writeShort(frameSets.size());
        for (int id = 1; id < fsPaths.length; id++) {
            d.writeUTF(fsPaths[id]);
        }
        save("/main.spk", bytes.toByteArray());

        // sprite files: little-endian ints, version 1 (no per-cell delays)
        for (Map.Entry<Integer, List<List<int[]>>> e : sprites.entrySet()) {
            List<List<int[]>> seqs = e.getValue();
            int cells = 0;
            for (List<int[]> s : seqs) {
                cells += s.size();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            le(out, 1);
            le(out, seqs.size());
            le(out, cells);
            for (int i = 0; i < seqs.size(); i++) {
                le(out, i);
                le(out, seqs.get(i).size());
                for (int[] cl : seqs.get(i)) {
                    for (int v : cl) {
                        le(out, v);
                    }
                }
            }
            save("/" + e.getKey() + ".meta.spr", out.toByteArray());
        }
    }

    static void le(ByteArrayOutputStream o, int v) {
        o.write(v);
        o.write(v >> 8);
        o.write(v >> 16);
        o.write(v >> 24);
    }

    static void save(String name, byte[] data) throws IOException {
        File f = new File(res, name.substring(1));
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }

    /** Runner colours by running style 0-3: body and frame. */
    static final int[] COAT = {0x7B4A22, 0xA55A2A, 0x9A9A9A, 0x2A1E18};
    static final int[] SILKS = {0xE53935, 0x1E88E5, 0xFDD835, 0x8E24AA};

    /**
     * Race screen (360 x 320; the scene starts under the 40-pixel header, lanes about 17 pixels
     * apart): starting gate, runners, the four pause buttons, the number badges and the backdrop
     * sprite 14.
     */
    static void raceFrames(Sheet s) {
        // 14: gate post (frame 0 between stalls, 1 the closing post), standing on the lane row.
        List<Frame> post = frames(14, "gatePost");
        post.add(one(1, 18, s, s.add(3, 18, flat(0xDDDDDD))));
        post.add(one(1, 18, s, s.add(3, 18, flat(WHITE))));
        // 15: stall door, frame 0 open, 1 shut.
        List<Frame> door = frames(15, "gateDoor");
        door.add(one(-3, 17, s, s.add(1, 16, flat(GREY))));
        door.add(one(-3, 17, s, s.add(4, 16, boxed(0x2E7DD1, 0x174A80, 1))));
        // 16: stall boxes of posts 1-14 (frames 0-13), above the posts.
        List<Frame> plate = frames(16, "stallNumbers");
        for (int i = 0; i < 14; i++) {
            plate.add(one(-2, 26, s, s.add(12, 9, boxed(CLOTH[i], BLACK, 1))));
        }
        // 17-20: runner of each running style, frame 0 galloping (two cells), 1 standing in the
        // gate. 44 x 28, front 6 pixels right of the point, top 8 pixels above it (the top lane
        // stays in front of the stands, the bottom one inside the screen).
        int[] runnerIds = {20, 17, 18, 19};
        for (int v = 0; v < 4; v++) {
            int a = s.add(44, 28, boxed(COAT[v], SILKS[v], 2));
            int b = s.add(44, 28, boxed(mix(COAT[v], WHITE, 40), SILKS[v], 2));
            List<Frame> f = frames(runnerIds[v], "runner" + v);
            f.add(new Frame().add(cell(38, 8, s, a)).add(cell(38, 8, s, b)).script(loop(110)));
            f.add(one(38, 8, s, a));
        }
        // 21-34: saddle cloth of runners 1-14, on the runner's back.
        for (int i = 0; i < 14; i++) {
            frames(21 + i, "cloth" + (i + 1)).add(one(20, -3, s, s.add(8, 7, boxed(CLOTH[i], BLACK, 1))));
        }
        // 92-95: pause-console buttons drawn at (0, screen bottom): frame 0 normal, 1 dimmed
        // while a speed option is on, 2 selected. quit 92, slow 93, resume 94, fast 95.
        int[] xs = {182, 136, 90, 44};
        int[][] look = {{0x1A3F16, GOLD}, {0x303030, GREY}, {0x2F7A2A, YELLOW}};
        for (int b = 0; b < 4; b++) {
            List<Frame> f = frames(92 + b, "raceButton" + b);
            for (int[] l : look) {
                f.add(one(-xs[b], 22, s, s.add(40, 22, boxed(l[0], l[1], 2))));
            }
        }
        // 126: runner badges; frame 28 + n is runner n + 1 (the top-four box and the oval).
        List<Frame> badge = frames(126, "numberBadges");
        int[] badgeTiles = new int[14];
        for (int i = 0; i < 14; i++) {
            badgeTiles[i] = s.add(16, 12, boxed(CLOTH[i], BLACK, 1));
        }
        for (int i = 0; i < 42; i++) {
            badge.add(one(8, 6, s, badgeTiles[i % 14]));
        }
        // backdrop sprite 14: a 22-pixel band, then turf (sequence 0, course type 0) or dirt (1)
        // down to y 362.
        int band = s.add(360, 22, (g, w, h) -> {
            fill(g, 0x7A8FA3, 0, 0, w, h);
            fill(g, WHITE, 0, h - 3, w, 3);
        });
        int turf = s.add(360, 100, flat(TURF));
        int dirt = s.add(360, 100, flat(DIRT));
        List<Frame> bandSet = new ArrayList<>();
        bandSet.add(one(0, 0, s, band));
        int bandId = newFrameSet("raceStands", bandSet);
        List<Frame> ground = new ArrayList<>();
        ground.add(one(0, 0, s, turf));
        ground.add(one(0, 0, s, dirt));
        int groundId = newFrameSet("raceGround", ground);
        List<List<int[]>> backdrop = new ArrayList<>();
        for (int course = 0; course < 2; course++) {
            backdrop.add(seq(new int[] {bandId, 0, 0, 0}, new int[] {groundId, course, 0, 22},
                    new int[] {groundId, course, 0, 122}, new int[] {groundId, course, 0, 222}));
        }
        sprites.put(14, backdrop);
    }

    /** Travel map: menu buttons, pins, travel markers and race-grade icons. */
    static void mapFrames(Sheet s) {
        // 72 right button (drawn at its top-right corner: the Loft), 79 left button (top-left:
        // next week). Frame 0 normal, 1 highlighted, 2 and 3 a 400 ms flash that ends normal.
        int[] ids = {72, 79};
        for (int b = 0; b < 2; b++) {
            int normal = s.add(56, 22, boxed(HEAD, GOLD, 2));
            int lit = s.add(56, 22, boxed(0x2F7A2A, YELLOW, 2));
            int ox = b == 0 ? 56 : 0;
            List<Frame> f = frames(ids[b], b == 0 ? "mapRightButton" : "mapLeftButton");
            f.add(one(ox, 0, s, normal));
            f.add(one(ox, 0, s, lit));
            for (int k = 0; k < 2; k++) {
                Frame flash = new Frame();
                for (int i = 0; i < 5; i++) {
                    flash.add(cell(ox, 0, s, i % 2 == 0 ? normal : lit));
                }
                f.add(flash.script(once(80, 5)));
            }
        }
        // 73: venue pins standing on the point: 0 venue, 1 selected, 2 start.
        List<Frame> pins = frames(73, "pins");
        for (int col : new int[] {RED, YELLOW, BLUE}) {
            pins.add(one(5, 16, s, s.add(10, 16, boxed(col, BLACK, 1))));
        }
        // 74-78: the travelling marker of each transport tier, frame 0 heading right, 1 left.
        int[] tierColour = {0xE53935, 0xFB8C00, 0x43A047, 0x1E88E5, 0x8E24AA};
        int[] markerIds = {75, 76, 74, 77, 78};
        for (int m = 0; m < 5; m++) {
            List<Frame> f = frames(markerIds[m], "marker" + m);
            f.add(one(12, 7, s, s.add(24, 14, boxed(tierColour[m], BLACK, 1))));
            f.add(one(12, 7, s, s.add(24, 14, boxed(tierColour[m], WHITE, 1))));
        }
        // 80: race-grade icons (grade 1-3 = frames 0-2), centred.
        List<Frame> grades = frames(80, "raceGrades");
        for (int col : new int[] {GOLD, 0xC0C0C0, 0xCD7F32}) {
            grades.add(one(8, 8, s, s.add(16, 16, boxed(col, BLACK, 1))));
        }
    }

    /**
     * Loft (drawn at screen (0, 0)): seven item slots in the panel. Frame 0/1 are the resting
     * and highlighted looks; the locked icons (35, 41, 52, 58) rest on frame 1.
     */
    static void loftFrames(Sheet s) {
        // slot -> panel rectangle
        int[][] slot = {{12, 12, 84, 70}, {284, 12, 60, 152}, {196, 94, 84, 70}, {104, 12, 84, 70},
                {196, 12, 84, 70}, {12, 94, 84, 70}, {104, 94, 84, 70}};
        loftIcon(s, 71, slot[1], GREEN, false);
        loftIcon(s, 70, slot[2], 0x3F51B5, false);
        loftIcon(s, 35, slot[0], GREY, true);
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 35 + t, slot[0], tier(RED, t), false);
        }
        loftIcon(s, 41, slot[5], GREY, true);
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 41 + t, slot[5], tier(BLUE, t), false);
        }
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 46 + t, slot[3], tier(GREEN, t), false);
        }
        loftIcon(s, 52, slot[3], GREY, true);
        loftIcon(s, 53, slot[4], 0x8D6E63, false);
        for (int t = 1; t <= 4; t++) {
            loftIcon(s, 53 + t, slot[4], tier(0x6D4C41, t), false);
        }
        loftIcon(s, 58, slot[6], GREY, true);
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 58 + t, slot[6], tier(PURPLE, t), false);
            loftIcon(s, 64 + t, slot[6], tier(0x00838F, t), false);
        }
    }

    static int tier(int base, int t) {
        return mix(base, GOLD, (t - 1) * 40);
    }

    static void loftIcon(Sheet s, int id, int[] r, int colour, boolean locked) {
        int plain = s.add(r[2], r[3], boxed(colour, DARK_WOOD, 2));
        int lit = s.add(r[2], r[3], boxed(mix(colour, WHITE, 60), YELLOW, 3));
        int[] at = panelAt(0, 0, r[0], r[1]);
        List<Frame> f = frames(id, "loft" + id);
        f.add(one(at[0], at[1], s, locked ? lit : plain));
        f.add(one(at[0], at[1], s, locked ? plain : lit));
    }

    /**
     * Paddock: the runner box 82 and the runners of sprites 1-12. The centre runner is drawn at
     * (162, 216), the next runner at (0, 216) and the previous one at (screen width 360, 216).
     */
    static void paddockFrames(Sheet s) {
        // sprite ids by running style 0-3
        int[] centre = {10, 1, 4, 7};
        int[] previous = {12, 3, 6, 9};
        int[] next = {11, 2, 5, 8};
        for (int v = 0; v < 4; v++) {
            int big = s.add(128, 96, boxed(COAT[v], SILKS[v], 3));
            int bigLit = s.add(128, 96, boxed(COAT[v], YELLOW, 3));
            List<Frame> c4 = new ArrayList<>();
            c4.add(one(64, 96, s, big));
            c4.add(one(64, 96, s, big));
            c4.add(one(64, 96, s, bigLit));
            c4.add(one(64, 96, s, bigLit));
            int centreSet = newFrameSet("paddockRunner" + v, c4);
            List<List<int[]>> cs = new ArrayList<>();
            for (int q = 0; q < 4; q++) {
                cs.add(seq(new int[] {centreSet, q, 0, 0}));
            }
            sprites.put(centre[v], cs);

            List<Frame> side = new ArrayList<>();
            side.add(one(0, 60, s, s.add(80, 60, boxed(COAT[v], SILKS[v], 2))));
            side.add(one(0, 60, s, s.add(80, 60, boxed(COAT[v], YELLOW, 2))));
            int sideSet = newFrameSet("paddockSide" + v, side);
            List<List<int[]>> ps = new ArrayList<>();
            List<List<int[]>> ns = new ArrayList<>();
            for (int q = 0; q < 2; q++) {
                ps.add(seq(new int[] {sideSet, q, -350, 0}));
                ns.add(seq(new int[] {sideSet, q, 262, 0}));
            }
            sprites.put(previous[v], ps);
            sprites.put(next[v], ns);
        }
        // 82: the box of runners 1-14 (frames 0-13) on the centre runner.
        List<Frame> plate = frames(82, "paddockNumber");
        for (int i = 0; i < 14; i++) {
            plate.add(one(-2, 58, s, s.add(18, 14, boxed(CLOTH[i], BLACK, 1))));
        }
    }

    /**
     * The panel pictures of the hub (sprite 18, drawn at (180, 0)), the bet window (17, at
     * (180, 0)), the race menu (15, at (180, 40)) and the paddock (13, at (180, 40)): a flat
     * 352 x 176 box with one framed box per menu entry; each sequence adds a yellow frame round
     * its entry's box (or none).
     */
    static void sceneFrames(Sheet s) {
        // hub: nine boxes in a 3 x 3 grid; sequence k (1-9) frames box k, 0 none.
        int[][] hub = new int[9][];
        for (int k = 0; k < 9; k++) {
            hub[k] = new int[] {16 + (k % 3) * 112, 8 + (k / 3) * 56, 96, 48};
        }
        scene(s, 18, 180, 0, "hub", 0x5C7A99, hub, new int[] {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        // bet window: six boxes; sequences 0-5 frame one, 6 none.
        int[][] bet = new int[6][];
        for (int k = 0; k < 6; k++) {
            bet[k] = new int[] {16 + (k % 3) * 112, 12 + (k / 3) * 80, 96, 68};
        }
        scene(s, 17, 180, 0, "betting", 0x3C6E9E, bet, new int[] {0, 1, 2, 3, 4, 5, -1});
        // race menu: five boxes in a row; sequences 0-4 frame one, 5 none.
        int[][] raceMenu = new int[5][];
        for (int k = 0; k < 5; k++) {
            raceMenu[k] = new int[] {12 + k * 68, 40, 60, 96};
        }
        scene(s, 15, 180, 40, "raceMenu", 0x4A7A3A, raceMenu, new int[] {0, 1, 2, 3, 4, -1});
        // paddock: two boxes at the top corners; sequences 0 and 1 frame one, 2-5 none.
        int[][] pad = {{8, 8, 80, 40}, {264, 8, 80, 40}};
        scene(s, 13, 180, 40, "paddock", 0x5F9F55, pad, new int[] {0, 1, -1, -1, -1, -1});
    }

    static void scene(Sheet s, int spriteId, int x, int y, String name, int colour, int[][] boxes, int[] frameOf) {
        int bg = s.add(352, 176, (g, w, h) -> {
            fill(g, colour, 0, 0, w, h);
            for (int[] b : boxes) {
                box(g, b[0], b[1], b[2], b[3], mix(colour, BLACK, 70), mix(colour, WHITE, 80));
            }
        });
        List<Frame> bgSet = new ArrayList<>();
        int[] at = panelAt(x, y, 0, 0);
        bgSet.add(one(at[0], at[1], s, bg));
        int bgId = newFrameSet(name + "Panel", bgSet);
        List<Frame> outlines = new ArrayList<>();
        for (int[] b : boxes) {
            int t = s.add(b[2] + 4, b[3] + 4, (g, w, h) -> frame(g, 0, 0, w, h, YELLOW, 2));
            int[] o = panelAt(x, y, b[0] - 2, b[1] - 2);
            outlines.add(one(o[0], o[1], s, t));
        }
        int outlineId = newFrameSet(name + "Outline", outlines);
        List<List<int[]>> seqs = new ArrayList<>();
        for (int k : frameOf) {
            List<int[]> q = seq(new int[] {bgId, 0, 0, 0});
            if (k >= 0) {
                q.add(new int[] {outlineId, k, 0, 0});
            }
            seqs.add(q);
        }
        sprites.put(spriteId, seqs);
    }

    /**
     * The animated sprites: bet-type wheel 0, losing ticket 16, tutorial timer 19 and the payout
     * and finale sprite 20.
     */
    static void showFrames(Sheet s) {
        // 0: drawn at (108, 82), 160 x 24; sequences 0-2 the straight bets (one box), 3-11 the
        // exotic ones (2-4 boxes), each lighting its boxes in turn and finishing after 900 ms,
        // so that the bet window restarts it.
        int[] straight = {RED, BLUE, GREEN};
        int[] exotic = {ORANGE, PURPLE, 0x00838F};
        List<Frame> wheel = new ArrayList<>();
        for (int q = 0; q < 12; q++) {
            int boxes = q < 3 ? 1 : 2 + (q - 3) / 3;
            int colour = q < 3 ? straight[q] : exotic[(q - 3) % 3];
            Frame f = new Frame();
            int steps = Math.max(3, boxes);
            for (int step = 0; step < steps; step++) {
                int lit = step % boxes;
                f.add(cell(0, 0, s, s.add(160, 24, (g, w, h) -> {
                    int bw = 36, gap = 4, x0 = (w - boxes * bw - (boxes - 1) * gap) / 2;
                    for (int b = 0; b < boxes; b++) {
                        boolean on = b == lit;
                        box(g, x0 + b * (bw + gap), 2, bw, 20, on ? colour : mix(colour, BLACK, 140), on ? YELLOW : BLACK);
                    }
                })));
            }
            wheel.add(f.script(once(900 / steps, steps)));
        }
        int wheelId = newFrameSet("betWheel", wheel);
        List<List<int[]>> wheelSeqs = new ArrayList<>();
        for (int q = 0; q < 12; q++) {
            wheelSeqs.add(seq(new int[] {wheelId, q, 0, 0}));
        }
        sprites.put(0, wheelSeqs);

        // 16: the losing ticket, standing on (180, 176); it flickers for 1.25 s and ends, which
        // moves the payout screen on.
        int upright = s.add(64, 48, boxed(CREAM, DARK_GREY, 1));
        int faded = s.add(64, 48, boxed(mix(CREAM, GREY, 120), DARK_GREY, 1));
        Frame lose = new Frame().add(cell(32, 48, s, upright)).add(cell(32, 48, s, faded));
        lose.script(0, 250, 2, 0, 250, 2, 0, 250, 2, 0, 250, 2, 0, 250);
        List<Frame> loseSet = new ArrayList<>();
        loseSet.add(lose);
        int loseId = newFrameSet("losingTicket", loseSet);
        List<List<int[]>> loseSeqs = new ArrayList<>();
        loseSeqs.add(seq(new int[] {loseId, 0, 0, 0}));
        sprites.put(16, loseSeqs);

        // 19: the tutorial timer, 90 x 24 at the panel's top-left; sequence 0 stopped, 1 ticking
        // (its four boxes light one after another).
        List<Frame> timer = new ArrayList<>();
        Frame ticking = new Frame();
        int first = -1;
        for (int step = 0; step < 4; step++) {
            int lit = step;
            int t = s.add(90, 24, (g, w, h) -> {
                box(g, 0, 0, w, h, 0x202020, ORANGE);
                for (int k = 0; k < 4; k++) {
                    fill(g, k <= lit ? ORANGE : 0x553311, 8 + k * 20, 7, 14, 10);
                }
            });
            if (first < 0) {
                first = t;
            }
            ticking.add(cell(-4, 0, s, t));
        }
        timer.add(one(-4, 0, s, first));
        timer.add(ticking.script(loop(250)));
        int timerId = newFrameSet("tutorialTimer", timer);
        List<List<int[]>> timerSeqs = new ArrayList<>();
        timerSeqs.add(seq(new int[] {timerId, 0, 0, 0}));
        timerSeqs.add(seq(new int[] {timerId, 1, 0, 0}));
        sprites.put(19, timerSeqs);

        // 20: sequences 0-4 the winnings (more gold boxes for a bigger payout), centred on
        // (180, 88), each growing and then finishing; sequence 5 the flickering boxes above the
        // finale trophy, looping.
        List<Frame> win = new ArrayList<>();
        for (int size = 0; size < 5; size++) {
            Frame f = new Frame();
            int count = size + 2;
            for (int k = 1; k <= count; k++) {
                int shown = k;
                f.add(cell(60, 32, s, s.add(120, 64, (g, w, h) -> {
                    int bw = 14, x0 = (w - count * (bw + 2)) / 2;
                    for (int b = 0; b < shown; b++) {
                        int bh = 24 + (b % 3) * 8;
                        box(g, x0 + b * (bw + 2), h - 4 - bh, bw, bh, GOLD, DARK_GOLD);
                    }
                })));
            }
            int[] script = once(200, count);
            int[] hold = Arrays.copyOf(script, script.length + 2);
            hold[script.length] = 0;
            hold[script.length + 1] = 600;
            win.add(f.script(hold));
        }
        int winId = newFrameSet("winnings", win);
        Frame confetti = new Frame();
        int[] col = {RED, BLUE, YELLOW, GREEN, WHITE};
        for (int step = 0; step < 3; step++) {
            int seed = step;
            confetti.add(cell(48, 64, s, s.add(96, 56, (g, w, h) -> {
                for (int k = 0; k < 24; k++) {
                    int x = (k * 37 + seed * 13) % (w - 4), y = (k * 23 + seed * 19) % (h - 4);
                    fill(g, col[(k + seed) % col.length], x, y, 4, 3);
                }
            })));
        }
        List<Frame> confettiSet = new ArrayList<>();
        confettiSet.add(confetti.script(loop(150)));
        int confettiId = newFrameSet("confetti", confettiSet);
        List<List<int[]>> winSeqs = new ArrayList<>();
        for (int size = 0; size < 5; size++) {
            winSeqs.add(seq(new int[] {winId, size, 0, 0}));
        }
        winSeqs.add(seq(new int[] {confettiId, 0, 0, 0}));
        sprites.put(20, winSeqs);
    }

    // ---------------------------------------------------------------------------------------
    // sounds: Standard MIDI files (format 0) and 16-bit mono PCM WAV, short and quiet
    // ---------------------------------------------------------------------------------------
    static void sounds() throws IOException {
        // theme: a calm 8-second tune on the piano, velocity 40
        int[] theme = {60, 64, 67, 72, 71, 67, 64, 62, 60, 64, 67, 69, 67, 64, 62, 60};
        save("/theme.mid", midi(0, 40, 96, theme));
        // call to post: the bugle call on a trumpet
        save("/call_to_post.mid", midi(56, 50, 48, new int[] {55, 60, 64, 67, 64, 67, 72}));
        // a coin: two short high notes on the glockenspiel
        save("/coin_single.mid", midi(9, 50, 24, new int[] {88, 93}));
        save("/beep.wav", wav(new double[][] {{880, 0.12}}));
        save("/cash_register.wav", wav(new double[][] {{1320, 0.08}, {0, 0.03}, {1760, 0.2}}));
        save("/roster.wav", wav(new double[][] {{520, 0.05}, {0, 0.04}, {620, 0.05}, {0, 0.04}, {720, 0.06}}));
        save("/score_board.wav", wav(new double[][] {{660, 0.18}}));
        save("/score_board2.wav", wav(new double[][] {{990, 0.18}}));
    }

    /** One track: program change, the notes one after another (ticks each, 96 per beat). */
    static byte[] midi(int program, int velocity, int ticks, int[] notes) throws IOException {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // tempo 120 bpm
        t.write(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20});
        t.write(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int n : notes) {
            t.write(new byte[] {0, (byte) 0x90, (byte) n, (byte) velocity});
            varLen(t, ticks);
            t.write(new byte[] {(byte) 0x80, (byte) n, 0});
        }
        t.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        d.writeShort(96);
        d.writeBytes("MTrk");
        d.writeInt(t.size());
        d.write(t.toByteArray());
        return o.toByteArray();
    }

    static void varLen(ByteArrayOutputStream o, int v) {
        int buffer = v & 0x7F;
        while ((v >>= 7) > 0) {
            buffer <<= 8;
            buffer |= ((v & 0x7F) | 0x80);
        }
        while (true) {
            o.write(buffer & 0xFF);
            if ((buffer & 0x80) != 0) {
                buffer >>= 8;
            } else {
                break;
            }
        }
    }

    /** Tones of {frequency, seconds} (frequency 0 is silence) at a fifth of full scale. */
    static byte[] wav(double[][] tones) throws IOException {
        int rate = 22050;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (double[] tone : tones) {
            int n = (int) (tone[1] * rate);
            for (int i = 0; i < n; i++) {
                double env = Math.min(1, Math.min(i, n - 1 - i) / (rate * 0.01));
                int v = (int) (Math.sin(2 * Math.PI * tone[0] * i / rate) * 0.2 * 32767 * env);
                pcm.write(v & 0xFF);
                pcm.write((v >> 8) & 0xFF);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("RIFF".getBytes("US-ASCII"));
        le(o, 36 + pcm.size());
        o.write("WAVEfmt ".getBytes("US-ASCII"));
        le(o, 16);
        o.write(1);
        o.write(0);
        o.write(1);
        o.write(0);
        le(o, rate);
        le(o, rate * 2);
        o.write(2);
        o.write(0);
        o.write(16);
        o.write(0);
        o.write("data".getBytes("US-ASCII"));
        le(o, pcm.size());
        o.write(pcm.toByteArray());
        return o.toByteArray();
    }
}
