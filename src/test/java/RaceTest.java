import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The race: countdown, driving, a pickup and a rocket, the race panel and the quit question.
public class RaceTest
{
    @Test
    public void raceRunsPausesAndQuits()
    {
        Game.toTitle();
        Game.startRace(0, 0, 0);
        assertTrue(RaceCanvas.raceTime < 0);
        Game.await("the start", () -> RacePhysics.raceState == 1);
        Game.await("the car moving", () -> RacePhysics.distanceBlock > 80);

        // A nitro pickup put in the car's way is taken, and 8 spends it.
        final Racer nitro = find(1);
        Game.whilePaused(() -> {
            nitro.lap = RacePhysics.lapsDone;
            nitro.segment = RacePhysics.segmentIndex;
            nitro.fixedPos = RacePhysics.distanceAccum + (6 << 8);
            nitro.lane = RacePhysics.lateralPos;
        });
        Game.await("the nitro taken", () -> RacePhysics.nitroCount == 1);
        Game.press(Canvas.KEY_NUM8, "nitro", () -> RacePhysics.nitroActive);
        assertEquals(0, RacePhysics.nitroCount);

        // 2 launches the rocket.
        final int rockets = RacePhysics.rocketCount;
        Game.press(Canvas.KEY_NUM2, "the rocket", () -> RacePhysics.rocketCount == rockets - 1);
        assertTrue(find(4).active);

        // # shows the race panel and holds the race.
        Game.press(Canvas.KEY_POUND, "the panel", () -> RaceCanvas.showingIntro);
        final int clock = RaceCanvas.raceTime;
        Game.waitGameTime(512);
        assertEquals(clock, RaceCanvas.raceTime);
        Game.press(Canvas.KEY_POUND, "the race", () -> !RaceCanvas.showingIntro);
        Game.await("the clock", () -> RaceCanvas.raceTime > clock);

        // The quit question holds the race too, and fire leaves to the menu.
        Game.press(Game.BACK, "the quit question", () -> RaceCanvas.overlayOpen);
        final int paused = RaceCanvas.raceTime;
        Game.waitGameTime(512);
        assertEquals(paused, RaceCanvas.raceTime);
        Game.press(Game.FIRE, "the menu", () -> RaceCanvas.screenState == 2);
        Game.await("the menu set up", () -> RaceCanvas.stateStep != 0);
        assertFalse(RaceCanvas.overlayOpen && RaceCanvas.splashShown);
    }

    static Racer find(int type)
    {
        for (int i = 0; i < Track.racers.length; ++i)
        {
            if (Track.racers[i].type == type)
            {
                return Track.racers[i];
            }
        }

        throw new AssertionError("no racer of type " + type);
    }
}
