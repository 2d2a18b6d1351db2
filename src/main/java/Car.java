/*
 * Simulates one race car in 8.8 fixed-point world coordinates, with heading kept in 0..255 and
 * indexing SinTable, and draws it and its dust particles. update runs once per tick: it either
 * continues a respawn glide or a hold, or else checks for being stuck, applies steering and
 * acceleration from steerFlags, blends velocity toward the heading, probes the track surface and
 * reacts to the result, then runs the bounce and particle steps. updateCheckpoint, called from
 * update, moves the car through gate pairs and counts laps. The shared GameController supplies the
 * track, mode, state, clock and random source, and receives the active and hintVisible flags and
 * lap events. Player index 0 gets saved upgrades and a stuck hint, while other indices get
 * tier-based stats and an automatic respawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Car {

    /** Speed thresholds that select the speed level (1-6) */
    public static int[] speedLimits = { 40, 60, 75, 90, 120, 160 };

    public static int[] turnThresholds = { 0, 30, 50, 65, 80, 100 };

    /** Drag coefficients indexed by speedLevel-1 */
    public static int[] dragFactors = { 50, 30, 20, 17, 15, 12 };

    private final int mode = 1;

    /**
     * Read for track geometry, mode, state, timing and randomness, and written through active,
     * hintVisible and the race callbacks.
     */
    private GameController game;

    /** Car stat base values by car type: [maxSpeed, turnRate, acceleration] */
    public static final int[] baseMaxSpeed = { 60, 65, 65, 75 };
    public static final int[] baseTurnRate = { 75, 80, 85, 75 };
    public static final int[] baseAccel = { 75, 65, 60, 70 };

    /** Car sprites: body by car type, overlay by player, and the shadow */
    private Image bodyImage, overlayImage, shadowImage;

    /**
     * Set by a strong enough -4 surface hit; while set, update skips steering and acceleration and
     * runs the bounce instead, clearing it on landing.
     */
    public boolean crashed = false;

    /**
     * update, reset and drawParticles all index particles, which is null afterwards, so none of
     * them may run after this.
     */
    public void release() {
        bodyImage = null;
        overlayImage = null;
        for (int i = 0; i < particleCapacity; i++) {
            particles[i] = null;
        }
        particles = null;
        System.gc();
    }

    // === State ===
    public int posX, posY, prevX, prevY, velX, velY, heading;
    public int speed, speedLevel;
    /**
     * rising marks the upward half of a crash bounce; respawning makes update hand every tick to
     * respawn until the glide finishes.
     */
    public boolean rising = true, respawning;
    /**
     * bounceOffset is the current height in pixels that body and overlay are drawn above the
     * shadow; bounceTarget is the height at which the rise turns into a fall.
     */
    public int bounceOffset = 0, bounceTarget = 0;

    /**
     * labelTimer only counts down, one per tick, and stops at zero; pendingAction -1 means nothing
     * pending, and any other value makes computeSteering pass the car to game.handleCarEvent.
     */
    public byte labelTimer, pendingAction;
    /** Ticks during which the car is held at a standstill. */
    public int holdTimer = 0;
    /**
     * Index 0 brakes and then reverses, index 1 lowers heading, index 2 raises heading; a flag
     * counts only when it is exactly 1.
     */
    public byte[] steerFlags = { 0, 0, 0 };

    // === Nitro ===
    public int nitroTimer = 0;
    /**
     * 12800 is 50 << 8, so nitro adds 50 speed units per tick and lifts the speed cap by the same
     * 50 units.
     */
    public final int nitroBonus = 12800;

    // === Car selection ===
    /** Car body index. */
    public int carType = 0;
    /** Rider face, the row of the game's faceStats. */
    public int face = 0;

    // === Checkpoint/lap ===
    public int checkpoint, lap;
    /**
     * Set whenever a gate other than gate 0 is reached, so returning to gate 0 adds a lap only
     * after the car has made progress since the last one.
     */
    public boolean lapPending;

    // === Race stats ===
    /** Current maxSpeed after AI offset. */
    public int maxSpeed;
    /** Current accel after AI offset. */
    public int accel;
    /** Current turnRate after AI offset. */
    public int turnRate;
    /**
     * For non-player cars, added once per game.tier to each raw stat before interpolation.
     */
    public int aiFactor = 10;

    /** Last position before a collision, restored after a bounce. */
    public int resetX;
    /** Last position before a collision, restored after a bounce. */
    public int resetY;

    // === Particle pool ===
    public final int particleCapacity = 10;
    /**
     * A slot is free when life is below zero; the constructor and reset set life to 0, so each
     * slot is drawn and updated once more before it becomes free.
     */
    public GameData[] particles = new GameData[particleCapacity];
    /**
     * A spawned particle is live while its life runs from 10 down to 0, which is 11 updates.
     */
    public final int particleLifetime = 10;

    // === Stuck detection ===
    public int stuckCounter = 0;
    /**
     * Ticks without reaching a gate before the player gets the hint; other cars use 40 and respawn
     * instead.
     */
    public final int idleLimit = 50;

    /**
     * spinTimer counts down the ticks of a spin after an impulse, spinRate is the heading change
     * per spin tick, and slowdown is the speed-based drag term used in acceleration.
     */
    public int spinTimer, spinRate, slowdown;

    /**
     * snapTimer counts respawn ticks; the glide ends on the call where it is already below zero.
     */
    public int playerIndex, snapTimer;

    /**
     * Constructs a racing car, pre-initialises particle pool.
     */
    public Car(GameController game, Image shadowImage, int playerIndex) {
        this.game = game;
        this.shadowImage = shadowImage;
        // Initialize particle pool
        for (int i = 0; i < particleCapacity; i++) {
            // The pool is allocated once here and then reused by spawnParticle, so no particle
            // objects are created during a race.
            particles[i] = new GameData(this);
            particles[i].life = 0;
        }
        this.playerIndex = playerIndex;
    }

    /**
     * Resets car state for a new race.
     */
    public void reset(int x, int y) {
        stuckCounter = 0;
        respawning = false;
        holdTimer = 0;
        // -1 means no pending action, so computeSteering will not call handleCarEvent.
        pendingAction = -1;

        posX = x;
        prevX = x;
        posY = y;
        prevY = y;
        heading = 0;
        speed = 0;
        velX = 0;
        velY = 0;
        speedLevel = 1;
        slowdown = 0;
        spinTimer = 0;
        spinRate = 0;
        crashed = false;
        rising = true;
        bounceOffset = 0;
        bounceTarget = 0;
        labelTimer = 0;
        checkpoint = 0;
        // Laps count from 1; updateCheckpoint ends the race once lap exceeds game.totalLaps.
        lap = 1;
        lapPending = false;
        for (int i = 0; i < particleCapacity; i++) {
            particles[i].life = 0;
        }
        // computeStats reads carType and face, which only loadSprites sets, so the stats match the
        // chosen car only if loadSprites ran first.
        computeStats();
    }

    /**
     * Loads car body and character sprites based on selected car and character
     * type.
     */
    public void loadSprites(int carIdx, int charIdx) {
        carType = carIdx;
        face = charIdx;
        // A bad carIdx throws before any image is assigned, so the earlier images stay, although
        // carType and face have already changed.
        try {
            bodyImage = game.carImages[carIdx];
            if (this.playerIndex == 0) {
                overlayImage = game.charImage;
            } else {
                overlayImage = game.charImage2;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Approximates Euclidean distance using alpha-max plus beta-min method.
     */
    public int distanceApprox(int dx1, int dy1, int dx2, int dy2) {
        // Returns the larger difference plus half of the smaller, rounded up. For example, (0,0)
        // to (30,40) gives 30 + 40 - 15 = 55, while the true distance is 50.
        int dx = Math.abs(dx2 - dx1);
        int dy = Math.abs(dy2 - dy1);
        if (dy >= dx)
            return dx + dy - (dx >> 1);
        return dx + dy - (dy >> 1);
    }

    /**
     * Advances to the next gate once the car comes near the current gate or
     * the one after it. Two consecutive checkpoints define a gate.
     */
    public void updateCheckpoint() {
        boolean reached = false;
        // Addition binds tighter than the shift, so this is the gate midpoint, in world pixels
        // like the posX >> 8 values it is compared with.
        int midX = game.track.checkpointX[checkpoint] + game.track.checkpointX[checkpoint + 1] >> 1;
        int midY = game.track.checkpointY[checkpoint] + game.track.checkpointY[checkpoint + 1] >> 1;
        // The gate counts as reached when the car is within 56 pixels of its midpoint or of either
        // end.
        if (distanceApprox(midX, midY, posX >> 8, posY >> 8) >= 56
                && distanceApprox(game.track.checkpointX[checkpoint], game.track.checkpointY[checkpoint], posX >> 8,
                        posY >> 8) >= 56
                && distanceApprox(game.track.checkpointX[checkpoint + 1], game.track.checkpointY[checkpoint + 1],
                        posX >> 8, posY >> 8) >= 56) {
            // Not at the current gate; being near the following gate also counts
            int nextIdx = checkpoint + 2;
            // Gates use pairs of entries, so index nextIdx + 1 must also exist; after the last
            // pair the check wraps to gate 0.
            if (nextIdx > game.track.checkpointCount - 1) {
                nextIdx = 0;
            }
            midX = game.track.checkpointX[nextIdx] + game.track.checkpointX[nextIdx + 1] >> 1;
            midY = game.track.checkpointY[nextIdx] + game.track.checkpointY[nextIdx + 1] >> 1;
            if (distanceApprox(midX, midY, posX >> 8, posY >> 8) < 56
                    || distanceApprox(game.track.checkpointX[nextIdx], game.track.checkpointY[nextIdx],
                            posX >> 8, posY >> 8) < 56
                    || distanceApprox(game.track.checkpointX[nextIdx + 1], game.track.checkpointY[nextIdx + 1],
                            posX >> 8, posY >> 8) < 56) {
                // Being near the next gate still advances only one gate, so the target becomes the
                // gate the car is already near, and it is usually reached on the following tick.
                reached = true;
            }
        } else {
            reached = true;
        }

        if (reached) {
            // Advance to next gate
            checkpoint += 2;
            // Reaching a gate counts as progress, so the stuck timer in update starts again.
            stuckCounter = 0;

            // With eight entries, the target goes 0, 2, 4, 6 and then wraps to 0, and that wrap is
            // when a lap can be counted.
            if (checkpoint > game.track.checkpointCount - 1) {
                checkpoint = 0;
            }

            // Lap completion on crossing START
            if (checkpoint == 0) {
                if (lapPending) {
                    lapPending = false;
                    lap++;
                    // The race events fire only while game.currentState is 5; in other states the
                    // lap number still rises.
                    if (game.currentState == 5) {
                        // Time attack ends only when its time runs out.
                        if (lap > game.totalLaps && game.gameMode != 2) {
                            game.finishRace(playerIndex);
                            return;
                        }
                        // This runs after every counted lap that does not finish the race,
                        // including each lap in mode 2.
                        game.checkRivalLead(playerIndex);
                        return;
                    }
                }
            } else {
                lapPending = true;
            }
        }
    }

    /**
     * Respawn: moves the car smoothly back to the previous gate's midpoint.
     */
    public void respawn() {

        // Respawning clears the stuck hint, which update shows only for player 0.
        if (this.playerIndex == 0)
            game.hintVisible = false;
        // Clearing every steer flag stops brake or turn input from acting as soon as the glide
        // ends.
        steerFlags[1] = (steerFlags[0] = (steerFlags[2] = 0));
        // The target is the gate before the current one, wrapping from gate 0 to the last pair.
        int prevIdx = checkpoint - 2;
        if (prevIdx < 0)
            prevIdx = game.track.checkpointCount - 2;
        int targetX = game.track.checkpointX[prevIdx] + game.track.checkpointX[prevIdx + 1] >> 1;
        int targetY = game.track.checkpointY[prevIdx] + game.track.checkpointY[prevIdx + 1] >> 1;
        // Moves the target into the same 8.8 fixed point as posX and posY.
        targetX <<= 8;
        targetY <<= 8;
        if (!respawning) {
            // targetAngle measures from the respawn point to the current gate, so the car faces
            // along the track while it glides.
            heading = targetAngle(targetX, targetY);
            respawning = true;
            spinTimer = 0;
            spinRate = 0;
            speed = 0;
            velX = 0;
            velY = 0;
            speedLevel = 1;
        }
        // Closes a quarter of the remaining distance each tick. The car lands exactly on the
        // target once snapTimer drops below zero. With the 10 set before the first call, that is
        // the twelfth call.
        posX += targetX - posX >> 2;
        posY += targetY - posY >> 2;

        // Landing exactly on the target, facing the current gate and with the stuck count cleared,
        // ends the respawn, and update resumes normal driving on the next tick.
        if (snapTimer < 0) {
            posX = targetX;
            posY = targetY;
            heading = targetAngle(targetX, targetY);
            respawning = false;
            stuckCounter = 0;
        }
        snapTimer--;
    }

    /**
     * Linear interpolation across ranges.
     */
    public int interpolate(int val, int inLo, int inHi, int outLo, int outHi) {
        // Maps without clamping, so values outside the input range extrapolate, and division
        // truncates toward zero. For example, 90 on 30..150 to 170..250 gives 60 * 80 / 120 + 170
        // = 210. An input range with inHi equal to inLo would divide by zero.
        return (val - inLo) * (outHi - outLo) / (inHi - inLo) + outLo;
    }

    /**
     * Computes effective maxSpeed, accel, turnRate from car base + character
     * stats + tier/AI bonus.
     */
    public void computeStats() {
        // Any exception, such as an out-of-range carType or face, is swallowed, and the earlier
        // stats stay.
        try {
            int tierBonus = 0;
            // Scenery type 1 adds 5 to accel after interpolation, except in game mode 2.
            if (game.gameMode != 2 && GameController.trackSceneries[game.trackIndex] == 1) {
                tierBonus = 5;
            }
            int tierLevel = 0;

            // Columns of faceStats and savedStats map to stats as follows: 2 to speed, 0 to accel
            // and 1 to turn. Car 0 with zero bonuses gives maxSpeed 60, which interpolates to 30 *
            // 80 / 120 + 170 = 190, a cap of 190 << 8.
            maxSpeed = baseMaxSpeed[carType] + game.faceStats[face][2];
            if (this.playerIndex == 0) {
                maxSpeed += game.savedStats[2] * this.upgradeStep;
            } else {
                maxSpeed += this.aiFactor * game.tier - tierLevel;
            }
            maxSpeed = interpolate(maxSpeed, this.speedMinIn, this.speedMaxIn, this.speedMinOut, this.speedMaxOut);

            accel = baseAccel[carType] + game.faceStats[face][0];
            if (this.playerIndex == 0) {
                accel += game.savedStats[0] * this.upgradeStep;
            } else {
                accel += this.aiFactor * game.tier - tierLevel;
            }
            // Car 0 with zero bonuses gives accel 75, which interpolates to 45 * 15 / 120 + 15 =
            // 20.
            accel = interpolate(accel, this.accelMinIn, this.accelMaxIn, this.accelMinOut, this.accelMaxOut) + tierBonus;

            turnRate = baseTurnRate[carType] + game.faceStats[face][1];
            if (this.playerIndex == 0) {
                turnRate += game.savedStats[1] * this.upgradeStep;
            } else {
                turnRate += this.aiFactor * game.tier - tierLevel;
            }
            // Car 0 with zero bonuses gives 75, which interpolates to 55 * 25 / 130 + 20 = 30, and
            // 30 / 25 = 1. This small value feeds the acceleration term in update, not the turn
            // step.
            turnRate = interpolate(turnRate, this.turnMinIn, this.turnMaxIn, this.turnMinOut, this.turnMaxOut) / 25;
        } catch (Exception ex) {
        }
    }

    /**
     * Per-frame car update handling respawn.
     */
    public void update(boolean skipStuck) {
        // While respawning, the glide replaces all physics, checkpoint and particle work for the
        // tick.
        if (respawning) {
            respawn();
            return;
        }
        // onCrash sets a 10-tick hold; during it the car stays still and nothing else updates,
        // including its particles.
        if (holdTimer > 0) {
            holdTimer--;
            speed = 0;
            speedLevel = 1;
            return;
        }
        // skipStuck turns off both this stuck check and the checkpoint update; mode 2 never checks
        // for being stuck.
        if (!skipStuck && game.gameMode != 2) {
            stuckCounter++;
            int limit = idleLimit;
            if (this.playerIndex != 0)
                limit = 40;
            if (stuckCounter > limit && game.currentState == 5) {
                if (this.playerIndex == 0) {
                    game.hintVisible = true;
                } else {
                    // 10 here means respawn lands the car on its twelfth call.
                    snapTimer = 10;
                    respawn();
                    return;
                }
            } else if (this.playerIndex == 0) {
                game.hintVisible = false;
            }
        }

        if (speed > 0) {
            // Uses the speed level from the previous tick. At speed 100 (level 5, drag 15),
            // slowdown is 400 * 15 / 100 = 60.
            slowdown = ((speed >> 8 << 2) * dragFactors[speedLevel - 1]) / 100;
        } else {
            slowdown = 0;
        }
        labelTimer--;
        if (labelTimer < 0)
            labelTimer = 0;

        nitroTimer--;
        if (nitroTimer < 0)
            nitroTimer = 0;

        if (!skipStuck) {
            updateCheckpoint();
        }

        // The turn step in heading units is speed / 16, at least 6 below 20 speed units (5120) and
        // at most 16. For example, speed 160 gives 10 of the 256 units in a full turn per tick.
        int absSpeed = Math.abs(speed >> 12);
        if (speed < 5120)
            absSpeed = 6;
        if (absSpeed > 16)
            absSpeed = 16;

        // During a spin, input is accepted only while speed is not zero.
        if (!crashed && (spinTimer == 0 || (spinTimer != 0 && speed != 0))) {

            if (this.steerFlags[1] == 1) {
                heading -= absSpeed;
                // Each active turn flag also cuts speed to 57/64 for the tick, so holding both
                // flags cuts it twice.
                speed = speed * 57 >> 6;
            }
            if (this.steerFlags[2] == 1) {
                heading += absSpeed;
                speed = speed * 57 >> 6;
            }
            if (this.steerFlags[0] == 1) {
                // Braking removes 9 units per tick and allows up to 28 units of reverse speed
                // (-7168).
                speed -= 2304;
                if (speed < -7168)
                    speed = -7168;
            } else {

                // Addition binds tighter than the shift, so the whole sum is scaled by 256. With
                // turnRate 1, slowdown 0, accel 20 and level 1, this gives (1 + 3 + 1) * 256 * 20
                // / 3 = 8533, which is then scaled by 9 / ticksPerSecond.
                int accelVal = (turnRate + (150 - slowdown) / 40 + 1 << 8) * accel / (speedLevel + 2);
                if (nitroTimer > 0) {
                    speed += accelVal * 9 / game.ticksPerSecond + nitroBonus;
                    // Nitro raises the cap by nitroBonus, so speed above maxSpeed << 8 is kept
                    // only while nitroTimer is running.
                    if (speed > (maxSpeed << 8) + nitroBonus)
                        speed = (maxSpeed << 8) + nitroBonus;
                } else {
                    speed += accelVal * 9 / game.ticksPerSecond;
                    if (speed > maxSpeed << 8)
                        speed = maxSpeed << 8;
                }

            }

        }

        if (spinTimer != 0) {
            spinTimer--;
            // A spin turns the car by spinRate every tick, on top of any steering, until spinTimer
            // reaches zero.
            heading += spinRate;
            if (spinTimer < 1) {
                // The end of a spin sets game.active again, reversing what applyImpulse did for
                // player 0.
                game.active = true;
                spinTimer = 0;
                spinRate = 0;
            }
        }
        // The mask also wraps negative headings, so -3 becomes 253.
        heading &= 255;
        // Negative speeds fall into level 1. For example, speed 100 << 8 is below 120 but not
        // below 90, which gives level 5.
        if (speed < speedLimits[0] << 8) {
            speedLevel = 1;
        } else if (speed < speedLimits[1] << 8) {
            speedLevel = 2;
        } else if (speed < speedLimits[2] << 8) {
            speedLevel = 3;
        } else if (speed < speedLimits[3] << 8) {
            speedLevel = 4;
        } else if (speed < speedLimits[4] << 8) {
            speedLevel = 5;
        } else {
            speedLevel = 6;
        }
        prevX = posX;
        prevY = posY;
        // Blends old velocity with the heading direction times speed. The weight is accel >> 3 out
        // of 16; with accel 20 that is 2, so 14/16 of the old velocity is kept each tick.
        velX = (velX * (16 - (accel >> 3)) - ((-(speed >> 8) * SinTable.sin[heading & 0xFF] >> 10) * (accel >> 3)))
                >> 4;
        velY = (velY * (16 - (accel >> 3)) - (((speed >> 8) * SinTable.sin[heading + 64 & 0xFF] >> 10) * (accel >> 3)))
                >> 4;
        // Position moves by half of the velocity each tick.
        posX += velX >> 1;
        posY += velY >> 1;
        int hit = 0;
        // The surface is probed only while the car is moving; a standing car keeps hit at 0.
        if (velX != 0 || velY != 0) {
            int worldX = posX >> 8;
            int worldY = posY >> 8;
            hit = game.track.probeSurface(worldX, worldY, 4, velX, velY, speed, heading);
            if (hit == -2) {
                // A -2 result cuts speed to 60/64 and a -1 result to 55/64 per tick; -1 also stops
                // dust from being spawned below.
                speed = speed * 60 >> 6;
            } else if (hit == -1) {
                speed = speed * 55 >> 6;
            } else if (hit > -1) {
                // Wall hit: the value picks one of eight unit normals (8.8 fixed point)
                switch (hit) {
                    case 0:
                        applyImpulse(179, 179);
                        break;
                    case 1:
                        applyImpulse(0, 256);
                        break;
                    case 2:
                        applyImpulse(-179, 179);
                        break;
                    case 3:
                        applyImpulse(-256, 0);
                        break;
                    case 4:
                        applyImpulse(-179, -179);
                        break;
                    case 5:
                        applyImpulse(0, -256);
                        break;
                    case 6:
                        applyImpulse(179, -179);
                        break;
                    case 7:
                        applyImpulse(256, 0);
                        break;
                    default:
                        break;
                }
            } else if (hit == -4 && !crashed) {
                // The bounce is big enough to count as a crash only above 5, which needs 8 * units
                // / 150 > 5, that is speed of at least 113 units.
                bounceTarget = (8 * (speed >> 8)) / this.speedMaxIn;
                if (bounceTarget > 5) {
                    crashed = true;
                    rising = true;
                    bounceOffset = 0;
                }
            }
            // Only negative results store the rollback point, so applyImpulse puts the car back at
            // its last position where the probe did not return 0 to 7.
            if (hit < 0) {
                resetX = posX;
                resetY = posY;
            }

        }

        // Keeps the car at least 16 pixels (4096 in 8.8) inside every map edge; the shift applies
        // to the whole difference.
        if (posX < 4096) {
            posX = 4096;
        }
        if (posX > game.track.mapPixelWidth - 16 << 8) {
            posX = game.track.mapPixelWidth - 16 << 8;
        }
        if (posY < 4096) {
            posY = 4096;
        }
        if (posY > game.track.mapPixelHeight - 16 << 8) {
            posY = game.track.mapPixelHeight - 16 << 8;
        }
        if (crashed) {
            if (rising) {
                // The car rises 3 pixels per tick until it passes bounceTarget and then falls 2
                // per tick. With target 6 that is 3, 6, 9, then 7, 5, 3, 1, and landing cuts speed
                // to 50/64.
                bounceOffset += 3;
                if (bounceOffset > bounceTarget) {
                    rising = false;
                }
            } else {
                bounceOffset -= 2;
                if (bounceOffset < 0) {
                    bounceOffset = 0;
                    crashed = false;
                    speed = speed * 50 >> 6;
                }
            }
        } else if (speed >> 8 > 20 && hit != -1) {
            int particleVX = velX * 3 >> 2;
            int particleVY = velY * 3 >> 2;
            // Two emitters, rotated by heading, sit 3 units either side across the car and 12
            // units along it. They fire every 4th and every 3rd clock tick, so both fire together
            // every 12th tick.
            if (game.raceClock % 4L == 0L) {
                int ox = (-3 * SinTable.sin[heading + 64 & 0xFF] >> 15)
                        - (12 * SinTable.sin[heading & 0xFF] >> 15);
                int oy = (12 * SinTable.sin[heading + 64 & 0xFF] >> 15)
                        + (-3 * SinTable.sin[heading & 0xFF] >> 15);
                spawnParticle(posX + (ox << 8), posY + (oy << 8), particleVX, particleVY, 0);
            }
            if (game.raceClock % 3L == 0L) {
                int ox = (3 * SinTable.sin[heading + 64 & 0xFF] >> 15)
                        - (12 * SinTable.sin[heading & 0xFF] >> 15);
                int oy = (12 * SinTable.sin[heading + 64 & 0xFF] >> 15)
                        + (3 * SinTable.sin[heading & 0xFF] >> 15);
                spawnParticle(posX + (ox << 8), posY + (oy << 8), particleVX, particleVY, 0);
            }
        }
        updateParticles();
    }

    /**
     * Applies impulse from collision, adjusting velocity and spin.
     */
    public void applyImpulse(int nx, int ny) {
        // Only the first impact while game.active is set turns it off and calls onResume, and only
        // for player 0.
        if (game.active && this.playerIndex == 0) {
            game.active = false;
            game.onResume();
        }
        // The normal has length 256, so dot is the velocity's part along the normal, and impulse =
        // -2 * dot reflects it.
        int dot = nx * velX + ny * velY >> 8;
        int impulse = -512 * dot >> 8;
        // The shift applies to the reflected sum. Then dividing by 22 keeps 16/22 of it. For
        // example, velX 1000 against normal (256,0) becomes -1000, then -16000, and finally -727.
        velX = velX + (impulse * nx >> 8) << 4;
        velY = velY + (impulse * ny >> 8) << 4;
        velX /= 22;
        velY /= 22;
        speedLevel = 1;

        // A fast hit starts a random spin of -4..4 above 90 units, or -9..9 above 110 units; a hit
        // during a spin ends the spin instead.
        if (spinRate == 0) {
            if (speed > 23040) {
                spinRate = game.random.nextInt() % 5;
            }
            if (speed > 28160) {
                spinRate = game.random.nextInt() % 10;
            }
        } else {
            spinRate = 0;
        }
        spinTimer = 15;
        // Speed is halved and reversed, and the car jumps back to the last rollback point from
        // update.
        speed = -(speed >> 1);
        posX = resetX;
        posY = resetY;
    }

    /**
     * Renders car with mirror flip based on heading.
     */
    public void paint(Graphics g, int cx, int cy, int cw, int ch) {
        // Sprites are 16x16 and centred on the car; anything more than 8 pixels off the view is
        // skipped.
        int screenX = (posX >> 8) - cx - 8;
        int screenY = (posY >> 8) - cy - 8;
        if (screenX > -8 && screenX < cw + 8 && screenY > -8 && screenY < ch + 8) {
            // The frame is 16 pixels tall at row (heading % 128) / 8; headings 128 to 255 reuse
            // rows 15 - n mirrored. For example, heading 40 draws row 5 (srcY 80), and heading 200
            // draws row 15 - 9 = 6 (srcY 96) flipped.
            if (heading > 127 && heading <= 255) {
                drawFlipped(g, shadowImage, screenX + 2, screenY + 2, 16, 16, 0,
                        15 - (heading % 128 >> 3) << 4, 1);
                // Body and overlay are lifted by bounceOffset, while the shadow stays on the
                // ground, offset by 2 pixels.
                drawFlipped(g, bodyImage, screenX, screenY - bounceOffset, 16, 16, 0,
                        15 - (heading % 128 >> 3) << 4, 1);
                drawFlipped(g, overlayImage, screenX, screenY - bounceOffset, 16, 16, 0,
                        15 - (heading % 128 >> 3) << 4, 1);
            } else {
                drawFlipped(g, shadowImage, screenX + 2, screenY + 2, 16, 16, 0, heading % 128 >> 3 << 4, 0);
                drawFlipped(g, bodyImage, screenX, screenY - bounceOffset, 16, 16, 0, heading % 128 >> 3 << 4, 0);
                drawFlipped(g, overlayImage, screenX, screenY - bounceOffset, 16, 16, 0, heading % 128 >> 3 << 4, 0);
            }
        }
    }

    /**
     * Spawns a particle from the pool.
     */
    public void spawnParticle(int px, int py, int vx, int vy, int kind) {
        // Takes the first free slot; when every slot is live, the particle is dropped silently.
        for (int i = 0; i < particleCapacity; i++) {
            if (particles[i].life < 0) {
                particles[i].kind = kind;
                particles[i].life = particleLifetime;
                particles[i].x = px;
                particles[i].y = py;
                particles[i].velX = vx;
                particles[i].velY = vy;
                return;
            }
        }
    }

    /**
     * Updates all particle positions with gravity.
     */
    public void updateParticles() {
        for (int i = 0; i < particleCapacity; i++) {
            // Each live particle moves by half its velocity and by 64 (a quarter pixel) toward
            // smaller y, then ages by one.
            if (particles[i].life > -1) {
                particles[i].x += particles[i].velX >> 1;
                particles[i].y += particles[i].velY >> 1;
                particles[i].y -= 64;
                particles[i].life--;
            }
        }
    }

    /**
     * Renders all active particles.
     */
    public void drawParticles(Graphics g, Image dustImage, int cx, int cy, int cw, int ch) {
        for (int i = 0; i < particleCapacity; i++) {
            if (particles[i].life > -1) {
                // Centres the 16x16 frame on the particle and skips it if it lies more than 8
                // pixels outside the view.
                int pX = (particles[i].x >> 8) - cx - 8;
                int pY = (particles[i].y >> 8) - cy - 8;
                if (pX > -8 && pX < cw + 8 && pY > -8 && pY < ch + 8) {
                    g.setClip(pX, pY, 16, 16);
                    // The frame row follows the remaining lifetime: life 10 selects row 5 of
                    // 16-pixel rows. Anchor 20 is TOP | LEFT.
                    g.drawImage(dustImage, pX, pY - (particles[i].life >> 1 << 4), 20);
                }
            }
        }
    }

    /**
     * Computes the facing direction toward a target position.
     */
    public int targetAngle(int curX, int curY) {
        int tX, tY;
        // In mode 2 the target is the nearest occupied pickup spot, with pickupKind -1 marking an
        // empty slot; otherwise the target is the current gate midpoint.
        if (game.gameMode == 2) {
            int myX = posX >> 8;
            int myY = posY >> 8;
            int nearestIdx = -1;
            // Squared pixel distance, so a pickup at least this far is never picked. With none
            // picked, the target is the car's own position.
            int nearestDist = 999999;
            for (int i = 0; i < game.track.pickupSlots; i++) {
                if (game.track.pickupKind[i] == -1)
                    continue;
                int cx = game.track.spotPos[0][game.track.pickupSpot[i]];
                int cy = game.track.spotPos[1][game.track.pickupSpot[i]];
                int dx = cx - myX, dy = cy - myY;
                int d = dx * dx + dy * dy;
                if (d < nearestDist) {
                    nearestDist = d;
                    nearestIdx = i;
                }
            }
            if (nearestIdx == -1) {
                tX = posX;
                tY = posY;
            } else {
                tX = game.track.spotPos[0][game.track.pickupSpot[nearestIdx]] << 8;
                tY = game.track.spotPos[1][game.track.pickupSpot[nearestIdx]] << 8;
            }
        } else {
            int x1 = game.track.checkpointX[checkpoint] << 8;
            int y1 = game.track.checkpointY[checkpoint] << 8;
            int x2 = x1 + (game.track.checkpointX[checkpoint + 1] << 8);
            int y2 = y1 + (game.track.checkpointY[checkpoint + 1] << 8);
            // x2 holds the sum of both ends, so halving it gives the midpoint in 8.8.
            tX = x2 >> 1;
            tY = y2 >> 1;
        }
        int dir = directionIndex(curX, curY, tX, tY);
        // Each octant is 32 heading units, and octants above 3 are pulled back by 16. For example,
        // dir 2 gives 64 and dir 5 gives 160 - 16 = 144.
        return (dir << 5) - (dir > 3 ? 16 : 0);
    }

    /**
     * AI steering: sets the steer flags to turn toward the current target.
     */
    public void computeSteering() {
        // Only the two turn flags are cleared, so a brake flag set elsewhere stays.
        steerFlags[2] = (steerFlags[1] = 0);
        int tgt = targetAngle(posX, posY);
        int diff = Math.abs(heading - tgt);
        // A gap of up to 7 heading units gets no steering, so the car does not turn back and forth
        // around the target.
        if (diff > 7) {
            int turnCW, turnCCW;

            if (heading < tgt) {
                turnCW = Math.abs(tgt - heading);
                // For example, heading 10 and target 240 give an upward distance of 230 and a
                // downward one of 25, so flag 1 lowers the heading. On a tie, flag 2 wins.
                turnCCW = Math.abs(255 - tgt + heading) & 255;
            } else {
                turnCW = Math.abs(255 + tgt - heading) & 255;
                turnCCW = Math.abs(heading - tgt);
            }
            if (turnCCW >= turnCW) {
                steerFlags[2] = 1;
            } else if (turnCW > turnCCW) {
                steerFlags[1] = 1;
            }
        }

        // The controller handles pendingAction once steering has been set for this tick.
        if (pendingAction != -1)
            this.game.handleCarEvent(this);
    }

    /**
     * Quantizes direction between two points into 0-7 octant index.
     */
    public int directionIndex(int x1, int y1, int x2, int y2) {
        int dir = 0;
        // The difference points from the target to the first point. Equal points give 4, because
        // dy is not positive.
        int dx = x1 - x2, dy = y1 - y2;
        if (dx == 0) {
            if (dy > 0) {
                dir = 0;
            } else {
                dir = 4;
            }
        } else if (dy == 0) {
            if (dx > 0) {
                dir = 6;
            } else {
                dir = 2;
            }
        } else {
            // Integer ratios pick an octant. Ratios of ±1 cover angles whose slope is at least 1
            // and below 2, and these give diagonals. For example, dx 30 and dy 20 give ratio1 1
            // and a diagonal, while dx 50 and dy 20 give ratio2 0 and octant 6.
            int ratio1 = dx / dy;
            int ratio2 = dy / dx;
            if (ratio1 == 1 || ratio1 == -1 || ratio2 == 1 || ratio2 == -1) {
                if (dx > 0) {
                    if (dy > 0) {
                        dir = 7;
                    } else {
                        dir = 5;
                    }
                } else if (dy > 0) {
                    dir = 1;
                } else {
                    dir = 3;
                }
            } else if (ratio1 == 0) {
                if (dy > 0) {
                    dir = 0;
                } else {
                    dir = 4;
                }
            } else if (ratio2 == 0) {
                if (dx > 0) {
                    dir = 6;
                } else {
                    dir = 2;
                }
            }
        }
        return dir;
    }

    public void onCrash() {
        // Holds the car still for 10 ticks; player 0 also turns game.active off and gets onResume,
        // as on a first wall impact.
        holdTimer = 10;
        if (game.active && this.playerIndex == 0) {
            game.active = false;
            game.onResume();
        }
    }

    public void randomImpulse(Random random) {
        // Each component lies in -255..255, so this normal is not unit length and the strength of
        // the bounce varies.
        applyImpulse(random.nextInt() % 256, random.nextInt() % 256);
    }

    /**
     * Each saved upgrade point adds 3 to the player's raw stat before interpolation.
     */
    public final int upgradeStep = 3;
    /**
     * Raw stats in each input range map linearly to the output range, and values outside it
     * extrapolate. Raw speed 30..150 gives a cap of 170..250 units.
     */
    public int speedMinIn = 30;
    public int speedMaxIn = 150;
    public int speedMinOut = 170;
    public int speedMaxOut = 250;

    public int accelMinIn = 30;
    public int accelMaxIn = 150;
    public int accelMinOut = 15;
    public int accelMaxOut = 30;

    public int turnMinIn = 20;
    public int turnMaxIn = 150;
    public int turnMinOut = 20;
    public int turnMaxOut = 45;

    /**
     * Clips to the destination rectangle and draws the whole image shifted, so the source
     * rectangle at (srcX, srcY) lands on (destX, destY). A flip mirrors the whole image, so the
     * source coordinates are mirrored first. The clip stays set on g after the call.
     */
    public void drawFlipped(Graphics g, Image img, int destX, int destY, int destWidth, int destHeight, int srcX,
            int srcY, int flipDirection) {
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
        int rot = 0;

        if ((flipDirection & 1) == 1) {
            // Horizontal flip
            rot |= DirectGraphics.FLIP_HORIZONTAL;
            srcX = img.getWidth() - srcX - destWidth; // calculate x co-ordinate of the clipping region we should apply
        }

        if ((flipDirection & 2) == 2) {
            // Vertical flip
            rot |= DirectGraphics.FLIP_VERTICAL;
            srcY = img.getHeight() - srcY - destHeight;
        }
        g.setClip(destX, destY, destWidth, destHeight);

        if (rot != 0) {
            directgraphics.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT, rot);
        } else {
            g.drawImage(img, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int minLevel = 0, unitLevel = 1, pairLevel = 2, idleLevel = 0, startLevel = 1, quadLevel = 4,
            tripleLevel = 3, dualLevel = 2, quintLevel = 5;

}
