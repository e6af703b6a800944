import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Options: the music level, vibration, the greyed language line, saved on leaving the page.
public class OptionsTest
{
    @Test
    public void optionsChangeAndAreSavedOnLeaving() throws Exception
    {
        Game.toTitle();
        Game.openTitleItem(1);
        assertEquals(2, RaceCanvas.musicLevel);

        // Right raises the level and wraps from 4 to 0; the music follows it.
        Game.press(Game.RIGHT, "level 3", () -> RaceCanvas.musicLevel == 3 && !RaceCanvas.rightHeld);
        assertNotNull(RaceCanvas.musicPlayer);
        Game.press(Game.RIGHT, "level 4", () -> RaceCanvas.musicLevel == 4);
        Game.press(Game.RIGHT, "level 0", () -> RaceCanvas.musicLevel == 0 && !RaceCanvas.rightHeld);
        assertNull(RaceCanvas.musicPlayer);
        Game.press(Game.LEFT, "level 4", () -> RaceCanvas.musicLevel == 4 && !RaceCanvas.leftHeld);
        assertNotNull(RaceCanvas.musicPlayer);

        Game.press(Game.DOWN, "vibration line", () -> RaceCanvas.menuCursor == 1);
        Game.press(Game.FIRE, "vibration off", () -> !RaceCanvas.vibrationOn);

        // One language: the line is grey and fire does not open the list.
        Game.press(Game.DOWN, "language line", () -> RaceCanvas.menuCursor == 2);
        Game.press(Game.FIRE, "a frame", () -> !RaceCanvas.fireHeld);
        assertEquals(2, RaceCanvas.menuPage);

        // Nothing is stored before leaving the page.
        RecordStore rs = RecordStore.openRecordStore("XI records", true);
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();

        Game.press(Game.BACK, "title", () -> RaceCanvas.menuPage == 0 && !RaceCanvas.softKeyRightHeld);
        assertEquals(1, RaceCanvas.menuCursor);
        rs = RecordStore.openRecordStore("XI records", false);
        final byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(4, record[GameStorage.optMusicLevel]);
        assertEquals(0, record[GameStorage.optVibration]);
        assertFalse(RaceCanvas.vibrationOn);
    }
}
