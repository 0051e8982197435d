/*
 * Measures and draws with one CustomFont configured over a blank 30 by 11 atlas of three 10-pixel
 * glyphs. A glyph's width is 10 plus its advance adjustment, so A is 11, B is 8, C is 13, and a
 * character outside the glyph list counts as a plain 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CustomFontTest {

    private static CustomFont font;

    /** Glyphs "ABC", 10 px wide, advances given by glyph position (A +1, B -2, C +3) as onInit does. */
    @BeforeClass
    public static void configure() throws Exception {
        Emulator.start();
        // Adjustments are indexed by the glyph's position in "ABC", not by its character code.
        int[] advances = new int[256];
        advances[0] = 1;
        advances[1] = -2;
        advances[2] = 3;
        font = new CustomFont();
        font.configure("", "", "small", "black", "ABC", Image.createImage(30, 11), 10, 11, false, advances);
    }

    @Test
    public void stringWidthAddsEachGlyphAdvance() {
        // A, B, C and the unlisted x give 11 + 8 + 13 + 10 = 42.
        assertEquals(11 + 8 + 13 + 10, font.getStringWidth("ABCx"));
    }

    @Test
    public void charsWidthMeasuresLengthFromOffset() {
        char[] chars = "xABCx".toCharArray();
        assertEquals(11 + 8, font.getCharsWidth(chars, 1, 2));
        assertEquals(8 + 13 + 10, font.getCharsWidth(chars, 2, 3));
        // Offset 3 with length 5 would reach past the fifth character, so only C and x are
        // measured: 13 + 10.
        assertEquals("range clipped at the end", 13 + 10, font.getCharsWidth(chars, 3, 5));
        assertEquals(10 + 11 + 8 + 13 + 10, font.getCharsWidth(chars));
    }

    @Test
    public void wordSpacingAndTheCallersClip() {
        try {
            // With word spacing 20, the first A ends at 11 and the second starts at 31; 31 + 11 =
            // 42 passes 40, so it wraps to the next line, whose top is 11.
            font.setWordSpacing(20);
            assertEquals("the second A wraps past 40", 11, font.getWrappedHeight("A A", 0, 0, 40, 0));
        } finally {
            // Restored to 10 in the finally so the other tests see the font's usual spacing.
            font.setWordSpacing(10);
        }
        Image image = Image.createImage(20, 11);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 11);
        // The clip is 5 pixels wide: pixel 2 of the drawn white glyph appears, while pixel 7 stays
        // black.
        g.setClip(0, 0, 5, 11);
        font.drawString(g, "A", 0, 0); // the atlas is white
        int[] row = new int[20];
        image.getRGB(row, 0, 20, 0, 5, 20, 1);
        assertEquals(0xFFFFFF, row[2] & 0xFFFFFF);
        assertEquals("outside the clip", 0, row[7] & 0xFFFFFF);
    }
}
