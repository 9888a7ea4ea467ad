/*
 * Loads the text table once at construction and splits it per language into names, word-order
 * flags, picker parts and id-indexed texts. It then serves the selected language's entries and
 * measures, wraps, pages and draws byte text with one of three fonts. select sets the current
 * table and the static reversed flag, so loadEntry and everything that goes through it reads the
 * language chosen last. setFont and setColor hold state that drawText, stringWidth, getLineHeight
 * and drawLines use, so they must be set before drawing. wrap, paginate, getRowHeight and
 * getBaseline take a font index instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text table and its drawing with MIDP fonts. The table (/1.dat) is UTF-8 text, one
 * entry a line: `lang<TAB>name` starts a language, `order<TAB>1` gives it the reversed word
 * order, `p0`..`p5` are its parts for the language picker, and `id<TAB>text` its texts, where the
 * two characters \n are a line break. Text is bytes: 1, 2 and 3 are checkbox marks (not drawn),
 * 5 a separator drawn as a space, 10 a line break. Style 0 draws black text with a white 1-px
 * outline, style 1 white text with a black one, so that both read on light and dark panels.
 */
public class Resources {

    /**
     * Set by every select to the chosen language's order flag; being static, it holds the last
     * choice across all instances.
     */
    public static boolean reversed = false;

    /**
     * Shared zero-length result for absent parts or entries; wrap also uses it in place of null
     * text.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * The four arrays below are parallel, indexed by language in the order its lang line appears
     * in the file.
     */
    private byte[][] names;
    private boolean[] orders;
    private byte[][][] parts;
    private byte[][][] texts;
    /**
     * The selected language's texts, indexed by id, with null where the file gave no such id.
     */
    private byte[][] current;

    /**
     * Indices 0 to 2 are the font numbers callers pass to setFont, getRowHeight, getBaseline, wrap
     * and paginate; none of them checks the range.
     */
    private Font[] fonts = new Font[3];
    private int font = 0;
    /**
     * Defaults match style 0: black text, white outline.
     */
    private int color = 0x000000;
    private int outline = 0xFFFFFF;

    public Resources(String path) {
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        parse(read(path));
        // Needs at least one parsed lang line, since select reads texts[0] and orders[0].
        select(0);
    }

    /**
     * Reads the whole resource in 1 KB chunks and decodes it as UTF-8. Any exception, including a
     * missing resource, yields the empty string, which parse turns into zero languages.
     */
    private String read(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each lang line opens fresh per-language containers that later lines fill, so order, pN and
     * id lines must follow some lang line; before the first one, p and table are still null.
     */
    private void parse(String s) {
        Vector langNames = new Vector();
        Vector langOrders = new Vector();
        Vector langParts = new Vector();
        Vector langTexts = new Vector();
        Hashtable table = null;
        byte[][] p = null;
        int pos = 0;
        int len = s.length();
        while (pos < len) {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                // The last line may have no trailing newline.
                end = len;
            }
            String line = s.substring(pos, end);
            pos = end + 1;
            // Strips the carriage return of CRLF line ends.
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line with no tab is all key with an empty value.
            String key = tab < 0 ? line : line.substring(0, tab);
            String value = tab < 0 ? "" : line.substring(tab + 1);
            if (key.equals("lang")) {
                table = new Hashtable();
                p = new byte[6][];
                langNames.addElement(toBytes(value));
                langOrders.addElement(new Boolean(false));
                langParts.addElement(p);
                langTexts.addElement(table);
            } else if (key.equals("order")) {
                // Only a trimmed value of exactly "1" sets the reversed order; the flag belongs to
                // the most recent language, and a later order line overrides an earlier one.
                langOrders.setElementAt(new Boolean(value.trim().equals("1")), langOrders.size() - 1);
            } else if (key.length() == 2 && key.charAt(0) == 'p'
                    && key.charAt(1) >= '0' && key.charAt(1) <= '5') {
                p[key.charAt(1) - '0'] = unescape(value);
            } else {
                // Keys must parse as integers or the constructor fails with NumberFormatException;
                // a repeated id replaces the earlier text.
                table.put(new Integer(Integer.parseInt(key)), unescape(value));
            }
        }
        int n = langNames.size();
        names = new byte[n][];
        orders = new boolean[n];
        parts = new byte[n][][];
        texts = new byte[n][][];
        for (int i = 0; i < n; i++) {
            names[i] = (byte[]) langNames.elementAt(i);
            orders[i] = ((Boolean) langOrders.elementAt(i)).booleanValue();
            parts[i] = (byte[][]) langParts.elementAt(i);
            Hashtable t = (Hashtable) langTexts.elementAt(i);
            // Stays -1 for a language with no texts, which gives a zero-length array.
            int max = -1;
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                max = Math.max(max, ((Integer) e.nextElement()).intValue());
            }
            // Sized to the highest id plus one, so sparse ids leave null slots: ids 0, 2 and 7
            // give length 8 with nulls at 1 and 3 to 6, which loadEntry maps to EMPTY.
            texts[i] = new byte[max + 1][];
            for (int id = 0; id < texts[i].length; id++) {
                texts[i][id] = (byte[]) t.get(new Integer(id));
            }
        }
    }

    // One byte per char; the two characters \n become byte 10.
    private static byte[] unescape(String s) {
        // A backslash not followed by n is kept as is, and chars above U+00FF keep only their low
        // byte. For example, the four chars a, backslash, n, b become the bytes 'a', 10, 'b'.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < len && s.charAt(i + 1) == 'n') {
                out.write(10);
                i++;
            } else {
                out.write(c & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /**
     * Returns the internal array itself; its indices are the lang values select and loadPart take.
     */
    public byte[][] getEntries() {
        return names;
    }

    /**
     * No bounds check: lang must be an index of getEntries.
     */
    public void select(int lang) {
        current = texts[lang];
        reversed = orders[lang];
    }

    public byte[] loadPart(int lang, int part) {
        // Any out-of-range language or part, or a part the file did not give, yields EMPTY.
        if (lang < 0 || lang >= parts.length || part < 0 || part >= 6 || parts[lang][part] == null) {
            return EMPTY;
        }
        return parts[lang][part];
    }

    public byte[] loadEntry(int id) {
        if (id < 0 || id >= current.length || current[id] == null) {
            return EMPTY;
        }
        return current[id];
    }

    public void setFont(int f) {
        font = f;
    }

    public void setColor(int style) {
        // Any style other than 1 falls back to style 0; XOR with white makes the outline the
        // complement, so black text gets white and white text black.
        color = style == 1 ? 0xFFFFFF : 0x000000;
        outline = color ^ 0xFFFFFF;
    }

    public int getLineHeight() {
        return fonts[font].getHeight();
    }

    public int getRowHeight(int f) {
        return fonts[f].getHeight();
    }

    /** The rows of font f below its baseline: a line drawn that much above the next sits on it. */
    public int getBaseline(int f) {
        // Example: a font 16 rows high with its baseline 13 rows down gives 3.
        return fonts[f].getHeight() - fonts[f].getBaselinePosition();
    }

    private static int charWidth(Font f, byte b) {
        // These are the same bytes drawText leaves out, so measured widths match what is drawn.
        if (b == 1 || b == 2 || b == 3 || b == 10) {
            return 0;
        }
        return f.charWidth(b == 5 ? ' ' : (char) (b & 0xFF));
    }

    /**
     * Only the low 8 bits of glyph count, because of the byte cast.
     */
    public int getSpacing(int glyph) {
        return charWidth(fonts[font], (byte) glyph);
    }

    public int getLineSpacing() {
        return font;
    }

    /**
     * Sums from inclusive to exclusive; an empty range gives 0.
     */
    private static int width(Font f, byte[] text, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            w += charWidth(f, text[i]);
        }
        return w;
    }

    public int stringWidth(byte[] text) {
        return text == null ? 0 : width(fonts[font], text, 0, text.length);
    }

    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        Font f = fonts[font];
        StringBuffer sb = new StringBuffer(text.length);
        // Builds the drawable string with the same byte mapping that charWidth uses.
        for (int i = 0; i < text.length; i++) {
            byte b = text[i];
            if (b == 5) {
                sb.append(' ');
            } else if (b != 1 && b != 2 && b != 3 && b != 10) {
                sb.append((char) (b & 0xFF));
            }
        }
        // Anchors are applied by hand and the string is then drawn TOP|LEFT. Centering halves with
        // integer division, so a 45 px width moves x left by 22.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        g.setFont(f);
        String s = sb.toString();
        // The outline is the text drawn at the eight positions 1 px around it.
        g.setColor(outline);
        for (int i = 0; i < 9; i++) {
            if (i != 4) {
                g.drawString(s, x + i % 3 - 1, y + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The fill is drawn last so that it covers the inner edge of the outline.
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(Graphics g, int id, int x, int y, int anchor) {
        drawText(g, loadEntry(id), x, y, anchor);
    }

    /**
     * Returns the y just below the last row. Example: 3 lines, line height 16 and spacing 2 give
     * rows of 18 and a total of 54; VCENTER at y 100 starts at 73 and returns 127. Null lines
     * return y unchanged.
     */
    public int drawLines(Graphics g, byte[][] lines, int x, int y, int anchor, int spacing) {
        if (lines == null) {
            return y;
        }
        int row = getLineHeight() + spacing;
        int total = lines.length * row;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= total / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= total;
        }
        // Keeps only the horizontal bits and draws each line TOP, so any vertical anchor other
        // than VCENTER or BOTTOM, BASELINE included, is treated as TOP.
        int h = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * row, h | Graphics.TOP);
        }
        return y + total;
    }

    private static boolean isSpace(byte b) {
        return b == ' ' || b == 5;
    }

    private static byte[] copy(byte[] text, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(text, from, r, 0, r.length);
        return r;
    }

    /**
     * A greedy wrap: widths accumulate until a char would overflow, byte 10 always ends a line
     * (even an empty one), and spaces at the start of a wrapped line are dropped. The i > start
     * guard lets a char wider than the whole width sit alone on its line instead of looping
     * forever.
     */
    public byte[][] wrap(byte[] text, int width, int f) {
        if (text == null) {
            text = EMPTY;
        }
        Font fn = fonts[f];
        Vector lines = new Vector();
        int len = text.length;
        int start = 0;
        int lineW = 0;
        int lastBreak = -1;
        boolean open = true;
        int i = 0;
        while (i < len) {
            byte b = text[i];
            if (b == 10) {
                lines.addElement(copy(text, start, i));
                start = ++i;
                lineW = 0;
                lastBreak = -1;
                open = true;
                continue;
            }
            int w = charWidth(fn, b);
            if (lineW + w > width && i > start) {
                // If the overflowing char is a space, the line breaks there; otherwise it breaks
                // before the last space seen, or mid-word when there is none. Trace with width 20
                // and 6 px chars on "ab cdef": the c overflows at 24, so "ab" is emitted; from d,
                // the f overflows and no space is seen, so "cde" is emitted and "f" is left.
                int end = isSpace(b) ? i : (lastBreak > start ? lastBreak - 1 : i);
                lines.addElement(copy(text, start, end));
                start = end;
                while (start < len && isSpace(text[start])) {
                    start++;
                }
                if (i < start) {
                    i = start;
                }
                // Re-measures the part of the word already scanned between the new start and i,
                // because that part moves to the new line.
                lineW = width(fn, text, start, i);
                lastBreak = -1;
                open = false;
                continue;
            }
            lineW += w;
            if (isSpace(b)) {
                lastBreak = i + 1;
            }
            i++;
        }
        // open is true after a start or a newline, so empty text gives one empty line and text
        // ending in byte 10 gives a last empty line; a width break that ends the text adds none.
        if (start < len || open) {
            lines.addElement(copy(text, start, len));
        }
        byte[][] r = new byte[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    public byte[][] wrap(int id, int width, int f) {
        return wrap(loadEntry(id), width, f);
    }

    /**
     * Rows use getRowHeight(f), while drawLines uses the current font, so setFont(f) must be set
     * before the pages are drawn for them to fit.
     */
    public byte[][][] paginate(int width, int height, byte[] text, int f, int spacing) {
        byte[][] lines = wrap(text, width, f);
        // At least one row per page even when height is smaller than a row. Example: 7 lines,
        // height 50, row 16 + 2 gives 2 per page and 4 pages of 2, 2, 2 and 1 lines; empty text
        // still gives one page.
        int per = Math.max(1, height / (getRowHeight(f) + spacing));
        int n = (lines.length + per - 1) / per;
        byte[][][] pages = new byte[n][][];
        for (int p = 0; p < n; p++) {
            int count = Math.min(per, lines.length - p * per);
            pages[p] = new byte[count][];
            System.arraycopy(lines, p * per, pages[p], 0, count);
        }
        return pages;
    }

    public byte[][][] paginate(int width, int height, int id, int f, int spacing) {
        return paginate(width, height, loadEntry(id), f, spacing);
    }

    /**
     * Always allocates a new array; neither argument may be null.
     */
    public byte[] append(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public byte[] append(byte[] a, byte b) {
        return append(a, new byte[] { b });
    }

    public byte[] combineSeparated(byte[] a, byte[] b, byte separator) {
        return append(append(a, separator), b);
    }

    /**
     * A missing entry adds nothing, but the separator is still there; byte 5 as the separator
     * draws as a space.
     */
    public byte[] loadWrapped(int idA, int idB, byte separator) {
        return combineSeparated(loadEntry(idA), loadEntry(idB), separator);
    }

    /**
     * Keeps the low byte of each char; toText maps each byte back to a char from 0 to 255, so
     * toText(toBytes(s)) equals s only when every char is at most U+00FF.
     */
    public static byte[] toBytes(String s) {
        byte[] r = new byte[s.length()];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) s.charAt(i);
        }
        return r;
    }

    public static String toText(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length);
        for (int i = 0; i < b.length; i++) {
            sb.append((char) (b[i] & 0xFF));
        }
        return sb.toString();
    }
}
