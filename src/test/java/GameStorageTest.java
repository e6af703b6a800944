/*
 * Checks GameStorage on its own: the class boots the game once with its loop stopped, and before
 * each test zeroes the shared data array and reapplies the defaults, so no test sees another
 * test's writes. The tests cover the default options and tables of both slots, where a result
 * lands in a record table, orb counts per slot, and the byte offsets each slot's values occupy in
 * the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// GameStorage: defaults, the record tables, orbs and the record layout.
public class GameStorageTest
{
    @BeforeClass
    public static void boot() throws InterruptedException
    {
        // Stopping the loop keeps the running game from writing GameStorage while a test sets and
        // reads it.
        Game.bootStopped();
    }

    @Before
    public void defaults()
    {
        // Zeroing before resetOptions(false, false) means the expected values below come from the
        // defaults alone.
        java.util.Arrays.fill(GameStorage.data, (byte)0);
        GameStorage.resetOptions(false, false);
    }

    @Test
    public void defaultsOpenTheFirstTrackAndCarAndFillTheTables()
    {
        assertEquals(0, GameStorage.getByte(GameStorage.optLanguage));
        assertEquals(1, GameStorage.getByte(GameStorage.optVibration));
        assertEquals(2, GameStorage.getByte(GameStorage.optMusicLevel));

        for (int slot = 0; slot < 2; ++slot)
        {
            GameStorage.setSlot(slot);

            for (int i = 0; i < 8; ++i)
            {
                assertEquals(i == 0 ? 1 : 0, GameStorage.getTrackUnlocked(i));

                for (int j = 0; j < 3; ++j)
                {
                    // Slot 0's tables are expected to hold bestScores and slot 1's bestTimes, so
                    // the current slot decides which table getRecord reads.
                    assertEquals(slot == 0 ? GameStorage.bestScores[i][j] : GameStorage.bestTimes[i][j], GameStorage.getRecord(i, j));
                }
            }

            for (int j = 0; j < 3; ++j)
            {
                assertEquals(j == 0 ? 1 : 0, GameStorage.getCarOwned(j));
            }
        }

        // full opens everything; retain keeps the options.
        GameStorage.setByte(4, GameStorage.optMusicLevel);
        GameStorage.resetOptions(true, true);
        assertEquals(4, GameStorage.getByte(GameStorage.optMusicLevel));
        assertEquals(1, GameStorage.getTrackUnlocked(7));
        assertEquals(1, GameStorage.getCarOwned(2));
    }

    @Test
    public void insertRecordKeepsScoresDescendingAndTimesAscending()
    {
        GameStorage.setSlot(0);
        GameStorage.setSelectedTrack(2);
        // 750 falls between 780 and 730, so it takes row 1, and the returned value is that row.
        assertEquals(1, GameStorage.insertRecord(750, false));
        assertEquals(780, GameStorage.getRecord(2, 0));
        assertEquals(750, GameStorage.getRecord(2, 1));
        assertEquals(730, GameStorage.getRecord(2, 2));
        // 100 is below every row, so the result 3 is one past the last row and the table stays as
        // it was.
        assertEquals(3, GameStorage.insertRecord(100, false));
        assertEquals(730, GameStorage.getRecord(2, 2));

        // Each mode keeps its own selected track.
        GameStorage.setSlot(1);
        GameStorage.setSelectedTrack(2);
        // Lower times rank higher: 150000 is the fastest, so it takes row 0, with 158720 and
        // 161792 after it.
        assertEquals(0, GameStorage.insertRecord(150000, true));
        assertEquals(150000, GameStorage.getRecord(2, 0));
        assertEquals(158720, GameStorage.getRecord(2, 1));
        assertEquals(161792, GameStorage.getRecord(2, 2));
        assertEquals(3, GameStorage.insertRecord(999999, true));

        // 0 marks a free row, which any result takes.
        GameStorage.setInt(0, GameStorage.recordOffset + 96 + (2 * 3 + 1 << 2));
        // The zeroed int sits at recordOffset + 96 + 28: 96 bytes is slot 0's table of 8 tracks by
        // 3 four-byte rows, and (2 * 3 + 1) << 2 is 28, track 2's row 1, since << binds looser
        // than +.
        assertEquals(1, GameStorage.insertRecord(999999, true));
        assertEquals(999999, GameStorage.getRecord(2, 1));
    }

    @Test
    public void countOrbsCountsTheSlotsTracks()
    {
        GameStorage.setSlot(0);
        GameStorage.setOrb(0, 3);
        GameStorage.setOrb(5, 3);
        GameStorage.setOrb(6, 2);
        GameStorage.setSlot(1);
        GameStorage.setOrb(1, 3);
        // Slot 1 has only track 1 at 3; slot 0 has tracks 0 and 5 at 3, track 6 at 2 and its other
        // five tracks at 0.
        assertEquals(1, GameStorage.countOrbs(3));
        GameStorage.setSlot(0);
        assertEquals(2, GameStorage.countOrbs(3));
        assertEquals(1, GameStorage.countOrbs(2));
        assertEquals(5, GameStorage.countOrbs(0));
    }

    @Test
    public void slotsKeepTheirOwnAreasInTheRecord()
    {
        assertEquals(246, GameStorage.data.length);
        GameStorage.setSlot(1);
        GameStorage.setTrackUnlocked(7, 1);
        GameStorage.setCarOwned(2, 1);
        GameStorage.setOrb(7, 3);
        GameStorage.setSelectedTrack(6);
        GameStorage.setSelectedCar(2);
        GameStorage.setScore(0x12345678);
        GameStorage.setInt(4242, 178);

        // Slot 1's values land at fixed bytes: track flags from 4 + 8, car flags from 20 + 3, orbs
        // from 26 + 8, selected track at 43, selected car at 45, and the score at 50 to 53, high
        // byte first.
        assertEquals(1, GameStorage.data[4 + 8 + 7]);
        assertEquals(1, GameStorage.data[20 + 3 + 2]);
        assertEquals(3, GameStorage.data[26 + 8 + 7]);
        assertEquals(6, GameStorage.data[43]);
        assertEquals(2, GameStorage.data[45]);
        assertEquals(0x12, GameStorage.data[50]);
        assertEquals(0x78, GameStorage.data[53]);
        assertEquals(0x12345678, GameStorage.getScore());
        // Byte 178 is recordOffset + 96 + 28, the same row 1 of track 2 in slot 1's table that the
        // insertRecord test zeroes.
        assertEquals(4242, GameStorage.getRecord(2, 1));

        GameStorage.setSlot(0);
        assertEquals(0, GameStorage.getTrackUnlocked(7));
        assertEquals(0, GameStorage.getCarOwned(2));
        assertEquals(0, GameStorage.getSelectedTrack());
        assertEquals(0, GameStorage.getScore());
    }
}
