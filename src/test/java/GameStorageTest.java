import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// GameStorage: defaults, the lap tables, ranks and the record layout.
public class GameStorageTest
{
    @BeforeClass
    public static void boot() throws InterruptedException
    {
        Game.bootStopped();
    }

    @Before
    public void defaults()
    {
        java.util.Arrays.fill(GameStorage.data, (byte)0);
        GameStorage.resetOptions(false, false);
    }

    @Test
    public void defaultsOpenTheFirstTrackAndCarAndFillTheTables()
    {
        assertEquals(0, GameStorage.getByte(GameStorage.optMusic));
        assertEquals(1, GameStorage.getByte(GameStorage.optSound));
        assertEquals(2, GameStorage.getByte(GameStorage.optVibra));

        for (int slot = 0; slot < 2; ++slot)
        {
            GameStorage.setSlot(slot);

            for (int i = 0; i < 8; ++i)
            {
                assertEquals(i == 0 ? 1 : 0, GameStorage.getFlag(i));

                for (int j = 0; j < 3; ++j)
                {
                    assertEquals(slot == 0 ? GameStorage.trackSpeeds[i][j] : GameStorage.bestTimes[i][j], GameStorage.getLapTime(i, j));
                }
            }

            for (int j = 0; j < 3; ++j)
            {
                assertEquals(j == 0 ? 1 : 0, GameStorage.getRank(j));
            }
        }

        // full opens everything; retain keeps the options.
        GameStorage.setByte(4, GameStorage.optVibra);
        GameStorage.resetOptions(true, true);
        assertEquals(4, GameStorage.getByte(GameStorage.optVibra));
        assertEquals(1, GameStorage.getFlag(7));
        assertEquals(1, GameStorage.getRank(2));
    }

    @Test
    public void insertLapTimeKeepsScoresDescendingAndTimesAscending()
    {
        GameStorage.setSlot(0);
        GameStorage.setCounter(2);
        assertEquals(1, GameStorage.insertLapTime(750, false));
        assertEquals(780, GameStorage.getLapTime(2, 0));
        assertEquals(750, GameStorage.getLapTime(2, 1));
        assertEquals(730, GameStorage.getLapTime(2, 2));
        assertEquals(3, GameStorage.insertLapTime(100, false));
        assertEquals(730, GameStorage.getLapTime(2, 2));

        // Each mode keeps its own track counter.
        GameStorage.setSlot(1);
        GameStorage.setCounter(2);
        assertEquals(0, GameStorage.insertLapTime(150000, true));
        assertEquals(150000, GameStorage.getLapTime(2, 0));
        assertEquals(158720, GameStorage.getLapTime(2, 1));
        assertEquals(161792, GameStorage.getLapTime(2, 2));
        assertEquals(3, GameStorage.insertLapTime(999999, true));

        // 0 marks a free row, which any result takes.
        GameStorage.setInt(0, GameStorage.lapTimeOffset + 96 + (2 * 3 + 1 << 2));
        assertEquals(1, GameStorage.insertLapTime(999999, true));
        assertEquals(999999, GameStorage.getLapTime(2, 1));
    }

    @Test
    public void countRankCountsTheSlotsTracks()
    {
        GameStorage.setSlot(0);
        GameStorage.setTime(0, 3);
        GameStorage.setTime(5, 3);
        GameStorage.setTime(6, 2);
        GameStorage.setSlot(1);
        GameStorage.setTime(1, 3);
        assertEquals(1, GameStorage.countRank(3));
        GameStorage.setSlot(0);
        assertEquals(2, GameStorage.countRank(3));
        assertEquals(1, GameStorage.countRank(2));
        assertEquals(5, GameStorage.countRank(0));
    }

    @Test
    public void slotsKeepTheirOwnAreasInTheRecord()
    {
        assertEquals(246, GameStorage.data.length);
        GameStorage.setSlot(1);
        GameStorage.setFlag(7, 1);
        GameStorage.setRank(2, 1);
        GameStorage.setTime(7, 3);
        GameStorage.setCounter(6);
        GameStorage.setPlace(2);
        GameStorage.setScore(0x12345678);
        GameStorage.setInt(4242, 178);

        assertEquals(1, GameStorage.data[4 + 8 + 7]);
        assertEquals(1, GameStorage.data[20 + 3 + 2]);
        assertEquals(3, GameStorage.data[26 + 8 + 7]);
        assertEquals(6, GameStorage.data[43]);
        assertEquals(2, GameStorage.data[45]);
        assertEquals(0x12, GameStorage.data[50]);
        assertEquals(0x78, GameStorage.data[53]);
        assertEquals(0x12345678, GameStorage.getScore());
        assertEquals(4242, GameStorage.getLapTime(2, 1));

        GameStorage.setSlot(0);
        assertEquals(0, GameStorage.getFlag(7));
        assertEquals(0, GameStorage.getRank(2));
        assertEquals(0, GameStorage.getCounter());
        assertEquals(0, GameStorage.getScore());
    }
}
