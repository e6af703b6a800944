import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The title menu: the cursor moves, and Quit asks, then ends the game.
public class TitleMenuTest
{
    @Test
    public void cursorMovesAndQuitEndsTheGame() throws Exception
    {
        Game.toTitle();
        Game.press(Game.DOWN, "cursor 1", () -> RaceCanvas.menuCursor == 1);
        Game.press(Game.UP, "cursor 0", () -> RaceCanvas.menuCursor == 0);
        // The cursor stops at the ends.
        Game.press(Game.UP, "a frame", () -> !RaceCanvas.upHeld);
        assertEquals(0, RaceCanvas.menuCursor);

        Game.openTitleItem(4);
        // The question: back returns to the title on Quit.
        Game.press(Game.BACK, "title", () -> RaceCanvas.menuPage == 0);
        assertEquals(4, RaceCanvas.menuCursor);
        Game.press(Game.FIRE, "the question", () -> RaceCanvas.menuPage == 5);

        final java.lang.reflect.Field destroyed = XtremeIgnition.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Game.press(Game.FIRE, "the end", () -> RaceCanvas.gameThread == null);
        Game.await("the MIDlet destroyed", () -> {
            try
            {
                return destroyed.getBoolean(null);
            }
            catch (IllegalAccessException ex)
            {
                return false;
            }
        });
        assertNull(RaceCanvas.musicPlayer);
        assertTrue(RaceCanvas.gameThread == null);
    }
}
