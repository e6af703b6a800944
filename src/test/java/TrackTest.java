/*
 * Builds Track from the four track files and checks what the constructor leaves in its static
 * fields: segments whose ends are running sums, a launch point, gravity, and a racer list with
 * pickups and obstacles of types 0 to 3 plus a final inactive rocket. It also compares the
 * reversed build with the forward one, and checks that setVariant, update and draw give the
 * expected colours, camera position and pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Track: parsing the track files, running them in reverse, their racers, look and view.
public class TrackTest
{
    @BeforeClass
    public static void boot() throws InterruptedException
    {
        Game.bootStopped();
    }

    @Test
    public void everyTrackFileParses()
    {
        for (int i = 1; i <= 4; ++i)
        {
            new Track(Track.readTrackData("race" + i), false);
            final Segment[] s = Track.segments;
            int end = 0;
            boolean launch = false;

            for (int j = 0; j < s.length; ++j)
            {
                // end is the running sum of lengths, so the last segment's end is the lap length,
                // 4000 on race1.
                assertTrue(s[j].length > 0);
                end += s[j].length;
                assertEquals(end, s[j].end);
                // A launch is a rising or level segment followed by one whose slope is more than 5
                // lower, for example 15 then 9.
                launch |= j > 0 && s[j - 1].slope >= 0 && s[j - 1].slope > s[j].slope + 5;
            }

            assertTrue(launch);
            // The finish is seen from the start of segment 0, past which the car drives 128.
            assertTrue(s[0].length > 200);
            assertTrue(Track.gravity > 0);

            boolean[] types = new boolean[4];

            // The last racer is left out here because it is the rocket checked below.
            for (int j = 0; j < Track.racers.length - 1; ++j)
            {
                types[Track.racers[j].type] = true;
                assertTrue(Track.racers[j].active);
            }

            assertTrue(types[0] && types[1] && types[2] && types[3]);
            final Racer rocket = Track.racers[Track.racers.length - 1];
            assertEquals(4, rocket.type);
            assertFalse(rocket.active);
        }

        new Track(Track.readTrackData("race1"), false);
        assertEquals(4000, Track.segments[Track.segments.length - 1].end);
        assertEquals(500, Track.segments[0].length);
        assertEquals(45, Track.segments[1].curve);
        assertEquals(15, Track.segments[3].slope);
        assertEquals(22, Track.segments[3].width);
        assertEquals(20, Track.gravity);
        assertEquals(8, Track.trackDamping);
        // The goldans that needs a jump: segment 9, 60 in, 640 high.
        final Racer high = Track.racers[5];
        assertEquals(0, high.type);
        assertEquals(9, high.segment);
        assertEquals(60, high.startPos);
        assertEquals(640, high.elevation);
    }

    @Test
    public void reverseRunsTheSameRoadTheOtherWay()
    {
        final byte[] data = Track.readTrackData("race2");
        new Track(data, false);
        final Segment[] forward = Track.segments;
        final Racer[] pickups = Track.racers;
        new Track(data, true);
        final int n = forward.length;

        for (int i = 0; i < n; ++i)
        {
            final Segment f = forward[n - 1 - i];
            final Segment r = Track.segments[i];
            // Segment i of the reversed build is forward segment n - 1 - i with curve and slope
            // negated, so the total length and the last end agree.
            assertEquals(f.length, r.length);
            assertEquals(-f.curve, r.curve);
            assertEquals(-f.slope, r.slope);
            assertEquals(f.width, r.width);
        }

        assertEquals(forward[n - 1].end, Track.segments[n - 1].end);

        for (int i = 0; i < pickups.length - 1; ++i)
        {
            final Racer f = pickups[i];
            final Racer r = Track.racers[i];
            assertEquals(f.type, r.type);
            assertEquals(n - 1 - f.segment, r.segment);
            assertEquals(-f.lane, r.lane);
            // For example, a pickup 60 into a 500-long segment lands 440 in after reversal, on the
            // mirrored segment and in the negated lane.
            assertEquals(forward[f.segment].length - f.startPos, r.startPos);
        }
    }

    @Test
    public void aNewVariantSwapsTheLookAndTheViewIsDrawn()
    {
        final Track track = new Track(Track.readTrackData("race1"), false);
        new RacePhysics(100, 100, 200, 50, 100, 0);
        RaceCanvas.opponents = null;
        track.setVariant(0);
        track.update(32);
        // Variant 0 uses the track's own colours unchanged.
        assertEquals(track.colours[0], track.colour(0));

        // The car's side and road height move the camera with it.
        RacePhysics.lateralOffset = 1024;
        RacePhysics.slopeOffset = 300;
        Track.nextVariant = 1;
        track.update(32);
        assertEquals(1, track.variant);
        assertEquals(Track.stormSkies[0], track.colour(0));
        // Variant 1 takes its sky from stormSkies and halves each channel of the other colours: >>
        // 1 shifts all three, and & 0x7F7F7F drops the bit shifted in from the next channel, so
        // 0xFF8040 becomes 0x7F4020.
        assertEquals(track.colours[1] >> 1 & 0x7F7F7F, track.colour(1));
        // The camera moves half the lateral offset sideways, 1024 to 512, and rises by slopeOffset
        // above cameraHeight.
        assertEquals(512, Track.cameraPos[0]);
        assertEquals(300 + Track.cameraHeight, Track.cameraPos[1]);

        // Sky at the top, road below the car's place, ground at the sides.
        track.setVariant(0);
        RacePhysics.lateralOffset = 0;
        RacePhysics.slopeOffset = 0;
        track.update(32);

        for (int i = 0; i < Track.racers.length; ++i)
        {
            // Racers are switched off so that only sky, road and ground are drawn at the sampled
            // pixels.
            Track.racers[i].active = false;
        }

        final Image image = Image.createImage(RaceCanvas.screenWidth, RaceCanvas.screenHeight);
        track.draw(image.getGraphics());
        assertEquals(track.colours[0], pixel(image, RaceCanvas.centerX, RaceCanvas.clipY + 2));
        final int road = pixel(image, RaceCanvas.centerX, RaceCanvas.clipY + RaceCanvas.clipHeight - 20);
        assertTrue(road == track.colours[2] || road == track.colours[3]);
        // A pixel at the left edge of the clip, at the same height, isn't road.
        assertFalse(pixel(image, RaceCanvas.clipX + 1, RaceCanvas.clipY + RaceCanvas.clipHeight - 20) == road);
    }

    static int pixel(Image image, int x, int y)
    {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, and the mask drops alpha to match the 24-bit colours.
        return rgb[0] & 0xFFFFFF;
    }
}
