import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

//  Class: GameStorage.
//  Purpose: implements various common parts of the game.
public final class GameStorage
{
    // Read-only string table which contains names of application resources.
    public static final String[] resourceNames;
    // Class properties.
    public static Random random;
    public static final short[] cosineTable;
    public static final int sineRange;
    public static final int sineWrap;
    // Class properties describing offsets in 'data' array.
    public static short optLanguage;
    public static short optVibration;
    public static short optMusicLevel;
    public static short slotIndex;
    public static short unlockOffset;
    public static short ownedOffset;
    public static short orbOffset;
    public static short trackOffset;
    public static short carOffset;
    public static short scoreOffset;
    public static short recordOffset;
    public static short totalSize;
    // Byte array which reflects structure of RMS.
    public static byte[] data;
    // Array of ordinary sprites.
    public static Sprite[] loadedSprites;
    // Flags of sprites requested for loading.
    public static boolean[] wanted;
    // Standard font.
    public static Font font;
    // Time attack scores per track, one for each place.
    public static short[][] timeScores;
    // Car prices.
    public static final short[] carPrices;
    // Default arcade records of all tracks, also the scores each place needs.
    public static final short[][] bestScores;
    // Default time attack records of all tracks.
    public static int[][] bestTimes;
    // Language names.
    public static final String[] languages;
    // Menu items.
    public static final String[][] mainMenuItems;
    public static final String[][] optionNames;
    public static final String[][] onOffNames;
    public static final String[][] volumeLabels;
    public static final String[][] modeNames;
    public static final String[][] helpMenuItems;
    public static final String[][] planetNames;
    public static final String[][] trackNames;
    public static final String[][] orbNames;
    // HUD items.
    public static final String[] nextLapText;
    public static final String[] boostText;
    public static final String[] missileText;
    public static final String[] goldansText;
    public static final String[] goldansName;
    // Game results.
    public static final String[][] placeNames;
    public static final String[] congratsText;
    public static final String[] failText;
    public static final String[][] winTexts;
    // Paused state and quit question.
    public static final String[] quitQuestionLine1;
    public static final String[] quitQuestionLine2;
    public static final String[] yesLabel;
    public static final String[] noLabel;
    // Loading.
    public static final String[] loadingText;

    static
    {
        // Order matters: a name's position is its block's position in o.bin and its index in
        // loadedSprites and wanted.
        resourceNames = new String[] { "race1", "race2", "race3", "race4", "Logo", "Intro_do", "Intro_up", "MShips", "Band_do", "Band_up", "Intro", "Back04", "Back01", "Back02", "Back03", "MPlanetTexts2", "Ship01_Ignit", "Ship02_Ignit", "Ship03_Ignit", "MOrbs", "MShipTexts", "Items", "Ship01", "Ship03", "Ship02", "MPlanetTexts1", "Xplode", "MQuestion", "Billboard02", "Storm", "RoadT08", "Fire02", "RoadT01", "RoadT02", "RoadT03", "RoadT04", "RoadT05", "RoadT06", "RoadT07", "Fire01", "Orbs", "MShipSpeed", "Font01", "Billboard04", "Billboard01", "Shadow", "Warn", "Billboard08", "Billboard07", "Billboard06", "Billboard03", "SideT03", "SideT05", "SideT07", "MShadowing", "Huds", "SideT01", "Billboard05", "MArrows", "MShipLevel"};
        GameStorage.random = new Random(System.currentTimeMillis());
        cosineTable = new short[] { 32767, 32762, 32747, 32722, 32687, 32642, 32587, 32522, 32448, 32363, 32269, 32164, 32050, 31927, 31793, 31650, 31497, 31335, 31163, 30981, 30790, 30590, 30381, 30162, 29934, 29696, 29450, 29195, 28931, 28658, 28377, 28086, 27787, 27480, 27165, 26841, 26509, 26168, 25820, 25464, 25100, 24729, 24350, 23964, 23570, 23169, 22761, 22347, 21925, 21497, 21062, 20620, 20173, 19719, 19259, 18794, 18323, 17846, 17363, 16876, 16383, 15885, 15383, 14875, 14364, 13847, 13327, 12803, 12274, 11742, 11206, 10667, 10125, 9580, 9031, 8480, 7927, 7370, 6812, 6252, 5689, 5125, 4560, 3993, 3425, 2855, 2285, 1714, 1143, 571, 0 };
        // 91 entries give sineRange 180 and sineWrap 360.
        sineRange = GameStorage.cosineTable.length - 1 << 1;
        sineWrap = GameStorage.sineRange << 1;
        GameStorage.optLanguage = 0;
        GameStorage.optVibration = (short)(GameStorage.optLanguage + 1);
        GameStorage.optMusicLevel = (short)(GameStorage.optVibration + 1);
        GameStorage.slotIndex = (short)(GameStorage.optMusicLevel + 1);
        GameStorage.unlockOffset = (short)(GameStorage.slotIndex + 1);
        GameStorage.ownedOffset = (short)(GameStorage.unlockOffset + 16);
        GameStorage.orbOffset = (short)(GameStorage.ownedOffset + 6);
        GameStorage.trackOffset = (short)(GameStorage.orbOffset + 16);
        GameStorage.carOffset = (short)(GameStorage.trackOffset + 2);
        GameStorage.scoreOffset = (short)(GameStorage.carOffset + 2);
        GameStorage.recordOffset = (short)(GameStorage.scoreOffset + 8);
        // Layout of data, one byte per entry unless noted: 0 to 2 options, 3 slot, 4 unlocked
        // tracks (2 slots of 8), 20 owned cars (2 of 3), 26 orbs (2 of 8), 42 selected tracks (2),
        // 44 selected cars (2), 46 goldans (2 ints), 54 records (192 bytes), 246 bytes in all.
        // Every per-slot area has room for slots 0 and 1 only.
        GameStorage.totalSize = (short)(GameStorage.recordOffset + 192);

        // data stays null until loadRecords allocates it, and every accessor below depends on it.
        data = null;

        GameStorage.loadedSprites = new Sprite[GameStorage.resourceNames.length];
        GameStorage.wanted = new boolean[GameStorage.resourceNames.length];
        GameStorage.font = Font.getFont(0, 0, 8);
        GameStorage.timeScores = new short[][]
        { new short[] { 350, 200, 150 }, new short[] { 500, 300, 200 }, new short[] { 650, 400, 250 }, new short[] { 800, 500, 300 }, new short[] { 1000, 600, 400 }, new short[] { 1200, 700, 500 }, new short[] { 1500, 1000, 700 }, new short[] { 2000, 1500, 1000 } };
        carPrices = new short[] { 0, 1600, 3200 };
        bestScores = new short[][]
        { new short[] { 700, 650, 600 }, new short[] { 740, 690, 640 }, new short[] { 780, 730, 680 }, new short[] { 820, 770, 720 }, new short[] { 860, 820, 780 }, new short[] { 900, 860, 820 }, new short[] { 950, 910, 870 }, new short[] { 1000, 960, 920 } };
        GameStorage.bestTimes = new int[][] { new int[] { 162816, 165888, 168960 }, new int[] { 161792, 164864, 167936 }, new int[] { 158720, 161792, 164864 }, new int[] { 138240, 141312, 144384 }, new int[] { 144384, 147456, 150528 }, new int[] { 143360, 146432, 149504 }, new int[] { 117760, 120832, 123904 }, new int[] { 115712, 118784, 121856 } };
        languages = new String[] { "English" };
        mainMenuItems = new String[][] { new String[] { "Play", "Options", "Help", "Credits", "Quit" } };
        optionNames = new String[][] { new String[] { "Sound", "Vibra", "Language" } };
        onOffNames = new String[][] { new String[] { "on", "off" } };
        volumeLabels = new String[][] { new String[] { "Off", "25%", "50%", "75%", "100%" } };
        modeNames = new String[][] { new String[] { "Arcade", "Time attack" } };
        helpMenuItems = new String[][] { new String[] { "General", "Arcade", "Time attack" } };
        planetNames = new String[][] { new String[] { "Astrion", "daughter of the three moons", "Istene", "the white widow", "Fusio", "the devil throat", "Si'kh", "the dead sentinel" } };
        trackNames = new String[][] { new String[] { "The forest side", "The water side", "The ride", "The dare way", "The throat", "The devil beat", "The holy path", "Strange ways" } };
        orbNames = new String[][] { new String[] { "Ruby Orb.", "Sapphire Orb.", "Diamond Orb." } };
        nextLapText = new String[] { "NEXT LAP" };
        boostText = new String[] { "BOOST" };
        missileText = new String[] { "MISSILE" };
        goldansText = new String[] { "GOLDANS" };
        goldansName = new String[] { "Goldans" };
        placeNames = new String[][] { new String[] { "3rd place", "2nd place", "1st place" } };
        congratsText = new String[] { "Congratulations!" };
        failText = new String[] { "You failed!" };
        winTexts = new String[][] { new String[] { "You win", " the" } };
        quitQuestionLine1 = new String[] { "Do you want" };
        quitQuestionLine2 = new String[] { "to quit?" };
        yesLabel = new String[] { "Yes" };
        noLabel = new String[] { "No" };
        loadingText = new String[] { "Loading..." };
    }

    // Returns cosine of given angle (lookup).
    public static final short cos(int angle)
    {
        // Angles are folded into 0 to sineWrap (360). Above sineRange (180) they mirror, and past
        // 90 the result is the negated entry from the other end. Example: 400 gives 40, and 200
        // gives 160, which returns -cosineTable[20].
        while (angle >= GameStorage.sineWrap)
        {
            angle -= GameStorage.sineWrap;
        }

        while (angle < 0)
        {
            angle += GameStorage.sineWrap;
        }

        if (angle > GameStorage.sineRange)
        {
            angle = GameStorage.sineWrap - angle;
        }

        if (angle <= GameStorage.sineRange >> 1)
        {
            return GameStorage.cosineTable[angle];
        }
        else
        {
            return (short)(-GameStorage.cosineTable[GameStorage.sineRange - angle]);
        }
    }

    // Returns sine of given angle (lookup).
    public static final short sin(int angle)
    {
        // Shifts by sineRange/2 (90), so sin(a) = cos(90 - a).
        return GameStorage.cos((GameStorage.sineRange >> 1) - angle);
    }

    // Returns next random value.
    public static final int nextRandom()
    {
        // Keeps the low 24 bits, so results run from 0 to 16777215, are never negative, and are
        // usable as a % index.
        return GameStorage.random.nextInt() & 16777215;
    }

    // Resets options.
    public static final void resetOptions(boolean full, boolean retain)
    {
        // With retain set, the three option bytes keep their values. Unlocked tracks, owned cars
        // and records are always rewritten, and the slot, orbs, selections and goldans are never
        // touched.
        if (!retain)
        {
            // Default option values.
            GameStorage.setByte(0, GameStorage.optLanguage);
            GameStorage.setByte(1, GameStorage.optVibration);
            GameStorage.setByte(2, GameStorage.optMusicLevel);
        }

        for (int i = 0; i < 2; ++i)
        {
            // If 'full' is set then all entries are available, otherwise only the first one.
            for (int j = 0; j < 8; ++j)
            {
                // Unlocks for both slots: entry 0 always, entries 1 to 7 only when full is set.
                GameStorage.data[GameStorage.unlockOffset + (i << 3) + j] = (byte)((j < 1 || full) ? 1 : 0);
            }

            // Owned cars.
            for (int j = 0; j < 3; ++j)
            {
                // The first one is always available. All others are made available with 'full' flag.
                GameStorage.data[GameStorage.ownedOffset + i * 3 + j] = (byte)((j == 0 || full) ? 1 : 0);
            }
        }

        // Default records.
        for (int i = 0; i < 8; ++i)
        {
            for (int j = 0; j < 3; ++j)
            {
                // The first 96 bytes of the record area get bestScores and the next 96 get
                // bestTimes. getRecord reads slot 0 from the first half and slot 1 from the
                // second, so both tables must stay 8 by 3.
                GameStorage.setInt(GameStorage.bestScores[i][j], GameStorage.recordOffset + 0 + (i * 3 + j << 2));

                GameStorage.setInt(GameStorage.bestTimes[i][j], GameStorage.recordOffset + 96 + (i * 3 + j << 2));
            }
        }
    }

    // Loads records from the record store, resetting them if the store is empty.
    public static final void loadRecords()
    {
        try
        {
            if (GameStorage.data == null)
            {
                // Allocated only once, all zeros. Later calls keep its contents.
                GameStorage.data = new byte[GameStorage.totalSize];
            }

            final RecordStore rs = RecordStore.openRecordStore("XI records", true);

            // If record store is empty then reset all the records.
            if (rs.getNumRecords() == 0)
            {
                // Defaults are set in memory only. The store stays empty until saveRecords runs.
                GameStorage.resetOptions(false, false);
            }
            else
            {
                final byte[] data = rs.getRecord(1);

                // A record whose length differs from totalSize is ignored, leaving data as it was
                // (all zeros on the first load).
                if (data != null && data.length == GameStorage.data.length)
                {
                    for (int i = 0; i < GameStorage.data.length; i++)
                    {
                        GameStorage.data[i] = data[i];
                    }
                }
            }

            rs.closeRecordStore();
        }
        catch (RecordStoreException ex)
        {
        }
    }

    // Saves records to the record store.
    public static final void saveRecords()
    {
        try
        {
            // Deleting first leaves the reopened store empty, so the data is added as record 1,
            // the id loadRecords reads.
            RecordStore.deleteRecordStore("XI records");

            final RecordStore rs = RecordStore.openRecordStore("XI records", true);

            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(GameStorage.data, 0, GameStorage.data.length);
            }
            else
            {
                rs.setRecord(1, GameStorage.data, 0, GameStorage.data.length);
            }

            rs.closeRecordStore();
        }
        catch (RecordStoreFullException ex)
        {
        }
        catch (RecordStoreException ex2)
        {
        }
    }

    // Sets 'value' byte at 'index' offset.
    public static final void setByte(int value, int index)
    {
        // The value comes before the index here.
        GameStorage.data[index] = (byte)value;
    }

    // Retrieves byte at 'index' offset.
    public static final byte getByte(int index)
    {
        return GameStorage.data[index];
    }

    // Sets 'value' integer at 'index' offset.
    public static final void setInt(int value, int index)
    {
        // Big-endian: 162816 (0x00027C00) is stored as 00 02 7C 00.
        GameStorage.data[index + 0] = (byte)((value & 0xFF000000) >> 24);
        GameStorage.data[index + 1] = (byte)((value & 0xFF0000) >> 16);
        GameStorage.data[index + 2] = (byte)((value & 0xFF00) >> 8);
        GameStorage.data[index + 3] = (byte)(value & 0xFF);
    }

    // Retrieves integer at 'index' offset.
    public static final int getInt(int index)
    {
        // Masking with 0xFF keeps signed bytes from sign-extending into the higher bits.
        return ((GameStorage.data[index + 3] & 0xFF
                | (GameStorage.data[index + 2] & 0xFF) << 8) | (GameStorage.data[index + 1] & 0xFF) << 16) | (GameStorage.data[index] & 0xFF) << 24;
    }

    // Retrieves current position of game slot.
    public static final byte currentSlot()
    {
        return GameStorage.getByte(GameStorage.slotIndex);
    }

    // Sets current position of game slot.
    public static final void setSlot(int value)
    {
        GameStorage.setByte(value, GameStorage.slotIndex);
    }

    // Retrieves whether track 'index' is unlocked (0 locked).
    public static final byte getTrackUnlocked(int index)
    {
        // The slot must be 0 or 1. Each slot owns 8 unlock bytes.
        return GameStorage.getByte(GameStorage.unlockOffset + (GameStorage.currentSlot() << 3) + index);
    }

    // Sets whether track 'index' is unlocked to 'value'.
    public static final void setTrackUnlocked(int index, int value)
    {
        GameStorage.setByte(value, GameStorage.unlockOffset + (GameStorage.currentSlot() << 3) + index);
    }

    // Retrieves whether car 'index' is owned (0 not owned).
    public static final byte getCarOwned(int index)
    {
        // Three bytes per slot.
        return GameStorage.getByte(GameStorage.ownedOffset + GameStorage.currentSlot() * 3 + index);
    }

    // Sets whether car 'index' is owned to 'value'.
    public static final void setCarOwned(int index, int value)
    {
        GameStorage.setByte(value, GameStorage.ownedOffset + GameStorage.currentSlot() * 3 + index);
    }

    // Retrieves the orb won on track 'index': the best rank, 1 to 3, or 0 for none.
    public static final byte getOrb(int index)
    {
        return GameStorage.getByte(GameStorage.orbOffset + (GameStorage.currentSlot() << 3) + index);
    }

    // Sets the orb won on track 'index' to 'value'.
    public static final void setOrb(int index, int value)
    {
        GameStorage.setByte(value, GameStorage.orbOffset + (GameStorage.currentSlot() << 3) + index);
    }

    // Retrieves the number of tracks whose orb is 'value'.
    public static final int countOrbs(int value)
    {
        int c = 0;

        // Counts over the slot's 8 orb bytes.
        for (int i = 0; i < 8; ++i)
        {
            if (GameStorage.getOrb(i) == value)
            {
                ++c;
            }
        }

        return c;
    }

    // Retrieves the selected track.
    public static final byte getSelectedTrack()
    {
        // One byte per slot.
        return GameStorage.getByte(GameStorage.trackOffset + GameStorage.currentSlot() * 1);
    }

    // Sets the selected track to 'value'.
    public static final void setSelectedTrack(int value)
    {
        GameStorage.setByte(value, GameStorage.trackOffset + GameStorage.currentSlot() * 1);
    }

    // Retrieves the selected car.
    public static final byte getSelectedCar()
    {
        return GameStorage.getByte(GameStorage.carOffset + GameStorage.currentSlot() * 1);
    }

    // Sets the selected car to 'value'.
    public static final void setSelectedCar(int value)
    {
        GameStorage.setByte(value, GameStorage.carOffset + GameStorage.currentSlot() * 1);
    }

    // Retrieves the slot's goldans.
    public static final int getScore()
    {
        // Four bytes per slot.
        return GameStorage.getInt(GameStorage.scoreOffset + (GameStorage.currentSlot() << 2));
    }

    // Sets the slot's goldans to 'value'.
    public static final void setScore(int value)
    {
        GameStorage.setInt(value, GameStorage.scoreOffset + (GameStorage.currentSlot() << 2));
    }

    // Retrieves the record in row 'row' of the table of track 'track' (best times in slot 1,
    // best scores otherwise).
    public static final int getRecord(int track, int row)
    {
        // Each slot owns 96 bytes (8 groups of 3 ints). Example: slot 1, track 2, row 1 gives 54 +
        // 96 + 28 = 178.
        return GameStorage.getInt(GameStorage.recordOffset + ((GameStorage.currentSlot() << 3) * 3 << 2) + (track * 3 + row << 2));
    }

    // Inserts 'time' into the selected track's records. Returns the row it took.
    // 'ascending' sets the order (true - <=, false - >=).
    public static final int insertRecord(int time, boolean ascending)
    {
        int p = 0;

        // Finds the position.
        while (p < 3)
        {
            int record = GameStorage.getRecord(GameStorage.getSelectedTrack(), p);

            // '0' is serving as stop mark.
            if (record == 0)
            {
                break;
            }

            if (ascending && record > time)
            {
                break;
            }

            if (!ascending && record < time)
            {
                break;
            }

            p++;
        }

        // Does the shift.
        for (int i = 1; i >= p; --i)
        {
            GameStorage.setInt(GameStorage.getRecord(GameStorage.getSelectedTrack(), i), GameStorage.recordOffset + ((GameStorage.currentSlot() << 3) * 3 << 2) + (GameStorage.getSelectedTrack() * 3 + i + 1 << 2));
        }

        // Inserts the time at the corresponding position.
        if (p < 3)
        {
            GameStorage.setInt(time, GameStorage.recordOffset + ((GameStorage.currentSlot() << 3) * 3 << 2) + (GameStorage.getSelectedTrack() * 3 + p << 2));
        }

        // Returns 3 when the time ranks behind all three entries; nothing is written then.
        return p;
    }

    // Retrieves resource index of specified resource name. Returns -1 if
    // no such resource exists.
    public static final int indexOf(String name)
    {
        // Exact, linear match; the first equal name wins.
        for (int i = 0; i < GameStorage.resourceNames.length; ++i)
        {
            if (GameStorage.resourceNames[i].compareTo(name) == 0)
            {
                return i;
            }
        }

        return -1;
    }

    // Loads resource of specified index.
    public static final byte[] readResource(int index)
    {
        byte[] data = null;

        try
        {
            final DataInputStream dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream("o.bin"));

            // o.bin is a run of blocks, each an int length followed by that many bytes. Reaching
            // block index means skipping every earlier block.
            for (int i = 0; i < index; ++i)
            {
                dis.skipBytes(dis.readInt());
            }

            data = new byte[dis.readInt()];

            dis.readFully(data);
            dis.close();
        }
        catch (IOException ex)
        {
        }

        // Returns null if the stream fails. Each call reopens o.bin, so the cost grows with the
        // index.
        return data;
    }

    // Loads resource by name.
    public static final byte[] readResourceByName(String name)
    {
        return GameStorage.readResource(GameStorage.indexOf(name));
    }

    // Reads string table full of string resources.
    public static final String[] readStringTable(String name)
    {
        final StringBuffer sb = new StringBuffer(32);
        String[] list = null;

        final DataInputStream dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream(name));

        try
        {
            list = new String[dis.readInt()];

            for (int i = 0; i < list.length; ++i)
            {
                byte b;

                // Each string ends at a newline byte (10), and each byte becomes one char from 0
                // to 255. A missing newline ends in EOFException, leaving the remaining entries
                // null.
                while ((b = dis.readByte()) != 10)
                {
                    sb.append((char)(b & 0xFF));
                }

                list[i] = new String(sb);
                // The buffer is reused for every string, so it must be emptied after each one.
                sb.delete(0, sb.length());
            }

            dis.close();
        }
        catch (IOException ex)
        {
            // The stream is closed on this path too, such as after a missing newline.
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
            }
        }

        return list;
    }

    // Loads all the sprites that flagged as "wanted". Loaded sprites are stored in loadedSprites array.
    public static final void loadSprites()
    {
        try
        {
            DataInputStream dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream("o.bin"));

            for (int i = 0; i < GameStorage.resourceNames.length; ++i)
            {
                if (GameStorage.loadedSprites[i] != null || !GameStorage.wanted[i])
                {
                    // A null stream means it was closed to save memory. Unwanted blocks are then
                    // skipped later by the reopening loop instead.
                    if (dis != null)
                    {
                        dis.skipBytes(dis.readInt());
                    }
                }
                else
                {
                    if (dis == null)
                    {
                        // Reopens the file and skips the i earlier blocks to get back to this one.
                        dis = new DataInputStream(RaceCanvas.instance.getClass().getResourceAsStream("o.bin"));

                        for (int j = 0; j < i; ++j)
                        {
                            dis.skipBytes(dis.readInt());
                        }
                    }

                    final byte[] data = new byte[dis.readInt()];

                    dis.readFully(data);

                    System.gc();

                    // Close the stream when free memory is below the sprite's decoded size, width *
                    // height * 4 bytes from the PNG header; it is reopened for the next wanted sprite.
                    if (Runtime.getRuntime().freeMemory() < ((data[19] & 0xFF | (data[18] & 0xFF) << 8 | (data[17] & 0xFF) << 16 | (data[16] & 0xFF) << 24) * (data[23] & 0xFF
                            | (data[22] & 0xFF) << 8 | (data[21] & 0xFF) << 16 | (data[20] & 0xFF) << 24) << 2))
                    {
                        dis.close();
                        dis = null;

                        System.gc();
                    }

                    switch (i)
                    {
                        // These cases are positions in resourceNames, so reordering that array
                        // changes which sprites get false here.
                        case 4:
                        case 7:
                        case 10:
                        case 15:
                        case 19:
                        case 20:
                        case 25:
                        case 27:
                        case 29:
                        case 31:
                        case 39:
                        case 40:
                        case 41:
                        case 54:
                        case 55:
                        case 58:
                        case 59:
                        {
                            GameStorage.loadedSprites[i] = new Sprite(data, false);
                            break;
                        }

                        default:
                        {
                            GameStorage.loadedSprites[i] = new Sprite(data, true);
                            break;
                        }
                    }
                }
            }

            if (dis != null)
            {
                dis.close();
            }
        }
        catch (IOException ex)
        {
        }
    }

    // Unloads all the sprites and unflags as "wanted" them.
    public static final void unloadSprites()
    {
        for (int i = 0; i < GameStorage.resourceNames.length; ++i)
        {
            if (GameStorage.loadedSprites[i] != null)
            {
                GameStorage.loadedSprites[i].clear();
                GameStorage.loadedSprites[i] = null;
            }

            // Every request is cleared, so sprites must be flagged in wanted again before the next
            // loadSprites.
            GameStorage.wanted[i] = false;
        }
    }

    // Retrieves string corresponding to current language (for top-level menu items).
    public static final String localized(String[] resourceTable)
    {
        // The byte at optLanguage is the row index into every localized table. Each table has one
        // row, so that byte must be 0 or the lookup throws.
        return resourceTable[GameStorage.getByte(GameStorage.optLanguage)];
    }

    // Retrieves string array corresponding to current language (for sublevel menu items).
    public static final String[] localizedArray(String[][] resourceTable)
    {
        return resourceTable[GameStorage.getByte(GameStorage.optLanguage)];
    }
}
