/*
 * Plays two finishes through the running game and checks what each leaves in storage and on
 * screen. The first, with a total score of 9900 beforehand and 5000 earned, is placed: the results
 * screen shows, and the orb, record rows, the next track's unlock and a total capped at 9999 are
 * stored, then fire opens the track list. The second, after row 2 of the record table is freed,
 * finishes unplaced with 100 and goes from state 4 straight to the track list, storing 100 in that
 * row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The race's end: a placed finish is recorded and shown; an unplaced one goes to the track list.
public class RaceEndTest
{
    // Puts the car just before the line of its last lap.
    static void nearFinish(int score)
    {
        Game.await("the start", () -> RacePhysics.raceState == 1);
        Game.whilePaused(() -> {
            final int last = Track.segments.length - 1;
            RacePhysics.score = score;
            RacePhysics.lapsDone = 2;
            RacePhysics.segmentIndex = last;
            // Subtraction binds before the shift, so this is (length - 2) << 8, two units short of
            // the last segment's end; with lapsDone 2, the next line crossing finishes the race.
            RacePhysics.distanceAccum = Track.segments[last].length - 2 << 8;
        });
    }

    @Test
    public void placedThenUnplacedFinish()
    {
        Game.toTitle();
        Game.startRace(0, 0, 0);
        GameStorage.setScore(9900);
        nearFinish(5000);
        Game.await("the finish", () -> RacePhysics.raceState == 2);
        assertEquals(0, RacePhysics.place);
        Game.await("the results", () -> RaceCanvas.screenState == 5 && RaceCanvas.stateStep != 0);
        assertEquals(3, GameStorage.getOrb(0));
        assertEquals(0, RaceCanvas.recordRow);
        assertEquals(5000, GameStorage.getRecord(0, 0));
        assertEquals(700, GameStorage.getRecord(0, 1));
        assertEquals(1, GameStorage.getTrackUnlocked(1));
        // 9900 plus 5000 stops at 9999.
        assertEquals(9999, GameStorage.getScore());

        Game.press(Game.FIRE, "the track list", () -> RaceCanvas.screenState == 2 && RaceCanvas.stateStep != 0);
        assertEquals(9, RaceCanvas.menuPage);
        assertEquals(0, RaceCanvas.menuCursor);

        // An unplaced score goes into a free row of the table.
        GameStorage.setInt(0, GameStorage.recordOffset + (2 << 2));
        Game.press(Game.FIRE, "car list", () -> RaceCanvas.menuPage == 10);
        Game.press(Game.FIRE, "the race", () -> RaceCanvas.screenState == 3);
        Game.await("the countdown", () -> RaceCanvas.stateStep != 0);
        nearFinish(100);
        Game.await("state 4", () -> RaceCanvas.screenState == 4);
        assertEquals(3, RacePhysics.place);
        Game.await("the track list", () -> RaceCanvas.screenState == 2 && RaceCanvas.stateStep != 0);
        assertEquals(9, RaceCanvas.menuPage);
        assertEquals(2, RaceCanvas.recordRow);
        assertEquals(100, GameStorage.getRecord(0, 2));
        assertEquals(3, GameStorage.getOrb(0));
        assertEquals(9999, GameStorage.getScore());
    }
}
