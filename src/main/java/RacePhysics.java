/*
 * Simulates the player's car each frame in 8-bit fixed point and draws it. update first tests
 * opponents and track racers for hits, then runs damping, forces, integration, steering, movement,
 * race state and nitro in that order, because each step reads what the one before stored in the
 * shared static fields. Movement consumes segment lengths from distanceAccum to walk through
 * Track.segments, and wrapping back to segment 0 is what counts a lap. All state is static and is
 * reset by constructing a RacePhysics before the first update.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player physics, pickup and obstacle collisions, relative race distance
 * and drawing of the player's car.
 */
public final class RacePhysics {

    // --- Player physics state ---
    public static int segmentIndex;
    /**
     * Segment index at the start of the latest updatePosition; a smaller segmentIndex than this
     * marks a lap wrap, and the pair is compared to find crests.
     */
    public static int prevSegmentIndex;
    /**
     * Integer part of lateralOffset; tested against the segment width and copied as a launched
     * rocket's lane.
     */
    public static int lateralPos;
    /**
     * Integer part of distanceAccum, i.e. whole units travelled into the current segment.
     */
    public static int distanceBlock;
    /**
     * Sideways position with 8 fraction bits, kept within plus or minus halfWidth << 8 by
     * updatePosition.
     */
    public static int lateralOffset;
    /**
     * Height above the road with 8 fraction bits, capped at 5 * 256 and forced to 0 while
     * grounded.
     */
    public static int heightOffset;
    /**
     * Fixed point with 8 fraction bits; after updatePosition it stays below the current segment's
     * length << 8.
     */
    public static int distanceAccum;
    /**
     * Road height under the car, from the slope's sine times the distance into the segment; used
     * only for drawing.
     */
    public static int slopeOffset;
    /**
     * Share of the current segment's curve already covered, pro rata to distanceBlock.
     */
    public static int headingInSegment;
    /**
     * Sum of the curve of every segment passed, wrapped into 0 .. sineWrap - 1.
     */
    public static int segmentHeading;

    /** Accumulated road curvature at the player's position, wrapped to {@code GameStorage.sineWrap}. */
    public static int heading;

    /** Slope drop between the previous and the current segment when it exceeds 5; otherwise 0. */
    public static int crestDrop;

    /** Sideways force from road curvature and steering input. */
    public static int sideForce;

    public static int jumpForce;
    public static int driveForce;

    /** The player's sideward acceleration. */
    public static int lateralAccel;

    /** The player's vertical acceleration. */
    public static int tiltAccel;

    /** The player's forward acceleration. */
    public static int speedAccel;

    /** The player's sideward velocity. */
    public static int lateralVel;

    /** The player's upward/downward velocity. */
    public static int tiltVel;

    /** The player's forward velocity. */
    public static int forwardSpeed;

    /**
     * Top forward speed (speedValue << 8), lowered each frame by damping and slope in
     * integrateSpeed.
     */
    public static int speedCap;
    /**
     * The three dampings are fractions out of 256 removed from the matching velocity each frame.
     */
    public static int lateralDamping;
    public static int tiltDamping;
    public static int forwardDamping;
    public static int brakeForce;
    public static int accelForce;

    /**
     * Usable half width of the current segment in whole units, recomputed every frame by
     * computeDamping.
     */
    public static int halfWidth;

    /**
     * Incremented on each wrap to segment 0; the race ends when it reaches raceLaps.
     */
    public static int lapsDone;
    public static int raceLaps;

    public static boolean grounded;
    public static int score;
    /**
     * Multiplied into every acceleration and divided out again in integrateSpeed, so it cancels
     * apart from integer rounding; it must be non-zero.
     */
    public static short mass;
    /**
     * Out of 256: the share of vertical speed kept, reversed, on a bounce; 64 keeps a quarter.
     */
    public static short bounceFactor;

    /**
     * Set by edge hits and collisions, consumed by update when vibration is on.
     */
    public static boolean vibrationPending;

    /**
     * 0 before the start, 1 while racing (steering only applies here), 2 once raceLaps laps are
     * done.
     */
    public static byte raceState;
    /**
     * While grounded wobbleOffset sweeps between 0 and wobbleLimit at wobbleRate per 1024 time
     * units, reversing at each end, and is added to the drawn height.
     */
    public static int wobbleOffset;
    public static int wobbleLimit;
    public static int wobbleRate;

    /**
     * Racers ahead of the player, starting as the constructor's startPlace; at the finish it is
     * rewritten to the result, from 0 (first place) to 3 (unplaced).
     */
    public static byte place;
    /**
     * 0 none, 1 left, 2 right; picks the turn frame and mirroring in render.
     */
    public static byte steering;
    /**
     * Toggled by every render call; selects the row of the flame sheet.
     */
    public static byte flameRow;
    /**
     * Set by an obstacle hit and cleared by render after one red overlay.
     */
    public static boolean flashPending;

    // --- Nitro and rocket state ---
    public static int nitroTimer;
    /**
     * Pickups cap this at 1, so at most one nitro is stored.
     */
    public static byte nitroCount;
    /**
     * While nitro runs this is 48, added as 48 << 8 to forward progress in updatePosition.
     */
    public static byte nitroBoost;
    public static byte rocketCount;
    public static boolean nitroActive;

    /**
     * Resets the player's shared static state; the object itself holds nothing. Speed, brake and
     * acceleration are shifted to 8 fraction bits, and the car starts 40 units into segment 0 on
     * the ground.
     */
    public RacePhysics(int massValue, int speedValue, int brakeValue, int accelValue,
                       int startPlace, int rocketCountVal) {
        mass = (short) massValue;
        bounceFactor = 64;
        lapsDone = prevSegmentIndex = segmentIndex = 0;
        lateralOffset = slopeOffset = heightOffset = 0;
        distanceAccum = 40 << 8;
        wobbleLimit = 128;
        wobbleOffset = 0;
        wobbleRate = 512;
        headingInSegment = segmentHeading = crestDrop = 0;
        raceLaps = 3;
        raceState = 0;
        brakeForce = brakeValue << 8;
        accelForce = accelValue << 8;
        speedCap = speedValue << 8;
        lateralVel = tiltVel = forwardSpeed = 0;
        place = (byte) startPlace;
        grounded = true;
        steering = 0;
        score = 0;
        nitroCount = 0;
        nitroActive = false;
        nitroBoost = 0;
        rocketCount = (byte) rocketCountVal;
    }

    // =================================================================
    //  Physics update
    // =================================================================

    public static final void computeDamping() {
        // Computes halfWidth and the three dampings from the segment and position reached by the
        // previous frame.
        int roadScale = 10;
        // Usable half width of the road, e.g. width 50 gives (50 - 10) / 2 = 20 units either side
        // of centre.
        halfWidth = (Track.segments[segmentIndex].width - roadScale) / 2;
        // Only the low byte of the track damping is used, so the base lies in 0 .. 255.
        lateralDamping = Track.trackDamping & 255;
        tiltDamping = lateralDamping;
        forwardDamping = lateralDamping;
        // Inside the segment's half width forward damping gains 32; lateral damping is then twice
        // forward damping, capped at 64, e.g. base 10 gives forward 42 and lateral 64.
        if ((lateralPos > -Track.segments[segmentIndex].width / 2)
                && (lateralPos < Track.segments[segmentIndex].width / 2)) {
            forwardDamping += 32;
        }
        lateralDamping = forwardDamping << 1;
        if (lateralDamping > 64) {
            lateralDamping = 64;
        }
        // At the clamped edge forward damping becomes 200, leaving 56/256 of speedCap as top speed
        // before the slope term.
        if ((lateralOffset <= (-halfWidth << 8)) || (lateralOffset >= (halfWidth << 8))) {
            forwardDamping = 200;
        }
    }

    public static final void updateSteering() {
        // Outside racing no turn frame is shown; when both keys are held right wins.
        steering = 0;
        if (raceState == 1) {
            if (RaceCanvas.leftHeld) {
                steering = 1;
            }
            if (RaceCanvas.rightHeld) {
                steering = 2;
            }
        }
    }

    public static final void computeForces(int deltaTime) {
        // Fills the three accelerations for integrateSpeed; each is a force times mass.
        sideForce = 0;

        if (grounded) {
            // The curve pushes the car outward in proportion to forward speed; this only applies
            // on the ground.
            sideForce = -(Track.segments[segmentIndex].curve * forwardSpeed / 256);
        }

        // Steering pushes with at least 60 << 8, or half the forward speed once that is larger,
        // e.g. speed 20480 gives 10240, so the floor 15360 is used. Holding both keys cancels the
        // push.
        if (RaceCanvas.rightHeld) {
            if ((forwardSpeed / 2) < 60 << 8) {
                sideForce += 60 << 8;
            } else {
                sideForce += forwardSpeed / 2;
            }
        }
        if (RaceCanvas.leftHeld) {
            if ((forwardSpeed / 2) < 60 << 8) {
                sideForce += -(60 << 8);
            } else {
                sideForce += -forwardSpeed / 2;
            }
        }

        lateralAccel = sideForce * mass;
        // Sideways acceleration, including the curve push, applies only while racing.
        if (raceState != 1) {
            lateralAccel = 0;
        }

        jumpForce = 0;
        if (grounded) {
            // Jumps need more than 20 << 8 of speed. The fire flag is consumed only when a jump
            // happens; e.g. speed 25600 gives 35 * 25600 >> 4 = 56000.
            if (forwardSpeed > 20 << 8) {
                if (RaceCanvas.fireHeld) {
                    RaceCanvas.fireHeld = false;
                    jumpForce = 35 * forwardSpeed >> 4;
                    grounded = false;
                } else if (crestDrop != 0) {
                    // Launch off a crest: crestDrop is above 5 here, e.g. crestDrop 6 at speed
                    // 10240 gives 11 * 10240 * 6 >> 8 = 2640.
                    jumpForce = (crestDrop + 5) * forwardSpeed * 6 >> 8;
                    grounded = false;
                }
            }
        }

        // Track.gravity acts as constant downward pull, whether grounded or airborne.
        tiltAccel = (jumpForce - (Track.gravity << 8)) * mass;

        driveForce = 0;
        if (grounded) {
            // Before the start, and after the finish once more than 127 units into a segment, the
            // car brakes; otherwise it accelerates. In the air no drive force applies.
            if (raceState == 0
                    || (raceState == 2
                    && distanceBlock > 127)) {
                driveForce = -brakeForce;
            } else {
                driveForce = accelForce;
            }
            if (speedAccel > accelForce) {
                speedAccel = accelForce;
            }
        }

        speedAccel = driveForce * mass;
    }

    public static final void integrateSpeed(int deltaTime) {
        // Each velocity gains acceleration * deltaTime / 1024 after mass cancels, then loses its
        // damping share, then is clamped; lateral to plus or minus 9 * 256.
        lateralVel += lateralAccel * deltaTime / (1024 * mass);
        lateralVel = (lateralVel * (256 - lateralDamping)) / 256;
        if (lateralVel > (9 * 256)) {
            lateralVel = 9 * 256;
        }
        if (lateralVel < (-9 * 256)) {
            lateralVel = -9 * 256;
        }

        tiltVel += tiltAccel * deltaTime / (1024 * mass);
        tiltVel = (tiltVel * (256 - tiltDamping)) / 256;
        // Vertical speed is capped only upward; falling speed is limited by damping alone.
        if (tiltVel > (5 * 256)) {
            tiltVel = 5 * 256;
        }

        forwardSpeed += speedAccel * deltaTime / (1024 * mass);
        // Top speed shrinks with forward damping and with the sine term of the segment's slope.
        int forwardLimit = (speedCap * (256 - forwardDamping)) / 256
                - ((speedCap * GameStorage.sin(Track.segments[segmentIndex].slope)) >> 17);

        // The lower clamp runs first, so a negative forwardLimit leaves forwardSpeed negative.
        if (forwardSpeed < 0) {
            forwardSpeed = 0;
        }
        if (forwardSpeed > forwardLimit) {
            forwardSpeed = forwardLimit;
        }
    }

    public static final void updatePosition(int deltaTime) {
        // Remembered so updateRaceState and the crest test can see whether a segment boundary was
        // crossed this frame.
        prevSegmentIndex = segmentIndex;
        lateralOffset += lateralVel * deltaTime / (1024);

        // Hitting either road edge clamps the car there and requests vibration.
        if (lateralOffset <= (-halfWidth << 8)) {
            vibrationPending = true;
            lateralOffset = -halfWidth << 8;
        }
        if (lateralOffset >= (halfWidth << 8)) {
            vibrationPending = true;
            lateralOffset = halfWidth << 8;
        }

        lateralPos = lateralOffset >> 8;

        // Sideways offset on a curve changes forward progress, but never below half the forward
        // speed: e.g. speed 10240 with curveForce -8000 gives 2240 < 5120, so curveForce becomes
        // -5120 and progress uses 5120.
        int curveForce = (lateralOffset * Track.segments[segmentIndex].curve) >> 5;
        if ((forwardSpeed + curveForce) < (forwardSpeed >> 1)) {
            curveForce = -(forwardSpeed >> 1);
        }

        distanceAccum += ((forwardSpeed + curveForce + (nitroBoost << 8)) * deltaTime) / (1024);

        // A loop, because a long frame can cross several segments. Every length must be positive
        // or this never ends. Wrapping to 0 is what updateRaceState counts as a lap.
        while (distanceAccum >= (Track.segments[segmentIndex].length << 8)) {
            distanceAccum -= Track.segments[segmentIndex].length << 8;
            segmentHeading += Track.segments[segmentIndex].curve;
            segmentIndex++;
            if (segmentIndex >= Track.segments.length) {
                segmentIndex = 0;
            }
        }

        distanceBlock = distanceAccum >> 8;
        // E.g. curve 20, 30 units into a segment of length 60 gives 10 of that curve.
        headingInSegment = (Track.segments[segmentIndex].curve * distanceBlock)
                / Track.segments[segmentIndex].length;
        // Loops rather than one step, so any amount out of range is folded back.
        while (segmentHeading < 0) {
            segmentHeading += GameStorage.sineWrap;
        }
        while (segmentHeading >= GameStorage.sineWrap) {
            segmentHeading -= GameStorage.sineWrap;
        }

        heading = segmentHeading + headingInSegment;
        while (heading < 0) {
            heading += GameStorage.sineWrap;
        }
        while (heading >= GameStorage.sineWrap) {
            heading -= GameStorage.sineWrap;
        }

        // Rising fast (at least 3 * 256) moves height five times the scaled speed, otherwise four
        // times.
        if (tiltVel >= 3 * 256) {
            heightOffset += 5 * (tiltVel * deltaTime / (1024));
        } else {
            heightOffset += (tiltVel * deltaTime / (1024)) << 2;
        }

        slopeOffset = (distanceAccum * GameStorage.sin(Track.segments[segmentIndex].slope)) >> 15;

        if (heightOffset > 5 * 256) {
            heightOffset = 5 * 256;
        }

        // On touchdown a slow descent (0 down to -2 * 256) lands the car; anything else bounces,
        // e.g. -1024 with bounceFactor 64 becomes 256 upward.
        if (!grounded && heightOffset <= 0) {
            heightOffset = 0;
            if ((tiltVel >= -2 * 256) && (tiltVel <= 0)) {
                grounded = true;
            } else {
                tiltVel = -tiltVel * bounceFactor / 256;
            }
        }

        if (grounded) {
            heightOffset = 0;
            tiltVel = 0;
            wobbleOffset += (wobbleRate * deltaTime / (1024));

            // Reflects past the limit and reverses, e.g. limit 128 and offset 140 give 116.
            if (wobbleOffset >= wobbleLimit) {
                wobbleOffset = 2 * wobbleLimit - wobbleOffset;
                wobbleRate = -wobbleRate;
            }

            if (wobbleOffset < 0) {
                wobbleOffset = -wobbleOffset;
                wobbleRate = -wobbleRate;
            }
        }

        // A drop of more than 5 in slope from a non-negative segment is stored for one frame and
        // turned into a launch by computeForces.
        if ((segmentIndex != prevSegmentIndex)
                && (Track.segments[prevSegmentIndex].slope >= 0)
                && (Track.segments[prevSegmentIndex].slope > Track.segments[segmentIndex].slope + 5)) {
            crestDrop = Track.segments[prevSegmentIndex].slope - Track.segments[segmentIndex].slope;
        } else {
            crestDrop = 0;
        }
    }

    public static final void updateNitro(int deltaTime) {
        // The key flag is consumed only when a nitro is available; a new nitro while one runs
        // restarts the timer.
        if (nitroCount != 0 && RaceCanvas.key8Held) {
            RaceCanvas.key8Held = false;
            nitroCount--;
            nitroActive = true;
            nitroTimer = 0;
            nitroBoost = (byte) (32 + 16);
        }

        if (nitroActive) {
            nitroTimer += deltaTime;
            // Nitro lasts 6 * 1024 time units.
            if (nitroTimer >= 1024 * 6) {
                nitroActive = false;
                nitroBoost = 0;
            }
        }

        if (rocketCount != 0 && RaceCanvas.key2Held) {
            RaceCanvas.key2Held = false;
            // Launches the first type-4 racer not already in flight from the player's lap, segment,
            // lane and distance. The key is consumed even if none is free.
            for (int i = 0; i < Track.racers.length; i++) {
                if (Track.racers[i].type == 4 && !Track.racers[i].active) {
                    rocketCount--;
                    Track.racers[i].active = true;
                    Track.racers[i].lap = lapsDone;
                    Track.racers[i].segment = segmentIndex;
                    Track.racers[i].lane = lateralPos;
                    Track.racers[i].elevation = 256;
                    Track.racers[i].roadPos = distanceBlock;
                    Track.racers[i].fixedPos = distanceAccum;
                    // The rocket starts 256 above the road and 30 << 8 faster than the player's
                    // top speed.
                    Track.racers[i].velocity = speedCap + 30 * 256;
                    break;
                }
            }
        }
    }

    public static final void update(int deltaTime) {
        // Opponents may be absent. In each list only the first hit is taken per frame; racers
        // after it are tested again next frame.
        if (RaceCanvas.opponents != null) {
            for (int i = 0; i < RaceCanvas.opponents.length; i++) {
                if (checkCollision(RaceCanvas.opponents[i])) {
                    vibrationPending = true;
                    break;
                }
            }
        }

        for (int i = 0; i < Track.racers.length; i++) {
            if (checkCollision(Track.racers[i])) {
                vibrationPending = true;
                break;
            }
        }

        // Damping needs last frame's position and segment, and forces must precede integration and
        // movement. updateSteering only sets the sprite frame chosen in render.
        computeDamping();
        computeForces(deltaTime);
        integrateSpeed(deltaTime);
        updateSteering();
        updatePosition(deltaTime);
        updateRaceState(deltaTime);
        updateNitro(deltaTime);

        // vibrationPending is cleared only when vibration is on.
        if (RaceCanvas.vibrationOn && vibrationPending) {
            RaceCanvas.vibrate(100, 100);
            vibrationPending = false;
        }
    }

    public static final void updateRaceState(int deltaTime) {
        if (raceState != 2) {
            // raceTime serves as the race clock and stops once the race is finished; it reaches 0
            // at the start.
            RaceCanvas.raceTime += deltaTime;
        }

        // The race begins once raceTime has climbed to 0.
        if (raceState == 0 && RaceCanvas.raceTime >= 0) {
            raceState = 1;
        }

        // Only a wrap to a lower index counts, so the laps follow the segment loop in
        // updatePosition.
        if (segmentIndex < prevSegmentIndex) {
            lapsDone++;
            if (lapsDone >= raceLaps) {
                raceState = 2;
                RaceCanvas.stateTime = 0L;
                // Slot 0 ranks by score and slot 1 by time; any other slot leaves place unchanged.
                switch (GameStorage.currentSlot()) {
                    case 0:
                        place = 0;
                        // Result index is the number of bestScores thresholds the score fails to
                        // reach.
                        while (place < 3
                                && score < GameStorage.bestScores[GameStorage.getSelectedTrack()][place]) {
                            place++;
                        }
                        break;
                    case 1:
                        // Place counts the records the race time fails to beat. The score is that
                        // place's timeScores value plus a share of the gap to the place above, by
                        // how far the time is under its record: e.g. scores 1000 and 800, records
                        // 60000 and 70000, time 65000 gives 800 + 200 * 5000 / 10000 = 900.
                        place = 0;
                        while (place < 3
                                && RaceCanvas.raceTime >= GameStorage.getRecord(GameStorage.getSelectedTrack(), place)) {
                            place++;
                        }
                        if (place < 3) {
                            score = GameStorage.timeScores[GameStorage.getSelectedTrack()][place];
                            int delta;
                            int timeLeft;
                            int totalTime;
                            if (place != 0) {
                                delta = GameStorage.timeScores[GameStorage.getSelectedTrack()][place - 1]
                                        - GameStorage.timeScores[GameStorage.getSelectedTrack()][place];
                                timeLeft = GameStorage.getRecord(GameStorage.getSelectedTrack(), place)
                                        - RaceCanvas.raceTime;
                                totalTime = GameStorage.getRecord(GameStorage.getSelectedTrack(), place)
                                        - GameStorage.getRecord(GameStorage.getSelectedTrack(), place - 1);
                            } else {
                                // First place adds up to half its base score, scaled by time under
                                // the record over at most 6 * 1024: e.g. base 1000, 3000 under
                                // gives 1000 + 500 * 3000 / 6144 = 1244.
                                delta = GameStorage.timeScores[GameStorage.getSelectedTrack()][0] / 2;
                                timeLeft = GameStorage.getRecord(GameStorage.getSelectedTrack(), 0) - RaceCanvas.raceTime;
                                totalTime = 6 * 1024;
                                if (timeLeft > totalTime) {
                                    timeLeft = totalTime;
                                }
                            }
                            // Equal records give the whole delta instead of dividing by zero.
                            score += totalTime != 0 ? delta * timeLeft / totalTime : delta;
                        } else {
                            score = 0;
                        }
                        break;
                }
            } else {
                // Each finished lap short of the last shows flash 4.
                RaceCanvas.setFlashEffect(4, 4 * 256);
            }
            // Starting the last lap chooses the next variant: 0 for odd tracks, track / 2 + 1 for
            // even, e.g. track 4 gives 3.
            if (lapsDone == raceLaps - 1) {
                if ((GameStorage.getSelectedTrack() & 1) != 0) {
                    Track.nextVariant = 0;
                } else {
                    Track.nextVariant = (byte) ((GameStorage.getSelectedTrack() >> 1) + 1);
                }
            }
        }
    }

    // =================================================================
    //  Collision detection
    // =================================================================

    public static final boolean checkCollision(Racer racer) {
        // Returns true only for a hit that changed state; inactive, exploding and type 4 racers
        // never hit.
        boolean collided = false;
        if (!racer.active || racer.exploding) {
            return false;
        }
        if (racer.type == 4) {
            return false;
        }

        // An obstacle between 141 and 170 units ahead triggers flash 9.
        if (racer.type == 3) {
            if ((racer.offset > 35 * 4) && (racer.offset <= 170)) {
                RaceCanvas.setFlashEffect(9, 1990);
            }
        }

        int hitRange;
        // The forward hit window is offsets above -5 up to hitRange: 9 up to frameDelta 80, then
        // growing with frameDelta, e.g. 160 gives -5 + 14 * 160 / 80 = 23.
        if (RaceCanvas.frameDelta <= 5 * 16) {
            hitRange = 9;
        } else {
            hitRange = -5 + (14 * RaceCanvas.frameDelta / (5 * 16));
        }

        // racer.elevation is compared with the player's heightOffset; both must be within 2 * 256.
        int heightDifference = heightOffset - racer.elevation;

        if ((racer.offset > -5)
                && (racer.offset <= hitRange)
                && (heightDifference >= -2 * 256)
                && (heightDifference <= 2 * 256)) {

            // Lane is in whole units, so it is shifted to match lateralOffset; hits need both
            // within 2 units.
            int lateralDist = lateralOffset - (racer.lane << 8);
            if ((lateralDist >= -2 * 256) && (lateralDist <= 2 * 256)) {
                switch (racer.type) {
                    case 0:
                        score += 50;
                        racer.reset();
                        RaceCanvas.setFlashEffect(8, 4 * 256);
                        collided = true;
                        break;

                    case 1:
                        // Pickups of types 0, 1 and 2 score, add a nitro (max 1) or add a rocket
                        // (max 9), then reset the racer and flash.
                        nitroCount++;
                        if (nitroCount > 1) {
                            nitroCount = 1;
                        }
                        racer.reset();
                        RaceCanvas.setFlashEffect(6, 4 * 256);
                        collided = true;
                        break;

                    case 2:
                        rocketCount++;
                        if (rocketCount > 9) {
                            rocketCount = 9;
                        }
                        racer.reset();
                        RaceCanvas.setFlashEffect(7, 4 * 256);
                        collided = true;
                        break;

                    case 3:
                        // Obstacles use a tighter box of 1 unit of height and 341/256 of lane. A
                        // hit stops the car, ends nitro, queues the red flash and, in slot 0,
                        // costs 60 score without going below 0.
                        if ((heightDifference >= -256) && (heightDifference <= 256)
                                && (lateralDist >= -341) && (lateralDist <= 341)) {
                            if (GameStorage.currentSlot() == 0) {
                                score -= 60;
                                if (score < 0) {
                                    score = 0;
                                }
                            }
                            flashPending = true;
                            nitroActive = false;
                            nitroBoost = 0;
                            forwardSpeed = 0;
                            racer.reset();
                            collided = true;
                        }
                        break;

                    case 5:
                        // Type 5 stops the car when 2 to distRange units ahead. Each stop adds 5 *
                        // 1024 to racer.velocity, capped at speedCap.
                        if ((racer.offset > 2) || (racer.velocity < forwardSpeed)) {
                            int distRange;
                            if (RaceCanvas.frameDelta <= 5 * 16) {
                                distRange = 8;
                            } else {
                                // Like hitRange this widens with long frames, e.g. frameDelta 160
                                // gives 16.
                                distRange = 8 * RaceCanvas.frameDelta / (5 * 16);
                            }
                            if ((racer.offset > 2) && (racer.offset <= distRange)) {
                                forwardSpeed = 0;
                                racer.velocity += 5 * 1024;
                                if (racer.velocity > speedCap) {
                                    racer.velocity = speedCap;
                                }
                                collided = true;
                            }
                        }
                        break;
                }
            }
        }
        return collided;
    }

    // =================================================================
    //  Relative distance / render
    // =================================================================

    public static final int computeRelativeDistance(int lap, int seg, int offset) {
        // E.g. lap length 1000: player on lap 1, segment ending at 300 of length 100, 40 in gives
        // 1240; racer on lap 1, segment ending at 400 of length 100, 10 in gives 1310, so the
        // result is 70 ahead.
        int segLength = Track.segments.length;
        // Uses the last segment's end as one lap length and end - length as a segment's start. A
        // positive result means the racer is ahead.
        int playerDist = lapsDone * Track.segments[segLength - 1].end
                + Track.segments[segmentIndex].end
                - Track.segments[segmentIndex].length
                + distanceBlock;
        int racerDist = lap * Track.segments[segLength - 1].end
                + Track.segments[seg].end
                - Track.segments[seg].length
                + offset;
        return racerDist - playerDist;
    }

    public static final void render(Graphics g) {
        // Draws shadow, car and flame, then any pending red flash.
        int flipStyle = 0;
        int raceCarOffset = 0;

        // Alternates the flame row every draw.
        flameRow ^= 1;

        int depth;

        int scaleFactor;
        // While racing the car is drawn at a fixed depth with the largest sprites. After the
        // finish it recedes with depth equal to distanceAccum, and it is not drawn once past 128
        // units of segment 0.
        if (raceState != 2) {
            scaleFactor = 0;
            depth = 1536;
        } else {
            if ((segmentIndex == 0) && (distanceBlock > 128)) {
                return;
            }
            // E.g. distanceAccum 10240 gives 2 * 11776 * 6 / 32768 - 1 = 3, kept within 0 .. 5.
            scaleFactor = 2 * (distanceAccum + 1536) * 6 / (32 * 1024) - 1;
            if (scaleFactor < 0) {
                scaleFactor = 0;
            }
            if (scaleFactor >= 6) {
                scaleFactor = 5;
            }
            depth = distanceAccum;
        }
        Sprite mainCarSprite = RaceCanvas.carSprites[GameStorage.getSelectedCar()][scaleFactor];
        // Cars with fewer flame frames than the chosen scale draw no flame.
        Sprite flameSprite = scaleFactor >= RaceCanvas.flameSprites[GameStorage.getSelectedCar()].length
                ? null
                : RaceCanvas.flameSprites[GameStorage.getSelectedCar()][scaleFactor];
        Sprite shadowSprite = RaceCanvas.shadowSprites[scaleFactor];

        // Car sheets hold two frames side by side, straight and turning, so one frame is half the
        // sheet width.
        int halfFrameWidth = mainCarSprite.width >> 1;
        short frameHeight = mainCarSprite.height;

        switch (steering) {
            case 1:
                raceCarOffset = 1;
                break;
            // Right turns draw the turn frame mirrored; transform 2 is the mirror transform.
            case 2:
                raceCarOffset = 1;
                flipStyle = 2;
                break;
        }

        // Perspective projection: world offset from the camera times Track.scale over depth, with
        // half a frame subtracted to centre the car.
        int screenX = RaceCanvas.centerX - (halfFrameWidth >> 1)
                + (Track.scale * (lateralOffset - Track.cameraPos[0])) / depth;
        int screenY = RaceCanvas.clipY + Track.horizonY
                - (Track.scale * ((slopeOffset + heightOffset - Track.cameraPos[1]) + wobbleOffset)) / depth;

        // The shadow is placed at road level, ignoring jump height and wobble.
        int shadowY = RaceCanvas.clipY + Track.horizonY
                - (Track.scale * (slopeOffset - Track.cameraPos[1])) / depth;
        // Centres the shadow under the frame and rests its bottom row one pixel below road level.
        shadowSprite.draw(g, screenX + (halfFrameWidth - shadowSprite.width >> 1), (shadowY - shadowSprite.height) + 1,
                0, false);

        // The car's bottom edge sits on screenY.
        mainCarSprite.drawRegionClipped(g, halfFrameWidth * raceCarOffset, 0, screenX,
                screenY - frameHeight, halfFrameWidth, frameHeight, flipStyle, false);
        // No flame before the start.
        if (flameSprite != null && raceState != 0) {
            flameSprite.drawRegionClipped(g, halfFrameWidth * raceCarOffset, flameRow * frameHeight,
                    screenX, screenY - frameHeight, halfFrameWidth, frameHeight, flipStyle, false);
        }

        if (flashPending) {
            flashPending = false;
            // Half-transparent red over the clip area, shown for one frame after an obstacle hit.
            RaceCanvas.fillRectWithAlpha(g, RaceCanvas.clipX,
                    RaceCanvas.clipY, RaceCanvas.clipWidth, RaceCanvas.clipHeight, 255, 0, 0, 128);
        }
    }
}
