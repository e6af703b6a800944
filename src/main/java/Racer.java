import javax.microedition.lcdui.Graphics;

//  Class: Racer.
//  Purpose: implements AI racer of different type.
public final class Racer
{
    // Byte properties.
    public byte type;           
    public byte carIndex;      
    public byte carCount;     
    public byte flameRow;       
    // Integer properties.
    public int lap;             
    public int segment;         
    public int lane;            
    public int elevation;       
    public int roadPos;         
    public int fixedPos;        
    public int startSegment;    
    public int startPos;        
    // 'elevation' is the racer's height above the road, and 'velocity' its forward speed, in
    // fixed point.
    public int velocity;
    public int baseVelocity;
    public int offset;          
    public int timer;           
    // Boolean properties.
    public boolean active;      
    public boolean exploding;   

    // Creates new racer of specified type.
    public Racer(int type, int carCount, int lap, int segment, int lane, int elevation, int startPos, int velocity, boolean active)
    {
        // Set type and car count.
        this.type = (byte)type;
        this.carCount = (byte)carCount;
        // Set lap.
        this.lap = lap;
        // Set current and start segment.
        this.startSegment = segment;
        this.segment = this.startSegment;
        // Set lane, elevation and start position.
        this.lane = lane;
        this.elevation = elevation;
        this.startPos = startPos;
        this.roadPos = startPos;
        // Set fixed-point position.
        this.fixedPos = this.startPos << 8;
        this.velocity = velocity << 8;
        this.baseVelocity = this.velocity;
        // Make this racer active or not active depending on 'active' argument.
        this.active = active;
    }

    // Resets this racer to next lap.
    public final void reset()
    {
        // Lane and elevation are kept; only lap, segment and position change.
        this.lap++;
        this.segment = this.startSegment;
        this.fixedPos = this.startPos << 8;
    }

    // Performs collision check with specified racer.
    public final boolean collidesWith(Racer r)
    {
        // Only pairs on the same segment are tested, so racers on either side of a segment
        // boundary never collide.
        if (!r.exploding && this.segment == r.segment)
        {
            int reach;

            // Critical distance between this and specified racer along Z axis.
            if (RaceCanvas.frameDelta <= 80)
            {
                reach = 3584;
            }
            else
            {
                // The window widens with long frames so a racer can't step past another:
                // frameDelta 160 gives 7168.
                reach = 3584 * RaceCanvas.frameDelta / 80;
            }

            // True only when this racer is behind r by at most reach, never level with it or ahead,
            // and within two lanes.
            if (this.fixedPos - r.fixedPos >= -reach && this.fixedPos - r.fixedPos < 0 && this.lane - r.lane >= -2 && this.lane - r.lane <= 2)
            {
                return true;
            }
        }

        return false;
    }

    // Updates this racer.
    public final void update(int dt)
    {
        if (this.active)
        {
            int h;

            switch (this.type)
            {
                case 5:
                    // Outside slot 1 this racer slows back to its base velocity.
                    if (GameStorage.currentSlot() != 1)
                    {
                        if (this.velocity != this.baseVelocity)
                        {
                            // Slows by 512*dt/1024 per update: dt 1024 lowers velocity by 512,
                            // which is 2 units.
                            this.velocity -= 512 * dt >> 10;

                            if (this.velocity < this.baseVelocity)
                            {
                                this.velocity = this.baseVelocity;
                            }
                        }
                    }

                    h = this.velocity;
                    break;

                default:
                    // Racer of this type is disabled once race state becomes 2.
                    if (RacePhysics.raceState == 2)
                    {
                        this.active = false;
                    }

                    // Moves only while the offset is 1 to 199, at half the forward speed.
                    // Otherwise it stays still.
                    if (this.offset > 0 && this.offset < 200)
                    {
                        h = RacePhysics.forwardSpeed / 2;
                    }
                    else
                    {
                        h = 0;
                    }
                    break;
                case 4:
                    // This racer moves faster than the player's boost speed.
                    h = this.velocity + (RacePhysics.nitroBoost << 8) + 3840;
                    break;
            }

            // During countdown this racer just waits for start of the race.
            if (RacePhysics.raceState != 0)
            {
                // The speed h is scaled by dt/1024 and reduced by h*sin/131072, which is about a
                // quarter of h when sin is 32767. h*32767 must fit in an int, so h must stay below
                // about 65000.
                this.fixedPos += (h - (h * GameStorage.sin(Track.segments[this.segment].slope) >> 17)) * dt >> 10;
            }

            // Carries the leftover distance into the following segments, possibly several per
            // update, wrapping to segment 0 and a new lap. The loop ends only if segment lengths
            // are positive.
            while (true)
            {
                // Check whether racer has gone to the next segment or not.
                if (this.fixedPos >= Track.segments[this.segment].length << 8)
                {
                    this.fixedPos -= Track.segments[this.segment].length << 8;
                    this.segment++;

                    // Check whether lap has been finished or not.
                    if (this.segment >= Track.segments.length)
                    {
                        this.segment = 0;
                        this.lap++;
                    }

                    continue;
                }

                // Calculate racer position along Z axis.
                this.roadPos = this.fixedPos >> 8;
                break;
            }

            // The previous offset, kept to detect the crossings below.
            int prevOffset = this.offset;
            this.offset = RacePhysics.computeRelativeDistance(this.lap, this.segment, this.roadPos);

            // An exploding racer disappears after a while,
            // so it's not possible for player to collide with it.
            if (this.exploding)
            {
                this.timer += dt;

                if (this.timer >= 1024)
                {
                    this.exploding = false;
                    this.timer = 0;
                    // Offset 200 sends a type 5 racer through the behind respawn in this same
                    // update and makes a type 4 racer inactive.
                    this.offset = 200;
                }
            }

            // Hit the opponents.
            if (this.type == 4)
            {
                // Perform collision checks.
                for (int i = 0; i < RaceCanvas.opponents.length; i++)
                {
                    if (this.collidesWith(RaceCanvas.opponents[i]))
                    {
                        // Opponent blows up.
                        this.active = false;
                        RaceCanvas.opponents[i].exploding = true;
                        RaceCanvas.opponents[i].timer = 0;

                        // Increase score.
                        RacePhysics.score += 40;

                        // At most one opponent is hit per update, and this racer becomes inactive
                        // after the hit.
                        break;
                    }
                }
            }

            if (this.type == 5)
            {
                // Update "ahead stack".
                if (this.offset <= -200 && RacePhysics.place != 0)
                {
                    // Respawn in front.
                    this.segment = RacePhysics.segmentIndex;
                    this.lap = RacePhysics.lapsDone;
                    this.offset = 133;
                    this.roadPos = RacePhysics.distanceBlock + this.offset;

                    while (true)
                    {
                        // Detect next segment.
                        if (this.roadPos >= Track.segments[this.segment].length)
                        {
                            this.roadPos -= Track.segments[this.segment].length;
                            this.segment++;

                            // Check whether to reset lap or not.
                            if (this.segment >= Track.segments.length)
                            {
                                this.segment = 0;
                                this.lap++;
                            }

                            continue;
                        }

                        break;
                    }

                    this.fixedPos = this.roadPos << 8;
                    // nextRandom is never negative, so the index stays in 0 to carCount - 1.
                    // carCount must not be 0.
                    this.carIndex = (byte)(GameStorage.nextRandom() % this.carCount);

                    if (GameStorage.currentSlot() != 1)
                    {
                        this.velocity = this.baseVelocity;
                    }
                    else
                    {
                        if (RacePhysics.nitroActive)
                        {
                            // Slot 1 velocities are random. With baseVelocity 2560, nitro gives
                            // 1920 to 2559 and otherwise 640 to 2559. A zero base velocity makes
                            // the modulus divide by zero.
                            this.velocity = this.baseVelocity*3/4 + GameStorage.nextRandom()%(this.baseVelocity/4);
                        }
                        else
                        {
                            this.velocity = this.baseVelocity/4 + GameStorage.nextRandom()%(this.baseVelocity*3/4);
                        }
                    }
                }
                else
                {
                    // Update "behind stack".
                    if ((this.offset >= 200 || (RacePhysics.place == 0 && this.offset <= -200)) && RacePhysics.raceState != 2)
                    {
                        // Respawn behind.
                        this.segment = RacePhysics.segmentIndex;
                        this.lap = RacePhysics.lapsDone;
                        this.offset = -133;
                        this.roadPos = RacePhysics.distanceBlock + this.offset;

                        while (true)
                        {
                            // Detect previous segment.
                            if (this.roadPos < 0)
                            {
                                this.segment--;

                                if (this.segment < 0)
                                {
                                    this.segment = Track.segments.length - 1;
                                    this.lap--;
                                }

                                this.roadPos += Track.segments[this.segment].length;

                                continue;
                            }

                            break;
                        }

                        this.fixedPos = this.roadPos << 8;
                        this.carIndex = (byte)(GameStorage.nextRandom() % this.carCount);

                        if (GameStorage.currentSlot() != 1)
                        {
                            this.velocity = this.baseVelocity;
                        }
                        else
                        {
                            if (RacePhysics.nitroActive)
                            {
                                this.velocity = this.baseVelocity*3/4 + GameStorage.nextRandom()%(this.baseVelocity/4);
                            }
                            else
                            {
                                this.velocity = this.baseVelocity/4 + GameStorage.nextRandom()%(this.baseVelocity*3/4);
                            }
                        }
                    }
                    else
                    {
                        if (RacePhysics.raceState != 2 && !this.exploding && this.active)
                        {
                            // Are we passing one of behind stack racers ?
                            if (prevOffset <= 8 && this.offset > 8)
                            {
                                // Increase counter.
                                if (RacePhysics.place < 127)
                                {
                                    RacePhysics.place++;
                                }

                                // Decrease score.
                                if (GameStorage.currentSlot() == 0)
                                {
                                    // Score changes apply only in slot 0. The penalty is floored
                                    // at 0.
                                    RacePhysics.score -= 20;

                                    if (RacePhysics.score < 0)
                                    {
                                        RacePhysics.score = 0;
                                    }
                                }
                            }

                            // Are we passing nearest ahead stack racer ?
                            if (RacePhysics.place > 0 && prevOffset >= 8 && this.offset < 8)
                            {
                                // Decrease counter.
                                RacePhysics.place--;

                                // Increase score.
                                if (GameStorage.currentSlot() == 0)
                                {
                                    RacePhysics.score += 20;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (this.type == 4 && this.offset >= 128)
                {
                    this.active = false;
                }
                else
                {
                    // A racer of another type that falls behind restarts from its start position
                    // on the next lap.
                    if (this.offset < 0)
                    {
                        this.reset();
                    }
                }
            }
        }
    }

    // Draws this racer.
    public final void draw(Graphics g, int x, int y0, int y1, int depth)
    {
        int trans = 0;
        Sprite image;
        Sprite overlayImage;
        short h;
        int w;
        int view = 0;

        // Toggles every frame; selects the row of the overlay image (0 or 1).
        this.flameRow ^= 1;
        // Calculate required index of sprite subimage.
        int index;
        // (depth + 1024) * 12 / 16384 picks one of six sizes: -1024 gives 0, 1024 gives 1, and
        // 7168 or more clamps to 5. Depths far enough below -1024 give a negative index.
        if ((index = 2 * (depth + 1024) * 6 / 16384) >= 6)
        {
            index = 5;
        }
        // Type 5 racers use images with two subimages side by side and an optional overlay.
        if (this.type == 5)
        {
            image = RaceCanvas.carSprites[this.carIndex][index];
            // Get width of each subimage. Here we draw one of two subimages.
            w = image.width >> 1;

            // Select subimage depending on the curve of the segment.
            if (Track.segments[this.segment].curve > 5)
            {
                // Flip subimage.
                trans = 2;
                view = 1;
            }

            if (Track.segments[this.segment].curve < -5)
            {
                view = 1;
            }
        }
        else
        {
            // Switches to row 5 of the sprites for alternate 256-unit spans of stateTime.
            if (this.type == 3 && (RaceCanvas.stateTime >> 8 & 1L) != 0L)
            {
                image = RaceCanvas.itemSprites[5][index];
            }
            else
            {
                image = RaceCanvas.itemSprites[this.type][index];
            }
            // Get width of each subimage.
            w = image.width;
        }
        // Retrieve shadow image.
        Sprite shadowImage = RaceCanvas.shadowSprites[index];

        // Retrieve secondary object image if necessary.
        if (index >= RaceCanvas.flameSprites[this.carIndex].length)
        {
            overlayImage = null;
        }
        else
        {
            overlayImage = RaceCanvas.flameSprites[this.carIndex][index];
        }

        // Retrieve explosion image.
        Sprite explImage = RaceCanvas.explosionSprites[index];
        // Get subimage height.
        h = image.height;

        // Draw shadow image.
        shadowImage.draw(g, x - (shadowImage.width >> 1), y0 - (shadowImage.height >> 1), 0, false);

        if (!this.exploding)
        {
            // Draw main object image.
            image.drawRegionClipped(g, view*w, 0, x - (w >> 1), y1 - h, w, h, trans, false);

            // Draw secondary object image if necessary.
            if (overlayImage != null && this.type == 5)
            {
                // flameRow picks the upper or lower row of height h, alternating on each draw call.
                overlayImage.drawRegionClipped(g, view*w, this.flameRow*h, x - (w >> 1), y1 - h, w, h, trans, false);
            }
        }
        else
        {
            int id;
            // Draw explosion image.
            if (this.timer < 512)
            {
                id = 0;
            }
            else
            {
                id = 1;
            }

            // Since explosion image has two subimages.
            explImage.drawRegionClipped(g, id*(explImage.width>>1), 0, x - (explImage.width >> 1), y1 - explImage.height, explImage.width >> 1, explImage.height, 0, false);
        }
    }
}
