/*
 * Drives RacePhysics directly: each test rebuilds the race1 track and the physics state, sets the
 * static fields it needs, then calls updatePosition, updateRaceState or checkCollision and reads
 * back the shared static fields of RacePhysics, RaceCanvas and Track. Slot 0 gives the arcade
 * rules and slot 1 the time attack ones, as the finish and obstacle tests show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// RacePhysics: laps, the finish result in both modes, and collisions with each kind of object.
public class RacePhysicsTest
{
    @BeforeClass
    public static void boot() throws InterruptedException
    {
        Game.bootStopped();
    }

    @Before
    public void race()
    {
        // Runs before each test, since every field set here is static and would carry over from
        // the previous test.
        GameStorage.resetOptions(false, false);
        GameStorage.setSlot(0);
        GameStorage.setSelectedTrack(0);
        new Track(Track.readTrackData("race1"), false).setVariant(0);
        new RacePhysics(100, 100, 200, 50, 100, 0);
        RaceCanvas.opponents = new Racer[0];
        RaceCanvas.frameDelta = 32;
        RaceCanvas.flashKind = -1;
        RaceCanvas.flashDuration = 0;
        RaceCanvas.raceTime = 0;
        RacePhysics.raceState = 1;
    }

    // Crosses the line from the last segment into segment 0.
    static void crossLine()
    {
        RacePhysics.raceState = 1;
        // updateRaceState counts a move from the last segment to segment 0 as a lap; raceState is
        // set to 1 again because a finish earlier in a test leaves it at 2.
        RacePhysics.prevSegmentIndex = Track.segments.length - 1;
        RacePhysics.segmentIndex = 0;
        RacePhysics.updateRaceState(32);
    }

    @Test
    public void lapsAreCountedAndTheLastOneSwapsTheLook()
    {
        RacePhysics.segmentIndex = Track.segments.length - 1;
        // This is (length - 1) << 8, one unit before the last segment's end; at 80 << 8, a 32 step
        // carries the car over the line into segment 0.
        RacePhysics.distanceAccum = Track.segments[Track.segments.length - 1].length - 1 << 8;
        RacePhysics.forwardSpeed = 80 << 8;
        RacePhysics.updatePosition(32);
        RacePhysics.updateRaceState(32);
        assertEquals(0, RacePhysics.segmentIndex);
        assertEquals(1, RacePhysics.lapsDone);
        assertEquals(4, RaceCanvas.flashKind);
        // The crossing into lap 1 keeps variant 0; the crossing that makes lapsDone 2, starting
        // the last lap, sets variant 1 on track 0, while on track 1 it sets 0.
        assertEquals(0, Track.nextVariant);

        // Moving on within a lap counts nothing.
        RacePhysics.prevSegmentIndex = 0;
        RacePhysics.segmentIndex = 1;
        RacePhysics.updateRaceState(32);
        assertEquals(1, RacePhysics.lapsDone);

        crossLine();
        assertEquals(2, RacePhysics.lapsDone);
        assertEquals(1, Track.nextVariant);
        GameStorage.setSelectedTrack(1);
        RacePhysics.lapsDone = 1;
        crossLine();
        assertEquals(0, Track.nextVariant);
    }

    @Test
    public void arcadeFinishIsPlacedByScore()
    {
        RacePhysics.lapsDone = 2;
        RacePhysics.score = 660;
        crossLine();
        assertEquals(2, RacePhysics.raceState);
        // Arcade places by score: 660 gets place 1 and 599 gets place 3, with place 0 the best, as
        // the 5000 finish in RaceEndTest shows.
        assertEquals(1, RacePhysics.place);

        RacePhysics.lapsDone = 2;
        RacePhysics.score = 599;
        crossLine();
        assertEquals(3, RacePhysics.place);
        // The clock stops at the finish.
        final int clock = RaceCanvas.raceTime;
        RacePhysics.updateRaceState(32);
        assertEquals(clock, RaceCanvas.raceTime);
    }

    @Test
    public void timeAttackFinishIsPlacedAndScoredByTime()
    {
        GameStorage.setSlot(1);
        RacePhysics.lapsDone = 2;
        // The crossing step's 32 brings the clock to exactly 164000 as the finish is taken.
        RaceCanvas.raceTime = 164000 - 32;
        crossLine();
        // 164000 lies between 162816 and 165888, so it gets place 1 and a score of 200 + 283200 /
        // 3072 = 292 with integer division.
        assertEquals(1, RacePhysics.place);
        // 200 and (350 - 200) * (165888 - 164000) / (165888 - 162816).
        assertEquals(200 + 150 * 1888 / 3072, RacePhysics.score);

        RacePhysics.lapsDone = 2;
        RaceCanvas.raceTime = 160000 - 32;
        crossLine();
        assertEquals(0, RacePhysics.place);
        // 160000 lies between 156672 and 162816, which are 6144 apart, so it gets place 0 and 350
        // + 492800 / 6144 = 430.
        assertEquals(350 + 175 * 2816 / 6144, RacePhysics.score);

        RacePhysics.lapsDone = 2;
        RaceCanvas.raceTime = 170000;
        crossLine();
        assertEquals(3, RacePhysics.place);
        assertEquals(0, RacePhysics.score);
    }

    // An object just ahead of the car, in its lane.
    static Racer ahead(int type, int height)
    {
        final Racer r = new Racer(type, 1, 0, 0, 0, height, 0, 0, true);
        r.offset = 3;
        return r;
    }

    @Test
    public void pickupsAct()
    {
        final Racer goldans = ahead(0, 0);
        assertTrue(RacePhysics.checkCollision(goldans));
        assertEquals(50, RacePhysics.score);
        assertEquals(1, goldans.lap);
        assertEquals(8, RaceCanvas.flashKind);

        assertTrue(RacePhysics.checkCollision(ahead(1, 0)));
        assertTrue(RacePhysics.checkCollision(ahead(1, 0)));
        // Two nitro pickups leave the count at 1.
        assertEquals(1, RacePhysics.nitroCount);

        RacePhysics.rocketCount = 8;
        assertTrue(RacePhysics.checkCollision(ahead(2, 0)));
        assertTrue(RacePhysics.checkCollision(ahead(2, 0)));
        // From 8, two rocket pickups stop at 9.
        assertEquals(9, RacePhysics.rocketCount);

        // A high pickup needs a jump.
        assertFalse(RacePhysics.checkCollision(ahead(0, 640)));
        RacePhysics.heightOffset = 300;
        assertTrue(RacePhysics.checkCollision(ahead(0, 640)));

        // Out of reach: too far ahead, beside the car, or the player's own rocket.
        RacePhysics.heightOffset = 0;
        final Racer far = ahead(0, 0);
        far.offset = 20;
        assertFalse(RacePhysics.checkCollision(far));
        final Racer beside = ahead(0, 0);
        beside.lane = 3;
        assertFalse(RacePhysics.checkCollision(beside));
        assertFalse(RacePhysics.checkCollision(ahead(4, 0)));
    }

    @Test
    public void obstaclesStopTheCarAndCostGoldansInArcade()
    {
        RacePhysics.score = 40;
        RacePhysics.forwardSpeed = 80 << 8;
        RacePhysics.nitroActive = true;
        assertTrue(RacePhysics.checkCollision(ahead(3, 0)));
        // In arcade, the 40 goldans fall to 0, while speed and nitro are cut and a flash is
        // queued.
        assertEquals(0, RacePhysics.score);
        assertEquals(0, RacePhysics.forwardSpeed);
        assertFalse(RacePhysics.nitroActive);
        assertTrue(RacePhysics.flashPending);

        // Jumped over.
        RacePhysics.heightOffset = 300;
        assertFalse(RacePhysics.checkCollision(ahead(3, 0)));

        RacePhysics.heightOffset = 0;
        GameStorage.setSlot(1);
        RacePhysics.score = 100;
        assertTrue(RacePhysics.checkCollision(ahead(3, 0)));
        // In time attack (slot 1), the hit still counts, but the score stays.
        assertEquals(100, RacePhysics.score);

        // The warning shows while an obstacle is 140 to 170 ahead.
        final Racer warn = ahead(3, 0);
        warn.offset = 150;
        // At 150, the obstacle is too far to hit and only raises warning flash 9.
        assertFalse(RacePhysics.checkCollision(warn));
        assertEquals(9, RaceCanvas.flashKind);
    }

    @Test
    public void opponentsAheadStopTheCar()
    {
        final Racer opponent = new Racer(5, 1, 0, 0, 0, 85, 0, 68, true);
        opponent.offset = 5;
        RacePhysics.forwardSpeed = 80 << 8;
        assertTrue(RacePhysics.checkCollision(opponent));
        assertEquals(0, RacePhysics.forwardSpeed);
        // The car stops, and the opponent is pushed on to 68 << 8 plus 5120.
        assertEquals((68 << 8) + 5 * 1024, opponent.velocity);

        // Its speed rises to the car's top speed at most.
        opponent.velocity = RacePhysics.speedCap - 10;
        assertTrue(RacePhysics.checkCollision(opponent));
        assertEquals(RacePhysics.speedCap, opponent.velocity);

        opponent.offset = 2;
        RacePhysics.forwardSpeed = 10;
        // At offset 2 with the car almost still, there is no hit, and an exploding opponent is no
        // hit either.
        assertFalse(RacePhysics.checkCollision(opponent));
        opponent.exploding = true;
        opponent.offset = 5;
        assertFalse(RacePhysics.checkCollision(opponent));
    }
}
