package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class CustomFontTest {

    private static CustomFont font;

    /** Glyphs "ABC", 10 px wide, advances given by glyph position (A +1, B -2, C +3) as onInit does. */
    @BeforeClass
    public static void configure() throws Exception {
        Emulator.start();
        int[] advances = new int[256];
        advances[0] = 1;
        advances[1] = -2;
        advances[2] = 3;
        font = new CustomFont();
        font.configure("", "", "small", "black", "ABC", Image.createImage(30, 11), 10, 11, false, advances);
    }

    @Test
    public void stringWidthAddsEachGlyphAdvance() {
        assertEquals(11 + 8 + 13 + 10, font.getStringWidth("ABCx"));
    }

    @Test
    public void charsWidthMeasuresLengthFromOffset() {
        char[] chars = "xABCx".toCharArray();
        assertEquals(11 + 8, font.getCharsWidth(chars, 1, 2));
        assertEquals(8 + 13 + 10, font.getCharsWidth(chars, 2, 3));
        assertEquals("range clipped at the end", 13 + 10, font.getCharsWidth(chars, 3, 5));
        assertEquals(10 + 11 + 8 + 13 + 10, font.getCharsWidth(chars));
    }
}
