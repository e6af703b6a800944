/*
 * Sets music level 3 through the title menu, copies the saved bytes, zeroes GameStorage.data and
 * reloads it, expecting identical bytes and the music level read back from its option offset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The records persist: what the game saves is there after a new load.
public class RecordsTest
{
    @Test
    public void savedRecordsLoadAgain()
    {
        Game.toTitle();
        Game.openTitleItem(1);
        Game.press(Game.RIGHT, "level 3", () -> RaceCanvas.musicLevel == 3);
        Game.press(Game.BACK, "title", () -> RaceCanvas.menuPage == 0 && !RaceCanvas.softKeyRightHeld);

        final byte[] saved = GameStorage.data.clone();
        java.util.Arrays.fill(GameStorage.data, (byte)0);
        GameStorage.loadRecords();
        assertArrayEquals(saved, GameStorage.data);
        assertEquals(3, GameStorage.getByte(GameStorage.optMusicLevel));
    }
}
