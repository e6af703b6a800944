/*
 * Drives the running game from the title into the help menu, opens each of its three pages in
 * turn, checks that its text is loaded and scrolls and that the scroll speed toggles, then goes
 * back, and at the end opens the credits from the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The help menu's three pages and the credits load their texts and scroll.
public class HelpTest
{
    @Test
    public void helpPagesAndCreditsScroll()
    {
        Game.toTitle();
        Game.openTitleItem(2);

        final String[][] texts = new String[3][];

        for (int i = 0; i < 3; ++i)
        {
            final int page = 6 + i;

            Game.moveCursor(i, Game.UP, Game.DOWN);

            Game.press(Game.FIRE, "help page " + page, () -> RaceCanvas.menuPage == page);
            final int start = RaceCanvas.textScrollY;
            // textScrollY falls as the text rises; a drop of more than 8 << 8 shows that scrolling
            // has begun.
            Game.await("scrolling", () -> RaceCanvas.textScrollY < start - (8 << 8));
            texts[i] = page == 6 ? RaceCanvas.helpGeneralText : page == 7 ? RaceCanvas.helpArcText : RaceCanvas.helpTatText;
            assertTrue(texts[i].length > 3);

            // Up toggles the scroll speed between 14 and 28 pixels a second.
            Game.press(Game.UP, "faster", () -> RaceCanvas.scrollSpeed == 28);
            Game.press(Game.UP, "slower", () -> RaceCanvas.scrollSpeed == 14);

            Game.press(Game.BACK, "help menu", () -> RaceCanvas.menuPage == 3);
            // Back returns to the help menu with the cursor still on the page just left.
            assertEquals(i, RaceCanvas.menuCursor);
        }

        assertTrue(texts[0][6].startsWith("Left/right"));
        Game.press(Game.BACK, "title", () -> RaceCanvas.menuPage == 0);
        assertEquals(2, RaceCanvas.menuCursor);

        Game.openTitleItem(3);
        final int start = RaceCanvas.textScrollY;
        Game.await("credits scrolling", () -> RaceCanvas.textScrollY < start - (8 << 8));
        assertEquals("Xtreme Ignition$1", RaceCanvas.creditsText[2]);
    }
}
