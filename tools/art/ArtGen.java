import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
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
 * <li>every PNG the screens load by name, sized for the 360 x 320 layout (40 px header, the
 * 352 x 176 panel at x 4, y 40, a 104 px footer with 22 px top and bottom bars);</li>
 * <li>the five font sheets, 8 columns x 10 rows of equal cells in TextRenderer's glyph order;</li>
 * <li>the sprite pack /main.spk with its sheets, region files and frame-set files under /spk/,
 * and the /&lt;id&gt;.meta.spr sprite files;</li>
 * <li>short, quiet MIDI and PCM WAV sounds.</li>
 * </ul>
 *
 * Run from the project root: {@code java tools/art/ArtGen.java}
 */
public class ArtGen {

    static File res;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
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
    static final int HEAD = 0x0E3B16, FOOT_BG = 0x10280C, CREAM = 0xF2EEDC, SKY = 0x8EC3E8;
    static final int GRASS = 0x3F8F35, DARK_GRASS = 0x2B6A25, DIRT = 0xA0703F, TURF = 0x4C9E3C;
    static final int WOOD = 0x6E4522, DARK_WOOD = 0x4A2E15, RED = 0xC62828, BLUE = 0x1E5AAE;
    static final int GREY = 0x8A8A8A, DARK_GREY = 0x3A3A3A, YELLOW = 0xFFE14D, ORANGE = 0xFF9A1F;

    /** Saddle-cloth colours of posts 1 to 14 and the colour of the number on each. */
    static final int[] CLOTH = {0xD32F2F, 0xF5F5F5, 0x1E50C8, 0xF2D21B, 0x2E8B3A, 0x202020,
            0xF57C00, 0xF48FB1, 0x26C6DA, 0x7B1FA2, 0x9E9E9E, 0x9CCC65, 0x795548, 0x880E4F};
    static final int[] CLOTH_TEXT = {WHITE, BLACK, WHITE, BLACK, WHITE, YELLOW, BLACK, BLACK,
            BLACK, WHITE, RED, BLACK, WHITE, YELLOW};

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

    static Color c(int rgb, int alpha) {
        return new Color((alpha << 24) | rgb, true);
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(c(rgb));
        g.fillRect(x, y, w, h);
    }

    /** A filled box with a one-pixel border. */
    static void box(Graphics2D g, int x, int y, int w, int h, int fillRgb, int borderRgb) {
        fill(g, fillRgb, x, y, w, h);
        g.setColor(c(borderRgb));
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A frame of the given thickness, inside the box. */
    static void frame(Graphics2D g, int x, int y, int w, int h, int rgb, int t) {
        g.setColor(c(rgb));
        g.fillRect(x, y, w, t);
        g.fillRect(x, y + h - t, w, t);
        g.fillRect(x, y, t, h);
        g.fillRect(x + w - t, y, t, h);
    }

    static final String[] FAMILIES = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

    /** The named family if installed (e.g. Debian fonts-dejavu-core), else the fallback. */
    static Font font(String family, String fallback, int style, float size) {
        String name = Arrays.asList(FAMILIES).contains(family) ? family : fallback;
        return new Font(name, style, 10).deriveFont(size);
    }

    static Font sans(float size) {
        return font("DejaVu Sans", Font.SANS_SERIF, Font.BOLD, size);
    }

    /** Text centred in the box. */
    static void label(Graphics2D g, String s, int x, int y, int w, int h, int rgb, float size) {
        g.setFont(sans(size));
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(s);
        g.setColor(c(rgb));
        g.drawString(s, x + (w - tw) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
    }

    /** Text centred in the box with a one-pixel dark outline, for text on busy backgrounds. */
    static void outlined(Graphics2D g, String s, int x, int y, int w, int h, int rgb, int outline, float size) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0) {
                    label(g, s, x + dx, y + dy, w, h, outline, size);
                }
            }
        }
        label(g, s, x, y, w, h, rgb, size);
    }

    static void triangle(Graphics2D g, int rgb, int... xy) {
        Polygon p = new Polygon();
        for (int i = 0; i < xy.length; i += 2) {
            p.addPoint(xy[i], xy[i + 1]);
        }
        g.setColor(c(rgb));
        g.fillPolygon(p);
    }

    /**
     * A horse seen from the side in the box, facing right or left. With a rider the jockey's
     * silks are drawn in the given colour. phase 0 stands, 1 and 2 are two gallop strides.
     */
    static void horse(Graphics2D g, int x, int y, int w, int h, int coat, int silks, boolean right, int phase) {
        Graphics2D q = (Graphics2D) g.create();
        q.translate(x, y);
        if (!right) {
            q.translate(w, 0);
            q.scale(-1, 1);
        }
        q.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        double sx = w / 100.0, sy = h / 64.0;
        q.scale(sx, sy);
        Color coatC = c(coat), dark = c(coat).darker();
        q.setColor(dark);
        // legs
        int[][] legs = phase == 0 ? new int[][] {{22, 40, 22, 62}, {32, 40, 32, 62}, {66, 40, 66, 62}, {76, 40, 76, 62}}
                : phase == 1 ? new int[][] {{22, 40, 8, 56}, {32, 40, 24, 62}, {66, 40, 78, 62}, {76, 40, 94, 54}}
                        : new int[][] {{22, 40, 30, 58}, {32, 40, 40, 60}, {66, 40, 58, 60}, {76, 40, 70, 58}};
        q.setStroke(new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int[] l : legs) {
            q.drawLine(l[0], l[1], l[2], l[3]);
        }
        // tail
        q.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        q.drawLine(12, 26, 2, phase == 0 ? 44 : 34);
        // body, neck and head
        q.setColor(coatC);
        q.fillOval(10, 20, 74, 26);
        Polygon neck = new Polygon(new int[] {68, 84, 94, 80}, new int[] {28, 6, 10, 36}, 4);
        q.fillPolygon(neck);
        q.fillOval(82, 4, 18, 12);
        q.setColor(dark);
        q.fillOval(80, 2, 6, 8);
        if (silks >= 0) {
            q.setColor(c(silks));
            q.fillOval(40, 2, 18, 22);
            q.setColor(c(silks).darker());
            q.fillOval(44, -4, 12, 10);
            q.setColor(c(0x222222));
            q.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            q.drawLine(50, 22, 58, 32);
        }
        q.dispose();
    }

    // ---------------------------------------------------------------------------------------
    // fonts: TextRenderer reads 8 columns x ceil(79 / 8) = 10 rows of equal cells; the advance is
    // the cell width and the line height the cell height. Lowercase letters use the uppercase
    // glyphs, and the 80th cell stays empty.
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
    // images loaded by name
    // ---------------------------------------------------------------------------------------
    static void images() throws IOException {
        // Publisher intro: the brand logo on black, the studio logo revealed in 8 x 8 tiles over a
        // 3 x 3 sheet of 32-pixel frame cells (corner, edge, centre).
        png("/c2mlogo.png", 120, 48, (g, w, h) -> {
            box(g, 0, 0, w, h, WHITE, GREY);
            label(g, "C2M", 0, 0, w, h, 0x1A237E, 26f);
        });
        png("/lib-intro_ralvidor_logo.png", 160, 48, (g, w, h) -> {
            outlined(g, "RALVIDOR", 0, 0, w, h, GOLD, BLACK, 24f);
        });
        png("/lib-intro_bg.png", 96, 96, (g, w, h) -> {
            fill(g, 0x102A43, 0, 0, w, h);
            frame(g, 0, 0, w, h, 0x3D6A8F, 4);
            frame(g, 6, 6, w - 12, h - 12, 0x1C3F5E, 2);
        });

        // Title screen: the backdrop (as wide as the screen, so it is kept), the game logo and the
        // menu arrows.
        png("/splash.png", 360, 480, (g, w, h) -> {
            for (int y = 0; y < h; y++) {
                int t = Math.min(255, y * 255 / 200);
                fill(g, mix(0x2F6DB5, SKY, t), 0, y, w, 1);
            }
            fill(g, 0x1F4F1A, 0, 150, w, 30);
            fill(g, GRASS, 0, 180, w, h - 180);
            fill(g, WHITE, 0, 196, w, 3);
            for (int x = 6; x < w; x += 24) {
                fill(g, WHITE, x, 196, 3, 14);
            }
            fill(g, DIRT, 0, 214, w, 56);
            fill(g, WHITE, 0, 270, w, 3);
            fill(g, DARK_GRASS, 0, 273, w, h - 273);
        });
        png("/splash_logo.png", 256, 80, (g, w, h) -> {
            outlined(g, "BREEDERS' CUP", 0, 4, w, 40, GOLD, 0x2B1B00, 26f);
            outlined(g, "BETTING", 0, 40, w, 36, WHITE, 0x2B1B00, 22f);
        });
        png("/arrowleft.png", 12, 16, (g, w, h) -> triangle(g, YELLOW, 11, 0, 11, 15, 0, 8));
        png("/arrowright.png", 12, 16, (g, w, h) -> triangle(g, YELLOW, 0, 0, 0, 15, 11, 8));

        // Post-position icons: 7 per row of 23 x 10 cells, posts 1 to 7 then 8 to 14.
        png("/totenums.png", 161, 20, (g, w, h) -> {
            for (int i = 0; i < 14; i++) {
                int x = (i % 7) * 23, y = (i / 7) * 10;
                box(g, x + 1, y, 21, 10, CLOTH[i], CLOTH[i] == 0xF5F5F5 ? GREY : CLOTH[i]);
                label(g, "" + (i + 1), x + 1, y, 21, 10, CLOTH_TEXT[i], 9f);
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
        png("/alex_menu_bgtile.png", 32, 32, (g, w, h) -> {
            fill(g, 0x173D12, 0, 0, w, h);
            g.setColor(c(0x1E4A18));
            for (int i = -32; i < 32; i += 8) {
                g.drawLine(i, 0, i + 32, 32);
            }
        });
        png("/m_up.png", 14, 10, (g, w, h) -> triangle(g, WHITE, 7, 1, 13, 9, 1, 9));
        png("/m_dn.png", 14, 10, (g, w, h) -> triangle(g, WHITE, 1, 1, 13, 1, 7, 9));

        // Place medals of the field list.
        int[] medal = {0xE0B000, 0xC0C0C0, 0xCD7F32, 0x3F7FD0};
        for (int i = 0; i < 4; i++) {
            int m = i;
            png("/" + new String[] {"1st", "2nd", "3rd", "4th"}[i] + ".png", 12, 12, (g, w, h) -> {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(c(medal[m]));
                g.fillOval(0, 0, 12, 12);
                g.setColor(c(medal[m]).darker());
                g.drawOval(0, 0, 11, 11);
                label(g, "" + (m + 1), 0, 0, w, h, BLACK, 9f);
            });
        }

        // Banner around the panel: a 40-pixel header (two text lines from x 12, so its end pieces
        // are 12 wide), a 22-pixel footer top bar and a 22-pixel bottom bar that holds the soft-key
        // labels and the cash box; the other pieces are 16 pixels wide.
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
        // Three-slice button sheet: left cap, middle, right cap of 8 pixels; row 0 is the
        // highlighted look, row 1 (at buttonHeight 20) the normal look.
        png("/buttons.png", 24, 40, (g, w, h) -> {
            for (int row = 0; row < 2; row++) {
                int y = row * 20, fillC = row == 0 ? 0x2F7A2A : 0x1A3F16, edge = row == 0 ? YELLOW : GOLD;
                fill(g, fillC, 0, y, 24, 20);
                fill(g, edge, 0, y, 24, 2);
                fill(g, edge, 0, y + 18, 24, 2);
                fill(g, edge, 0, y, 2, 20);
                fill(g, edge, 22, y, 2, 20);
            }
        });

        // Full-screen scene backgrounds drawn from y 0 (the header covers their top 40 rows), the
        // 16-pixel strips that fill the 4-pixel bands beside the 352-pixel panel, and the pieces
        // of the end-of-season screen.
        png("/payout_desk.png", 360, 216, (g, w, h) -> {
            fill(g, 0x7D5A3C, 0, 0, w, h);
            for (int x = 0; x < w; x += 40) {
                fill(g, 0x6A4A30, x, 40, 2, 110);
            }
            box(g, 20, 56, 96, 72, 0xCFE3F0, DARK_WOOD);
            box(g, 244, 56, 96, 72, 0xCFE3F0, DARK_WOOD);
            fill(g, DARK_WOOD, 0, 150, w, 66);
            fill(g, GOLD, 0, 150, w, 3);
            fill(g, 0x5A3A1E, 0, 170, w, 46);
        });
        png("/bg_loft.png", 360, 216, (g, w, h) -> {
            fill(g, 0x9C7A50, 0, 0, w, h);
            for (int y = 40; y < 176; y += 12) {
                fill(g, 0x8A6A44, 0, y, w, 1);
            }
            fill(g, 0x5E4128, 0, 176, w, 40);
            fill(g, DARK_WOOD, 0, 176, w, 2);
        });
        png("/bg_paddock.png", 360, 216, (g, w, h) -> {
            fill(g, SKY, 0, 0, w, 120);
            fill(g, 0x2F6B2A, 0, 96, w, 24);
            for (int x = 0; x < w; x += 30) {
                g.setColor(c(0x245A20));
                g.fillOval(x - 4, 80, 38, 32);
            }
            fill(g, GRASS, 0, 120, w, 96);
            fill(g, WHITE, 0, 140, w, 3);
            for (int x = 4; x < w; x += 30) {
                fill(g, WHITE, x, 140, 3, 18);
            }
        });
        png("/win_base_bg.png", 16, 48, (g, w, h) -> {
            fill(g, 0x5A3A1E, 0, 0, w, h);
            fill(g, GOLD, 0, 0, w, 3);
            fill(g, 0x4A2E15, 0, 24, w, 1);
        });
        png("/trophy.png", 48, 72, (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(c(GOLD));
            g.fillArc(6, -18, 36, 54, 180, 180);
            g.setStroke(new BasicStroke(3f));
            g.drawArc(0, 6, 12, 16, 90, 180);
            g.drawArc(36, 6, 12, 16, 270, 180);
            g.fillRect(21, 36, 6, 16);
            g.fillRect(12, 52, 24, 6);
            g.setColor(c(DARK_WOOD));
            g.fillRect(8, 58, 32, 14);
            g.setColor(c(0xFFF3B0));
            g.fillRect(14, 4, 4, 20);
        });
        png("/new.png", 24, 12, (g, w, h) -> {
            box(g, 0, 0, w, h, RED, 0x7F0000);
            label(g, "NEW", 0, 0, w, h, WHITE, 8f);
        });
        strip("/bg_bet_extend.png", 0x3C6E9E, 0x2F5A85);
        strip("/bg_paddock_extend.png", SKY, GRASS);
        strip("/bg_payout_extend.png", 0x7D5A3C, DARK_WOOD);
        strip("/bg_race_extend.png", 0x4A7A3A, DIRT);
        strip("/bg_loft_left_extend.png", 0x9C7A50, 0x5E4128);
        strip("/bg_loft_right_extend.png", 0x9C7A50, 0x5E4128);

        // Race: the pause console (the buttons of the pack sit on it), the oval map pieces
        // (left cap, straight, straight with the finish line, right cap: a 70-pixel oval whose
        // curves match RaceScreen's curve tables), the top-four box, the course marks and the
        // photo-finish pieces.
        png("/pause_console.png", 360, 26, (g, w, h) -> {
            fill(g, 0x202020, 0, 0, w, h);
            fill(g, GREY, 0, 0, w, 2);
        });
        png("/oval_left.png", 48, 70, (g, w, h) -> ovalCap(g, false));
        png("/oval_right.png", 48, 70, (g, w, h) -> ovalCap(g, true));
        png("/oval_middle.png", 16, 70, (g, w, h) -> ovalStraight(g, false));
        png("/oval_middle_finish.png", 16, 70, (g, w, h) -> ovalStraight(g, true));
        png("/top_four_box.png", 96, 18, (g, w, h) -> {
            g.setColor(c(0x000000, 160));
            g.fillRect(0, 0, w, h);
            g.setColor(c(GOLD));
            g.drawRect(0, 0, w - 1, h - 1);
            for (int x = 24; x < w; x += 24) {
                g.drawLine(x, 2, x, h - 3);
            }
        });
        png("/furlongMark.png", 6, 30, (g, w, h) -> {
            fill(g, WHITE, 1, 0, 4, h);
            fill(g, RED, 0, 0, 6, 6);
        });
        png("/finishMark.png", 10, 33, (g, w, h) -> {
            for (int y = 0; y < h; y += 6) {
                fill(g, (y / 6) % 2 == 0 ? RED : WHITE, 2, y, 6, 6);
            }
            fill(g, BLACK, 1, 0, 1, h);
        });
        png("/pfFinishMark.png", 24, 120, (g, w, h) -> {
            fill(g, WHITE, 10, 0, 4, h);
            fill(g, BLACK, 11, 0, 2, h);
        });
        png("/pfPattern.png", 16, 16, (g, w, h) -> {
            fill(g, 0xC8C0A8, 0, 0, w, h);
            fill(g, 0xB8B098, 0, 0, 8, 8);
            fill(g, 0xB8B098, 8, 8, 8, 8);
        });
        png("/pfHorse.png", 48, 24, (g, w, h) -> horse(g, 0, 0, w, h, 0x202020, 0x202020, true, 1));

        // Travel map: the track table's 320 x 188 space (longitude -125..-67, latitude 49.5..24.5,
        // linear) at scale 1.5; the land is a coarse outline of the contiguous states.
        png("/usa_map.png", 480, 282, (g, w, h) -> {
            fill(g, 0x5B8FC9, 0, 0, w, h);
            double[] lonLat = {-124.7, 48.4, -123.9, 46.2, -124.5, 42.8, -124.2, 40.4, -122.5, 37.8, -120.6, 34.6,
                    -118.3, 33.7, -117.1, 32.5, -114.7, 32.7, -111.1, 31.3, -108.2, 31.3, -106.5, 31.8, -104.5, 29.6,
                    -103.1, 29.0, -101.4, 29.8, -99.5, 27.5, -97.4, 25.9, -97.2, 27.7, -95.0, 29.3, -93.8, 29.7,
                    -91.5, 29.4, -89.4, 28.9, -89.6, 30.2, -88.0, 30.6, -86.5, 30.4, -85.0, 29.6, -83.8, 29.9,
                    -82.8, 28.0, -81.8, 26.1, -80.9, 25.1, -80.1, 25.8, -80.0, 26.7, -80.6, 28.4, -81.4, 30.4,
                    -80.9, 32.0, -79.9, 32.8, -78.0, 33.9, -75.5, 35.2, -76.0, 36.9, -75.5, 38.4, -74.0, 39.6,
                    -74.0, 40.6, -72.0, 41.0, -70.0, 41.7, -70.8, 42.6, -70.2, 43.6, -67.0, 44.8, -67.8, 47.1,
                    -69.2, 47.4, -70.9, 45.3, -74.8, 45.0, -76.5, 44.2, -79.2, 43.3, -79.0, 42.8, -82.5, 41.7,
                    -83.1, 42.3, -82.4, 43.0, -82.6, 45.3, -83.5, 46.1, -84.6, 46.5, -88.4, 48.3, -89.6, 48.0,
                    -95.2, 49.0, -123.0, 49.0, -123.2, 48.2};
            Polygon land = new Polygon();
            for (int i = 0; i < lonLat.length; i += 2) {
                double x = (lonLat[i] + 125) * 320 / 58, y = (49.5 - lonLat[i + 1]) * 188 / 25;
                land.addPoint((int) Math.round(x * 1.5), (int) Math.round(y * 1.5));
            }
            g.setColor(c(0x9CC47A));
            g.fillPolygon(land);
            g.setColor(c(0x5E7F45));
            g.drawPolygon(land);
        });
    }

    static int mix(int a, int b, int t) {
        int r = ((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t / 255;
        int gg = ((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t / 255;
        int bb = (a & 255) + ((b & 255) - (a & 255)) * t / 255;
        return (r << 16) | (gg << 8) | bb;
    }

    /** A 16 x 216 strip: the upper colour down to the panel's middle, then the lower one. */
    static void strip(String name, int upper, int lower) throws IOException {
        png(name, 16, 216, (g, w, h) -> {
            fill(g, upper, 0, 0, w, 130);
            fill(g, lower, 0, 130, w, h - 130);
        });
    }

    /** Half of the oval: outer edge 47 x 34 around (48, 35), infield 37 x 24. */
    static void ovalCap(Graphics2D g, boolean right) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = right ? 0 : 48;
        g.setColor(c(DIRT));
        g.fillOval(cx - 47, 1, 94, 68);
        g.setColor(c(GRASS));
        g.fillOval(cx - 37, 11, 74, 48);
    }

    static void ovalStraight(Graphics2D g, boolean finish) {
        fill(g, DIRT, 0, 1, 16, 10);
        fill(g, GRASS, 0, 11, 16, 48);
        fill(g, DIRT, 0, 59, 16, 10);
        if (finish) {
            fill(g, WHITE, 7, 59, 2, 10);
        }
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
        int gapTile = misc.add(16, 16, (g, w, h) -> box(g, 0, 0, w, h, GREY, DARK_GREY));

        // 123: the hand holding the bet ticket, drawn right of the 176-pixel ticket at its top;
        // its size gives the ticket height (160: the ticket fills the panel from y 56 to 216) and,
        // with its 40-pixel width, the ticket x (106). setAnimation(2).
        int edge = misc.add(40, 160, (g, w, h) -> {
            for (int y = 0; y < h; y += 8) {
                triangle(g, CREAM, 0, y, 7, y + 4, 0, y + 8);
            }
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(c(0xE0A47A));
            g.fillRoundRect(2, 64, 26, 40, 12, 12);
            for (int k = 0; k < 4; k++) {
                g.fillRoundRect(0, 66 + k * 9, 12, 8, 6, 6);
            }
            g.fillRect(22, 70, 18, 30);
            g.setColor(c(0x9C6B4A));
            g.drawRoundRect(2, 64, 26, 40, 12, 12);
            g.setColor(c(0x1E50C8));
            g.fillRect(30, 66, 10, 38);
        });
        List<Frame> ticket = frames(123, "ticket");
        for (int i = 0; i < 3; i++) {
            ticket.add(new Frame().add(cell(0, 0, misc, edge)));
        }

        // 96: the prompt/help button (Layout.promptSprite), next to the race buttons 92-95:
        // frame 0 normal, 1 highlighted, 2 help shown. 24 x 24, standing on the point it is
        // drawn at (the bottom-left corner).
        List<Frame> prompt = frames(96, "prompt");
        int[][] promptLook = {{HEAD, GOLD, WHITE}, {0x2F7A2A, YELLOW, YELLOW}, {GOLD, WHITE, BLACK}};
        for (int[] look : promptLook) {
            int t = misc.add(24, 24, (g, w, h) -> {
                box(g, 0, 0, w, h, look[0], look[1]);
                label(g, "?", 0, 0, w, h, look[2], 15f);
            });
            prompt.add(new Frame().add(cell(0, 24, misc, t)));
        }

        // 81: rank/flag icons of the field list and the paddock (frames 0-3 the four flags a
        // horse can be marked with, 4 unmarked), centred on the point.
        int[] flagColour = {RED, BLUE, YELLOW, 0x2E8B3A, GREY};
        List<Frame> rank = frames(81, "rankIcons");
        for (int i = 0; i < 5; i++) {
            int col = flagColour[i];
            int t = misc.add(12, 12, (g, w, h) -> {
                fill(g, BLACK, 1, 0, 1, 12);
                fill(g, col, 2, 1, 9, 6);
            });
            rank.add(new Frame().add(cell(6, 6, misc, t)));
        }

        // 128: the falling flags of the season finale (frames 0-3), centred.
        List<Frame> confettiFlags = frames(128, "flags");
        for (int i = 0; i < 4; i++) {
            int col = flagColour[i];
            int t = misc.add(6, 8, (g, w, h) -> fill(g, col, 0, 0, w, h));
            confettiFlags.add(new Frame().add(cell(3, 4, misc, t)));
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
                    f.add(new Frame().add(cell(8, 8, misc, gapTile)));
                }
            }
        }

        // sheets and region files
        for (Sheet s : sheets) {
            BufferedImage b = new BufferedImage(s.width, s.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = b.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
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

    /**
     * Race screen (360 x 320; the scene starts under the 40-pixel header, lanes about 17 pixels
     * apart): starting gate, runners, the four pause buttons, the number badges and the backdrop
     * sprite 14.
     */
    static void raceFrames(Sheet s) {
        // 14: gate post (frame 0 between stalls, 1 the closing post), standing on the lane row.
        List<Frame> post = frames(14, "gatePost");
        for (int i = 0; i < 2; i++) {
            int colour = i == 0 ? 0xDDDDDD : WHITE;
            int t = s.add(3, 18, (g, w, h) -> fill(g, colour, 0, 0, w, h));
            post.add(new Frame().add(cell(1, 18, s, t)));
        }
        // 15: stall door, frame 0 open, 1 shut.
        List<Frame> door = frames(15, "gateDoor");
        int open = s.add(1, 16, (g, w, h) -> fill(g, GREY, 0, 0, w, h));
        int shut = s.add(4, 16, (g, w, h) -> box(g, 0, 0, w, h, 0x2E7DD1, 0x174A80));
        door.add(new Frame().add(cell(-3, 17, s, open)));
        door.add(new Frame().add(cell(-3, 17, s, shut)));
        // 16: stall number plates, frames 0-13.
        List<Frame> plate = frames(16, "stallNumbers");
        for (int i = 0; i < 14; i++) {
            int n = i;
            int t = s.add(12, 9, (g, w, h) -> {
                box(g, 0, 0, w, h, CLOTH[n], BLACK);
                label(g, "" + (n + 1), 0, 0, w, h, CLOTH_TEXT[n], 7f);
            });
            plate.add(new Frame().add(cell(-2, 26, s, t)));
        }
        // 17-20: horse and rider of the four running styles, frame 0 galloping (two strides), 1
        // standing in the gate. 44 x 28, nose 6 pixels right of the point, centred 6 pixels above
        // it.
        int[] coats = {0x7B4A22, 0xA55A2A, 0x9A9A9A, 0x2A1E18};
        int[] silks = {0xE53935, 0x1E88E5, 0xFDD835, 0x8E24AA};
        int[] jockeyIds = {20, 17, 18, 19};
        for (int v = 0; v < 4; v++) {
            int coat = coats[v], silk = silks[v];
            int a = s.add(44, 28, (g, w, h) -> horse(g, 0, 0, w, h, coat, silk, true, 1));
            int b = s.add(44, 28, (g, w, h) -> horse(g, 0, 0, w, h, coat, silk, true, 2));
            int st = s.add(44, 28, (g, w, h) -> horse(g, 0, 0, w, h, coat, silk, true, 0));
            List<Frame> f = frames(jockeyIds[v], "runner" + v);
            f.add(new Frame().add(cell(38, 20, s, a)).add(cell(38, 20, s, b)).script(loop(110)));
            f.add(new Frame().add(cell(38, 20, s, st)));
        }
        // 21-34: saddle cloth of runners 1-14, on the horse's back.
        for (int i = 0; i < 14; i++) {
            int n = i;
            int t = s.add(8, 7, (g, w, h) -> box(g, 0, 0, w, h, CLOTH[n], BLACK));
            frames(21 + i, "cloth" + (i + 1)).add(new Frame().add(cell(20, 15, s, t)));
        }
        // 92-95: pause-console buttons drawn at (0, screen bottom): frame 0 normal, 1 dimmed
        // while a speed option is on, 2 selected. quit 92, slow 93, resume 94, fast 95.
        String[] text = {"QUIT", "X1/4", "GO", "X4"};
        int[] xs = {182, 136, 90, 44};
        for (int b = 0; b < 4; b++) {
            List<Frame> f = frames(92 + b, "raceButton" + b);
            int[][] look = {{0x1A3F16, GOLD, WHITE}, {0x303030, GREY, GREY}, {0x2F7A2A, YELLOW, YELLOW}};
            for (int[] l : look) {
                String label = text[b];
                int t = s.add(40, 22, (g, w, h) -> {
                    box(g, 0, 0, w, h, l[0], l[1]);
                    label(g, label, 0, 0, w, h, l[2], 9f);
                });
                f.add(new Frame().add(cell(-xs[b], 22, s, t)));
            }
        }
        // 126: number badges; frame 28 + n is runner n + 1 (the top-four box and the oval).
        List<Frame> badge = frames(126, "numberBadges");
        int[] badgeTiles = new int[14];
        for (int i = 0; i < 14; i++) {
            int n = i;
            badgeTiles[i] = s.add(16, 12, (g, w, h) -> {
                box(g, 0, 0, w, h, CLOTH[n], BLACK);
                label(g, "" + (n + 1), 0, 0, w, h, CLOTH_TEXT[n], 9f);
            });
        }
        for (int i = 0; i < 42; i++) {
            badge.add(new Frame().add(cell(8, 6, s, badgeTiles[i % 14])));
        }
        // backdrop sprite 14: stands band, then turf (sequence 0, course type 0) or dirt (1) down
        // to y 362.
        int band = s.add(360, 22, (g, w, h) -> {
            fill(g, 0x7A8FA3, 0, 0, w, h);
            for (int x = 0; x < w; x += 12) {
                fill(g, 0x5C6F82, x, 4, 8, 14);
            }
            fill(g, WHITE, 0, h - 3, w, 3);
        });
        int dirt = s.add(360, 100, (g, w, h) -> fill(g, DIRT, 0, 0, w, h));
        int turf = s.add(360, 100, (g, w, h) -> fill(g, TURF, 0, 0, w, h));
        List<Frame> bandSet = new ArrayList<>();
        bandSet.add(new Frame().add(cell(0, 0, s, band)));
        int bandId = newFrameSet("raceStands", bandSet);
        List<Frame> ground = new ArrayList<>();
        ground.add(new Frame().add(cell(0, 0, s, turf)));
        ground.add(new Frame().add(cell(0, 0, s, dirt)));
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
        String[] names = {"LOFT", "NEXT"};
        int[] ids = {72, 79};
        for (int b = 0; b < 2; b++) {
            String text = names[b];
            int normal = s.add(56, 22, (g, w, h) -> {
                box(g, 0, 0, w, h, HEAD, GOLD);
                label(g, text, 0, 0, w, h, WHITE, 10f);
            });
            int lit = s.add(56, 22, (g, w, h) -> {
                box(g, 0, 0, w, h, 0x2F7A2A, YELLOW);
                label(g, text, 0, 0, w, h, YELLOW, 10f);
            });
            int ox = b == 0 ? 56 : 0;
            List<Frame> f = frames(ids[b], b == 0 ? "mapRightButton" : "mapLeftButton");
            f.add(new Frame().add(cell(ox, 0, s, normal)));
            f.add(new Frame().add(cell(ox, 0, s, lit)));
            for (int k = 0; k < 2; k++) {
                Frame flash = new Frame();
                for (int i = 0; i < 5; i++) {
                    flash.add(cell(ox, 0, s, i % 2 == 0 ? normal : lit));
                }
                f.add(flash.script(once(80, 5)));
            }
        }
        // 73: venue pins standing on the point: 0 venue, 1 selected, 2 start.
        int[] pinColour = {RED, YELLOW, BLUE};
        List<Frame> pins = frames(73, "pins");
        for (int col : pinColour) {
            int t = s.add(10, 16, (g, w, h) -> {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                fill(g, BLACK, 4, 8, 2, 8);
                g.setColor(c(col));
                g.fillOval(0, 0, 10, 10);
                g.setColor(c(BLACK));
                g.drawOval(0, 0, 9, 9);
            });
            pins.add(new Frame().add(cell(5, 16, s, t)));
        }
        // 74-78: the travelling marker of each transport tier, frame 0 heading right, 1 left.
        int[] tierColour = {0xE53935, 0xFB8C00, 0x43A047, 0x1E88E5, 0x8E24AA};
        int[] markerIds = {75, 76, 74, 77, 78};
        for (int m = 0; m < 5; m++) {
            int col = tierColour[m];
            List<Frame> f = frames(markerIds[m], "marker" + m);
            for (int dir = 0; dir < 2; dir++) {
                boolean right = dir == 0;
                int t = s.add(24, 14, (g, w, h) -> {
                    box(g, 2, 2, 20, 9, col, BLACK);
                    fill(g, BLACK, 5, 11, 3, 3);
                    fill(g, BLACK, 16, 11, 3, 3);
                    fill(g, 0xBFE3FF, right ? 17 : 3, 4, 4, 4);
                });
                f.add(new Frame().add(cell(12, 7, s, t)));
            }
        }
        // 80: race-grade icons (grade 1-3 = frames 0-2), centred.
        List<Frame> grades = frames(80, "raceGrades");
        int[] gradeColour = {GOLD, 0xC0C0C0, 0xCD7F32};
        for (int i = 0; i < 3; i++) {
            int n = i;
            int t = s.add(16, 16, (g, w, h) -> {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(c(gradeColour[n]));
                g.fillOval(0, 0, 15, 15);
                g.setColor(c(BLACK));
                g.drawOval(0, 0, 15, 15);
                label(g, "" + (n + 1), 0, 0, w, h, BLACK, 10f);
            });
            grades.add(new Frame().add(cell(8, 8, s, t)));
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
        loftIcon(s, 71, slot[1], "RACES", 0x2F6B2A, false);
        loftIcon(s, 70, slot[2], "RANK", 0x3F51B5, false);
        loftIcon(s, 35, slot[0], "A ?", GREY, true);
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 35 + t, slot[0], "A" + t, tier(0xC62828, t), false);
        }
        loftIcon(s, 41, slot[5], "B ?", GREY, true);
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 41 + t, slot[5], "B" + t, tier(0x1565C0, t), false);
        }
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 46 + t, slot[3], "C" + t, tier(0x2E7D32, t), false);
        }
        loftIcon(s, 52, slot[3], "C ?", GREY, true);
        loftIcon(s, 53, slot[4], "D", 0x8D6E63, false);
        for (int t = 1; t <= 4; t++) {
            loftIcon(s, 53 + t, slot[4], "D" + t, tier(0x6D4C41, t), false);
        }
        loftIcon(s, 58, slot[6], "E ?", GREY, true);
        for (int t = 1; t <= 5; t++) {
            loftIcon(s, 58 + t, slot[6], "E" + t, tier(0x7B1FA2, t), false);
            loftIcon(s, 64 + t, slot[6], "E" + t + "+", tier(0x00838F, t), false);
        }
    }

    static int tier(int base, int t) {
        return mix(base, GOLD, (t - 1) * 40);
    }

    static void loftIcon(Sheet s, int id, int[] r, String text, int colour, boolean locked) {
        int plain = s.add(r[2], r[3], (g, w, h) -> {
            box(g, 0, 0, w, h, colour, DARK_WOOD);
            frame(g, 1, 1, w - 2, h - 2, mix(colour, BLACK, 90), 2);
            outlined(g, text, 0, 0, w, h, WHITE, BLACK, 13f);
        });
        int lit = s.add(r[2], r[3], (g, w, h) -> {
            box(g, 0, 0, w, h, mix(colour, WHITE, 60), YELLOW);
            frame(g, 0, 0, w, h, YELLOW, 3);
            outlined(g, text, 0, 0, w, h, YELLOW, BLACK, 13f);
        });
        int[] at = panelAt(0, 0, r[0], r[1]);
        List<Frame> f = frames(id, "loft" + id);
        f.add(new Frame().add(cell(at[0], at[1], s, locked ? lit : plain)));
        f.add(new Frame().add(cell(at[0], at[1], s, locked ? plain : lit)));
    }

    /**
     * Paddock: the number plate 82 and the runners of sprites 1-12. The centre runner is drawn at
     * (162, 216), the next runner at (0, 216) and the previous one at (screen width 360, 216).
     */
    static void paddockFrames(Sheet s) {
        int[] coats = {0x7B4A22, 0xA55A2A, 0x9A9A9A, 0x2A1E18};
        int[] silks = {0xE53935, 0x1E88E5, 0xFDD835, 0x8E24AA};
        // sprite ids by running style 0-3
        int[] centre = {10, 1, 4, 7};
        int[] previous = {12, 3, 6, 9};
        int[] next = {11, 2, 5, 8};
        for (int v = 0; v < 4; v++) {
            int coat = coats[v], silk = silks[v];
            int big = s.add(128, 96, (g, w, h) -> horse(g, 4, 8, 120, 84, coat, silk, false, 0));
            int bigLit = s.add(128, 96, (g, w, h) -> {
                g.setColor(c(YELLOW, 90));
                g.fillOval(0, 70, 128, 24);
                horse(g, 4, 8, 120, 84, coat, silk, false, 0);
            });
            List<Frame> c4 = new ArrayList<>();
            c4.add(new Frame().add(cell(64, 96, s, big)));
            c4.add(new Frame().add(cell(64, 96, s, big)));
            c4.add(new Frame().add(cell(64, 96, s, bigLit)));
            c4.add(new Frame().add(cell(64, 96, s, bigLit)));
            int centreSet = newFrameSet("paddockRunner" + v, c4);
            List<List<int[]>> cs = new ArrayList<>();
            for (int q = 0; q < 4; q++) {
                cs.add(seq(new int[] {centreSet, q, 0, 0}));
            }
            sprites.put(centre[v], cs);

            int small = s.add(80, 60, (g, w, h) -> horse(g, 2, 4, 76, 54, coat, silk, false, 0));
            int smallLit = s.add(80, 60, (g, w, h) -> {
                g.setColor(c(YELLOW, 90));
                g.fillOval(0, 46, 80, 14);
                horse(g, 2, 4, 76, 54, coat, silk, false, 0);
            });
            List<Frame> side = new ArrayList<>();
            side.add(new Frame().add(cell(0, 60, s, small)));
            side.add(new Frame().add(cell(0, 60, s, smallLit)));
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
        // 82: the runner's number on the centre runner's saddle, frames 0-13.
        List<Frame> plate = frames(82, "paddockNumber");
        for (int i = 0; i < 14; i++) {
            int n = i;
            int t = s.add(18, 14, (g, w, h) -> {
                box(g, 0, 0, w, h, CLOTH[n], BLACK);
                label(g, "" + (n + 1), 0, 0, w, h, CLOTH_TEXT[n], 10f);
            });
            plate.add(new Frame().add(cell(-2, 58, s, t)));
        }
    }

    /**
     * The panel pictures of the hub (sprite 18, drawn at (180, 0)), the bet window (17, at
     * (180, 0)), the race menu (15, at (180, 40)) and the paddock (13, at (180, 40)): a 352 x
     * 176 background with one object per menu entry; each sequence adds the outline of its
     * entry's object (or none).
     */
    static void sceneFrames(Sheet s) {
        // hub: nine boards in a 3 x 3 grid; sequence k (1-9) outlines board k, 0 none.
        int[][] hub = new int[9][];
        for (int k = 0; k < 9; k++) {
            hub[k] = new int[] {16 + (k % 3) * 112, 8 + (k / 3) * 56, 96, 48};
        }
        scene(s, 18, 180, 0, "hub", 0x5C7A99, 0x3F5F2A, hub, new int[] {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8});
        // bet window: six boards; sequences 0-5 outline one, 6 none.
        int[][] bet = new int[6][];
        for (int k = 0; k < 6; k++) {
            bet[k] = new int[] {16 + (k % 3) * 112, 12 + (k / 3) * 80, 96, 68};
        }
        scene(s, 17, 180, 0, "betting", 0x3C6E9E, 0x2F5A85, bet, new int[] {0, 1, 2, 3, 4, 5, -1});
        // race menu: five boards in a row; sequences 0-4 outline one, 5 none.
        int[][] raceMenu = new int[5][];
        for (int k = 0; k < 5; k++) {
            raceMenu[k] = new int[] {12 + k * 68, 40, 60, 96};
        }
        scene(s, 15, 180, 40, "raceMenu", 0x4A7A3A, DIRT, raceMenu, new int[] {0, 1, 2, 3, 4, -1});
        // paddock: two boards at the top corners; sequences 0 and 1 outline one, 2-5 none.
        int[][] pad = {{8, 8, 80, 40}, {264, 8, 80, 40}};
        scene(s, 13, 180, 40, "paddock", SKY, GRASS, pad, new int[] {0, 1, -1, -1, -1, -1});
    }

    static void scene(Sheet s, int spriteId, int x, int y, String name, int upper, int lower, int[][] boards,
            int[] outlineOf) {
        int bg = s.add(352, 176, (g, w, h) -> {
            fill(g, upper, 0, 0, w, 130);
            fill(g, lower, 0, 130, w, 46);
            fill(g, WHITE, 0, 128, w, 2);
            for (int[] b : boards) {
                box(g, b[0], b[1], b[2], b[3], mix(upper, BLACK, 70), mix(upper, WHITE, 80));
            }
        });
        List<Frame> bgSet = new ArrayList<>();
        int[] at = panelAt(x, y, 0, 0);
        bgSet.add(new Frame().add(cell(at[0], at[1], s, bg)));
        int bgId = newFrameSet(name + "Panel", bgSet);
        List<Frame> outlines = new ArrayList<>();
        for (int[] b : boards) {
            int t = s.add(b[2] + 4, b[3] + 4, (g, w, h) -> frame(g, 0, 0, w, h, YELLOW, 2));
            int[] o = panelAt(x, y, b[0] - 2, b[1] - 2);
            outlines.add(new Frame().add(cell(o[0], o[1], s, t)));
        }
        int outlineId = newFrameSet(name + "Outline", outlines);
        List<List<int[]>> seqs = new ArrayList<>();
        for (int k : outlineOf) {
            List<int[]> q = seq(new int[] {bgId, 0, 0, 0});
            if (k >= 0) {
                q.add(new int[] {outlineId, k, 0, 0});
            }
            seqs.add(q);
        }
        sprites.put(spriteId, seqs);
    }

    /**
     * The animated sprites: bet-type wheel 0, losing-ticket 16, tutorial timer 19 and the payout
     * and finale sprite 20.
     */
    static void showFrames(Sheet s) {
        // 0: drawn at (108, 82), 160 x 24; sequences 0-2 the straight bets (one box), 3-11 the
        // exotic ones (2-4 boxes), each lighting its boxes in turn and finishing after 900 ms,
        // so that the bet window restarts it.
        List<Frame> wheel = new ArrayList<>();
        for (int q = 0; q < 12; q++) {
            int boxes = q < 3 ? 1 : 2 + (q - 3) / 3;
            int colour = q < 3 ? new int[] {RED, BLUE, 0x2E8B3A}[q] : new int[] {ORANGE, 0x8E24AA, 0x00838F}[(q - 3) % 3];
            Frame f = new Frame();
            for (int step = 0; step < 3; step++) {
                int lit = step;
                int t = s.add(160, 24, (g, w, h) -> {
                    int bw = 36, gap = 4, total = boxes * bw + (boxes - 1) * gap, x0 = (w - total) / 2;
                    for (int b = 0; b < boxes; b++) {
                        boolean on = b == lit % boxes;
                        box(g, x0 + b * (bw + gap), 2, bw, 20, on ? colour : mix(colour, BLACK, 140), on ? YELLOW : BLACK);
                    }
                });
                f.add(cell(0, 0, s, t));
            }
            wheel.add(f.script(once(300, 3)));
        }
        int wheelId = newFrameSet("betWheel", wheel);
        List<List<int[]>> wheelSeqs = new ArrayList<>();
        for (int q = 0; q < 12; q++) {
            wheelSeqs.add(seq(new int[] {wheelId, q, 0, 0}));
        }
        sprites.put(0, wheelSeqs);

        // 16: the losing ticket, standing on (180, 176); it flutters for 1.25 s and ends, which
        // moves the payout screen on.
        int upright = s.add(64, 48, (g, w, h) -> {
            box(g, 8, 4, 48, 40, CREAM, DARK_GREY);
            fill(g, DARK_GREY, 14, 12, 36, 2);
            fill(g, DARK_GREY, 14, 20, 28, 2);
            g.setColor(c(RED));
            g.setStroke(new BasicStroke(3f));
            g.drawLine(12, 8, 52, 40);
        });
        int torn = s.add(64, 48, (g, w, h) -> {
            triangle(g, CREAM, 4, 10, 30, 6, 26, 46, 6, 42);
            triangle(g, CREAM, 36, 4, 60, 12, 56, 46, 32, 44);
            g.setColor(c(DARK_GREY));
            g.drawPolygon(new int[] {4, 30, 26, 6}, new int[] {10, 6, 46, 42}, 4);
            g.drawPolygon(new int[] {36, 60, 56, 32}, new int[] {4, 12, 46, 44}, 4);
        });
        Frame lose = new Frame().add(cell(32, 48, s, upright)).add(cell(32, 48, s, torn));
        lose.script(0, 250, 2, 0, 250, 2, 0, 250, 2, 0, 250, 2, 0, 250);
        List<Frame> loseSet = new ArrayList<>();
        loseSet.add(lose);
        int loseId = newFrameSet("losingTicket", loseSet);
        List<List<int[]>> loseSeqs = new ArrayList<>();
        loseSeqs.add(seq(new int[] {loseId, 0, 0, 0}));
        sprites.put(16, loseSeqs);

        // 19: the tutorial timer, 90 x 24 at the panel's top-left; sequence 0 stopped, 1 ticking.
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
        timer.add(new Frame().add(cell(-4, 0, s, first)));
        timer.add(ticking.script(loop(250)));
        int timerId = newFrameSet("tutorialTimer", timer);
        List<List<int[]>> timerSeqs = new ArrayList<>();
        timerSeqs.add(seq(new int[] {timerId, 0, 0, 0}));
        timerSeqs.add(seq(new int[] {timerId, 1, 0, 0}));
        sprites.put(19, timerSeqs);

        // 20: sequences 0-4 the winnings (more coins for a bigger payout), centred on (180, 88),
        // each growing and then finishing; sequence 5 the confetti above the finale trophy,
        // looping.
        List<Frame> win = new ArrayList<>();
        for (int size = 0; size < 5; size++) {
            Frame f = new Frame();
            int stacks = size + 2;
            for (int k = 1; k <= stacks; k++) {
                int shown = k, of = stacks;
                int t = s.add(120, 64, (g, w, h) -> {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    int sw = 16, x0 = (w - of * (sw + 2)) / 2;
                    for (int st = 0; st < shown; st++) {
                        int height = 3 + (st % 3);
                        for (int coin = 0; coin < height; coin++) {
                            int x = x0 + st * (sw + 2), y = h - 8 - coin * 6;
                            g.setColor(c(GOLD));
                            g.fillOval(x, y, sw, 8);
                            g.setColor(c(DARK_GOLD));
                            g.drawOval(x, y, sw - 1, 7);
                        }
                    }
                });
                f.add(cell(60, 32, s, t));
            }
            int[] script = once(200, stacks);
            int[] hold = Arrays.copyOf(script, script.length + 2);
            hold[script.length] = 0;
            hold[script.length + 1] = 600;
            win.add(f.script(hold));
        }
        int winId = newFrameSet("winnings", win);
        Frame confetti = new Frame();
        for (int step = 0; step < 3; step++) {
            int seed = step;
            int t = s.add(96, 56, (g, w, h) -> {
                int[] col = {RED, BLUE, YELLOW, 0x2E8B3A, WHITE};
                for (int k = 0; k < 24; k++) {
                    int x = (k * 37 + seed * 13) % (w - 4), y = (k * 23 + seed * 19) % (h - 4);
                    fill(g, col[(k + seed) % col.length], x, y, 4, 3);
                }
            });
            confetti.add(cell(48, 64, s, t));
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
