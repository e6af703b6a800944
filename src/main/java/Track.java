import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

//  Class: Track.
//  Purpose: loads, runs and draws a race track.
//
//  Track data, big-endian as DataInputStream reads it:
//    short gravity, short trackDamping,
//    int sky, int ground, int road, int stripe (the track's own colours, 0xRRGGBB),
//    short segment count, then for each segment:
//      short length, byte curve, byte slope angle, unsigned byte width,
//    short pickup count, then for each pickup:
//      byte type (0 goldans, 1 nitro, 2 rockets, 3 obstacle), short segment, byte lane,
//      short position (units into the segment), short height (8.8, compared with the car's
//      heightOffset, so a pickup above 2 units needs a jump).
//  The lap starts at the start of segment 0. A reversed track runs the segments in the other
//  order, with curve and slope turned and the pickups mirrored, so that one file gives two tracks.
public final class Track
{
    // Segments of the lap, in driving order.
    public static Segment[] segments;
    // Pickups, obstacles and the player's rocket (the last one, type 4, inactive until launched).
    public static Racer[] racers;
    // Camera position as x (sideways) and y (up), in 8.8 units.
    public static int[] cameraPos;
    // Projection: screenX = centerX + scale * x / depth, screenY = clipY + horizonY - scale * y / depth.
    public static int scale;
    public static int horizonY;
    // Constant downward pull on the car.
    public static int gravity;
    // Base damping of the car, read & 255.
    public static int trackDamping;
    // Look of the track: 0 its own colours, k the stormy look of pair k - 1. A new value written
    // here is taken over by update.
    public static byte nextVariant;
    // Drawn over the sky in the stormy look.
    public static Sprite stormSprite;

    // Sky colours of the stormy look, one per track pair.
    public static final int[] stormSkies = { 0x404858, 0x283050, 0x502818, 0x302840 };
    // Camera height above the road, in 8.8 units.
    public static final int cameraHeight = 18 << 8;
    // Distance between drawn slices of road and their number, in units.
    public static final int sliceStep = 4;
    public static final int sliceCount = 50;

    // Own colours: sky, ground, road and stripe.
    public int[] colours;
    // Current look, as set by setVariant.
    public int variant;
    // Slices of the road ahead: x and y of the road centre and the depth, all in 8.8 units, and the
    // stripe they start.
    public int[] sliceX;
    public int[] sliceY;
    public int[] sliceZ;
    public int[] sliceWidth;
    public boolean[] sliceStripe;
    // Racers to be drawn, sorted far ones first: the track's and RaceCanvas' two opponents.
    public Racer[] visible;

    // Reads the data of the track file 'name' ("race1" to "race4") from o.bin.
    public static final byte[] readTrackData(String name)
    {
        return GameStorage.readResourceByName(name);
    }

    // Creates the track from 'data'; 'reverse' runs it the other way round.
    public Track(byte[] data, boolean reverse)
    {
        final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

        try
        {
            Track.gravity = dis.readShort();
            Track.trackDamping = dis.readShort();
            this.colours = new int[4];

            for (int i = 0; i < 4; ++i)
            {
                this.colours[i] = dis.readInt();
            }

            final int n = dis.readShort();
            Track.segments = new Segment[n];

            for (int i = 0; i < n; ++i)
            {
                // Reversed, the last segment comes first, a right curve turns left and a climb
                // becomes a descent.
                final Segment s = new Segment();
                s.length = dis.readShort();
                s.curve = dis.readByte();
                s.slope = dis.readByte();
                s.width = dis.readUnsignedByte();

                if (reverse)
                {
                    s.curve = -s.curve;
                    s.slope = -s.slope;
                    Track.segments[n - 1 - i] = s;
                }
                else
                {
                    Track.segments[i] = s;
                }
            }

            // end is the distance from the lap's start to the segment's end.
            for (int i = 0, end = 0; i < n; ++i)
            {
                end += Track.segments[i].length;
                Track.segments[i].end = end;
            }

            final int m = dis.readShort();
            Track.racers = new Racer[m + 1];

            for (int i = 0; i < m; ++i)
            {
                final int type = dis.readByte();
                int segment = dis.readShort();
                int lane = dis.readByte();
                int position = dis.readShort();
                final int height = dis.readShort();

                if (reverse)
                {
                    segment = n - 1 - segment;
                    lane = -lane;
                    position = Track.segments[segment].length - position;
                }

                // The height is the racer's elevation, which RacePhysics.checkCollision compares
                // with the car's height.
                Track.racers[i] = new Racer(type, 1, 0, segment, lane, height, position, 0, true);
            }

            // The rocket that RacePhysics.updateNitro launches with key 2.
            Track.racers[m] = new Racer(4, 1, 0, 0, 0, 256, 0, 0, false);
            dis.close();
        }
        catch (IOException ex)
        {
        }

        Track.cameraPos = new int[2];
        Track.scale = 36;
        Track.horizonY = 80;
        this.sliceX = new int[Track.sliceCount + 1];
        this.sliceY = new int[Track.sliceCount + 1];
        this.sliceZ = new int[Track.sliceCount + 1];
        this.sliceWidth = new int[Track.sliceCount + 1];
        this.sliceStripe = new boolean[Track.sliceCount + 1];
        this.visible = new Racer[Track.racers.length + 2];
    }

    // Sets the look of the track: 0 its own colours, k (1 to 4) the stormy look of pair k - 1.
    public final void setVariant(int variant)
    {
        this.variant = variant;
        Track.nextVariant = (byte)variant;
    }

    // Moves the track's racers and the camera.
    public final void update(int dt)
    {
        for (int i = 0; i < Track.racers.length; ++i)
        {
            Track.racers[i].update(dt);
        }

        // RacePhysics writes nextVariant when the final lap begins.
        if (Track.nextVariant != this.variant)
        {
            this.setVariant(Track.nextVariant);
        }

        if (RacePhysics.raceState != 2)
        {
            // Behind the player and above its road, half way towards its side.
            Track.cameraPos[0] = RacePhysics.lateralOffset >> 1;
            Track.cameraPos[1] = RacePhysics.slopeOffset + Track.cameraHeight;
        }
        else
        {
            // After the finish the camera stays at the start of the segment, and the car drives
            // away from it (RacePhysics.render then projects the car at its distanceAccum).
            Track.cameraPos[1] = Track.cameraHeight;
        }
    }

    // Returns colour 'index' of the current look.
    public final int colour(int index)
    {
        if (this.variant == 0)
        {
            return this.colours[index];
        }

        // The stormy look: its own sky, and the track's other colours at half brightness.
        return index == 0 ? Track.stormSkies[this.variant - 1] : this.colours[index] >> 1 & 0x7F7F7F;
    }

    // Draws the race view: sky, ground, the road ahead and the racers on it.
    public final void draw(Graphics g)
    {
        final int top = RaceCanvas.clipY + Track.horizonY;
        final int sine = GameStorage.sin(Track.segments[RacePhysics.segmentIndex].slope);
        // The player's depth in front of the camera.
        final int depth = RacePhysics.raceState != 2 ? 1536 : RacePhysics.distanceAccum;

        g.setColor(this.colour(0));
        g.fillRect(RaceCanvas.clipX, RaceCanvas.clipY, RaceCanvas.clipWidth, Track.horizonY);

        if (this.variant != 0 && Track.stormSprite != null)
        {
            for (int x = 0; x < RaceCanvas.clipWidth; x += Track.stormSprite.width)
            {
                Track.stormSprite.draw(g, RaceCanvas.clipX + x, top - Track.stormSprite.height, 0, false);
            }
        }

        g.setColor(this.colour(1));
        g.fillRect(RaceCanvas.clipX, top, RaceCanvas.clipWidth, RaceCanvas.clipHeight - Track.horizonY);

        // Slice 0 lies one unit in front of the camera, straight back along the player's segment.
        // Slice k lies k steps ahead of the player. Heights are relative to the start of the
        // player's segment, as slopeOffset is, and headings relative to the player's.
        int seg = RacePhysics.segmentIndex;
        int pos = RacePhysics.distanceAccum;
        int head = -RacePhysics.headingInSegment;
        int x = 0;
        int y = RacePhysics.slopeOffset;

        this.sliceX[0] = 0;
        this.sliceY[0] = y - ((depth - 256) * sine >> 15);
        this.sliceZ[0] = 256;

        for (int i = 0; i <= Track.sliceCount; ++i)
        {
            if (i > 0)
            {
                pos += Track.sliceStep << 8;

                while (pos >= Track.segments[seg].length << 8)
                {
                    pos -= Track.segments[seg].length << 8;
                    head += Track.segments[seg].curve;

                    if (++seg >= Track.segments.length)
                    {
                        seg = 0;
                    }
                }

                // The sine of the slope gives the height, as slopeOffset takes it, and the sine of
                // the heading the sideways movement.
                x += (Track.sliceStep << 8) * GameStorage.sin(head + Track.segments[seg].curve * (pos >> 8) / Track.segments[seg].length) >> 15;
                y += (Track.sliceStep << 8) * GameStorage.sin(Track.segments[seg].slope) >> 15;
                this.sliceX[i] = x;
                this.sliceY[i] = y;
                this.sliceZ[i] = depth + i * (Track.sliceStep << 8);
            }

            this.sliceWidth[i] = Track.segments[seg].width << 7;
            this.sliceStripe[i] = ((Track.segments[seg].end - Track.segments[seg].length + (pos >> 8)) / 8 & 1) != 0;
        }

        // Far slices first, so that nearer road covers what lies behind a crest.
        for (int i = Track.sliceCount; i > 0; --i)
        {
            final int yf = this.screenY(this.sliceY[i], this.sliceZ[i]);
            final int yn = this.screenY(this.sliceY[i - 1], this.sliceZ[i - 1]);

            // A piece whose near edge is not below its far edge faces away from the camera.
            if (yn <= yf)
            {
                continue;
            }

            final int xf = this.screenX(this.sliceX[i], this.sliceZ[i]);
            final int xn = this.screenX(this.sliceX[i - 1], this.sliceZ[i - 1]);
            final int wf = Track.scale * this.sliceWidth[i] / this.sliceZ[i];
            final int wn = Track.scale * this.sliceWidth[i - 1] / this.sliceZ[i - 1];

            g.setColor(this.sliceStripe[i - 1] ? this.colour(1) : (this.colour(1) >> 3 & 0x1F1F1F) * 7);
            g.fillRect(RaceCanvas.clipX, yf, RaceCanvas.clipWidth, yn - yf + 1);
            g.setColor(this.colour(this.sliceStripe[i - 1] ? 3 : 2));
            g.fillTriangle(xf - wf, yf, xf + wf, yf, xn + wn, yn);
            g.fillTriangle(xf - wf, yf, xn - wn, yn, xn + wn, yn);
        }

        this.drawRacers(g, depth);
    }

    // Draws every active racer from 4 units behind the player to the end of the drawn road.
    public final void drawRacers(Graphics g, int depth)
    {
        int count = 0;
        final int opponents = RaceCanvas.opponents != null ? RaceCanvas.opponents.length : 0;

        for (int i = 0; i < Track.racers.length + opponents; ++i)
        {
            final Racer r = i < Track.racers.length ? Track.racers[i] : RaceCanvas.opponents[i - Track.racers.length];

            // Racer.draw takes depths from -1024 on; the camera is 256 behind the nearest slice.
            if (r.active && r.offset >= -4 && r.offset < Track.sliceCount * Track.sliceStep && depth + (r.offset << 8) > 256)
            {
                // Insertion, far ones first.
                int j = count++;

                while (j > 0 && this.visible[j - 1].offset < r.offset)
                {
                    this.visible[j] = this.visible[j - 1];
                    --j;
                }

                this.visible[j] = r;
            }
        }

        for (int i = 0; i < count; ++i)
        {
            final Racer r = this.visible[i];
            final int d = r.offset << 8;
            final int z = depth + d;
            // The slice at or before the racer, and how far the racer lies towards the next one.
            int k = d < Track.sliceStep << 8 ? 0 : d / (Track.sliceStep << 8);
            final int span = this.sliceZ[k + 1] - this.sliceZ[k];
            final int f = z - this.sliceZ[k];
            final int x = this.sliceX[k] + (this.sliceX[k + 1] - this.sliceX[k]) * f / span;
            final int y = this.sliceY[k] + (this.sliceY[k + 1] - this.sliceY[k]) * f / span;

            r.draw(g, this.screenX(x + (r.lane << 8), z), this.screenY(y, z), this.screenY(y + r.elevation, z), d);
            this.visible[i] = null;
        }
    }

    // Projects a sideways position.
    public final int screenX(int x, int z)
    {
        return RaceCanvas.centerX + Track.scale * (x - Track.cameraPos[0]) / z;
    }

    // Projects a height.
    public final int screenY(int y, int z)
    {
        return RaceCanvas.clipY + Track.horizonY - Track.scale * (y - Track.cameraPos[1]) / z;
    }

    // Drops what the track holds.
    public final void release()
    {
        Track.segments = null;
        Track.racers = null;
        Track.stormSprite = null;
        this.colours = null;
        this.sliceX = null;
        this.sliceY = null;
        this.sliceZ = null;
        this.sliceWidth = null;
        this.sliceStripe = null;
        this.visible = null;
    }
}
