/*
 * Checks Racer.update for one opponent and for rockets against a car fixed at the start of segment
 * 5 on race1. An opponent too far from the car is moved either 133 ahead of it or 133 behind,
 * depending on RacePhysics.place, and its offset field must match what computeRelativeDistance
 * gives for its new lap, segment and roadPos. Passing the car changes place and score, and a
 * rocket that reaches the opponent explodes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Racer: opponents respawning ahead of and behind the car, and a rocket's hit.
public class RacerTest
{
    @BeforeClass
    public static void boot() throws InterruptedException
    {
        Game.bootStopped();
    }

    Racer opponent;

    @Before
    public void race()
    {
        GameStorage.resetOptions(false, false);
        GameStorage.setSlot(0);
        new Track(Track.readTrackData("race1"), false);
        new RacePhysics(100, 100, 200, 50, 100, 0);
        RaceCanvas.frameDelta = 32;
        // The car stands at the start of segment 5.
        RacePhysics.segmentIndex = 5;
        RacePhysics.distanceAccum = 0;
        RacePhysics.distanceBlock = 0;
        opponent = new Racer(5, 1, 0, 0, 3, 85, 0, 68, true);
        RaceCanvas.opponents = new Racer[] { opponent };
    }

    static int offsetOf(Racer r)
    {
        // Recomputes the distance from the position fields, to check the offset that update
        // stores.
        return RacePhysics.computeRelativeDistance(r.lap, r.segment, r.roadPos);
    }

    @Test
    public void farBehindRespawnsAheadWhileTheCarLeads()
    {
        opponent.update(32);
        assertEquals(133, opponent.offset);
        assertEquals(133, offsetOf(opponent));

        // Without a lead, it respawns behind instead.
        opponent.segment = 0;
        opponent.fixedPos = 0;
        RacePhysics.place = 0;
        opponent.update(32);
        assertEquals(-133, opponent.offset);
        assertEquals(-133, offsetOf(opponent));
    }

    @Test
    public void farAheadRespawnsBehindAcrossASegmentStart()
    {
        opponent.segment = 9;
        opponent.update(32);
        assertEquals(-133, offsetOf(opponent));
        // 133 behind the start of segment 5 falls in segment 4.
        assertEquals(4, opponent.segment);

        // Passing an opponent counts and scores in arcade.
        RacePhysics.score = 0;
        final byte lead = RacePhysics.place;
        RacePhysics.raceState = 1;
        opponent.offset = 9;
        opponent.segment = 5;
        opponent.fixedPos = 0;
        opponent.update(32);
        // Overtaking an opponent close ahead lowers place by 1 and adds 20 in arcade.
        assertEquals(lead - 1, RacePhysics.place);
        assertEquals(20, RacePhysics.score);
    }

    @Test
    public void rocketBlowsUpAnOpponentItReaches()
    {
        final Racer rocket = new Racer(4, 1, 0, 5, 2, 256, 0, 0, true);
        opponent.segment = 5;
        opponent.fixedPos = 10 << 8;
        opponent.roadPos = 10;
        rocket.update(32);
        assertFalse(rocket.active);
        assertTrue(opponent.exploding);
        // The hit deactivates the rocket and adds 40, and the exploding opponent then blocks
        // nothing.
        assertEquals(40, RacePhysics.score);
        assertFalse(RacePhysics.checkCollision(opponent));

        // The explosion ends after 1024, and the opponent comes back behind.
        opponent.update(1024);
        assertFalse(opponent.exploding);
        assertEquals(-133, opponent.offset);

        // A rocket in another lane passes by.
        final Racer wide = new Racer(4, 1, 0, 5, -2, 256, 0, 0, true);
        opponent.segment = 5;
        opponent.fixedPos = 10 << 8;
        wide.update(32);
        // Only the fifth constructor value differs from the first rocket's, -2 against 2, and this
        // one doesn't reach the opponent.
        assertTrue(wide.active);
        assertFalse(opponent.exploding);
    }
}
