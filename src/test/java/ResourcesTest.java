/*
 * Tests the text layer that the menus use, on the running MIDlet's Resources: the width of control
 * and separator bytes, line wrapping, pagination by row height, language selection and joining
 * entries. The game is started once and reaches menu state 33 before the shared Resources is
 * taken. Each measurement sets the font inside a lock on the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text rules the menus rest on, on the MIDlet's own Resources. The game loop sets the font
 * only while it paints (the canvas is locked) once the language list is up, so measuring under the
 * canvas lock is safe.
 */
public class ResourcesTest {

    private static Resources res;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.waitFor(() -> Game.menuState() == 33);
        res = AppContext.app.resources;
    }

    /**
     * Both calls run in one synchronized block, so the width is measured with the font that was
     * just set.
     */
    private static int width(String text, int font) {
        synchronized (Game.canvas) {
            res.setFont(font);
            return res.stringWidth(Resources.toBytes(text));
        }
    }

    /**
     * An underscore stands for byte 5, the separator, so tests can write it in plain strings.
     */
    private static byte[] bytes(String text) {
        return Resources.toBytes(text.replace('_', (char) 5));
    }

    /** The lines of wrap (byte 5 as _), each within width, without the separators at their ends. */
    private static List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        // Each line is checked to fit the width, with separators measured as spaces; trailing
        // spaces and separators are then stripped, so the expected lists need not show them.
        for (byte[] line : res.wrap(bytes(text), width, 0)) {
            String shown = Resources.toText(line).replace((char) 5, '_');
            assertTrue(shown, width(shown.replace('_', ' '), 0) <= width);
            lines.add(shown.replaceAll("[ _]+$", ""));
        }
        return lines;
    }

    @Test
    public void wrapBreaksAtSpacesSeparatorsAndNewlinesAndCutsLongWords() {
        // The width of "aaa bbb" holds two three-letter words. A third word goes down, a
        // four-letter second word moves down alone, byte 5 breaks like a space, each newline
        // breaks (two give an empty line), and a seven-letter word at a three-letter width is cut
        // into aaa, aaa, a.
        int width = width("aaa bbb", 0);
        assertEquals(Arrays.asList("aaa bbb", "ccc"), wrap("aaa bbb ccc", width));
        assertEquals(Arrays.asList("aaa", "bbbb"), wrap("aaa bbbb", width));
        assertEquals(Arrays.asList("aaa_bbb", "ccc"), wrap("aaa_bbb_ccc", width));
        assertEquals(Arrays.asList("aaa", "bbbb"), wrap("aaa_bbbb", width));
        assertEquals(Arrays.asList("ab", "cd", "", "ef"), wrap("ab\ncd\n\nef", 1000));
        assertEquals(Arrays.asList("aaa", "aaa", "a"), wrap("aaaaaaa", width("aaa", 0)));
    }

    @Test
    public void paginateGroupsTheWrappedLinesByHeight() {
        // Font 1's row height plus 2, matching paginate's last argument; a page height of three
        // rows minus one holds two lines, so five lines make pages of 2, 2 and 1.
        int row = res.getRowHeight(1) + 2;
        byte[][][] pages = res.paginate(200, 3 * row - 1, bytes("a\nb\nc\nd\ne"), 1, 2);
        assertEquals(3, pages.length);
        assertArrayEquals(new byte[][] {bytes("a"), bytes("b")}, pages[0]);
        assertArrayEquals(new byte[][] {bytes("c"), bytes("d")}, pages[1]);
        assertArrayEquals(new byte[][] {bytes("e")}, pages[2]);
        // A height below one row still puts one line on each page, and a height of five rows puts
        // all five lines on one page.
        assertEquals("at least a line a page", 5, res.paginate(200, 1, bytes("a\nb\nc\nd\ne"), 1, 2).length);
        assertEquals(1, res.paginate(200, 5 * row, bytes("a\nb\nc\nd\ne"), 1, 2).length);
    }

    @Test
    public void controlBytesHaveNoWidthAndTheSeparatorIsASpace() {
        synchronized (Game.canvas) {
            for (int font = 0; font < 3; font++) {
                res.setFont(font);
                // In each of the three fonts, bytes 1 to 3 have no width and byte 5 is as wide as
                // a space, so a and b with control bytes around a separator measure like "a b".
                assertEquals(0, res.stringWidth(new byte[] {1, 2, 3}));
                assertEquals(0, res.getSpacing(1) + res.getSpacing(2) + res.getSpacing(3));
                assertTrue(res.getSpacing(' ') > 0);
                assertEquals(res.getSpacing(' '), res.getSpacing(5));
                assertEquals(res.stringWidth(bytes("a b")), res.stringWidth(new byte[] {'a', 1, 5, 2, 'b', 3}));
            }
        }
    }

    @Test
    public void entriesFollowTheSelectedLanguage() {
        // Ids out of range give an empty entry rather than failing.
        assertEquals(0, res.loadEntry(-1).length);
        assertEquals(0, res.loadEntry(100000).length);
        res.select(1);
        assertTrue(Resources.reversed);
        assertEquals("Nueva partida", Resources.toText(res.loadEntry(2)));
        res.select(0);
        assertFalse(Resources.reversed);
        assertEquals("New game", Resources.toText(res.loadEntry(2)));
    }

    @Test
    public void combiningPutsTheSeparatorBetween() {
        // combineSeparated puts the given byte between the two arrays; loadWrapped does the same
        // for two entry ids, and id -1 adds nothing before the separator.
        assertArrayEquals(bytes("ab_cd"), res.combineSeparated(bytes("ab"), bytes("cd"), (byte) 5));
        assertEquals("Continue New game", Resources.toText(res.loadWrapped(1, 2, (byte) ' ')));
        assertArrayEquals(bytes("_New game"), res.loadWrapped(-1, 2, (byte) 5));
    }
}
