/*
 * Calls RaceCanvas' static helpers with the game loop stopped, clearing held keys before each test
 * so that navigateMenu reads only the flags a test sets.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// RaceCanvas' helpers: the race time text and menu navigation.
public class RaceCanvasTest
{
    @BeforeClass
    public static void boot() throws InterruptedException
    {
        Game.bootStopped();
    }

    @Before
    public void noKeys()
    {
        RaceCanvas.clearKeys();
    }

    @Test
    public void formatTimePrintsMinutesSecondsAndMilliseconds()
    {
        assertEquals("--------", RaceCanvas.formatTime(0));
        // Times are in 1/1024 s: 70000 / 1024 is 68.359 s, one minute and 8.359 s; 12 * 61440 is
        // 12 minutes, as 61440 is 60 * 1024.
        assertEquals("01'08\"359", RaceCanvas.formatTime(70000));
        assertEquals("00'00\"000", RaceCanvas.formatTime(1));
        assertEquals("12'00\"000", RaceCanvas.formatTime(12 * 61440));
    }

    @Test
    public void navigateMenuStopsOrWraps()
    {
        RaceCanvas.upHeld = true;
        // With up held on item 0 of 3, the cursor stays put unless wrapping is on, which takes it
        // to item 2.
        assertEquals(0, RaceCanvas.navigateMenu(false, (byte)0, 3, false, false));
        assertEquals(2, RaceCanvas.navigateMenu(false, (byte)0, 3, true, false));
        // Swapped keys: up goes to the next item.
        assertEquals(1, RaceCanvas.navigateMenu(false, (byte)0, 3, false, true));
        // Horizontal lists read left and right only.
        assertEquals(1, RaceCanvas.navigateMenu(true, (byte)1, 3, false, false));
        RaceCanvas.clearKeys();

        RaceCanvas.key6Held = true;
        // key6Held moves to the next item here: from the last item it stops, or with wrapping goes
        // back to item 0.
        assertEquals(2, RaceCanvas.navigateMenu(false, (byte)2, 3, false, false));
        assertEquals(0, RaceCanvas.navigateMenu(false, (byte)2, 3, true, false));
        RaceCanvas.clearKeys();

        RaceCanvas.leftHeld = true;
        RaceCanvas.rightHeld = true;
        // Previous wins over next.
        assertEquals(0, RaceCanvas.navigateMenu(true, (byte)1, 3, false, false));
    }
}
