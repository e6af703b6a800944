/*
 * Drives the Play menu in the running game and checks each step's effect on GameStorage: the mode
 * picks the slot, a locked track and an unaffordable car keep the menu on its page, and buying a
 * car pays for it before the race is set up.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Play: mode, then track (locked ones refused), then car (bought with goldans), then the race.
public class PlayTest
{
    @Test
    public void modeTrackCarThenRace()
    {
        Game.toTitle();
        Game.openTitleItem(0);
        Game.press(Game.DOWN, "time attack", () -> RaceCanvas.menuCursor == 1);
        Game.press(Game.FIRE, "track list", () -> RaceCanvas.menuPage == 9);
        // Time attack selects slot 1, and arcade, below, selects slot 0.
        assertEquals(1, GameStorage.currentSlot());
        Game.press(Game.BACK, "mode list", () -> RaceCanvas.menuPage == 1);
        Game.press(Game.UP, "arcade", () -> RaceCanvas.menuCursor == 0);
        Game.press(Game.FIRE, "track list", () -> RaceCanvas.menuPage == 9);
        assertEquals(0, GameStorage.currentSlot());

        // Track 1 is locked.
        Game.press(Game.RIGHT, "track 1", () -> RaceCanvas.menuCursor == 1);
        // The condition only waits for fire's release; the page staying at 9 is what shows the
        // refusal.
        Game.press(Game.FIRE, "a frame", () -> !RaceCanvas.fireHeld);
        assertEquals(9, RaceCanvas.menuPage);
        Game.press(Game.LEFT, "track 0", () -> RaceCanvas.menuCursor == 0);
        Game.press(Game.FIRE, "car list", () -> RaceCanvas.menuPage == 10);
        assertEquals(0, GameStorage.getSelectedTrack());

        // Car 1 costs 1600 goldans, which the player lacks at first.
        Game.press(Game.RIGHT, "car 1", () -> RaceCanvas.menuCursor == 1);
        Game.press(Game.FIRE, "a frame", () -> !RaceCanvas.fireHeld);
        assertEquals(10, RaceCanvas.menuPage);
        GameStorage.setScore(2000);
        Game.press(Game.FIRE, "the race", () -> RaceCanvas.screenState == 3);
        // 2000 goldans less the price of 1600 leaves 400.
        assertEquals(400, GameStorage.getScore());
        assertEquals(1, GameStorage.getCarOwned(1));
        assertEquals(1, GameStorage.getSelectedCar());
        Game.await("the race set up", () -> RaceCanvas.stateStep != 0);
        assertEquals(0, RacePhysics.raceState);
    }
}
