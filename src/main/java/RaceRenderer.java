/*
 * Simulates and draws one race in which cars drive along a looping strip of track segments, steer
 * across it, jump, collect pickups and fire weapons, while the whole visible road is rebuilt into
 * an M3G World every frame. setupRace sizes the per-car parallel arrays, generates the
 * 13-byte-per-segment trackData through loadTrack and builds pooled scene nodes. tick then runs
 * updateProjectiles, updateCars and setCameraPosition in that order, and render reads the
 * visible-segment list that setCameraPosition filled. render also records the world positions of
 * visible mines, rockets and projectiles, and the next tick places explosions there. release drops
 * every reference, so a later setupRace needs restart false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * All race state lives in instance fields shared by the methods below. Arrays are created when
 * setupRace runs with restart false and are only reset when it runs with restart true.
 */
public final class RaceRenderer {

    /**
     * segmentLength is the along-track length of one segment in world units, and scale is the road
     * width, so render uses a half width of 150. carMotion positions are these units shifted left
     * by 8, so one segment spans 80 << 8 = 20480.
     */
    public RaceRenderer(GameCanvas game) {
        this.game = game;
        segmentLength = 80;
        scale = 300;
        this.assetLoader = new SpriteAnimation(this.game);
        this.trackSet = new TrackSet(this.game);
    }

    /**
     * Builds an empty World holding an ambient light (mode 128 is Light.AMBIENT) and a background
     * with colour clearing disabled, so the colour buffer is not cleared to the background colour
     * before rendering. setupRace calls it once, when restart is false.
     */
    public static World createWorld(int color, Image image, boolean z) {
        Light light;
        World world;
        Background background;
        world = new World();
        light = new Light();
        light.setMode(128);
        light.setTranslation(0.0f, 0.0f, 1.0f);
        world.addChild(light);
        background = new Background();
        background.setColor(color);
        background.setColorClearEnable(false);
        background.setImage(null);
        world.setBackground(background);

        return world;
    }

    /**
     * Loads an M3G resource whose first root object must be a World, moves every child of that
     * world into a new Group and returns the group. It returns null if loading or the cast fails.
     * Appearance 0 of each top-level Mesh gets back-face culling with perspective correction off,
     * and deeper nodes are not visited. setupRace uses it for the obstacle models with scaleFactor
     * 0.5.
     */
    public static Group loadModelGroup(GameCanvas game,
                                       String fileName,
                                       float offsetX,
                                       float offsetY,
                                       float offsetZ,
                                       float rotationAngle,
                                       float rotationX,
                                       float rotationY,
                                       float scaleFactor,
                                       boolean toonShader,
                                       boolean invertZ) {
        DataReader dataReader = game.loadData(fileName);

        Group result = null;
        // loadOptions is passed to Loader.load as the byte offset, so parsing starts at the first
        // byte of the resource.
        int loadOptions = 0;
        PolygonMode polyMode = new PolygonMode();
        polyMode.setPerspectiveCorrectionEnable(false);
        // 160 is PolygonMode.CULL_BACK. The one PolygonMode object is shared by every mesh it is
        // assigned to.
        polyMode.setCulling(160);

        try {
            Object3D[] loadedObjects = Loader.load(dataReader.data, loadOptions);
            // If the first object is not a World, a ClassCastException is thrown and caught below,
            // and the method returns null.
            World loadedWorld = (World) loadedObjects[0];

            for (int i = 0; i < loadedWorld.getChildCount(); i++) {
                // SkinnedMesh extends Mesh, so a skinned mesh passes both tests and gets the same
                // mode twice. A mesh without appearance 0 throws here, and that also ends in a
                // null result.
                if ((loadedWorld.getChild(i) instanceof SkinnedMesh)) {
                    ((SkinnedMesh) loadedWorld.getChild(i)).getAppearance(0).setPolygonMode(polyMode);
                }
                if ((loadedWorld.getChild(i) instanceof Mesh)) {
                    ((Mesh) loadedWorld.getChild(i)).getAppearance(0).setPolygonMode(polyMode);
                }
            }

            result = new Group();
            // Each child is detached before it is added because an M3G node may have only one
            // parent. Always taking index 0 until the count reaches zero avoids skipping nodes as
            // the indices shift.
            while (loadedWorld.getChildCount() > 0) {
                Node child = loadedWorld.getChild(0);
                loadedWorld.removeChild(child);
                try {
                    result.addChild(child);
                } catch (Exception ex) {
                    System.out.println(new StringBuffer("Could not add child. Error: ").append(ex.getMessage()).toString());
                    ex.printStackTrace();
                }
            }

            // A scaled group is wrapped in a fresh outer group, so the transform set on result
            // below lands on the wrapper and does not replace the scale. Example: factor 0.5 gives
            // an inner scale of 0.5 and an outer identity.
            if (scaleFactor != 1.0f) {
                Transform scaleTransform = new Transform();
                scaleTransform.postScale(scaleFactor, scaleFactor, scaleFactor);
                result.setTransform(scaleTransform);
                Group scaledGroup = new Group();
                scaledGroup.addChild(result);
                result = scaledGroup;
            }

            // Every angle and offset here is zero, so the outermost group ends up with an identity
            // transform.
            Transform transform = new Transform();
            transform.postRotate(0.0f, 1.0f, 0.0f, 0.0f);
            transform.postRotate(0.0f, 0.0f, 1.0f, 0.0f);
            transform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
            transform.postTranslate(0.0f, 0.0f, 0.0f);
            result.setTransform(transform);
        } catch (Exception ex) {
            System.out.println(new StringBuffer("exception: ").append(ex.toString()).toString());
        }
        return result;
    }

    /**
     * Prepares a race. With restart false it allocates every array, loads ground images and models
     * and builds the scene. With restart true it reuses all of these and only resets values, so
     * carTypes must have the same length as before. The track is regenerated in both cases.
     * Returns true at its only exit, and exceptions while building the scene are printed and
     * swallowed.
     */
    public final boolean setupRace(boolean restart,
                                   int raceMode,
                                   int trackNumber,
                                   int trackId,
                                   boolean reverse,
                                   int width,
                                   int height,
                                   int difficulty,
                                   int playerLevel,
                                   int startAmmo,
                                   int playerIndex,
                                   int[] carTypes,
                                   int maxLevel,
                                   Group[][] pickupGroups,
                                   Group[] carGroups,
                                   Image[] effectImages,
                                   Group itemGroup,
                                   Image[] spriteImages,
                                   Group projectileGroup,
                                   Group rocketGroup,
                                   Image[] markerImages,
                                   Image overlayImage) {
        int i;

        this.viewWidth = width;
        this.viewHeight = height;
        this.game.clearKeys();
        // The race opens with the orbiting camera. While this flag is set, render circles the
        // camera around the player's car and setCameraPosition starts the window nine segments
        // back.
        this.cameraOrbiting = true;
        this.cameraBehind = false;
        // Sparks live in a ring of 200 parallel slots, and particleIndex is the next slot to
        // overwrite. A slot is live while its life count is above zero, so zeroed lives mean no
        // sparks are drawn.
        this.particleCapacity = 200;
        this.particleColor = new int[this.particleCapacity];
        this.particleX = new int[this.particleCapacity];
        this.particleY = new int[this.particleCapacity];
        this.particleZ = new int[this.particleCapacity];
        this.particleVX = new int[this.particleCapacity];
        this.particleVY = new int[this.particleCapacity];
        this.particleVZ = new int[this.particleCapacity];
        this.particleLife = new int[this.particleCapacity];
        this.particleIndex = 0;
        for (i = 0; i < this.particleCapacity; i = i + 1) {
            this.particleColor[i] = 0;
            this.particleLife[i] = 0;
            this.particleX[i] = -1;
            this.particleY[i] = -1;
            this.particleZ[i] = -1;
            this.particleVX[i] = -1;
            this.particleVY[i] = -1;
            this.particleVZ[i] = -1;
        }
        // powerupIndex is the next power-up type handed out when powerupPressed is seen, cycling
        // from 0 to 9.
        this.powerupIndex = 0;
        this.mode = raceMode;
        this.maxLevel = maxLevel;
        this.difficulty = difficulty;
        this.startBoostArmed = true;
        this.hardMode = false;
        // Mode 4 raises every hit by a quarter in damageCar, for example 20 becomes 25.
        if (this.mode == 4) {
            this.hardMode = true;
        }
        this.rocketIndex = 0;
        // There are nine rocket slots, filled in ring order through rocketIndex. The rocketPos
        // arrays have 18 entries because they are indexed by visible segment, matching
        // segmentIndex, and not by rocket.
        this.rocketCapacity = 9;
        if (!restart) {
            this.rocketTimer = new int[this.rocketCapacity];
            this.rocketX = new int[this.rocketCapacity];
            this.rocketTrackPos = new int[this.rocketCapacity];
            this.rocketSpeed = new int[this.rocketCapacity];
            this.rocketTarget = new int[this.rocketCapacity];
            this.rocketSegment = new int[this.rocketCapacity];
            this.rocketPosX = new float[18];
            this.rocketPosY = new float[18];
            this.rocketPosZ = new float[18];
        }
        // Only the timers are cleared. A slot whose timer is 0 is idle, so its other fields need
        // no reset.
        for (i = 0; i < this.rocketCapacity; i = i + 1) {
            this.rocketTimer[i] = 0;
        }
        if (!restart) {
            // Scene inputs are stored only on the first setup. A restart keeps the groups already
            // attached to the world.
            this.pickupGroups = pickupGroups;
            this.pickupCounts = new int[7];
            this.carModels = carGroups;
            this.effectImages = effectImages;
            this.spriteImages = spriteImages;
            this.overlayImage = overlayImage;
            this.markerImages = markerImages;
        }
        // carCount comes from carTypes. On a restart the arrays allocated below are reused, so the
        // count must not change.
        this.carCount = carTypes.length;
        this.activeCars = this.carCount;
        this.playerIndex = playerIndex;
        this.carTypes = carTypes;
        if (!restart) {
            this.carX = new float[this.carCount];
            this.carY = new float[this.carCount];
            this.carZ = new float[this.carCount];
            // Each car has three 6-int blocks, all driven by moveCarAlong: carPhysics is the
            // lateral axis (type 1), carMotion the along-track axis (type 0) and carJumpArc the
            // jump (type 2). In each block, index 0 is the position, 1 and 2 are rates, 3 is a
            // limit and 5 is the current velocity or angle.
            this.carPhysics = new int[this.carCount][6];
            this.carJumpArc = new int[this.carCount][6];
            this.carMotion = new int[this.carCount][6];
            this.carSegmentOffset = new int[this.carCount];
            this.carSteer = new int[this.carCount];
            this.carFriction = new int[this.carCount];
            this.carState = new int[this.carCount];
            this.phaseOffset = new int[this.carCount];
            this.sortedIndices = new int[this.carCount];
            this.sortKeys = new int[this.carCount];
            this.carLevel = new int[this.carCount];
            this.carScore = new int[this.carCount];
            this.carHealth = new int[this.carCount];
            this.carArmor = new int[this.carCount];
            this.carBoostTimer = new int[this.carCount];
            this.carStunTimer = new int[this.carCount];
            this.carAmmo = new int[this.carCount];
            this.carPowerups = new int[this.carCount];
            this.carReactionTime = new int[this.carCount];
            this.carDecisionTimer = new int[this.carCount];
            this.carThrottle = new boolean[this.carCount];
            this.carBrake = new boolean[this.carCount];
            this.carSteerLeft = new boolean[this.carCount];
            this.carSteerRight = new boolean[this.carCount];
            this.carJump = new boolean[this.carCount];
            this.carFiring = new boolean[this.carCount];
            this.carHitTimer = new int[this.carCount];
            this.carFreezeTimer = new int[this.carCount];
            this.targetIndex = new int[this.carCount];
            this.lastTarget = new int[this.carCount];
            this.carRank = new int[this.carCount];
            this.carFlip = new int[this.carCount];
            this.carRamTimer = new int[this.carCount];
            this.carAheadTicks = new int[this.carCount];
            this.carBehindTicks = new int[this.carCount];
            this.hasPowerup = new boolean[this.carCount];
            this.powerupTimer = new int[this.carCount];
            this.powerupType = new int[this.carCount];
            this.carIconX = new int[this.carCount];
            this.carIconY = new int[this.carCount];
            this.carDrawn = new int[this.carCount];
            this.carEliminated = new int[this.carCount];
        }
        // In the grid layout with four or fewer cars, the 2048-wide lateral range is split evenly.
        // For example, 4 cars give a spacing of 2048 / 5 = 409 and lateral positions -615, -206,
        // 203 and 612.
        int spacing;
        int currentX = -1024;
        int gridOffset = 0;
        if (this.carCount <= 4) {
            spacing = 2048 / (this.carCount + 1);
        } else {
            spacing = 409;
            // Shift binds more loosely than addition, so this is (5 + 80) << 8 = 21760, a little
            // over one segment ahead. The first four cars form a front row from there.
            gridOffset = 5 + this.segmentLength << 8;
        }
        for (i = 0; i < this.carCount; i = i + 1) {
            // From the fifth car a second row starts at offset 5, centred by the number of
            // remaining cars. With 6 cars currentX becomes -1024 + 409 * 2 / 2 = -615 before the
            // add below, so the two rear cars sit at -206 and 203.
            if (this.carCount > 4 &&
                i == 4) {
                currentX = -1024 + spacing * (8 - this.carCount) / 2;
                gridOffset = 5;
            }
            currentX += spacing;

            this.carState[i] = 0;
            this.hasPowerup[i] = false;
            // A random decision timer staggers the AI cars so they do not all decide on the same
            // tick.
            this.carDecisionTimer[i] = this.game.random(2);
            this.carThrottle[i] = false;
            this.carBrake[i] = false;
            this.carSteerLeft[i] = false;
            this.carSteerRight[i] = false;
            this.carJump[i] = false;
            this.carFiring[i] = false;
            // phaseOffset drives the bob in render, which adds sin(phaseOffset >> 1) / 130 to the
            // car height. A random start keeps the cars out of step.
            this.phaseOffset[i] = this.game.random(1024);
            this.carAheadTicks[i] = 0;
            this.carBehindTicks[i] = 0;
            // -1 means there is no homing target yet.
            this.targetIndex[i] = -1;
            this.lastTarget[i] = -1;
            this.carScore[i] = 0;
            this.carHealth[i] = 100;
            this.carHitTimer[i] = 0;
            this.carBoostTimer[i] = 0;
            this.carStunTimer[i] = 0;
            this.carFlip[i] = 0;
            this.carRamTimer[i] = 0;
            this.carFreezeTimer[i] = 0;
            this.carAmmo[i] = startAmmo;
            this.carPowerups[i] = 0;
            this.carLevel[i] = 1;
            // The initial ranks follow grid order until updateCars re-sorts the cars during
            // decoder phase 2.
            this.carRank[i] = i + 1;
            this.carSteer[i] = 0;
            this.carSegmentOffset[i] = 0;
            // carDrawn stays -1 until render places the car. damageCar spawns an explosion and
            // updateCars spawns boost sparks only for cars that were drawn.
            this.carDrawn[i] = -1;
            this.carEliminated[i] = 0;
            this.carX[i] = 0.0F;
            this.carY[i] = 0.0F;
            this.carZ[i] = 0.0F;
            // The lateral position stays within -1024..1024 because moveCarAlong type 1 is called
            // with step 1024.
            this.carPhysics[i][0] = currentX;
            if (i != this.playerIndex) {
                int steerAccel;
                // Rival steering acceleration scales with difficulty and has a floor of 2. For
                // example, difficulty 128 gives 896 >> 8 = 3, while the player always gets 7.
                if ((steerAccel = difficulty * 7 >> 8) < 2) {
                    steerAccel = 2;
                }
                this.carPhysics[i][1] = steerAccel;
            } else {
                this.carPhysics[i][1] = 7;
            }
            // Lateral velocity decays at half the steering rate, and [3] = 48 caps the lateral
            // speed.
            this.carPhysics[i][2] = this.carPhysics[i][1] >> 1;
            this.carPhysics[i][3] = 48;
            this.carPhysics[i][5] = 0;
            this.carJumpArc[i][0] = 0;
            this.carJumpArc[i][1] = 0;
            this.carJumpArc[i][2] = 0;
            this.carJumpArc[i][3] = 0;
            // carJumpArc is the jump state for moveCarAlong type 2. 46080 is 180 << 8, a finished
            // arc, so the car starts on the ground.
            this.carJumpArc[i][5] = 46080;
            // The car type is mapped to its slot in GameCanvas.carIds. If the type is not found,
            // type keeps its 1..8 value, which is then masked with % 8.
            int type = this.carTypes[i] % 8 + 1;
            for (int k = 0; k < GameCanvas.carIds.length; k++) {
                if (type == GameCanvas.carIds[k]) {
                    type = k;
                    break;
                }
            }
            // The defaults are the player's values. Rivals get a slightly lower base speed and
            // difficulty-scaled acceleration and grip, while the player's armour shrinks with
            // playerLevel. Example: difficulty 128 gives a rival acceleration of 128 * 96 >> 8 =
            // 48 and grip of 3072 * 192 >> 8 = 2304.
            int baseSpeed = 5376;
            int baseAccel = 96;
            int baseGrip = 3072;
            int baseArmor = 256;
            if (i != this.playerIndex) {
                baseSpeed = 5208;
                baseAccel = difficulty * 96 >> 8;
                baseGrip = 3072 * (128 + (difficulty >> 1)) >> 8;
            } else {
                baseArmor = 256 * (255 - playerLevel) >> 8;
            }
            // Top speed is 15/16 of the base plus a share from the car's stat. A speed stat of 12
            // with base 5376 gives 5040 + 5376 * 12 / 12 / 16 = 5376. getSpeedBandLimit uses the
            // same formula with base 5376.
            int topSpeed = baseSpeed * 15 / 16 + baseSpeed * GameCanvas.carSpeedStats[type % 8] / 12 / 16;
            int accel = baseAccel * GameCanvas.carAccelStats[type % 8] / 6;
            int grip = baseGrip * GameCanvas.carGripStats[type % 8] / 6;
            int armor = baseArmor * GameCanvas.carArmorStats[type % 8] / 6;
            // The along-track start is the grid offset, with each later car one step further back.
            // In mode 10 the player starts two segments (40960) further ahead.
            this.carMotion[i][0] = gridOffset;
            if (this.mode == 10 && i == this.playerIndex) {
                this.carMotion[i][0] = gridOffset + (this.segmentLength << 1 << 8);
            }
            this.carMotion[i][1] = accel;
            this.carMotion[i][2] = this.carMotion[i][1] >> 1;
            // [3] is the working speed cap, which updateCars rewrites each tick from the base
            // value kept in [4].
            this.carMotion[i][3] = topSpeed;
            this.carMotion[i][4] = topSpeed;
            this.carMotion[i][5] = 0;
            // carFriction divides the drift term in updateCars, so a higher grip means less
            // sideways slide on bends.
            this.carFriction[i] = grip;
            int damageScale;
            // Armour becomes a damage multiplier out of 256, clamped to 64..512. Example:
            // baseArmor 255 with stat 6 gives armor 255, and 255 - 255 = 0 is clamped to 64, so
            // damageCar cuts large hits to a quarter.
            if ((damageScale = 255 - armor) < 64) {
                damageScale = 64;
            }
            if (damageScale > 512) {
                damageScale = 512;
            }
            this.carArmor[i] = damageScale;
            int reaction;
            // Reaction is 128 plus a random amount drawn with bound difficulty / 2, capped at 256.
            // updateCars uses it for decision spacing, the curve margin and hazard avoidance.
            if ((reaction = 128 + this.game.random(difficulty >> 1)) > 256) {
                reaction = 256;
            }
            this.carReactionTime[i] = reaction;
            // Each later car starts one fixed-point step further back, so cars in the same row are
            // never exactly level.
            gridOffset--;
        }
        // The mode-16 speed band runs from 40% to 70% of the player's top speed. Leaving it costs
        // health in updateCars and is reported by getStat type 12.
        this.lowSpeedThreshold = this.carMotion[this.playerIndex][3] * 40 / 100;
        this.highSpeedThreshold = this.carMotion[this.playerIndex][3] * 70 / 100;
        // There are 18 visible segments. This length also sizes the pickup, item and position
        // pools below.
        this.segmentIndex = new int[18];
        this.playerPosition = -1;
        this.cameraHeight = 70;
        this.baseCameraHeight = 70;
        this.smoothedX = 0;
        this.rollOffset = 0;
        this.cameraOffsetX = 0;
        this.cameraOffsetY = 0;
        this.roadWaving = false;
        this.wavePhase = 0;
        this.waveStep = 32;
        this.waveHeight = 100;
        this.waveSpeed = 32;
        // Reads the TRC resource for this track (track 0 loads TRC1): a count followed by that
        // many ints.
        DataReader timingData = this.game.loadData(new StringBuffer().append("TRC").append(Integer.toString(trackNumber + 1)).toString());
        int timingCount = timingData.readCount();
        this.timings = new int[timingCount];
        for (i = 0; i < timingCount; i = i + 1) {
            this.timings[i] = timingData.readInt();
        }
        if (!restart) {
            // Three ground textures are built from 128 by 128 colour samples. With these sizes
            // groundSpan is 0 and groundMaxX is 127.
            this.groundCount = 3;
            this.groundWidth = 128;
            this.groundHeight = 128;
            this.groundSpan = this.groundWidth - this.groundHeight;
            this.groundMaxX = this.groundWidth - 1;
            this.groundColors = new int[this.groundCount][this.groundHeight];
            System.out.println(new StringBuffer().append("groundHeight: ").append(this.groundHeight).toString());
            System.out.println(new StringBuffer().append("groundWidthMin: ").append(this.groundSpan).toString());
            System.out.println(new StringBuffer().append("groundWidthMax: ").append(this.groundMaxX).toString());
            this.groundImages = new Image[this.groundCount];
            // The ground strips load from GN<track>_0 to GN<track>_2, one texture per road layer.
            for (i = 0; i < 3; i = i + 1) {
                loadGroundStrip(new StringBuffer().append("GN").append(Integer.toString(trackNumber + 1)).append("_").toString(), i);
            }
        }
        this.trackIndex = trackId;
        // loadTrack reads mode when placing pickups, so mode must be set before this call, as it
        // is above.
        loadTrack(this.trackIndex, reverse);
        if (!restart) {
            this.assetLoader.load("HMC", null);
        }
        // The pickup and mine pools are sized to the 18 visible segments because render writes
        // their positions by visible index.
        this.itemCapacity = this.segmentIndex.length;
        this.pickupWriteIndex = 0;
        this.pickupCapacity = this.segmentIndex.length;
        if (!restart) {
            this.pickupIconX = new int[this.pickupCapacity];
            this.pickupIconY = new int[this.pickupCapacity];
            this.pickupIconKind = new int[this.pickupCapacity];
            this.trackItemX = new int[this.pickupCapacity];
            this.trackItemY = new int[this.pickupCapacity];
            this.trackItemKind = new int[this.pickupCapacity];
            this.pickupType = new int[this.pickupCapacity];
            this.pickupAge = new int[this.pickupCapacity];
        }
        // Age 50 marks a pickup icon as finished. updateProjectiles counts ages up to 50 and stops
        // there.
        for (i = 0; i < this.pickupCapacity; i = i + 1) {
            this.pickupAge[i] = 50;
        }
        if (!restart) {
            this.itemAge = new int[this.itemCapacity];
        }
        for (i = 0; i < this.itemCapacity; i = i + 1) {
            this.itemAge[i] = 50;
        }
        this.effectIndex = 0;
        this.effectCapacity = 15;
        if (!restart) {
            this.effectX = new float[this.effectCapacity];
            this.effectY = new float[this.effectCapacity];
            this.effectZ = new float[this.effectCapacity];
            this.effectFrame = new int[this.effectCapacity];
        }
        for (i = 0; i < this.effectCapacity; i = i + 1) {
            // -255 is the idle marker for explosion slots, and updateProjectiles skips slots that
            // hold it.
            this.effectFrame[i] = -255;
        }
        this.projectileIndex = 0;
        this.projectileCapacity = 6;
        if (!restart) {
            this.projectileTimer = new int[this.projectileCapacity];
            this.projectileOriginX = new int[this.projectileCapacity];
            this.projectileTrackPos = new int[this.projectileCapacity];
            this.projectileVelocity = new int[this.projectileCapacity];
            this.projectileAccel = new int[this.projectileCapacity];
            this.projectileSegment = new int[this.projectileCapacity];
        }
        for (i = 0; i < this.projectileCapacity; i = i + 1) {
            this.projectileTimer[i] = 0;
        }
        // The lap length in fixed point is 80 * 300 << 8 = 6144000.
        int totalLength = this.segmentLength * this.trackLength << 8;
        // One simulation step runs with preScreen true and no input, so derived state such as
        // carSegmentOffset is valid before the first frame.
        updateProjectiles(1024, totalLength);
        updateCars(1024, totalLength, true);
        this.smoothedX = this.carPhysics[this.playerIndex][0];
        // The smoothing converges to 4/3 of the lateral position, because x = 10x/16 + 8L/16
        // solves to x = 4L/3. Sixteen rounds start the opening camera near that steady offset.
        for (i = 0; i < 16; i = i + 1) {
            this.smoothedX = (this.smoothedX * 10 >> 4) + (this.carPhysics[this.playerIndex][0] << 3 >> 4);
        }
        // The camera sits one segment behind the player: 4 * 80 >> 2 = 80 units.
        this.playerPosition = (this.carMotion[this.playerIndex][0] >> 8) - (4 * this.segmentLength >> 2);
        this.cameraHeight = this.baseCameraHeight + (this.carJumpArc[this.playerIndex][0] >> 1);
        int trackSpan = this.segmentLength * this.trackLength;
        // Wraps the camera into 0..trackSpan - 1, for example -30 becomes 23970 on a 24000-unit
        // lap.
        if (this.playerPosition < 0) {
            this.playerPosition += trackSpan;
        }
        if (this.playerPosition >= trackSpan) {
            this.playerPosition -= trackSpan;
        }
        setCameraPosition(this.playerPosition);
        // The minimap is a list of (x, y, length) triples fitted to a quarter of the screen width
        // and 70 pixels. The length column is summed next.
        this.minimapPoints = this.trackSet.buildMinimap(this.viewWidth >> 2, 70);
        this.mapTrackLength = 0;
        for (i = 2; i < this.minimapPoints.length; i += 3) {
            this.mapTrackLength += this.minimapPoints[i];
        }
        System.out.println(new StringBuffer().append("mapTrackLength: ").append(this.mapTrackLength).toString());
        this.hazardTimer = 0;
        // Mode 8 starts its hazard countdown at 100 plus a random amount drawn with bound 200.
        if (this.mode == 8) {
            this.hazardTimer = 100 + this.game.random(200);
        }
        if (!restart) {
            try {
                this.graphics3D = Graphics3D.getInstance();
                this.world = createWorld(65280, null, true);
                // The bar and overlay meshes are sized from the car count, 24 and 12
                // triangles per car. The spark mesh and each ground layer hold 250.
                this.barMesh = new TriangleMesh((this.carCount << 2) * 6, null, -1, 1, false, false, true);
                this.world.addChild(this.barMesh.group);
                this.sparkMesh = new TriangleMesh(250, null, -1, 1, false, false, true);
                this.world.addChild(this.sparkMesh.group);
                // Blending 65 is CompositingMode.ALPHA_ADD. With depth writes off, the ram overlay
                // brightens what is behind it without hiding what is drawn later.
                this.overlay = new TriangleMesh((this.carCount << 2) * 3, this.overlayImage, -1, 1, false, false, false);
                CompositingMode overlayMode = new CompositingMode();
                overlayMode.setDepthWriteEnable(false);
                overlayMode.setBlending(65);
                this.overlay.appearance.setCompositingMode(overlayMode);
                this.world.addChild(this.overlay.group);
                // Layers 0 and 1 alternate as floor and kerb stripes, and layer 2 carries gates
                // and bridges. Each layer uses the ground image with the same index.
                this.layers = new TriangleMesh[3];
                for (i = 0; i < this.layers.length; i = i + 1) {
                    this.layers[i] = new TriangleMesh(250, this.groundImages[i], -1, i, true, false, false);
                }
                for (i = 0; i < this.layers.length; i = i + 1) {
                    this.world.addChild(this.layers[i].group);
                }
                // carModels must hold one group per car because render indexes it by car.
                for (i = 0; i < this.carModels.length; i = i + 1) {
                    this.world.addChild(this.carModels[i]);
                }
                // There are seven pickup kinds with three pooled copies each, so render shows at
                // most three of a kind per frame.
                for (i = 0; i < 7; i = i + 1) {
                    for (int k = 0; k < 3; k++) {
                        this.world.addChild(this.pickupGroups[i][k]);
                    }
                }
                this.rocketGroups = new Group[this.rocketCapacity];
                this.rocketGroups[0] = rocketGroup;
                this.world.addChild(this.rocketGroups[0]);
                for (i = 1; i < this.rocketCapacity; i = i + 1) {
                    // The extra rockets are duplicates of the supplied model, so all nine look the
                    // same.
                    this.rocketGroups[i] = (Group) this.rocketGroups[0].duplicate();
                    this.world.addChild(this.rocketGroups[i]);
                }
                this.camera = new Camera();
                // The aspect ratio uses the 3D viewport, which is the middle two thirds of the
                // screen. A 240 by 320 screen gives 320 - 2 * 53 = 214 rows and an aspect of about
                // 1.12.
                float aspect = (float) this.viewWidth / (this.viewHeight - 2 * this.viewHeight / 6);
                this.world.addChild(this.camera);
                this.world.setActiveCamera(this.camera);
                // The field of view is 90 degrees, and updateCars widens it to 100 while the
                // player boosts. render replaces the camera transform every frame.
                this.camera.setPerspective(90.0F, aspect, 1.0F, 2000.0F);
                Transform cameraTransform = new Transform();
                cameraTransform.postTranslate(0.0F, 0.0F, 200.0F);
                cameraTransform.postRotate(0.0F, 0.0F, 1.0F, 0.0F);
                cameraTransform.postRotate(0.0F, 1.0F, 0.0F, 0.0F);
                this.camera.setTransform(cameraTransform);
                this.world.setActiveCamera(this.camera);
                // effectSprites is indexed [slot][frame]. Each of the 15 explosion slots has its
                // own copy of all four frames, so several explosions can show different frames at
                // once.
                this.effectSprites = new Sprite3D[this.effectCapacity][4];
                Material material = new Material();
                material.setVertexColorTrackingEnable(true);
                CompositingMode effectMode = new CompositingMode();
                effectMode.setBlending(65);
                Appearance effectAppearance = new Appearance();
                effectAppearance.setMaterial(material);
                effectAppearance.setCompositingMode(effectMode);
                for (i = 0; i < 4; i = i + 1) {
                    // Image2D format 100 is RGBA. The sprites are scaled sprites, so their size
                    // comes from the postScale that render applies.
                    Image2D image2D = new Image2D(100, this.spriteImages[i]);
                    this.effectSprites[0][i] = new Sprite3D(true, image2D, effectAppearance);
                    for (int k = 1; k < this.effectCapacity; k++) {
                        this.effectSprites[k][i] = (Sprite3D) this.effectSprites[0][i].duplicate();
                    }
                }
                for (i = 0; i < 4; i = i + 1) {
                    for (int k = 0; k < this.effectCapacity; k++) {
                        this.world.addChild(this.effectSprites[k][i]);
                    }
                }
                CompositingMode spriteMode = new CompositingMode();
                // Blending 64 is CompositingMode.ALPHA.
                spriteMode.setBlending(64);
                Appearance spriteAppearance = new Appearance();
                spriteAppearance.setMaterial(material);
                spriteAppearance.setCompositingMode(spriteMode);
                // Each car has three effect frames. render shows one of them, cycling every two
                // ticks, while the car is in state 1.
                this.carSprites = new Sprite3D[this.carCount][3];
                for (i = 0; i < 3; i = i + 1) {
                    Image2D image2D = new Image2D(100, this.effectImages[i]);
                    this.carSprites[0][i] = new Sprite3D(true, image2D, spriteAppearance);
                    for (int k = 1; k < this.carCount; k++) {
                        this.carSprites[k][i] = (Sprite3D) this.carSprites[0][i].duplicate();
                    }
                }
                for (i = 0; i < 3; i = i + 1) {
                    for (int k = 0; k < this.carCount; k++) {
                        this.world.addChild(this.carSprites[k][i]);
                    }
                }
                // There is one marker per rank plus one for the player at index 0, so markerImages
                // needs carCount + 1 images. These sprites are unscaled (false), so they keep a
                // fixed screen size.
                this.markerSprites = new Sprite3D[this.carCount + 1];
                for (i = 0; i <= this.carCount; i = i + 1) {
                    Image2D image2D = new Image2D(100, this.markerImages[i]);
                    this.markerSprites[i] = new Sprite3D(false, image2D, spriteAppearance);
                }
                for (i = 0; i <= this.carCount; i = i + 1) {
                    this.world.addChild(this.markerSprites[i]);
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("exception: ").append(ex.toString()).toString());
            }
        }
        if (!restart) {
            this.projectileGroups = new Group[this.projectileCapacity];
            // The position arrays are indexed by visible segment, so they take the 18-entry item
            // capacity rather than the six-entry projectile pool size.
            this.projectilePosX = new float[this.itemCapacity];
            this.projectilePosY = new float[this.itemCapacity];
            this.projectilePosZ = new float[this.itemCapacity];
            this.itemGroups = new Group[this.itemCapacity];
            this.itemX = new float[this.itemCapacity];
            this.itemY = new float[this.itemCapacity];
            this.itemZ = new float[this.itemCapacity];
            this.projectileGroups[0] = projectileGroup;
            this.itemGroups[0] = itemGroup;
            this.world.addChild(this.projectileGroups[0]);
            this.world.addChild(this.itemGroups[0]);
            for (i = 1; i < this.itemCapacity; i = i + 1) {
                this.itemGroups[i] = (Group) this.itemGroups[0].duplicate();
                this.world.addChild(this.itemGroups[i]);
            }
            for (i = 1; i < this.projectileCapacity; i = i + 1) {
                this.projectileGroups[i] = (Group) this.projectileGroups[0].duplicate();
                this.world.addChild(this.projectileGroups[i]);
            }
        }
        if (!restart) {
            // Each track has five obstacle types with three copies each, loaded from O<track>_<n>
            // at half scale. If loadModelGroup returns null, addChild throws a
            // NullPointerException here, outside any catch.
            this.obstacleGroups = new Group[5][3];
            this.obstacleCounts = new int[5];
            for (i = 0; i < 5; i = i + 1) {
                this.obstacleCounts[i] = 0;
                this.obstacleGroups[i][0] = loadModelGroup(this.game,
                        new StringBuffer().append("O").append(Integer.toString(trackNumber + 1)).append("_").append(i + 1)
                        .toString(), 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, true, false);
                this.world.addChild(this.obstacleGroups[i][0]);
                for (int k = 1; k < 3; k++) {
                    this.obstacleGroups[i][k] = (Group) this.obstacleGroups[i][0].duplicate();
                    this.world.addChild(this.obstacleGroups[i][k]);
                }
            }
        }
        return true;
    }

    /**
     * Queues each live spark as a small triangle in the spark mesh. Positions go from 8-bit fixed
     * point to world units.
     */
    private void drawSparks(Graphics g) {
        int i;
        int px;
        int py;
        int pz;
        int c;
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        for (i = 0; i < this.particleCapacity; i = i + 1) {
            if (this.particleLife[i] > 0) {
                px = this.particleX[i] >> 8; // Convert fixed point to pixel
                py = this.particleY[i] >> 8;
                pz = this.particleZ[i] >> 8;
                c = this.particleColor[i];
                // Each spark becomes a flat triangle about 2 units across at one depth, with all
                // three corners in its colour. render uploads the mesh later.
                this.sparkMesh.addColoredTriangle(px - 1, py - 1, pz, c, px + 1, py, pz, c, px - 1, py + 1, pz, c);
            }
        }
    }

    /**
     * Drops every array, mesh and scene reference and releases the track set and the asset loader.
     * Afterwards only setupRace with restart false can work, because restart true reuses arrays
     * that are now null.
     */
    public final void release() {
        this.segmentIndex = null;
        this.timings = null;
        this.markerSprites = null;
        this.pickupGroups = null;
        this.pickupCounts = null;
        this.carModels = null;
        this.projectileGroups = null;
        this.projectilePosX = null;
        this.projectilePosY = null;
        this.projectilePosZ = null;
        this.itemGroups = null;
        this.itemX = null;
        this.itemY = null;
        this.itemZ = null;
        this.effectImages = null;
        this.markerImages = null;
        this.overlayImage = null;
        this.effectSprites = null;
        this.carSprites = null;
        this.barMesh = null;
        this.sparkMesh = null;
        this.overlay = null;
        this.layers = null;
        this.world = null;
        this.graphics3D = null;
        this.camera = null;
        this.rocketGroups = null;
        this.hasPowerup = null;
        this.powerupTimer = null;
        this.powerupType = null;
        this.carX = null;
        this.carY = null;
        this.carZ = null;
        this.carTypes = null;
        this.carPhysics = null;
        this.carJumpArc = null;
        this.carMotion = null;
        this.carSegmentOffset = null;
        this.carSteer = null;
        this.carFriction = null;
        this.carState = null;
        this.phaseOffset = null;
        this.sortedIndices = null;
        this.sortKeys = null;
        this.carLevel = null;
        this.carScore = null;
        this.carHealth = null;
        this.carArmor = null;
        this.carBoostTimer = null;
        this.carStunTimer = null;
        this.carAmmo = null;
        this.carPowerups = null;
        this.carHitTimer = null;
        this.carFreezeTimer = null;
        this.carFlip = null;
        this.carRamTimer = null;
        this.carRank = null;
        this.targetIndex = null;
        this.lastTarget = null;
        this.carAheadTicks = null;
        this.carBehindTicks = null;
        this.carReactionTime = null;
        this.carDecisionTimer = null;
        this.carThrottle = null;
        this.carBrake = null;
        this.carSteerLeft = null;
        this.carSteerRight = null;
        this.carJump = null;
        this.carFiring = null;
        this.effectX = null;
        this.effectY = null;
        this.effectZ = null;
        this.effectFrame = null;
        this.carIconX = null;
        this.carIconY = null;
        this.carDrawn = null;
        this.pickupIconX = null;
        this.pickupIconY = null;
        this.trackItemX = null;
        this.trackItemY = null;
        this.trackItemKind = null;
        this.pickupType = null;
        this.pickupIconKind = null;
        this.pickupAge = null;
        this.itemAge = null;
        this.projectileTimer = null;
        this.projectileOriginX = null;
        this.projectileTrackPos = null;
        this.projectileVelocity = null;
        this.projectileAccel = null;
        this.projectileSegment = null;
        this.rocketTimer = null;
        this.rocketX = null;
        this.rocketTrackPos = null;
        this.rocketSpeed = null;
        this.rocketTarget = null;
        this.rocketSegment = null;
        this.rocketPosX = null;
        this.rocketPosY = null;
        this.rocketPosZ = null;
        this.minimapPoints = null;
        this.trackSet.release();
        this.obstacleGroups = null;
        this.assetLoader.release();
    }

    /**
     * Moves the camera to playerPosition, measured in units along the lap. It also sums
     * cameraOffsetX and cameraOffsetY from the per-segment turn and pitch, and fills segmentIndex
     * with the byte offsets of the 18 segments that render draws.
     */
    protected final void setCameraPosition(int playerPosition) {
        // Accumulates the turn and pitch of every segment up to the camera,
        // then fills the list of visible segments.
        int i;
        // Both callers pass this field itself, so reading it before the assignment gives the same
        // segment.
        int segmentStart = this.playerPosition / this.segmentLength;
        this.playerPosition = playerPosition;
        this.rollOffset = 0;
        this.cameraOffsetX = 0;
        this.cameraOffsetY = 0;
        int endOffset = segmentStart * 13;
        // Sums the whole segments before the camera's segment. When the loop ends, i is the offset
        // of the camera's own segment, which is used for the fractional part.
        for (i = 0; i < endOffset; i = i + 13) {
            this.cameraOffsetX -= this.trackData[i];
            this.cameraOffsetY -= this.trackData[i + 1];
        }
        // Adds the partial segment: 40 units into a segment with turn 10 subtracts 40 * 10 / 80 =
        // 5.
        int offset = this.playerPosition - (segmentStart * this.segmentLength);
        this.cameraOffsetX -= offset * this.trackData[i] / this.segmentLength;
        this.cameraOffsetY -= offset * this.trackData[i + 1] / this.segmentLength;
        // The visible window starts 9 segments back while cameraOrbiting or cameraBehind is set, so
        // cars behind the camera are included. Indices wrap at trackLength.
        int sectionCount = this.segmentIndex.length;
        if (this.cameraOrbiting ||
            this.cameraBehind) {
            // Starting nine segments back keeps cars up to nine segments behind the camera inside
            // the window. The wrap below fixes negative indices.
            segmentStart -= 9;
        }
        if (segmentStart < 0) {
            segmentStart += this.trackLength;
        }
        // Each entry is a byte offset (segment * 13), and the window wraps to segment 0 past the
        // last segment.
        for (i = 0; i < sectionCount; i = i + 1) {
            if (segmentStart >= this.trackLength) {
                segmentStart = 0;
            }
            this.segmentIndex[i] = segmentStart * 13;
            segmentStart++;
        }
    }

    // Each track segment takes 13 bytes: turn, pitch, three band flags, feature (+5),
    // left and right obstacle (+6, +7), pickup kind and lane (+8, +9), mine lane (+11)
    // and raised pickup flag (+12).
    private void loadTrack(int trackNumber,
                           boolean reverse) {
        this.trackSet.chunk = -1;
        if (trackNumber >= 0) {
            // TRACKS layout: a track count byte, then for each track a point count and closed and
            // height flag bytes, then for each point a flag byte and 2 or 3 shorts.
            DataReader tracks = this.trackSet.game.loadData("TRACKS");
            byte trackCount = tracks.readByte();
            if (trackNumber < trackCount) {
                // Tracks are stored back to back without an index, so every track up to the chosen
                // one is read and discarded.
                for (int t = 0; t < trackCount; t++) {
                    int trackLength = tracks.readCount();
                    int[][] track = null;
                    boolean closedTrack = tracks.readByte() == 1;
                    boolean hasHeight = tracks.readByte() == 1;
                    if (t == trackNumber) {
                        // Rows hold x, y, an optional z and the flag in the last column, so the
                        // spline finds the flag at index dimensions.
                        if (hasHeight) {
                            track = new int[trackLength][4];
                        } else {
                            track = new int[trackLength][3];
                        }
                    }
                    for (int j = 0; j < trackLength; j++) {
                        byte flag = tracks.readByte();
                        short x = tracks.readShort();
                        short y = tracks.readShort();
                        short z;
                        if (hasHeight) {
                            z = tracks.readShort();
                        } else {
                            z = 0;
                        }
                        if (t == trackNumber) {
                            // Reverse stores the points from the end, so the same data drives the
                            // track in the other direction.
                            if (reverse) {
                                track[trackLength - j - 1][0] = x;
                                track[trackLength - j - 1][1] = y;
                                if (hasHeight) {
                                    track[trackLength - j - 1][2] = z;
                                    track[trackLength - j - 1][3] = flag;
                                } else {
                                    track[trackLength - j - 1][2] = flag;
                                }
                            } else {
                                track[j][0] = x;
                                track[j][1] = y;
                                if (hasHeight) {
                                    track[j][2] = z;
                                    track[j][3] = flag;
                                } else {
                                    track[j][2] = flag;
                                }
                            }
                        }
                    }
                    if (t == trackNumber) {
                        int dimensionCount;
                        if (hasHeight) {
                            dimensionCount = 3;
                        } else {
                            dimensionCount = 2;
                        }
                        int pointCount = track.length;
                        if (dimensionCount < 2 || track == null) {
                            break;
                        }
                        TrackSet spline = this.trackSet;
                        // The track set is cleared and refilled in place, and its points are
                        // shifted into 8.8 fixed point below.
                        spline.release();
                        spline.trackLength = 0;
                        spline.dimensions = dimensionCount;
                        int total = pointCount;
                        if (pointCount < 2) {
                            break;
                        }
                        // An open track repeats its first and last points as extra control points.
                        // A closed track puts the last point before the first and the first two
                        // after the end. Either way, every segment has neighbours on both sides.
                        if (!closedTrack) {
                            spline.points = new int[total + 2][spline.dimensions + 1];
                            spline.segmentLengths = new int[total - 1];
                        } else {
                            spline.points = new int[total + 3][spline.dimensions + 1];
                            spline.segmentLengths = new int[total];
                        }
                        if (!closedTrack) {
                            spline.points[0] = new int[spline.dimensions + 1];
                            for (int d = 0; d < spline.dimensions + 1; d++) {
                                spline.points[0][d] = track[0][d] << 8;
                            }
                        } else {
                            spline.points[0] = new int[spline.dimensions + 1];
                            for (int d = 0; d < spline.dimensions + 1; d++) {
                                spline.points[0][d] = track[total - 1][d] << 8;
                            }
                        }
                        for (int p = 0; p < total; p++) {
                            spline.points[p + 1] = new int[spline.dimensions + 1];
                            for (int d = 0; d < spline.dimensions + 1; d++) {
                                spline.points[p + 1][d] = track[p][d] << 8;
                            }
                        }
                        if (!closedTrack) {
                            spline.points[total + 1] = new int[spline.dimensions + 1];
                            for (int d = 0; d < spline.dimensions + 1; d++) {
                                spline.points[total + 1][d] = track[total - 1][d] << 8;
                            }
                            total += 2;
                        } else {
                            spline.points[total + 1] = new int[spline.dimensions + 1];
                            spline.points[total + 2] = new int[spline.dimensions + 1];
                            for (int d = 0; d < spline.dimensions + 1; d++) {
                                spline.points[total + 1][d] = track[0][d] << 8;
                                spline.points[total + 2][d] = track[1][d] << 8;
                            }
                            total += 3;
                        }
                        // Computes one length per segment between control points p and p + 1. The
                        // padding points only serve as neighbours.
                        for (int p = 1; p < total - 2; p++) {
                            // A zero flag in the last column makes the segment to the next point
                            // straight, both tangents coming from it alone. A non-zero flag rounds
                            // it with the neighbours.
                            int nextIndex = spline.points[p][spline.dimensions] != 0 ? p : p + 1;
                            int afterIndex = spline.points[p][spline.dimensions] != 0 ? p : p - 1;
                            int[] previousPoint = spline.points[nextIndex - 1];
                            int[] currentPoint = spline.points[p];
                            int[] nextPoint = spline.points[p + 1];
                            int[] afterPoint = spline.points[afterIndex + 2];
                            int distance = 1;
                            for (int d = 0; d < spline.dimensions; d++) {
                                distance += Math.abs(nextPoint[d] - currentPoint[d]);
                            }
                            // The sample count is the Manhattan distance in whole units. For
                            // example, points 10 and 4 units apart on two axes give 14 samples.
                            int steps = distance >> 8;
                            int[] tangent1 = spline.computeTangent(previousPoint, nextPoint, steps);
                            int[] tangent2 = spline.computeTangent(currentPoint, afterPoint, steps);
                            int[] startPoint = currentPoint;
                            int[] endPoint = spline.computeEnd(nextPoint, tangent2, steps);
                            int[] previousStep = new int[spline.dimensions];
                            int[] currentStep = new int[spline.dimensions];
                            int segmentLength = 0;
                            for (int d = 0; d < spline.dimensions; d++) {
                                previousStep[d] = startPoint[d] >> 8;
                            }
                            for (int s = 1; s < steps; s++) {
                                for (int d = 0; d < spline.dimensions; d++) {
                                    // Blends the two tangent-offset end points linearly over s.
                                    // The Manhattan distance between successive samples is summed
                                    // as the segment length in whole units.
                                    currentStep[d] = ((tangent1[d] * s + startPoint[d]) * (steps - s)
                                            + (tangent2[d] * s + endPoint[d]) * s) / steps >> 8;
                                    segmentLength += Math.abs(currentStep[d] - previousStep[d]);
                                    previousStep[d] = currentStep[d];
                                }
                            }
                            spline.segmentLengths[p - 1] = segmentLength;
                            spline.trackLength += segmentLength;
                        }
                        // Adding one keeps the total at least 1, even when every segment length is
                        // zero.
                        spline.trackLength++;
                        spline.chunk = -1;
                        break;
                    }
                }
            }
        }
        // The race track always has 300 segments, whatever the spline length. Each segment's
        // heading comes from consecutive getPoint samples of the track set.
        this.trackLength = 300;
        this.trackData = new byte[this.trackLength * 13];
        this.trackSet.reset(this.trackLength);
        int prevAngle = 0;
        int[] point = this.trackSet.getPoint(0);
        int segmentOffset = 0;
        int featureCountdown = 10 + this.game.random(this.trackLength / 4);
        int featureRun = 5 + this.game.random(10);
        int featureKind = 1 + this.game.random(2);
        int lastLeftObstacle = -1;
        int lastRightObstacle = -1;
        int j = 0;
        while (j < this.trackLength) {
            int[] prevPoint = point;
            point = this.trackSet.getPoint(j);
            int deltaX = point[0] - prevPoint[0];
            int deltaY = point[1] - prevPoint[1];
            // Takes absolute values, mapping Integer.MIN_VALUE to MAX_VALUE because negating it
            // overflows.
            int absX = deltaX < 0 ? deltaX == Integer.MIN_VALUE ? Integer.MAX_VALUE : -deltaX : deltaX;
            int absY = deltaY < 0 ? deltaY == Integer.MIN_VALUE ? Integer.MAX_VALUE : -deltaY : deltaY;
            while (true) {
                // Both magnitudes must be at most 511 before the angle formula runs, which keeps
                // products such as sx * 401 * sy within int range. Otherwise the halving below
                // runs and the loop retries.
                if ((absX | 0x1ff) == 511 && (absY | 0x1ff) == 511) {
                    int sx = deltaX < 0 ? -absX : absX;
                    int sy = deltaY < 0 ? -absY : absY;
                    int rotation;
                    // A rational approximation of atan in degrees. For |sy| < |sx| it computes 401
                    // * sx * sy / (7 sx² + 2 sy²), which is about 57.3 times the slope near zero
                    // and 401 / 9 ≈ 44 at 45 degrees. The other branches add or subtract 90 or 180
                    // for the remaining octants.
                    if (sx == 0) {
                        rotation = sy > 0 ? 90 : sy == 0 ? 0 : -90;
                    } else if (absY < absX) {
                        int denominator = sx * 7 * sx + (sy * sy << 1);
                        rotation = sx < 0
                                ? sy < 0 ? (sx * 401 * sy - denominator * 180) / denominator : (sx * 401 * sy + denominator * 180) / denominator
                                : sx * 401 * sy / denominator;
                    } else {
                        int denominator = sy * 7 * sy + (sx * sx << 1);
                        rotation = sy < 0 ? (denominator * -90 - sx * 401 * sy) / denominator : (denominator * 90 - sx * 401 * sy) / denominator;
                    }
                    int turn;
                    // At j 0 both samples are the same point. j 1 gives the first real heading,
                    // which seeds prevAngle with a zero turn.
                    if (j == 1) {
                        prevAngle = rotation;
                        turn = 0;
                    } else {
                        turn = rotation - prevAngle;
                        prevAngle = rotation;
                    }
                    // Wraps the heading change into -180..180. For example, going from 170 to -170
                    // gives -340 + 360 = 20.
                    if (turn < -180) {
                        turn += 360;
                    }
                    if (turn > 180) {
                        turn -= 360;
                    }
                    // The turn is stored as a signed byte, and the smoothing pass below then
                    // averages it with its neighbours.
                    this.trackData[segmentOffset] = (byte) turn;
                    // This generator writes a pitch of 0, so cameraOffsetY accumulates nothing
                    // from it.
                    this.trackData[segmentOffset + 1] = 0;
                    // Bands 2 to 4 alternate with segment parity, and byte 3 is flipped on feature
                    // segments.
                    this.trackData[segmentOffset + 2] = (byte) (j & 1);
                    this.trackData[segmentOffset + 3] = (byte) (j & 1);
                    this.trackData[segmentOffset + 4] = (byte) (j & 1);
                    int feature = -1;
                    // When the countdown runs out, a run of features begins, one per segment, for
                    // featureRun segments. A run that would reach the last 10 segments (plus
                    // featureRun) is cancelled by pushing the countdown past the track length.
                    if (--featureCountdown <= 0) {
                        // A kind-1 run begins with one feature-0 segment and continues with kind
                        // 1, while a kind-2 run is kind 2 throughout. When the run counter goes
                        // negative, a new countdown, length and kind are drawn.
                        if (--featureRun >= 0) {
                            if (featureCountdown == 0 && featureKind == 1) {
                                feature = 0;
                                if (segmentOffset > (this.trackLength - featureRun - 10) * 13) {
                                    featureCountdown = this.trackLength;
                                    feature = -1;
                                }
                            } else {
                                feature = featureKind;
                            }
                            if (feature != -1) {
                                if (this.trackData[segmentOffset + 3] == 0) {
                                    this.trackData[segmentOffset + 3] = 1;
                                } else {
                                    this.trackData[segmentOffset + 3] = 0;
                                }
                            }
                        } else {
                            featureCountdown = 10 + this.game.random(this.trackLength / 4);
                            featureRun = 5 + this.game.random(10);
                            featureKind = 1 + this.game.random(2);
                        }
                    }
                    // Segment 0 always carries feature 3, which render draws as the start gate.
                    if (j == 0) {
                        feature = 3;
                    }
                    this.trackData[segmentOffset + 5] = (byte) feature;
                    // Obstacles appear only on odd, nearly straight segments (|turn| below 5) that
                    // pass a 60% roll. Each side then has a 70 in 256 chance, provided the segment
                    // has no feature.
                    if (this.game.random(100) < 60 && Math.abs(turn) < 5 && (j & 1) != 0) {
                        if (this.game.random(256) < 70 && feature == -1) {
                            int obstacle;
                            // An obstacle type equal to the last one on this side is bumped to the
                            // next type, wrapping 4 to 0, so neighbouring obstacles differ.
                            if ((obstacle = this.game.random(5)) == lastLeftObstacle && ++obstacle >= 5) {
                                obstacle = 0;
                            }
                            this.trackData[segmentOffset + 6] = (byte) obstacle;
                            lastLeftObstacle = obstacle;
                        } else {
                            this.trackData[segmentOffset + 6] = -1;
                        }
                        if (this.game.random(256) < 70 && feature == -1) {
                            int obstacle;
                            if ((obstacle = this.game.random(5)) == lastRightObstacle && ++obstacle >= 5) {
                                obstacle = 0;
                            }
                            this.trackData[segmentOffset + 7] = (byte) obstacle;
                            lastRightObstacle = obstacle;
                        } else {
                            this.trackData[segmentOffset + 7] = -1;
                        }
                    } else {
                        this.trackData[segmentOffset + 6] = -1;
                        this.trackData[segmentOffset + 7] = -1;
                    }
                    // The pickup chance is 30 in 256 (60 in mode 2). Segments in the first and
                    // last ten get none.
                    int pickupChance = 30;
                    if (this.mode == 2) {
                        pickupChance = 60;
                    }
                    if (j < 10 || j >= this.trackLength - 10) {
                        pickupChance = -1;
                    }
                    if (this.game.random(256) < pickupChance && j != 1) {
                        int roll;
                        int kind;
                        // The roll gives the kind weights: 28% kind 0, 20% kind 3, 22% kind 2, 22%
                        // kind 1 and 8% kind 4. The mode checks below then bias the result.
                        if ((roll = this.game.random(100)) < 28) {
                            kind = 0;
                        } else if (roll < 48) {
                            kind = 3;
                        } else if (roll < 70) {
                            kind = 2;
                        } else if (roll < 92) {
                            kind = 1;
                        } else {
                            kind = 4;
                        }
                        if (this.mode == 2 && kind == 2) {
                            kind = 4;
                        }
                        if (this.mode == 1 && this.game.random(100) < 15) {
                            kind = 2;
                        }
                        if (this.mode == 3 && this.game.random(100) < 40) {
                            kind = 1;
                        }
                        if (this.mode == 15 && this.game.random(100) < 60) {
                            kind = 1;
                        }
                        if (this.mode == 5 && this.game.random(100) < 50) {
                            kind = 1;
                        }
                        if (this.mode == 6 && this.game.random(100) < 50) {
                            kind = 0;
                        }
                        this.trackData[segmentOffset + 8] = (byte) kind;
                        // The lane byte is 10 plus random(105), which keeps pickups away from the
                        // edges of the 0..127 lane scale used in updateCars.
                        this.trackData[segmentOffset + 9] = (byte) (this.game.random(105) + 10);
                    } else {
                        this.trackData[segmentOffset + 8] = -1;
                    }
                    // -1 means no mine. Power-up 5 in updateCars later writes a lane here.
                    this.trackData[segmentOffset + 11] = -1;
                    // Byte 12 raises the pickup. In updateCars a raised pickup is collected only
                    // while jumping above height 20, and a low one only near the ground.
                    if (this.game.random(100) < 30 && j != 1 && feature == -1) {
                        this.trackData[segmentOffset + 12] = 1;
                    } else {
                        this.trackData[segmentOffset + 12] = 0;
                    }
                    // Mode 11 replaces the normal roll: 20% of the eligible segments get a raised
                    // kind 5, and all others get nothing.
                    if (this.mode == 11 && pickupChance != -1) {
                        if (this.game.random(100) < 20 && j != 1 && feature == -1) {
                            this.trackData[segmentOffset + 9] = (byte) (this.game.random(105) + 10);
                            this.trackData[segmentOffset + 8] = 5;
                            this.trackData[segmentOffset + 12] = 1;
                        } else {
                            this.trackData[segmentOffset + 12] = 0;
                            this.trackData[segmentOffset + 8] = -1;
                        }
                    }
                    // Mode 9 places kind 6 on about 10% of the eligible segments, always low.
                    if (this.mode == 9 && pickupChance != -1) {
                        if (this.game.random(100) < 10 && j != 1 && feature == -1) {
                            this.trackData[segmentOffset + 9] = (byte) (this.game.random(105) + 10);
                            this.trackData[segmentOffset + 8] = 6;
                        } else {
                            this.trackData[segmentOffset + 8] = -1;
                        }
                        this.trackData[segmentOffset + 12] = 0;
                    }
                    // Mode 12 places kind 4 on 40% of every fourth segment and nothing elsewhere.
                    if (this.mode == 12 && pickupChance != -1) {
                        if (this.game.random(100) < 40 && (j & 3) == 0) {
                            this.trackData[segmentOffset + 9] = (byte) (this.game.random(105) + 10);
                            this.trackData[segmentOffset + 8] = 4;
                        } else {
                            this.trackData[segmentOffset + 8] = -1;
                        }
                        this.trackData[segmentOffset + 12] = 0;
                    }
                    segmentOffset += 13;
                    j++;
                    break;
                }
                // Halve the delta until it fits the angle approximation.
                if ((absX & 1) == 1) {
                    absX += 2;
                }
                absX >>= 1;
                if ((absY & 1) == 1) {
                    absY += 2;
                }
                absY >>= 1;
            }
        }
        // Runs nine smoothing passes over the turn bytes, wrapping at both ends: new = (3 *
        // current + previous + next) / 5. For example, 0, 20, 0 gives 60 / 5 = 12 in the middle.
        // prev holds the value from before the pass, so each segment sees its unsmoothed
        // predecessor.
        int total = 13 * this.trackLength;
        for (int k = 0; k < 9; k++) {
            int offset = 0;
            byte prev = this.trackData[total - 13];
            for (int segment = 0; segment < this.trackLength; segment++) {
                byte current = this.trackData[offset];
                int lookAhead;
                if ((lookAhead = offset + 13) >= total) {
                    lookAhead -= total;
                }
                this.trackData[offset] = (byte) ((current * 3 + prev + this.trackData[lookAhead]) / 5);
                prev = current;
                offset += 13;
            }
        }
    }

    /**
     * Builds ground texture chunkIndex into groundImages. A vertical colour ramp from the resource
     * sets each row's fog colour and strength, and a noisy horizontal strip supplies the base
     * colour that each pixel blends toward that fog.
     */
    private void loadGroundStrip(String namePrefix,
                                 int chunkIndex) {
        int[] topBandColors = new int[this.groundWidth];
        int[] stripRed = new int[this.groundWidth];
        int[] stripGreen = new int[this.groundWidth];
        int[] stripBlue = new int[this.groundWidth];
        int[] smoothRed = new int[this.groundWidth];
        int[] smoothGreen = new int[this.groundWidth];
        int[] smoothBlue = new int[this.groundWidth];
        // Indices outside the range leave the image slot unset.
        if (chunkIndex >= 0 && chunkIndex < this.groundCount) {
            String resourceName = new StringBuffer().append(namePrefix).append(Integer.toString(chunkIndex)).toString();
            DataReader data = this.game.loadData(resourceName);
            int backgroundColor = data.readInt();
            int color0 = data.readInt();
            int color1 = data.readInt();
            int color2 = data.readInt();
            int color3 = data.readInt();
            // For chunks 0 and 1 the outer ramp colours lose their alpha byte, so rows near the
            // ends blend little or nothing toward the fog colour.
            if (chunkIndex <= 1) {
                color0 &= 0xffffff;
                color3 &= 0xffffff;
            }
            // Split points are percentages of the height. Bytes 25 and 25 on 128 rows give split1
            // = 32 and split2 = 96.
            int split1 = this.groundHeight * data.readByte() / 100;
            int split2 = this.groundHeight - this.groundHeight * data.readByte() / 100;
            fillColorRange(this.groundColors[chunkIndex], 0, split1, color0, color1);
            fillColorRange(this.groundColors[chunkIndex], split1, split2, color1, color2);
            fillColorRange(this.groundColors[chunkIndex], split2, this.groundHeight, color2, color3);
            // Base colour and noise amplitude. Each strip stop adds the same random(noise) to all
            // three channels, so the stops vary in brightness but not in hue.
            int baseRed = data.readCount();
            int baseGreen = data.readCount();
            int baseBlue = data.readCount();
            int noise = data.readCount();

            int[] groundA = new int[this.groundHeight];
            int[] groundR = new int[this.groundHeight];
            int[] groundG = new int[this.groundHeight];
            int[] groundB = new int[this.groundHeight];
            // Unpacks the ramp into channels. Alpha uses >>> so the top byte stays positive.
            for (int j = 0; j < this.groundHeight; j++) {
                int color = this.groundColors[chunkIndex][j];
                groundA[j] = color >>> 24;
                groundR[j] = color >> 16 & 0xff;
                groundG[j] = color >> 8 & 0xff;
                groundB[j] = color & 0xff;
            }

            // With equal width and height the image is 128 by 64, and each row samples every
            // second ramp entry.
            int rows = this.groundHeight >> 1;
            int imageHeight = this.groundHeight >> 1;
            int width = this.groundWidth;
            int extra;
            if ((extra = this.groundWidth - this.groundHeight) > 0) {
                width -= extra;
            } else {
                extra = 0;
            }
            int imageWidth = width + extra;
            new StringBuffer().append("GR").append(chunkIndex).append("S").toString();

            Image image = Image.createImage(imageWidth, imageHeight);
            this.groundImages[chunkIndex] = image;
            Graphics gfx = image.getGraphics();
            gfx.setClip(0, 0, image.getWidth(), image.getHeight());
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, 0, image.getWidth(), image.getHeight());
            int previousColor = 0;
            // Places a strip stop every 3%, each ramp joining the previous stop's colour to the
            // new one, so 34 noisy stops form a continuous strip.
            for (int percent = 0; percent < 100; percent += 3) {
                int jitter = this.game.random(noise);
                int red = baseRed + jitter;
                int green = baseGreen + jitter;
                int blue = baseBlue + jitter;
                if (red < 0) {
                    red = 0;
                }
                if (green < 0) {
                    green = 0;
                }
                if (blue < 0) {
                    blue = 0;
                }
                if (red > 255) {
                    red = 255;
                }
                if (green > 255) {
                    green = 255;
                }
                if (blue > 255) {
                    blue = 255;
                }
                int color = red << 16 | green << 8 | blue;
                if (percent == 0) {
                    previousColor = color;
                }
                fillColorRange(topBandColors, percent * this.groundWidth / 100, (percent + 3) * this.groundWidth / 100, previousColor, color);
                previousColor = color;
            }
            // Optional extra bands: start, end and two colours, terminated by -1.
            while (true) {
                byte from;
                if (data.position >= data.limit || (from = data.readByte()) == -1) {
                    break;
                }
                byte to = data.readByte();
                fillColorRange(topBandColors, from * this.groundWidth / 100, to * this.groundWidth / 100, data.readInt(), data.readInt());
            }
            for (int x = 0; x < this.groundWidth; x++) {
                int color = topBandColors[x];
                stripRed[x] = color >> 16 & 0xff;
                stripGreen[x] = color >> 8 & 0xff;
                stripBlue[x] = color & 0xff;
            }

            int columns = this.groundWidth;
            int lastColumn = this.groundWidth - 1;
            Graphics pixelGfx = this.groundImages[chunkIndex].getGraphics();
            // Two passes of a 3-tap box blur smooth the interior, while the end columns keep their
            // original colour.
            for (int pass = 0; pass < 2; pass++) {
                for (int x = 1; x < this.groundWidth - 1; x++) {
                    smoothRed[x] = (stripRed[x - 1] + stripRed[x] + stripRed[x + 1]) / 3;
                    smoothGreen[x] = (stripGreen[x - 1] + stripGreen[x] + stripGreen[x + 1]) / 3;
                    smoothBlue[x] = (stripBlue[x - 1] + stripBlue[x] + stripBlue[x + 1]) / 3;
                }
                for (int x = 1; x < this.groundWidth - 1; x++) {
                    stripRed[x] = smoothRed[x];
                    stripGreen[x] = smoothGreen[x];
                    stripBlue[x] = smoothBlue[x];
                }
            }
            // Rows are filled bottom up. Row r reads ramp entry 2r for its fog colour and
            // strength.
            for (int row = rows - 1; row >= 0; row--) {
                int position = 0;
                // The 16.16 step is slightly above one column, (128 << 16) / 127, and the clamp
                // below keeps the source index at 127 or less.
                int step = (this.groundWidth << 16) / (columns - 1);
                int sample;
                if ((sample = row << 1) < 0) {
                    sample = 0;
                }
                if (sample >= groundA.length) {
                    sample = groundA.length - 1;
                }
                int alpha = groundA[sample];
                int fogRed = groundR[sample];
                int fogGreen = groundG[sample];
                int fogBlue = groundB[sample];
                for (int x = 0; x < columns; x++) {
                    int source;
                    if ((source = position >> 16) < 0) {
                        source = 0;
                    }
                    if (source > lastColumn) {
                        source = lastColumn;
                    }
                    int red = stripRed[source];
                    int green = stripGreen[source];
                    int blue = stripBlue[source];
                    // Blends toward the fog colour by alpha / 256. For example, strip 100, fog 200
                    // and alpha 128 give 100 + (100 * 128 >> 8) = 150.
                    int outRed = red + ((fogRed - red) * alpha >> 8);
                    int outGreen = green + ((fogGreen - green) * alpha >> 8);
                    int outBlue = blue + ((fogBlue - blue) * alpha >> 8);
                    if (outRed < 0) {
                        outRed = 0;
                    }
                    if (outGreen < 0) {
                        outGreen = 0;
                    }
                    if (outBlue < 0) {
                        outBlue = 0;
                    }
                    if (outRed > 255) {
                        outRed = 255;
                    }
                    if (outGreen > 255) {
                        outGreen = 255;
                    }
                    if (outBlue > 255) {
                        outBlue = 255;
                    }
                    pixelGfx.setColor(outRed << 16 | outGreen << 8 | outBlue);
                    // Each pixel is drawn as a 1 by 1 fillRect on the image's Graphics.
                    pixelGfx.fillRect(x, row, 1, 1);
                    position += step;
                }
            }
            return;
        }
    }

    /**
     * Writes a linear colour ramp from startColor toward endColor into pixelArray over
     * [startIndex, endIndex). Indices outside the array are skipped but still stepped over, so a
     * clipped ramp keeps its slope. The channels run in 8.8 fixed point.
     */
    private static void fillColorRange(int[] pixelArray,
                                       int startIndex,
                                       int endIndex,
                                       int startColor,
                                       int endColor) {
        // Shifts the alpha byte down to bits 8 to 15, and the mask strips the sign extension. For
        // example, alpha 0x80 gives 0x8000.
        int startA = (startColor & ~0xffffff) >> 16 & 0xff00;
        int startR = (startColor & 0xff0000) >> 8;
        int startG = startColor & 0xff00;
        int startB = (startColor & 0xff) << 8;
        int endA = (endColor & ~0xffffff) >> 16 & 0xff00;
        int endR = (endColor & 0xff0000) >> 8;
        int endG = endColor & 0xff00;
        int endB = (endColor & 0xff) << 8;
        int dA = endA - startA;
        int dR = endR - startR;
        int dG = endG - startG;
        int dB = endB - startB;
        // A zero span divides by zero and throws ArithmeticException. A negative span writes
        // nothing, because the loop condition fails at once.
        int span = endIndex - startIndex;
        // The increments truncate and the range is half-open. For example, 0 to 255 over 7 entries
        // steps 65280 / 7 = 9325, so the last entry written is 55950 >> 8 = 218.
        int stepA = dA / span;
        int stepR = dR / span;
        int stepG = dG / span;
        int stepB = dB / span;
        for (; startIndex < endIndex; startIndex++) {
            int color = (startA >> 8 & 0xff) << 24 | (startR >> 8 & 0xff) << 16 | (startG >> 8 & 0xff) << 8
                    | startB >> 8 & 0xff;
            if (startIndex >= 0 &&
                startIndex < pixelArray.length) {
                pixelArray[startIndex] = color;
            }
            startA += stepA;
            startR += stepR;
            startG += stepG;
            startB += stepB;
        }
    }

    /**
     * Advances one axis of a car by one tick. car[0] is the position, car[5] the velocity or arc
     * angle, car[1] and car[2] the rise and fall rates, and car[3] the limit. Returns true when a
     * type 0 position passes step (a lap) or a type 1 position reaches ±step (the side wall). Type
     * 2 always returns false.
     */
    private boolean moveCarAlong(int[] car,
                                 int physicsType,
                                 boolean accelerate,
                                 boolean brake,
                                 boolean longRange,
                                 int step,
                                 int turnModifier,
                                 int boostBonus) {
        int value = car[5];
        boolean reachedLimit = false;
        // Type 0 runs along the track. Throttle adds car[1] up to car[3] plus any boost bonus.
        // Coasting subtracts car[2], braking subtracts three times that, and speed stops at zero.
        if (physicsType == 0) {
            int speed;
            if (accelerate) {
                speed = value + car[1];
                int maxSpeed = car[3];
                if (boostBonus != 0) {
                    maxSpeed += boostBonus;
                }
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                }
            } else {
                if (!brake) {
                    speed = value - car[2];
                } else {
                    speed = value - car[2] * 3;
                }
                if (speed < 0) {
                    speed = 0;
                }
            }
            car[5] = speed;
            // The position wraps by step. For example, position 6140000 plus speed 5000 with step
            // 6144000 gives 1000 and a true result.
            if ((value = speed + car[0]) >= step) {
                reachedLimit = true;
                value -= step;
            }
        } else if (physicsType == 1) {
            if (accelerate) {
                value += car[1];
                int maxSpeed = car[3];
                if (value > maxSpeed) {
                    value = maxSpeed;
                }
            } else if (brake) {
                value -= car[1];
                int maxSpeed = -car[3];
                if (value < maxSpeed) {
                    value = maxSpeed;
                }
            } else if (value > 0) {
                if ((value -= car[2]) < 0) {
                    value = 0;
                }
            } else if (value < 0 && (value += car[2]) > 0) {
                value = 0;
            }
            car[5] = value;
            // turnModifier carries the drift from updateCars. The position clamps to ±step and
            // reports a wall hit.
            if ((value = value + car[0] + turnModifier) >= step) {
                reachedLimit = true;
                value = step;
            }
            if (value <= -step) {
                reachedLimit = true;
                value = -step;
            }
        } else if (physicsType == 2) {
            int angle;
            if (accelerate) {
                angle = car[1] << 1;
                car[1] = turnModifier;
                car[2] = step;
            } else {
                angle = value + car[1];
            }
            car[5] = angle;
            if (angle < 46080) {
                value = GameCanvas.sin(angle >> 8) * car[2] >> 7;
            } else {
                value = 0;
            }
        }
        car[0] = value;
        return reachedLimit;
    }

    /**
     * Returns one stat selected by statType for carIndex: 0 player index, 1 lap level, 2 rank, 3
     * speed >> 5, 4 score, 5 boost timer, 6 health, 7 held power-up or -1, 8 and 11 ammo, 9
     * power-ups taken, 10 percent of ticks with positive lateral position, 12 the mode-16
     * out-of-band flag, and 20 cars still alive. Other codes return 0.
     */
    public final int getStat(int statType,
                             int carIndex) {
        int value = 0;
        if (statType == 0) {
            value = this.playerIndex;
        }
        if (statType == 1) {
            value = this.carLevel[carIndex];
        }
        if (statType == 2) {
            value = this.carRank[carIndex];
        }
        if (statType == 3) {
            value = this.carMotion[carIndex][5] >> 5;
        }
        if (statType == 4) {
            value = this.carScore[carIndex];
        }
        if (statType == 5) {
            value = this.carBoostTimer[carIndex];
        }
        if (statType == 6) {
            value = this.carHealth[carIndex];
        }
        if (statType == 7) {
            if (this.hasPowerup[carIndex]) {
                value = this.powerupType[carIndex];
                // After firing, the timer runs negative. The icon then blinks, hidden on 4 of
                // every 8 ticks, until updateCars clears the power-up below -31.
                if (this.powerupTimer[carIndex] < 0 &&
                    (this.powerupTimer[carIndex] & 7) < 4) {
                    value = -1;
                }
            } else {
                value = -1;
            }
        }
        if (statType == 8) {
            value = this.carAmmo[carIndex];
        }
        if (statType == 11) {
            value = this.carAmmo[carIndex];
        }
        if (statType == 9) {
            value = this.carPowerups[carIndex];
        }
        if (statType == 10) {
            if (this.carAheadTicks[carIndex] == 0) {
                value = 0;
            } else {
                // Example: 30 ticks positive and 10 not gives 100 * 30 / 40 = 75.
                value = 100 * this.carAheadTicks[carIndex] / (this.carAheadTicks[carIndex] + this.carBehindTicks[carIndex]);
            }
        }
        int speed;
        // carMotion speed is compared unshifted here, while getSpeedBandLimit returns the same
        // band shifted right by 5 to match stat 3.
        if (statType == 12 &&
            this.mode == 16 &&
            ((speed = this.carMotion[carIndex][5]) < this.lowSpeedThreshold || speed > this.highSpeedThreshold)) {
            value = 1;
        }
        if (statType == 20) {
            value = this.activeCars;
        }
        return value;
    }

    /**
     * Starts count explosion sprites within ±15 of the point. The ring overwrites the oldest
     * slots when full. Start frames are spread from 1 down to 1 - 2 * count, so the sprites begin
     * at staggered times. Always returns true.
     */
    private boolean spawnEffects(float x,
                                 float y,
                                 float z,
                                 int count) {
        float baseX = x - 15;
        float baseY = y - 15;
        float baseZ = z - 15;
        for (; count > 0; count--) {
            this.effectX[this.effectIndex] = baseX + this.game.random(30);
            this.effectY[this.effectIndex] = baseY + this.game.random(30);
            this.effectZ[this.effectIndex] = baseZ + this.game.random(30);
            // For count 3 the start frame is 1 - random(6). A roll of 5 starts at -4 and reaches
            // frame 0 five ticks later.
            this.effectFrame[this.effectIndex] = 1 - this.game.random(count << 1);
            this.effectIndex++;
            if (this.effectIndex >= this.effectCapacity) {
                this.effectIndex = 0;
            }
        }
        return true;
    }

    /**
     * Applies damage to a car and returns true only when that hit eliminates it. Chip damage of 1
     * or 2 skips armour, larger hits are scaled by carArmor / 256, and a result of zero does
     * nothing. Elimination decrements activeCars, marks carEliminated, spawns eight explosion
     * sprites if render placed the car, and for the player sets decoder phase 3.
     */
    private boolean damageCar(int carIndex,
                              int damage) {
        if (this.hardMode) {
            damage += damage >> 2;
        }
        // In mode 15 the player pays with ammo. Any hit above 1, or a 1 on every fourth tick,
        // drops one ammo and queues a kind-1 icon at the car's icon position. The health damage
        // still follows.
        if (this.mode == 15 &&
            carIndex == this.playerIndex &&
            (damage > 1 ||
             damage == 1 &&
             (this.tick & 3) == 0) &&
            this.carAmmo[carIndex] > 0) {
            this.carAmmo[carIndex]--;
            if (this.carIconX[carIndex] != -1) {
                this.pickupIconX[this.pickupWriteIndex] = this.carIconX[carIndex];
                this.pickupIconY[this.pickupWriteIndex] = this.carIconY[carIndex];
                this.pickupIconKind[this.pickupWriteIndex] = 1;
                this.pickupType[this.pickupWriteIndex] = 1;
                this.pickupAge[this.pickupWriteIndex] = 0;
                this.pickupWriteIndex++;
                if (this.pickupWriteIndex >= this.pickupCapacity) {
                    this.pickupWriteIndex = 0;
                }
            }
        }
        // Example: 40 damage with carArmor 128 becomes 40 * 128 >> 8 = 20.
        if (damage > 2) {
            damage = damage * this.carArmor[carIndex] >> 8;
        }
        if (damage < 0) {
            damage = -damage;
        }
        if (damage == 0) {
            return false;
        }
        // Health is capped at 100 before the subtraction, so a car healed above 100 by a pickup
        // loses only from 100.
        if (this.carHealth[carIndex] > 100) {
            this.carHealth[carIndex] = 100;
        }
        this.carHealth[carIndex] -= damage;
        if (this.carHealth[carIndex] > 100) {
            this.carHealth[carIndex] = 100;
            return false;
        }
        // The hit timer of 40 makes render show the car's health bar for 40 ticks.
        this.carHitTimer[carIndex] = 40;
        if (this.carHealth[carIndex] <= 0) {
            this.carHealth[carIndex] = 0;
            this.activeCars--;
            this.carEliminated[carIndex] = 1;
            if (this.carDrawn[carIndex] != -1) {
                spawnEffects(this.carX[carIndex],
                             this.carY[carIndex],
                             this.carZ[carIndex],
                             8);
            }
            // For the player, the decoder moves to phase 3 with its timer restarted. updateCars
            // does the same for the player's knockouts in modes 4, 5, 6, 9 and 10.
            if (carIndex == this.playerIndex) {
                this.game.decoder.phase = 3;
                this.game.decoder.phaseTimer = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Per-tick update of everything that is not a car: icon ages, explosion frames, bouncing
     * projectiles and rockets. maxSegmentDistance is the lap length in fixed point and is used to
     * wrap track positions.
     */
    private void updateProjectiles(int tickDelta,
                                   int maxSegmentDistance) {
        int i;
        for (i = 0; i < this.pickupCapacity; i = i + 1) {
            // Icon ages count up to 50 and stop there.
            if (this.pickupAge[i] < 50) {
                this.pickupAge[i]++;
            }
        }
        for (i = 0; i < this.itemCapacity; i = i + 1) {
            if (this.itemAge[i] < 50) {
                this.itemAge[i]++;
            }
        }
        // Explosion frames advance one per tick. Frames below 0 are delays, frames 0 to 3 are
        // drawn, and frame 4 returns the slot to the -255 idle marker.
        for (i = 0; i < this.effectCapacity; i = i + 1) {
            if (this.effectFrame[i] != -255) {
                this.effectFrame[i]++;
                if (this.effectFrame[i] >= 4) {
                    this.effectFrame[i] = -255;
                }
            }
        }
        // Projectiles bounce between the walls at ±1024 using their lateral velocity, and move
        // along the track by projectileAccel, which updateCars sets negative so they slide
        // backward.
        for (i = 0; i < this.projectileCapacity; i = i + 1) {
            if (this.projectileTimer[i] > 0) {
                this.projectileTimer[i]--;
                int x = this.projectileOriginX[i] + this.projectileVelocity[i];
                int trackPosition = this.projectileTrackPos[i] + this.projectileAccel[i];
                if (trackPosition >= maxSegmentDistance) {
                    trackPosition -= maxSegmentDistance;
                }
                if (trackPosition < 0) {
                    trackPosition += maxSegmentDistance;
                }
                // The segment is stored as a byte offset so render can match it against
                // segmentIndex entries.
                int segment = (trackPosition >> 8) / this.segmentLength;
                this.projectileSegment[i] = segment * 13;
                if (x > 1024) {
                    x = 1024;
                    this.projectileVelocity[i] = -this.projectileVelocity[i];
                }
                if (x < -1024) {
                    x = -1024;
                    this.projectileVelocity[i] = -this.projectileVelocity[i];
                }
                this.projectileOriginX[i] = x;
                this.projectileTrackPos[i] = trackPosition;
                int seglen = this.segmentLength << 8;
                for (int j = 0; j < this.carCount; j++) {
                    int ahead;
                    int side;
                    // A projectile hits a car that is low (jump 120 or less), alive, still racing
                    // and not stunned, up to one segment behind the projectile and within 204
                    // laterally. The car's speed drops to a quarter, it takes 20 damage, and the
                    // projectile ends.
                    if (this.carJumpArc[j][0] <= 120 &&
                        this.carHealth[j] > 0 &&
                        this.carState[j] != 2 &&
                        this.carStunTimer[j] <= 0 &&
                        (ahead = trackPosition - this.carMotion[j][0]) < seglen && ahead > 0 &&
                        (side = this.carPhysics[j][0] - x) < 204 && side > -204) {
                        this.carMotion[j][5] >>= 2;
                        damageCar(j, 20);
                        this.projectileTimer[i] = 0;
                        int visible;
                        // The explosion position comes from render's per-visible-segment record,
                        // indexed by segment minus the camera's segment. A hit outside the window
                        // shows no explosion.
                        if ((visible = segment - this.playerPosition / this.segmentLength) >= 0 &&
                            visible < this.projectilePosX.length) {
                            spawnEffects(this.projectilePosX[visible],
                                         this.projectilePosY[visible],
                                         this.projectilePosZ[visible],
                                         3);
                        }
                    }
                }
            }
        }
        // Rockets live 100 ticks and move one segment per tick, since their speed is 80 << 8.
        for (i = 0; i < this.rocketCapacity; i = i + 1) {
            if (this.rocketTimer[i] > 0) {
                this.rocketTimer[i]--;
                int x = this.rocketX[i];
                int trackPos = this.rocketTrackPos[i] + this.rocketSpeed[i];
                if (trackPos >= maxSegmentDistance) {
                    trackPos -= maxSegmentDistance;
                }
                if (trackPos < 0) {
                    trackPos += maxSegmentDistance;
                }
                int segment = (trackPos >> 8) / this.segmentLength;
                this.rocketSegment[i] = segment * 13;
                int newX;
                // An unguided rocket shifts sideways against the road's turn by sin(turn fraction)
                // * speed / 128, so it holds a straight world line and leaves the road on bends. A
                // guided rocket halves the gap to its target's lateral position each tick.
                if (this.rocketTarget[i] == -1) {
                    newX = x - GameCanvas.sin((trackPos >> 8) % this.segmentLength * this.trackData[this.rocketSegment[i]] / this.segmentLength) * this.rocketSpeed[i] / 128;
                    this.rocketX[i] = newX;
                } else {
                    newX = x + (this.carPhysics[this.rocketTarget[i]][0] - x >> 1);
                    this.rocketX[i] = newX;
                }
                // An unguided rocket past a wall, or any rocket whose time has run out, explodes
                // without damage, and its track position is not stored.
                if (this.rocketTarget[i] == -1 &&
                    (newX > 1024 ||
                     newX < -1024) ||
                    this.rocketTimer[i] <= 0) {
                    this.rocketTimer[i] = 0;
                    int visible;
                    if ((visible = segment - this.playerPosition / this.segmentLength) >= 0 &&
                        visible < this.rocketPosX.length) {
                        spawnEffects(this.rocketPosX[visible],
                                     this.rocketPosY[visible],
                                     this.rocketPosZ[visible],
                                     3);
                    }
                } else {
                    this.rocketTrackPos[i] = trackPos;
                    // Unguided rockets hit within 341 laterally and guided ones within 256. The
                    // car must be up to two segments ahead of the rocket. A hit cuts the car's
                    // speed to an eighth and deals 60 or 40 damage.
                    int hitRange = 256;
                    if (this.rocketTarget[i] == -1) {
                        hitRange = 341;
                    }
                    int maxDistance = this.segmentLength << 1 << 8;
                    for (int j = 0; j < this.carCount; j++) {
                        int ahead;
                        int side;
                        if (this.carJumpArc[j][0] <= 120 &&
                            this.carHealth[j] > 0 &&
                            this.carState[j] != 2 &&
                            this.carStunTimer[j] <= 0 &&
                            (ahead = this.carMotion[j][0] - trackPos) < maxDistance && ahead > 0 &&
                            (side = this.carPhysics[j][0] - newX) < hitRange && side > -hitRange) {
                            this.carMotion[j][5] >>= 3;
                            if (this.rocketTarget[i] == -1) {
                                damageCar(j, 60);
                            } else {
                                damageCar(j, 40);
                            }
                            this.rocketTimer[i] = 0;
                            int visible;
                            if ((visible = segment - this.playerPosition / this.segmentLength) >= 0 &&
                                visible < this.rocketPosX.length) {
                                spawnEffects(this.rocketPosX[visible],
                                             this.rocketPosY[visible],
                                             this.rocketPosZ[visible],
                                             3);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances every living car by one tick. It picks inputs (player keys, AI decisions, or none
     * before the race or after finishing), runs timers and ramming, moves the car along the track,
     * resolves collisions, pickups and power-up use, then the jump and lateral motion. During
     * decoder phase 2 it also re-ranks the cars by laps and position.
     */
    private void updateCars(int tickDelta,
                            int maxSegmentDistance,
                            boolean preScreen) {
        for (int i = 0; i < this.carCount; i++) {
            // carEliminated counts from 1 to 50 after a car is eliminated.
            if (this.carEliminated[i] > 0 &&
                this.carEliminated[i] < 50) {
                this.carEliminated[i]++;
            }
            if (this.carHealth[i] > 0) {
                boolean throttle;
                boolean brake;
                boolean jump;
                boolean firePowerup;
                boolean steerLeft;
                boolean steerRight;
                // Pre-screen steps and finished cars (state 2) get no input. A frozen player falls
                // through to the AI branch, so freezing hands the player's car to the autopilot.
                if (!preScreen && this.carState[i] != 2) {
                    if (i == this.playerIndex && this.carFreezeTimer[i] == 0) {
                        throttle = this.game.throttleHeld;
                        brake = this.game.brakeHeld;
                        // In mode 16, outside the speed band the player loses 1 health every
                        // fourth tick unless stunned, and throttle stays manual.
                        if (this.mode == 16) {
                            int modeSpeed;
                            if (((modeSpeed = this.carMotion[i][5]) < this.lowSpeedThreshold || modeSpeed > this.highSpeedThreshold) &&
                                (this.tick & 3) == 0 &&
                                this.carStunTimer[i] <= 0) {
                                damageCar(i, 1);
                            }
                        } else {
                            // When bit 2 of setting 11 is set, throttle is automatic: on unless
                            // braking.
                            if ((this.game.settings[11] & 2) != 0) {
                                if (!brake) {
                                    throttle = true;
                                } else {
                                    throttle = false;
                                }
                            }
                        }
                        jump = this.game.jumpHeld;
                        firePowerup = this.game.powerupHeld;
                        // The flip power-up swaps left and right for its duration. Mode 7 swaps
                        // them again, so in mode 7 a flipped car steers normally.
                        if (this.carFlip[i] == 0) {
                            steerLeft = this.game.steerLeftHeld;
                            steerRight = this.game.steerRightHeld;
                        } else {
                            steerLeft = this.game.steerRightHeld;
                            steerRight = this.game.steerLeftHeld;
                        }
                        if (this.mode == 7) {
                            boolean swap = steerLeft;
                            steerLeft = steerRight;
                            steerRight = swap;
                        }
                    } else {
                        // AI cars decide only when their timer runs out. In between they replay
                        // their stored choices.
                        this.carDecisionTimer[i]--;
                        if (this.carDecisionTimer[i] < 0) {
                            int skill = this.carReactionTime[i];
                            // The next decision comes in 8 + (reaction * -6 >> 8) ticks: reaction
                            // 128 gives 5 and 256 gives 2, so sharper rivals decide more often.
                            this.carDecisionTimer[i] = 8 + (skill * -6 >> 8);
                            boolean wantAccelerate = true;
                            boolean wantLeft = false;
                            boolean wantRight = false;
                            boolean wantJump = false;
                            boolean wantFire = false;
                            byte turn = this.trackData[this.carSegmentOffset[i]];
                            int lateral = this.carPhysics[i][0];
                            // On straights the AI steers back toward the centre when past ±704, or
                            // on a random 20% of decisions. Left raises lateral and right lowers
                            // it in moveCarAlong type 1, so a negative position asks for left.
                            if (turn == 0) {
                                boolean offTrack = false;
                                if (lateral > 704) {
                                    offTrack = true;
                                }
                                if (lateral < -704) {
                                    offTrack = true;
                                }
                                if (this.game.random(100) < 20) {
                                    offTrack = true;
                                }
                                if (offTrack) {
                                    if (lateral < 0) {
                                        wantLeft = true;
                                    } else {
                                        wantRight = true;
                                    }
                                }
                            } else {
                                // On bends the AI keeps to the inside within a margin of reaction
                                // * 2 (256 to 512). It lifts off when faster than 50%, 70% or 90%
                                // of its cap for turns above 35, 20 or 8 respectively.
                                int margin = skill * 512 >> 8;
                                if (turn > 0) {
                                    if (lateral > -margin) {
                                        wantRight = true;
                                    }
                                } else if (lateral < margin) {
                                    wantLeft = true;
                                }
                                if (Math.abs(turn) > 35) {
                                    if (this.carMotion[i][5] > this.carMotion[i][3] * 5 / 10) {
                                        wantAccelerate = false;
                                    }
                                } else if (Math.abs(turn) > 20) {
                                    if (this.carMotion[i][5] > this.carMotion[i][3] * 7 / 10) {
                                        wantAccelerate = false;
                                    }
                                } else if (Math.abs(turn) > 8 &&
                                           this.carMotion[i][5] > this.carMotion[i][3] * 9 / 10) {
                                    wantAccelerate = false;
                                }
                            }
                            // Look ahead for the next pickup still on the track.
                            int lookOffset = this.carSegmentOffset[i];
                            // Scans up to eight segments from the current one. Item bytes with the
                            // top bit set, including -1, are empty or taken and are skipped.
                            int trackBytes = this.trackLength * 13;
                            int j = 1;
                            while (j < 9) {
                                byte item;
                                if (((item = this.trackData[lookOffset + 8]) & 0x80) != 0) {
                                    lookOffset += 13;
                                    if (lookOffset >= trackBytes) {
                                        lookOffset -= trackBytes;
                                    }
                                    j++;
                                    continue;
                                }
                                // In these modes, kinds that would knock out or cannot be
                                // collected by a rival are treated as hazards (kind 4).
                                int kind = item & 0x7f;
                                if (this.mode == 6 &&
                                    kind == 0) {
                                    kind = 4;
                                }
                                if (this.mode == 5 &&
                                    kind == 1) {
                                    kind = 4;
                                }
                                if (this.mode == 9 &&
                                    kind == 6) {
                                    kind = 4;
                                }
                                // A hazard is steered toward only when random(264) exceeds the
                                // reaction, so even reaction 256 can err. Other kinds are chased
                                // when the item lane is more than 20 away from the car's lane. The
                                // car jumps for a raised item in the next segment.
                                if (kind != 4 || this.game.random(264) > skill) {
                                    // lane = 62 - lateral * 127 / 2048 maps lateral 1024 to -1, 0
                                    // to 62 and -1024 to 125.
                                    int lane = 62 - lateral * 127 / 2048;
                                    int diff;
                                    if ((diff = this.trackData[lookOffset + 9] - lane) > 20) {
                                        wantRight = true;
                                    } else if (diff < -20) {
                                        wantLeft = true;
                                    }
                                    if (j == 2 &&
                                        this.trackData[lookOffset + 12] != 0) {
                                        wantJump = true;
                                    }
                                }
                                break;
                            }
                            // On 30% of decisions, or always while frozen, the car jumps when any
                            // ramming car is less than two segments ahead (segmentLength << 9).
                            // carJump still holds the last decision at this point.
                            if (this.game.random(100) < 30 ||
                                this.carFreezeTimer[i] > 0) {
                                int myPos = this.carMotion[i][0];
                                int radius = this.segmentLength << 9;
                                for (int k = 0; k < this.carCount; k++) {
                                    int gap;
                                    if (k != i && this.carHealth[k] > 0 && this.carState[k] != 2 && this.carRamTimer[k] > 0
                                            && (gap = this.carMotion[k][0] - myPos) > 0 && gap < radius && !this.carJump[i]) {
                                        wantJump = true;
                                    }
                                }
                            }
                            // Steering is held off until game.decoder.car.tick reaches 10 + 8 * i,
                            // so rivals leave the grid one after another.
                            if (this.game.decoder.car.tick < 10 + (i << 3)) {
                                wantLeft = false;
                                wantRight = false;
                            }
                            // A ready power-up is used on 20% of decisions: types 0 and 1 at once,
                            // 2 and 3 with a living car up to 16 segments ahead, 5 and 7 with one
                            // behind, and 6 with either. Types 4, 8 and 9 are never used by the
                            // AI.
                            if (this.game.random(100) < 20 &&
                                this.powerupTimer[i] == 0) {
                                int usage = -1;
                                if (this.powerupType[i] == 0) {
                                    usage = 0;
                                }
                                if (this.powerupType[i] == 1) {
                                    usage = 0;
                                }
                                if (this.powerupType[i] == 2) {
                                    usage = 1;
                                }
                                if (this.powerupType[i] == 3) {
                                    usage = 1;
                                }
                                if (this.powerupType[i] == 5) {
                                    usage = 2;
                                }
                                if (this.powerupType[i] == 6) {
                                    usage = 3;
                                }
                                if (this.powerupType[i] == 7) {
                                    usage = 2;
                                }
                                if (usage != -1) {
                                    if (usage == 0) {
                                        wantFire = true;
                                    } else {
                                        int range = this.segmentLength << 12;
                                        int myPos = this.carMotion[i][0];
                                        for (int k = 0; k < this.carCount; k++) {
                                            if (k != i && this.carHealth[k] > 0 && this.carState[k] != 2) {
                                                int gap;
                                                if ((gap = this.carMotion[k][0] - myPos) > 0 && gap < range && (usage == 1 || usage == 3)) {
                                                    wantFire = true;
                                                    break;
                                                }
                                                if (gap <= 0 && gap > -range && (usage == 2 || usage == 3)) {
                                                    wantFire = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The AI's choices reuse the player's input slots. carThrottle
                            // carries throttle, carSteerLeft/Right carry steering, carJump
                            // carries jump, and carFiring carries the power-up trigger.
                            this.carThrottle[i] = wantAccelerate;
                            // The AI never brakes; it only lifts off the throttle.
                            this.carBrake[i] = false;
                            this.carSteerLeft[i] = wantLeft;
                            this.carSteerRight[i] = wantRight;
                            this.carJump[i] = wantJump;
                            this.carFiring[i] = wantFire;
                        }
                        throttle = this.carThrottle[i];
                        brake = this.carBrake[i];
                        steerLeft = this.carSteerLeft[i];
                        steerRight = this.carSteerRight[i];
                        jump = this.carJump[i];
                        firePowerup = this.carFiring[i];
                    }
                } else {
                    throttle = false;
                    brake = false;
                    steerLeft = false;
                    steerRight = false;
                    jump = false;
                    firePowerup = false;
                }
                boolean accelerating = false;
                boolean braking = false;
                // Only cars in state 0 can throttle or brake. Crashed and finished cars just coast
                // down.
                if (this.carState[i] == 0) {
                    if (throttle) {
                        accelerating = true;
                    } else if (brake) {
                        braking = true;
                    }
                }
                if (this.carState[i] != 2) {
                    // In mode 14, rivals start a ram on 5% of ticks once phase 2 is more than 30
                    // ticks old.
                    if (this.mode == 14 &&
                        i != this.playerIndex &&
                        this.game.decoder.phase == 2 &&
                        this.game.decoder.phaseTimer > 30 &&
                        this.game.random(100) < 5 &&
                        this.carRamTimer[i] == 0) {
                        this.carRamTimer[i] = 200;
                    }
                    if (this.carRamTimer[i] > 0) {
                        // For mode 14 rivals the timer is lifted back to 100 before each
                        // decrement, so once started their ram settles at 99 and does not run out.
                        if (this.mode == 14 &&
                            i != this.playerIndex &&
                            this.carRamTimer[i] < 100) {
                            this.carRamTimer[i] = 100;
                        }
                        this.carRamTimer[i]--;
                        // A ramming car stuns every low, unstunned car less than one segment
                        // ahead: 50 ticks of stun, speed set to zero and 30 damage.
                        int myPos = this.carMotion[i][0];
                        int reach = this.segmentLength << 8;
                        for (int j = 0; j < this.carCount; j++) {
                            int gap;
                            if (j != i &&
                                this.carHealth[j] > 0 &&
                                this.carState[j] != 2 &&
                                this.carJumpArc[j][0] <= 120 &&
                                this.carStunTimer[j] <= 0 &&
                                (gap = this.carMotion[j][0] - myPos) < reach &&
                                gap > 0) {
                                this.carStunTimer[j] = 50;
                                this.carMotion[j][5] = 0;
                                damageCar(j, 30);
                            }
                        }
                    }
                    if (this.carFlip[i] > 0) {
                        this.carFlip[i]--;
                    }
                    if (this.carStunTimer[i] > 0) {
                        this.carStunTimer[i]--;
                    }
                    if (this.carFreezeTimer[i] > 0) {
                        this.carFreezeTimer[i]--;
                    }
                    if (this.carHitTimer[i] > 0) {
                        this.carHitTimer[i]--;
                    }
                }
                int boostBonus = 0;
                // Boost raises the cap by 40%. For example, a cap of 5376 gains 21504 / 10 = 2150.
                if (this.carBoostTimer[i] > 0) {
                    boostBonus = (this.carMotion[i][3] << 2) / 10;
                    this.carBoostTimer[i]--;
                    if (i == this.playerIndex) {
                        // While boosting, the player's field of view widens to 100 degrees, and it
                        // returns to 90 on the tick the boost ends.
                        float aspect = (float) this.viewWidth / (this.viewHeight - 2 * this.viewHeight / 6);
                        if (this.carBoostTimer[i] == 0) {
                            this.camera.setPerspective(90.0F, aspect, 1.0F, 2000.0F);
                        } else {
                            this.camera.setPerspective(100.0F, aspect, 1.0F, 2000.0F);
                        }
                    }
                    if (i == this.playerIndex &&
                        this.carDrawn[i] != -1) {
                        // Ten sparks per tick are emitted around the drawn car, in fixed point,
                        // with an x spread of random(2000) - 1000 and a forward z velocity of
                        // random(1000) + 1000. Each spark lives 10 + random(10) ticks.
                        int px = (int) this.carX[i];
                        int py = (int) this.carY[i] - 30;
                        int pz = (int) this.carZ[i];
                        int c1 = 16711680;
                        int c2 = 16744448;
                        int c3 = 16728096;
                        int c4 = 16776960;
                        int baseX = px << 8;
                        int baseY = py << 8;
                        int baseZ = pz << 8;
                        int numSparks = 10;
                        while (numSparks-- > 0) {
                            int col;
                            if ((col = this.game.random(256)) < 64) {
                                this.particleColor[this.particleIndex] = c1;
                            } else if (col < 128) {
                                this.particleColor[this.particleIndex] = c2;
                            } else if (col < 192) {
                                this.particleColor[this.particleIndex] = c3;
                            } else {
                                this.particleColor[this.particleIndex] = c4;
                            }
                            this.particleX[this.particleIndex] = baseX + this.game.random(2000) - 1000;
                            this.particleY[this.particleIndex] = baseY + this.game.random(1000) - 500;
                            this.particleZ[this.particleIndex] = baseZ + this.game.random(1000) - 500;
                            this.particleVX[this.particleIndex] = this.game.random(800) - 400;
                            this.particleVY[this.particleIndex] = this.game.random(400) - 200;
                            this.particleVZ[this.particleIndex] = this.game.random(1000) + 1000;
                            this.particleLife[this.particleIndex] = 10 + this.game.random(10);
                            this.particleIndex++;
                            if (this.particleIndex >= this.particleCapacity) {
                                this.particleIndex = 0;
                            }
                        }
                    }
                }
                // Rivals get a rubber band. Their base drops to 70% at 30 health or less. A rival
                // that trails the player in rank gains difficulty / 1024 of its base, and the cap
                // shifts by 40% of base * rank gap / carCount. Example: base 5000, difficulty 128
                // and 2 places behind in 4 cars give 5625 + 1124 = 6749, while one place ahead
                // gives 5000 - 500 = 4500.
                int speedCap;
                if (i != this.playerIndex) {
                    int baseSpeed = this.carMotion[i][4];
                    if (this.carHealth[i] <= 30) {
                        baseSpeed = baseSpeed * 70 / 100;
                    }
                    int behind;
                    if ((behind = this.carRank[i] - this.carRank[this.playerIndex]) > 0) {
                        baseSpeed += this.difficulty * baseSpeed >> 10;
                    }
                    speedCap = baseSpeed + (behind * baseSpeed / this.carCount << 2) / 10;
                } else {
                    speedCap = this.carMotion[i][4];
                    if (this.carHealth[i] <= 30) {
                        speedCap = speedCap * 70 / 100;
                    }
                }
                this.carMotion[i][3] = speedCap;
                int previousPos = this.carMotion[i][0];
                // On crossing the lap line in mode 4, the last running car is knocked out, the
                // player through phase 3. Otherwise the lap count rises until maxLevel, after
                // which the car finishes in state 2 and, for the player, phase 4 begins with its
                // timers cleared.
                if (moveCarAlong(this.carMotion[i], 0, accelerating, braking, false, maxSegmentDistance, 0, boostBonus)) {
                    if (this.mode == 4 &&
                        this.carRank[i] == this.activeCars &&
                        this.activeCars > 1) {
                        if (i == this.playerIndex) {
                            this.game.decoder.phase = 3;
                            this.game.decoder.phaseTimer = 0;
                        } else {
                            damageCar(i, 10000);
                        }
                    } else if (this.carLevel[i] < this.maxLevel) {
                        this.carLevel[i]++;
                    } else {
                        this.carState[i] = 2;
                        this.carRamTimer[i] = 0;
                        if (i == this.playerIndex) {
                            this.game.decoder.phase = 4;
                            this.game.decoder.phaseTimer = 0;
                            this.carFlip[i] = 0;
                            this.carStunTimer[i] = 0;
                            this.carFreezeTimer[i] = 0;
                            this.carHitTimer[i] = 40;
                        }
                    }
                } else if (this.carMotion[i][5] > 0 &&
                           this.carState[i] != 2) {
                    int reach = this.segmentLength << 8;
                    int myLateral = this.carPhysics[i][0];
                    int myHeight = this.carJumpArc[i][0];
                    int newPos = this.carMotion[i][0];
                    for (int j = 0; j < this.carCount; j++) {
                        if (j != i && this.carHealth[j] > 0 && this.carState[j] != 2) {
                            boolean same = false;
                            if (myHeight <= 120 && this.carJumpArc[j][0] <= 120) {
                                same = true;
                            }
                            if (myHeight > 120 && this.carJumpArc[j][0] > 120) {
                                same = true;
                            }
                            if (same) {
                                int apart = Math.abs(this.carPhysics[j][0] - myLateral);
                                int width;
                                if (j == this.playerIndex) {
                                    width = 128;
                                } else {
                                    width = 102;
                                }
                                int gap;
                                if (apart <= width && (gap = this.carMotion[j][0] - previousPos) >= 0 && gap <= reach && gap >= this.carMotion[j][0] - newPos) {
                                    // A boosting car shoves through: the other car takes 1 chip
                                    // damage and is set to 7/16 of this car's speed.
                                    if (this.carBoostTimer[i] > 0) {
                                        if (i == this.playerIndex) {
                                            this.game.decoder.flashTimer = 20;
                                        }
                                        if (this.carStunTimer[j] <= 0) {
                                            damageCar(j, 1);
                                        }
                                        this.carMotion[j][5] = this.carMotion[i][5] * 7 >> 4;
                                        break;
                                    }
                                    // Otherwise this car is placed half a segment behind the other
                                    // and keeps 7/16 of its speed. It takes 1 damage if it is
                                    // still at least as fast, and the other car gains one tick of
                                    // its acceleration, capped just below its limit.
                                    int backPos;
                                    if ((backPos = this.carMotion[j][0] - (reach >> 1)) < 0) {
                                        backPos = 0;
                                    }
                                    this.carMotion[i][0] = backPos;
                                    this.carMotion[i][5] = this.carMotion[i][5] * 7 >> 4;
                                    if (this.carStunTimer[i] <= 0 &&
                                        this.carMotion[i][5] - this.carMotion[j][5] >= 0) {
                                        damageCar(i, 1);
                                    }
                                    int otherSpeed = this.carMotion[j][5] + this.carMotion[j][1];
                                    int maxSpeed = this.carMotion[j][3];
                                    if (otherSpeed >= maxSpeed) {
                                        otherSpeed = maxSpeed - 1;
                                    }
                                    this.carMotion[j][5] = otherSpeed;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Splits the new along-track position into segment and offset. For example, 20480
                // * 3 + 10240 is segment 3, 40 units in.
                int trackPos = this.carMotion[i][0] >> 8;
                int inSegment = trackPos % this.segmentLength;
                int segmentNumber = trackPos / this.segmentLength;
                int segmentOffset = segmentNumber * 13;
                this.carSegmentOffset[i] = segmentOffset;
                if (this.carState[i] != 2) {
                    if (this.hasPowerup[i]) {
                        // A positive timer is the roulette. The type rerolls every tick, then
                        // every 2, 3 and 4 ticks as the timer drops below 12, 8 and 6, and the
                        // timer steps down on each reroll.
                        if (this.powerupTimer[i] > 0) {
                            int rate = 1;
                            if (this.powerupTimer[i] < 12) {
                                rate++;
                            }
                            if (this.powerupTimer[i] < 8) {
                                rate++;
                            }
                            if (this.powerupTimer[i] < 6) {
                                rate++;
                            }
                            if (this.tick % rate == 0) {
                                this.powerupTimer[i]--;
                                this.powerupType[i] = this.game.random(10);
                            }
                        } else if (this.powerupTimer[i] == 0) {
                            if (firePowerup) {
                                this.powerupTimer[i] = -1;
                                if (this.powerupType[i] == 0) {
                                    // Type 0 gives a 120-tick boost.
                                    this.carBoostTimer[i] = 120;
                                    if (i == this.playerIndex) {
                                        this.game.decoder.flashTimer = 20;
                                    }
                                }
                                // Type 8 toggles reversed steering for 200 ticks.
                                if (this.powerupType[i] == 8) {
                                    if (this.carFlip[i] == 0) {
                                        this.carFlip[i] += 200;
                                    } else {
                                        this.carFlip[i] = 0;
                                    }
                                }
                                // Type 1 adds 300 ticks of stun. During that time most damage
                                // checks and every projectile, rocket and ram hit skip the car.
                                if (this.powerupType[i] == 1) {
                                    this.carStunTimer[i] += 300;
                                    if (i == this.playerIndex) {
                                        this.game.decoder.flashTimer = 20;
                                    }
                                }
                                // Type 9 freezes and stuns for 300 ticks, and a frozen player is
                                // driven by the AI branch.
                                if (this.powerupType[i] == 9) {
                                    this.carFreezeTimer[i] = 300;
                                    this.carStunTimer[i] = 300;
                                    if (i == this.playerIndex) {
                                        this.game.decoder.flashTimer = 20;
                                    }
                                }
                                // Type 5 drops a mine into the segment behind, at the car's lane
                                // clamped to 0..127.
                                if (this.powerupType[i] == 5) {
                                    int lane;
                                    if ((lane = 62 - this.carPhysics[i][0] * 127 / 2048) < 0) {
                                        lane = 0;
                                    }
                                    if (lane > 127) {
                                        lane = 127;
                                    }
                                    int behindSegment;
                                    if ((behindSegment = segmentNumber - 1) < 0) {
                                        behindSegment = this.trackLength - 1;
                                    }
                                    this.trackData[behindSegment * 13 + 11] = (byte) lane;
                                }
                                // Type 4 starts the road wave at phase -360. tick advances it by
                                // waveSpeed, and render raises the road while it runs.
                                if (this.powerupType[i] == 4) {
                                    this.roadWaving = true;
                                    this.wavePhase = -360;
                                    if (i == this.playerIndex) {
                                        this.game.decoder.flashTimer = 20;
                                    }
                                }
                                if (this.powerupType[i] == 6) {
                                    this.carRamTimer[i] = 200;
                                    if (i == this.playerIndex) {
                                        this.game.decoder.flashTimer = 20;
                                    }
                                }
                                // Type 7 launches a projectile a tenth of a segment behind,
                                // bouncing sideways at ±34 and sliding back by -(80 / 40) << 8 per
                                // tick.
                                if (this.powerupType[i] == 7) {
                                    this.projectileTimer[this.projectileIndex] = 400;
                                    this.projectileOriginX[this.projectileIndex] = this.carPhysics[i][0];
                                    this.projectileTrackPos[this.projectileIndex] = this.carMotion[i][0] - (this.segmentLength / 10 << 8);
                                    if (this.projectileTrackPos[this.projectileIndex] < 0) {
                                        this.projectileTrackPos[this.projectileIndex] += maxSegmentDistance;
                                    }
                                    this.projectileVelocity[this.projectileIndex] = 34;
                                    if (this.game.random(100) < 50) {
                                        this.projectileVelocity[this.projectileIndex] = -this.projectileVelocity[this.projectileIndex];
                                    }
                                    this.projectileAccel[this.projectileIndex] = -(this.segmentLength / 40) << 8;
                                    this.projectileIndex++;
                                    if (this.projectileIndex >= this.projectileCapacity) {
                                        this.projectileIndex = 0;
                                    }
                                }
                                // Type 3 fires three unguided rockets at lateral offsets -256, 0
                                // and +256, starting a fifth of a segment ahead.
                                if (this.powerupType[i] == 3) {
                                    int rocketLane = this.carPhysics[i][0] - 256;
                                    int numRockets = 3;
                                    while (numRockets-- > 0) {
                                        this.rocketTimer[this.rocketIndex] = 100;
                                        this.rocketX[this.rocketIndex] = rocketLane;
                                        this.rocketTrackPos[this.rocketIndex] = this.carMotion[i][0] + (this.segmentLength / 5 << 8);
                                        if (this.rocketTrackPos[this.rocketIndex] >= maxSegmentDistance) {
                                            this.rocketTrackPos[this.rocketIndex] -= maxSegmentDistance;
                                        }
                                        this.rocketSpeed[this.rocketIndex] = this.segmentLength << 8;
                                        this.rocketTarget[this.rocketIndex] = -1;
                                        this.rocketIndex++;
                                        if (this.rocketIndex >= this.rocketCapacity) {
                                            this.rocketIndex = 0;
                                        }
                                        rocketLane += 256;
                                    }
                                }
                                // Type 2 fires one rocket homing on lastTarget, which render sets
                                // to the car just ahead. A value of -1 makes the rocket unguided.
                                if (this.powerupType[i] == 2) {
                                    this.rocketTimer[this.rocketIndex] = 100;
                                    this.rocketX[this.rocketIndex] = this.carPhysics[i][0];
                                    this.rocketTrackPos[this.rocketIndex] = this.carMotion[i][0] + (this.segmentLength / 5 << 8);
                                    if (this.rocketTrackPos[this.rocketIndex] >= maxSegmentDistance) {
                                        this.rocketTrackPos[this.rocketIndex] -= maxSegmentDistance;
                                    }
                                    this.rocketSpeed[this.rocketIndex] = this.segmentLength << 8;
                                    this.rocketTarget[this.rocketIndex] = this.lastTarget[i];
                                    this.rocketIndex++;
                                    if (this.rocketIndex >= this.rocketCapacity) {
                                        this.rocketIndex = 0;
                                    }
                                }
                            }
                        } else {
                            // After use the timer counts down, and below -31 the power-up is gone.
                            this.powerupTimer[i]--;
                            if (this.powerupTimer[i] < -31) {
                                this.hasPowerup[i] = false;
                            }
                        }
                    }
                    // A debug key hands out the power-ups in turn.
                    int debugPowerup = -1;
                    if (this.game.powerupPressed) {
                        this.game.powerupPressed = false;
                        debugPowerup = this.powerupIndex;
                        this.powerupIndex++;
                        if (this.powerupIndex >= 10) {
                            this.powerupIndex = 0;
                        }
                    }
                    // Pickups and mines are checked only in the last third of a segment, from (80
                    // << 1) / 3 = 53 units on.
                    if (inSegment >= (this.segmentLength << 1) / 3 || debugPowerup != -1) {
                        boolean pickupNow = false;
                        // Near the ground (height 20 or less), low pickups count, and a mine
                        // within 20 lane units explodes. The explosion deals 40 damage unless the
                        // car is stunned, quarters its speed and clears the mine.
                        if (this.carJumpArc[i][0] <= 20) {
                            if (this.trackData[segmentOffset + 12] == 0) {
                                pickupNow = true;
                            }
                            byte mine;
                            if ((mine = this.trackData[segmentOffset + 11]) != -1 && Math.abs(mine - (62 - this.carPhysics[i][0] * 127 / 2048)) <= 20) {
                                if (this.carStunTimer[i] <= 0) {
                                    damageCar(i, 40);
                                }
                                this.carMotion[i][5] >>= 2;
                                int visible;
                                if ((visible = segmentNumber - this.playerPosition / this.segmentLength) >= 0 && visible < this.itemCapacity) {
                                    spawnEffects(this.itemX[visible],
                                                 this.itemY[visible],
                                                 this.itemZ[visible],
                                                 3);
                                }
                                this.trackData[segmentOffset + 11] = -1;
                            }
                        } else if (this.trackData[segmentOffset + 12] == 1) {
                            pickupNow = true;
                        }
                        if (debugPowerup != -1) {
                            System.out.println("DEBUG POWERUP");
                            this.hasPowerup[i] = true;
                            this.powerupTimer[i] = 0;
                            this.powerupType[i] = debugPowerup;
                            this.carPowerups[i]++;
                            pickupNow = false;
                        }
                        if (pickupNow) {
                            // Masking to 0..255 makes the taken flag show as bit 7. 255 means the
                            // segment never had an item.
                            int item = this.trackData[segmentOffset + 8] & 0xff;
                            if (debugPowerup != -1) {
                                item = 0;
                            }
                            if ((item & 0x80) == 0) {
                                int kind = item & 0x7f;
                                byte itemLane = this.trackData[segmentOffset + 9];
                                int lane = 62 - this.carPhysics[i][0] * 127 / 2048;
                                if (kind == 6 &&
                                    this.mode == 9 &&
                                    i != this.playerIndex) {
                                    lane = 100000;
                                }
                                // An item within 15 lane units is taken. A rival in mode 9 never
                                // matches kind 6 because its lane is forced to 100000.
                                if (Math.abs(itemLane - lane) <= 15) {
                                    int visible;
                                    // The icon is copied from trackItemX, trackItemY and
                                    // trackItemKind for that visible segment, if the segment is in
                                    // the window.
                                    if ((visible = segmentNumber - this.playerPosition / this.segmentLength) >= 0 &&
                                        visible < this.trackItemX.length) {
                                        this.pickupIconX[this.pickupWriteIndex] = this.trackItemX[visible];
                                        this.pickupIconY[this.pickupWriteIndex] = this.trackItemY[visible];
                                        this.pickupIconKind[this.pickupWriteIndex] = this.trackItemKind[visible];
                                        this.pickupType[this.pickupWriteIndex] = kind;
                                        this.pickupAge[this.pickupWriteIndex] = 0;
                                        this.pickupWriteIndex++;
                                        if (this.pickupWriteIndex >= this.pickupCapacity) {
                                            this.pickupWriteIndex = 0;
                                        }
                                    }
                                    // Kind effects: 5 gives ammo; 1 gives 500 score and ammo; 2
                                    // gives 50 score and 15 health; 3 gives a 120-tick boost and
                                    // 50 score; 4 stops the car and deals 30; 0 starts a 25-tick
                                    // power-up roulette. Mode 5 kind 1 and mode 6 kind 0 knock the
                                    // car out.
                                    if (kind == 5) {
                                        this.carAmmo[i]++;
                                    }
                                    if (kind == 1) {
                                        this.carScore[i] += 500;
                                        this.carAmmo[i]++;
                                        if (this.mode == 5) {
                                            if (i == this.playerIndex) {
                                                this.game.decoder.phase = 3;
                                                this.game.decoder.phaseTimer = 0;
                                            } else {
                                                damageCar(i, 10000);
                                            }
                                        }
                                    }
                                    if (kind == 2) {
                                        this.carScore[i] += 50;
                                        this.carHealth[i] += 15;
                                        if (this.carHealth[i] > 100) {
                                            this.carHealth[i] = 100;
                                        }
                                    }
                                    if (kind == 3) {
                                        this.carBoostTimer[i] = 120;
                                        this.carScore[i] += 50;
                                    }
                                    if (kind == 4) {
                                        this.carMotion[i][5] = 0;
                                        if (this.carStunTimer[i] <= 0) {
                                            damageCar(i, 30);
                                        }
                                    }
                                    if (kind == 0) {
                                        this.hasPowerup[i] = true;
                                        this.powerupTimer[i] = 25;
                                        this.powerupType[i] = this.game.random(10);
                                        this.carPowerups[i]++;
                                        this.carScore[i] += 50;
                                        if (this.mode == 6) {
                                            if (i == this.playerIndex) {
                                                this.game.decoder.phase = 3;
                                                this.game.decoder.phaseTimer = 0;
                                            } else {
                                                damageCar(i, 10000);
                                            }
                                        }
                                    }
                                    // Marks the item as taken. tick respawns it later, once no car
                                    // is near.
                                    this.trackData[segmentOffset + 8] |= 0x80;
                                } else if (this.mode == 9 &&
                                           kind == 6 &&
                                           i == this.playerIndex) {
                                    this.game.decoder.seconds -= 7;
                                    if (this.game.decoder.seconds < 0) {
                                        this.game.decoder.seconds += 60;
                                        this.game.decoder.minutes--;
                                        if (this.game.decoder.minutes < 0) {
                                            this.game.decoder.minutes = 0;
                                            this.game.decoder.seconds = 0;
                                            this.game.decoder.hundredths = 0;
                                            this.game.decoder.phase = 3;
                                            this.game.decoder.phaseTimer = 0;
                                        }
                                    }
                                    this.trackData[segmentOffset + 8] |= 0x80;
                                }
                            }
                        }
                    }
                }
                boolean startJump = false;
                boolean canJump = true;
                if (this.carJumpArc[i][0] != 0 || this.carState[i] == 2) {
                    canJump = false;
                }
                // A car at height 120 or more over a feature segment crashes: state 1, a 60-tick
                // recovery, speed zero and 2 damage. A rising arc (angle below 90 << 8) is
                // mirrored onto the falling half, so the car drops from the same height.
                if (this.trackData[segmentOffset + 5] != -1 &&
                    this.carState[i] != 2 &&
                    this.carJumpArc[i][0] >= 120) {
                    this.carState[i] = 1;
                    this.phaseOffset[i] = 60;
                    this.carMotion[i][5] = 0;
                    if (this.carJumpArc[i][5] < 23040) {
                        this.carJumpArc[i][5] = 46080 - this.carJumpArc[i][5];
                    }
                    if (this.carStunTimer[i] <= 0) {
                        damageCar(i, 2);
                    }
                    if (i == this.playerIndex) {
                        this.game.onCrash();
                    }
                }
                // Crashed cars only finish their arc. Once back on the ground, the 60-tick
                // countdown runs and they return to state 0.
                if (this.carState[i] == 1) {
                    moveCarAlong(this.carJumpArc[i], 2, false, false, false, 0, 0, 0);
                    if (this.carJumpArc[i][0] == 0) {
                        this.phaseOffset[i]--;
                        if (this.phaseOffset[i] <= 0) {
                            this.carState[i] = 0;
                        }
                    }
                } else if (this.carState[i] == 0 ||
                           this.carState[i] == 2) {
                    // phaseOffset advances with speed and drives the bob in render.
                    this.phaseOffset[i] += (this.carMotion[i][5] >> 8) + 10;
                    if (canJump &&
                        jump) {
                        this.carScore[i] += 30;
                        startJump = true;
                    }
                    // Jump height and duration scale with speed. At rest the height is 10 with
                    // rate 2304 (9 degrees per tick, 20 ticks); at the cap it is 70 with rate 1536
                    // (6 degrees per tick, 30 ticks).
                    int jumpSpeed = 60 * this.carMotion[i][5] / this.carMotion[i][3];
                    jumpSpeed += 10;
                    int jumpHeight = 2304 - 768 * this.carMotion[i][5] / this.carMotion[i][3];
                    moveCarAlong(this.carJumpArc[i], 2, startJump, false, false, jumpSpeed, jumpHeight, 0);
                    boolean turnLeft = false;
                    boolean turnRight = false;
                    if (steerLeft) {
                        turnLeft = true;
                    } else if (steerRight) {
                        turnRight = true;
                    }
                    // Drift pushes the car outward on bends by sin(position in segment * turn /
                    // 80) * speed / grip, blended into carSteer as 12/16 old plus 4/16 new. A
                    // stopped car has no drift.
                    int drift = GameCanvas.sin(inSegment * this.trackData[segmentOffset] / this.segmentLength) * this.carMotion[i][5] / this.carFriction[i];
                    int steer = (this.carSteer[i] * 12 >> 4) + (drift << 2 >> 4);
                    if (this.carMotion[i][5] == 0) {
                        steer = 0;
                    }
                    this.carSteer[i] = steer;
                    // Hitting a wall costs 1 health above half the cap and removes 2/16 of the
                    // speed above a third of it.
                    if (moveCarAlong(this.carPhysics[i], 1, turnLeft, turnRight, false, 1024, steer, 0)) {
                        if (this.carMotion[i][5] > this.carMotion[i][3] / 2 && this.carStunTimer[i] <= 0) {
                            damageCar(i, 1);
                        }
                        if (this.carMotion[i][5] > this.carMotion[i][3] / 3) {
                            this.carMotion[i][5] = this.carMotion[i][5] * 14 >> 4;
                        }
                    }
                }
                // Counts the ticks spent on each side of the road for getStat type 10.
                if (this.carState[i] != 2) {
                    if (this.carPhysics[i][0] > 0) {
                        this.carAheadTicks[i]++;
                    } else {
                        this.carBehindTicks[i]++;
                    }
                }
            }
        }
        if (this.game.decoder.phase == 2) {
            int lapLength = maxSegmentDistance >> 8;
            int rankCount = 0;
            int lowestRank = this.carCount;
            for (int i = 0; i < this.carCount; i++) {
                if (this.carState[i] != 2) {
                    if (this.carHealth[i] > 0) {
                        this.sortedIndices[rankCount] = i;
                        // The sort key is laps times the lap length plus the position, both in
                        // units, so more laps always rank ahead.
                        this.sortKeys[rankCount] = this.carLevel[i] * lapLength + (this.carMotion[i][0] >> 8);
                        rankCount++;
                    } else {
                        // Eliminated cars take the lowest ranks, counting down from carCount in
                        // index order. Finished cars keep their rank.
                        this.carRank[i] = lowestRank--;
                    }
                }
            }
            // Insertion sort ascending by key, so the last entry is the leader.
            for (int k = rankCount - 2; k >= 0; k--) {
                int pos = k;
                int key = this.sortKeys[k];
                int sortedIndex = this.sortedIndices[k];
                for (; pos < rankCount - 1 && key > this.sortKeys[pos + 1]; pos++) {
                    this.sortKeys[pos] = this.sortKeys[pos + 1];
                    this.sortedIndices[pos] = this.sortedIndices[pos + 1];
                }
                this.sortKeys[pos] = key;
                this.sortedIndices[pos] = sortedIndex;
            }
            // The player's rank is sampled every 16 ticks for the mode-10 comparison below.
            if ((this.tick & 15) == 0) {
                this.playerRank = this.carRank[this.playerIndex];
            }
            // Ranks count down from the lowest free rank, so the leader gets the smallest number,
            // which is 1 when no car has been eliminated.
            for (int i = 0; i < rankCount; i++) {
                this.carRank[this.sortedIndices[i]] = lowestRank - i;
            }
            // In mode 10, after 20 phase ticks, falling behind the sampled rank sends phase 3, and
            // while ahead of it the player gains 50 score per tick.
            if (this.game.decoder.phase == 2 &&
                this.game.decoder.phaseTimer > 20 &&
                this.mode == 10) {
                if (this.playerRank < this.carRank[this.playerIndex]) {
                    this.game.decoder.phase = 3;
                    this.game.decoder.phaseTimer = 0;
                }
                if (this.playerRank > this.carRank[this.playerIndex]) {
                    this.carScore[this.playerIndex] += 50;
                }
            }
        }
    }

    /**
     * Returns a mode-16 band edge for a car type on the same >> 5 scale as getStat type 3: 40% or
     * 70% of the player's top speed as setupRace computes it. Example: speed stat 12 gives a top
     * speed of 5376, so 2150 >> 5 = 67 and 3763 >> 5 = 117.
     */
    public static int getSpeedBandLimit(boolean lowBound,
                                       int carType) {
        int topSpeed = 5040 + 5376 * GameCanvas.carSpeedStats[carType] / 12 / 16;
        if (lowBound) {
            return topSpeed * 40 / 100 >> 5;
        }
        return topSpeed * 70 / 100 >> 5;
    }

    /**
     * Snaps the camera to its target by running the 10/16 + 6/16 smoothing 20 times, which leaves
     * (10/16)^20, under 0.01%, of the old height. With setting 130 on and no orbit the camera sits
     * at the car at four fifths of the base height; otherwise it sits one segment behind. The
     * position is not wrapped here, unlike in tick.
     */
    public final void updateCamera() {
        for (int i = 0; i < 20; i++) {
            if (this.game.settings[130] != 0 &&
                !this.cameraOrbiting) {
                this.cameraHeight = (this.cameraHeight * 10 >> 4) + (((this.baseCameraHeight << 2) / 5 + (this.carJumpArc[this.playerIndex][0] >> 1)) * 6 >> 4);
                this.playerPosition = this.carMotion[this.playerIndex][0] >> 8;
            } else {
                this.playerPosition = (this.carMotion[this.playerIndex][0] >> 8) - (4 * this.segmentLength >> 2);
                this.cameraHeight = (this.cameraHeight * 10 >> 4) + ((this.baseCameraHeight + (this.carJumpArc[this.playerIndex][0] >> 1)) * 6 >> 4);
            }
        }
    }

    /**
     * Runs one frame of simulation in this order: the start-boost check, updateProjectiles,
     * updateCars, camera smoothing and placement, the road wave, spark motion, pickup respawn and
     * the mode-8 hazard.
     */
    public final void tick() {
        // For the start boost, holding throttle in the first two phase ticks disarms it, and so
        // does releasing throttle anywhere in ticks 5 to 10. If it is still armed at tick 9, the
        // player gets a 120-tick boost.
        if (this.game.decoder.phaseTimer < 2) {
            if (this.game.throttleHeld) {
                this.startBoostArmed = false;
            }
        } else if (this.game.decoder.phaseTimer >= 5 &&
                   this.game.decoder.phaseTimer <= 10) {
            if (!this.game.throttleHeld) {
                this.startBoostArmed = false;
            }
            if (this.game.decoder.phaseTimer == 9 &&
                this.startBoostArmed) {
                this.carBoostTimer[this.playerIndex] = 120;
                this.game.decoder.flashTimer = 20;
            }
        }
        this.tick++;
        int lapLength = this.segmentLength * this.trackLength << 8;
        updateProjectiles(1024, lapLength);
        updateCars(1024, lapLength, false);
        // Lateral camera follow, with the same steady gain of 4/3 as in setupRace.
        this.smoothedX = (this.smoothedX * 10 >> 4) + (this.carPhysics[this.playerIndex][0] << 3 >> 4);
        // Look-back lasts only while the key is held.
        if (this.game.lookBackHeld) {
            this.cameraBehind = true;
        } else {
            this.cameraBehind = false;
        }
        if (this.game.settings[130] != 0 &&
            !this.cameraOrbiting) {
            this.cameraHeight = (this.cameraHeight * 10 >> 4) + (((this.baseCameraHeight << 2) / 5 + (this.carJumpArc[this.playerIndex][0] >> 1)) * 6 >> 4);
            this.playerPosition = this.carMotion[this.playerIndex][0] >> 8;
        } else {
            this.playerPosition = (this.carMotion[this.playerIndex][0] >> 8) - (4 * this.segmentLength >> 2);
            this.cameraHeight = (this.cameraHeight * 10 >> 4) + ((this.baseCameraHeight + (this.carJumpArc[this.playerIndex][0] >> 1)) * 6 >> 4);
        }
        int trackSpan = this.segmentLength * this.trackLength;
        if (this.playerPosition < 0) {
            this.playerPosition += trackSpan;
        }
        if (this.playerPosition >= trackSpan) {
            this.playerPosition -= trackSpan;
        }
        // The wave runs until its phase passes 18 segments' worth, 80 * 18 = 1440.
        if (this.roadWaving) {
            this.wavePhase += this.waveSpeed;
            if (this.wavePhase > this.segmentLength * 18) {
                this.roadWaving = false;
            }
        }
        setCameraPosition(this.playerPosition);
        // Live sparks move by their velocity and lose one life per tick.
        for (int i = 0; i < this.particleCapacity; i = i + 1) {
            if (this.particleLife[i] > 0) {
                this.particleX[i] += this.particleVX[i];
                this.particleY[i] += this.particleVY[i];
                this.particleZ[i] += this.particleVZ[i];
                this.particleLife[i]--;
            }
        }
        // Respawn collected pickups on segments no car is near.
        if ((this.tick & 15) == 0) {
            // clearance counts segments since a car was seen nine segments ahead of the current
            // one, so a car at segment s blocks respawns from s - 9 to s + 18. The scan starts 18
            // segments early so that cars near segment 0 also block the end of the lap. A taken
            // item gets a fresh lane of random(127); 255 marks a segment that never had one.
            int clearance = 19;
            for (int segmentIndex = -18; segmentIndex < this.trackLength; segmentIndex++) {
                int nextSegment;
                if ((nextSegment = segmentIndex + 9) < 0) {
                    nextSegment += this.trackLength;
                }
                if (nextSegment >= this.trackLength) {
                    nextSegment -= this.trackLength;
                }
                int nextOffset = nextSegment * 13;
                for (int car = 0; car < this.carCount; car++) {
                    if (this.carHealth[car] > 0 &&
                        this.carSegmentOffset[car] == nextOffset) {
                        clearance = -9;
                    }
                }
                if (clearance > 18) {
                    int current = segmentIndex;
                    if (segmentIndex < 0) {
                        current += this.trackLength;
                    }
                    if (current >= this.trackLength) {
                        current -= this.trackLength;
                    }
                    int offset = current * 13;
                    int item;
                    if (((item = this.trackData[offset + 8] & 0xff) & 0x80) != 0 &&
                        item != 255) {
                        this.trackData[offset + 9] = (byte) this.game.random(127);
                        this.trackData[offset + 8] = (byte) (item & 0x7f);
                    }
                }
                clearance++;
            }
        }
        // In mode 8, once the countdown goes below zero a grounded, unstunned player loses 2
        // health per tick for nine ticks. The countdown then restarts at 100 plus random(200).
        if (this.mode == 8 &&
            this.game.decoder.phase == 2) {
            this.hazardTimer--;
            if (this.hazardTimer < 0) {
                if (this.carJumpArc[this.playerIndex][0] == 0 &&
                    this.carStunTimer[this.playerIndex] <= 0) {
                    damageCar(this.playerIndex, 2);
                }
                if (this.hazardTimer < -8) {
                    this.hazardTimer = 100 + this.game.random(200);
                }
            }
        }
    }

    /**
     * Builds and draws one frame. Cars are sorted front to back and every pooled node is hidden.
     * The road is then walked through the 18 visible segments, emitting floor, kerb, gate and
     * bridge triangles and placing obstacles, pickups, mines, projectiles, rockets and cars on
     * each. Finally the meshes are uploaded, the World is rendered into the middle two thirds of
     * the screen, and the minimap is drawn over the bottom right.
     */
    public final void render(Graphics graphics) {
        int count = 0;
        for (int car = 0; car < this.carCount; car++) {
            if (this.carHealth[car] > 0) {
                this.sortedIndices[count] = car;
                // The key is MAX_VALUE minus the position, so ascending order puts the car
                // furthest along first.
                this.sortKeys[count] = Integer.MAX_VALUE - this.carMotion[car][0];
                this.carDrawn[car] = -1;
                count++;
            }
        }
        for (int k = count - 2; k >= 0; k--) {
            int pos = k;
            int key = this.sortKeys[k];
            int index = this.sortedIndices[k];
            for (; pos < count - 1 && key > this.sortKeys[pos + 1]; pos++) {
                this.sortKeys[pos] = this.sortKeys[pos + 1];
                this.sortedIndices[pos] = this.sortedIndices[pos + 1];
            }
            this.sortKeys[pos] = key;
            this.sortedIndices[pos] = index;
        }
        // A car holding a ready type-2 power-up targets the car just ahead of it in this order.
        // lastTarget keeps the last non-empty choice for when the car fires.
        for (int car = 0; car < this.carCount; car++) {
            int target = -1;
            if (this.carHealth[car] > 0 &&
                this.carState[car] != 2 &&
                this.hasPowerup[car] &&
                this.powerupTimer[car] == 0 &&
                this.powerupType[car] == 2) {
                for (int k = 0; k < count; k++) {
                    if (this.sortedIndices[k] == car) {
                        if (k > 0) {
                            target = this.sortedIndices[k - 1];
                        }
                        break;
                    }
                }
            }
            this.targetIndex[car] = target;
            if (target != -1) {
                this.lastTarget[car] = target;
            }
        }
        // Every pooled node is hidden and every mesh emptied first, so only what the walk below
        // places is drawn this frame.
        for (int k = 0; k < 7; k++) {
            this.pickupCounts[k] = 0;
            for (int n = 0; n < 3; n++) {
                this.pickupGroups[k][n].setRenderingEnable(false);
            }
        }
        for (int k = 0; k < 5; k++) {
            this.obstacleCounts[k] = 0;
            for (int n = 0; n < 3; n++) {
                this.obstacleGroups[k][n].setRenderingEnable(false);
            }
        }
        for (int k = 0; k < this.carModels.length; k++) {
            this.carModels[k].setRenderingEnable(false);
        }
        for (int k = 0; k < this.layers.length; k++) {
            this.layers[k].reset();
        }
        for (int k = 0; k < this.rocketCapacity; k++) {
            this.rocketGroups[k].setRenderingEnable(false);
        }
        this.overlay.reset();
        this.barMesh.reset();
        this.sparkMesh.reset();
        for (int k = 0; k < 4; k++) {
            for (int n = 0; n < this.effectCapacity; n++) {
                this.effectSprites[n][k].setRenderingEnable(false);
            }
        }
        for (int k = 0; k < 3; k++) {
            for (int n = 0; n < this.carCount; n++) {
                this.carSprites[n][k].setRenderingEnable(false);
            }
        }
        for (int k = 0; k <= this.carCount; k++) {
            this.markerSprites[k].setRenderingEnable(false);
        }
        // Live explosion frames 0 to 3 show the matching sprite of their slot, scaled to 30 units.
        for (int k = 0; k < this.effectCapacity; k++) {
            if (this.effectFrame[k] >= 0) {
                Transform trans = new Transform();
                trans.postTranslate(this.effectX[k], this.effectY[k], this.effectZ[k]);
                trans.postScale(30.0f, 30.0f, 30.0f);
                this.effectSprites[k][this.effectFrame[k]].setTransform(trans);
                this.effectSprites[k][this.effectFrame[k]].setRenderingEnable(true);
            }
        }
        for (int k = 0; k < this.itemCapacity; k++) {
            this.itemGroups[k].setRenderingEnable(false);
        }
        this.itemCount = 0;
        for (int k = 0; k < this.projectileCapacity; k++) {
            this.projectileGroups[k].setRenderingEnable(false);
        }
        // In the camera pose, sectionOffset is minus the distance into the current segment, and
        // the yaw follows that fraction of the segment's turn. x maps smoothedX through scale /
        // 3072, so a lateral position of 1024 settles near smoothedX 1365 and x ≈ -133 against a
        // half width of 150.
        int sectionOffset = -(this.playerPosition % this.segmentLength);
        int heading = 0;
        float playerX = -this.smoothedX;
        float playerAngle = sectionOffset * this.trackData[this.segmentIndex[0]];
        float cameraX = playerX * this.scale / 3072.0F;
        float yaw = playerAngle / this.segmentLength;
        float roll = cameraX * 10.0F / this.scale;
        if (this.cameraBehind) {
            yaw += 180.0F;
        }
        Transform tran = new Transform();
        tran.postRotate(roll, 0.0f, 0.0f, 1.0f);
        tran.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        tran.postTranslate(cameraX, this.cameraHeight - 40.0F, 40.0f);
        this.camera.setTransform(tran);

        drawSparks(graphics);
        // parity picks which floor layer each segment uses, so the stripes stay fixed to the track
        // while the camera moves.
        int parity = this.playerPosition / this.segmentLength & 1;
        int previousHeight = 0;
        int startDepth = -sectionOffset + this.segmentLength;
        int previousSin = 0;
        int previousCos = 0;
        int halfWidth = this.scale >> 1;
        int sin180 = GameCanvas.sin(180);
        int sin90 = GameCanvas.sin(90);
        int originX = sin90 * 0 - startDepth * sin180 >> 8;
        int originZ = sin180 * 0 + startDepth * sin90 >> 8;
        int previousCenterX = originX;
        int previousCenterZ = originZ;
        int bridgePhase = this.wavePhase;
        int visibleCount = this.segmentIndex.length;
        // Pass 0 only sets the first edge. Each later pass adds the strip between the previous
        // edge and the new one, and heading accumulates each drawn segment's turn to bend the
        // road.
        for (int pass = 0; pass <= visibleCount; pass++) {
            int backStep = -this.segmentLength;
            // The step is rotated by heading, and previousSin and previousCos keep the last edge's
            // orientation for the far corners.
            int sineValue = GameCanvas.sin(180 - heading);
            int cosineValue = GameCanvas.sin(90 - heading);
            int stepX = cosineValue * 0 - backStep * sineValue >> 8;
            int stepZ = sineValue * 0 + backStep * cosineValue >> 8;
            int currentX = stepX + previousCenterX;
            int currentZ = stepZ + previousCenterZ;
            int bridgeHeight = 0;
            // While roadWaving is set, the road rises in a triangular profile, peaking mid-window. Its
            // phase advances by waveStep per segment, so the hump moves along the track.
            if (this.roadWaving &&
                bridgePhase > 0 &&
                bridgePhase < 360) {
                int progress;
                if ((progress = pass - 1) < 0) {
                    progress = 0;
                }
                int mirrored;
                // mirrored rises by 2 per pass toward the middle of the 18 segments and then falls
                // back. For example, pass 6 gives 10, and pass 14 gives 36 - 26 = 10.
                if ((mirrored = progress << 1) >= visibleCount) {
                    mirrored = (visibleCount << 1) - mirrored;
                }
                int amplitude = mirrored * this.waveHeight;
                bridgeHeight = (GameCanvas.sin(bridgePhase) * amplitude >> 8) / visibleCount;
            }
            // The road sits cameraHeight below the camera, raised by the wave.
            int height = bridgeHeight - this.cameraHeight;
            if (pass != 0) {
                int visibleSegment = pass - 1;
                int segmentOffset = this.segmentIndex[visibleSegment];
                byte feature = this.trackData[segmentOffset + 5];
                TriangleMesh floor;
                // The floor alternates layers by parity, but a feature-1 segment always uses layer
                // 0.
                if ((pass & 1) == parity) {
                    floor = this.layers[0];
                } else {
                    floor = this.layers[1];
                }
                if (feature == 1) {
                    floor = this.layers[0];
                }
                // The edge points lie at ±halfWidth (150) and the kerb points 40 further out,
                // rotated by the current and previous orientations.
                int leftX = -halfWidth * cosineValue - sineValue * 0 >> 8;
                int leftZ = -halfWidth * sineValue + cosineValue * 0 >> 8;
                int rightX = halfWidth * cosineValue - sineValue * 0 >> 8;
                int rightZ = halfWidth * sineValue + cosineValue * 0 >> 8;
                int prevRightX = halfWidth * previousCos - previousSin * 0 >> 8;
                int prevRightZ = halfWidth * previousSin + previousCos * 0 >> 8;
                int prevLeftX = -halfWidth * previousCos - previousSin * 0 >> 8;
                int prevLeftZ = -halfWidth * previousSin + previousCos * 0 >> 8;
                int outerLeftX = (-halfWidth - 40) * cosineValue - sineValue * 0 >> 8;
                int outerLeftZ = (-halfWidth - 40) * sineValue + cosineValue * 0 >> 8;
                int prevOuterLeftX = (-halfWidth - 40) * previousCos - previousSin * 0 >> 8;
                int prevOuterLeftZ = (-halfWidth - 40) * previousSin + previousCos * 0 >> 8;
                int outerRightX = (halfWidth + 40) * cosineValue - sineValue * 0 >> 8;
                int outerRightZ = (halfWidth + 40) * sineValue + cosineValue * 0 >> 8;
                int prevOuterRightX = (halfWidth + 40) * previousCos - previousSin * 0 >> 8;
                int prevOuterRightZ = (halfWidth + 40) * previousSin + previousCos * 0 >> 8;
                // Two triangles form each segment's quad, with texture corners at 0 and 255.
                floor.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 0, 0, rightX + currentX, height, rightZ + currentZ, 255, 0,
                        prevRightX + previousCenterX, previousHeight, prevRightZ + previousCenterZ, 255, 255);
                floor.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 0, 0, prevRightX + previousCenterX, previousHeight,
                        prevRightZ + previousCenterZ, 255, 255, prevLeftX + previousCenterX, previousHeight, prevLeftZ + previousCenterZ, 0, 255);
                // Start gate
                if (feature == 3) {
                    // The gate posts stand 15 outside the edges and 160 tall, with an 80-high beam
                    // on top, all sampling the single texel (31, 31).
                    int wallX = (-halfWidth - 15) * cosineValue - sineValue * 0 >> 8;
                    int wallZ = (-halfWidth - 15) * sineValue + cosineValue * 0 >> 8;
                    int rightWallX = (halfWidth + 15) * cosineValue - sineValue * 0 >> 8;
                    int rightWallZ = (halfWidth + 15) * sineValue + cosineValue * 0 >> 8;
                    TriangleMesh gate = this.layers[2];
                    gate.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 31, 31, wallX + currentX, height + 160, wallZ + currentZ, 31, 31,
                            leftX + currentX, height + 160, leftZ + currentZ, 31, 31);
                    gate.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 31, 31, wallX + currentX, height + 160, wallZ + currentZ, 31, 31,
                            wallX + currentX, height, wallZ + currentZ, 31, 31);
                    gate.addTexturedTriangle(rightWallX + currentX, height, rightWallZ + currentZ, 31, 31, rightX + currentX, height + 160, rightZ + currentZ, 31, 31,
                            rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31);
                    gate.addTexturedTriangle(rightWallX + currentX, height, rightWallZ + currentZ, 31, 31, rightX + currentX, height + 160, rightZ + currentZ, 31, 31,
                            rightX + currentX, height, rightZ + currentZ, 31, 31);
                    gate.addTexturedTriangle(wallX + currentX, height + 160 + 80, wallZ + currentZ, 31, 31, rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31,
                            rightWallX + currentX, height + 160 + 80, rightWallZ + currentZ, 31, 31);
                    gate.addTexturedTriangle(wallX + currentX, height + 160 + 80, wallZ + currentZ, 31, 31, rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31,
                            wallX + currentX, height + 160, wallZ + currentZ, 31, 31);
                    feature = -1;
                }
                // Feature 0 is the same frame placed 80 outside the edges and drawn into the floor
                // layer.
                if (feature == 0) {
                    int wallX = (-halfWidth - 80) * cosineValue - sineValue * 0 >> 8;
                    int wallZ = (-halfWidth - 80) * sineValue + cosineValue * 0 >> 8;
                    int rightWallX = (halfWidth + 80) * cosineValue - sineValue * 0 >> 8;
                    int rightWallZ = (halfWidth + 80) * sineValue + cosineValue * 0 >> 8;
                    floor.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 31, 31, wallX + currentX, height + 160, wallZ + currentZ, 31, 31,
                            leftX + currentX, height + 160, leftZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 31, 31, wallX + currentX, height + 160, wallZ + currentZ, 31, 31,
                            wallX + currentX, height, wallZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(rightWallX + currentX, height, rightWallZ + currentZ, 31, 31, rightX + currentX, height + 160, rightZ + currentZ, 31, 31,
                            rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(rightWallX + currentX, height, rightWallZ + currentZ, 31, 31, rightX + currentX, height + 160, rightZ + currentZ, 31, 31,
                            rightX + currentX, height, rightZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(wallX + currentX, height + 160 + 80, wallZ + currentZ, 31, 31, rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31,
                            rightWallX + currentX, height + 160 + 80, rightWallZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(wallX + currentX, height + 160 + 80, wallZ + currentZ, 31, 31, rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31,
                            wallX + currentX, height + 160, wallZ + currentZ, 31, 31);
                    feature = -1;
                } else if (feature == 1) {
                    TriangleMesh bridgeMesh = this.layers[2];
                    bridgeMesh.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 0, 255, prevLeftX + previousCenterX, height + 160, prevLeftZ + previousCenterZ, 63, 0,
                            leftX + currentX, height + 160, leftZ + currentZ, 63, 255);
                    bridgeMesh.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 0, 255, prevLeftX + previousCenterX, height + 160, prevLeftZ + previousCenterZ, 63, 0,
                            prevLeftX + previousCenterX, height, prevLeftZ + previousCenterZ, 0, 0);
                    bridgeMesh.addTexturedTriangle(prevRightX + previousCenterX, height, prevRightZ + previousCenterZ, 0, 255, rightX + currentX, height + 160, rightZ + currentZ, 63, 0,
                            prevRightX + previousCenterX, height + 160, prevRightZ + previousCenterZ, 63, 255);
                    bridgeMesh.addTexturedTriangle(prevRightX + previousCenterX, height, prevRightZ + previousCenterZ, 0, 255, rightX + currentX, height + 160, rightZ + currentZ, 63, 0,
                            rightX + currentX, height, rightZ + currentZ, 0, 0);
                    bridgeMesh.addTexturedTriangle(prevLeftX + previousCenterX, height + 160, prevLeftZ + previousCenterZ, 0, 0, rightX + currentX, height + 160, rightZ + currentZ, 255, 255,
                            leftX + currentX, height + 160, leftZ + currentZ, 0, 255);
                    bridgeMesh.addTexturedTriangle(prevLeftX + previousCenterX, height + 160, prevLeftZ + previousCenterZ, 0, 0, rightX + currentX, height + 160, rightZ + currentZ, 255, 255,
                            prevRightX + previousCenterX, height + 160, prevRightZ + previousCenterZ, 255, 0);
                } else if (feature == 2) {
                    int wallX = (-halfWidth - 20) * cosineValue - sineValue * 0 >> 8;
                    int wallZ = (-halfWidth - 20) * sineValue + cosineValue * 0 >> 8;
                    int rightWallX = (halfWidth + 20) * cosineValue - sineValue * 0 >> 8;
                    int rightWallZ = (halfWidth + 20) * sineValue + cosineValue * 0 >> 8;
                    floor.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 31, 31, wallX + currentX, height + 160, wallZ + currentZ, 31, 31,
                            leftX + currentX, height + 160, leftZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 31, 31, wallX + currentX, height + 160, wallZ + currentZ, 31, 31,
                            wallX + currentX, height, wallZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(rightWallX + currentX, height, rightWallZ + currentZ, 31, 31, rightX + currentX, height + 160, rightZ + currentZ, 31, 31,
                            rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(rightWallX + currentX, height, rightWallZ + currentZ, 31, 31, rightX + currentX, height + 160, rightZ + currentZ, 31, 31,
                            rightX + currentX, height, rightZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(wallX + currentX, height + 160 + 20, wallZ + currentZ, 31, 31, rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31,
                            rightWallX + currentX, height + 160 + 20, rightWallZ + currentZ, 31, 31);
                    floor.addTexturedTriangle(wallX + currentX, height + 160 + 20, wallZ + currentZ, 31, 31, rightWallX + currentX, height + 160, rightWallZ + currentZ, 31, 31,
                            wallX + currentX, height + 160, wallZ + currentZ, 31, 31);
                    feature = -1;
                }
                // Segments without a feature get kerbs, a 40-wide band rising 40 above the road on
                // the layer opposite the floor.
                if (feature == -1) {
                    TriangleMesh side;
                    if ((pass & 1) != parity) {
                        side = this.layers[0];
                    } else {
                        side = this.layers[1];
                    }
                    side.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 0, 0, outerLeftX + currentX, height + 40, outerLeftZ + currentZ, 63, 0,
                            prevOuterLeftX + previousCenterX, previousHeight + 40, prevOuterLeftZ + previousCenterZ, 63, 63);
                    side.addTexturedTriangle(leftX + currentX, height, leftZ + currentZ, 0, 0, prevLeftX + previousCenterX, previousHeight, prevLeftZ + previousCenterZ, 0, 63,
                            prevOuterLeftX + previousCenterX, previousHeight + 40, prevOuterLeftZ + previousCenterZ, 63, 63);
                    side.addTexturedTriangle(rightX + currentX, height, rightZ + currentZ, 0, 0, outerRightX + currentX, height + 40, outerRightZ + currentZ, 63, 0,
                            prevOuterRightX + previousCenterX, previousHeight + 40, prevOuterRightZ + previousCenterZ, 63, 63);
                    side.addTexturedTriangle(rightX + currentX, height, rightZ + currentZ, 0, 0, prevOuterRightX + previousCenterX, previousHeight + 40,
                            prevOuterRightZ + previousCenterZ, 63, 63, prevRightX + previousCenterX, previousHeight, prevRightZ + previousCenterZ, 0, 63);
                }
                byte leftObstacle;
                // Obstacles stand three half widths (450) out at the previous edge, 90 below the
                // road origin. At most three of each type show per frame.
                if ((leftObstacle = this.trackData[segmentOffset + 6]) != -1 && this.obstacleCounts[leftObstacle] < 3) {
                    Transform obstacleTransform = new Transform();
                    int sideOffset = -halfWidth * 3;
                    obstacleTransform.postTranslate((sideOffset * previousCos - previousSin * 0 >> 8) + previousCenterX, 0.0F - 90.0F,
                            (sideOffset * previousSin + previousCos * 0 >> 8) + previousCenterZ);
                    obstacleTransform.postRotate(-heading, 0.0F, 1.0F, 0.0F);
                    this.obstacleGroups[leftObstacle][this.obstacleCounts[leftObstacle]].setTransform(obstacleTransform);
                    this.obstacleGroups[leftObstacle][this.obstacleCounts[leftObstacle]].setRenderingEnable(true);
                    this.obstacleCounts[leftObstacle]++;
                }
                byte rightObstacle;
                if ((rightObstacle = this.trackData[segmentOffset + 7]) != -1 && this.obstacleCounts[rightObstacle] < 3) {
                    Transform obstacleTransform = new Transform();
                    int sideOffset = halfWidth * 3;
                    obstacleTransform.postTranslate((sideOffset * previousCos - previousSin * 0 >> 8) + previousCenterX, 0.0F - 90.0F,
                            (sideOffset * previousSin + previousCos * 0 >> 8) + previousCenterZ);
                    obstacleTransform.postRotate(-heading + 180.0F, 0.0F, 1.0F, 0.0F);
                    this.obstacleGroups[rightObstacle][this.obstacleCounts[rightObstacle]].setTransform(obstacleTransform);
                    this.obstacleGroups[rightObstacle][this.obstacleCounts[rightObstacle]].setRenderingEnable(true);
                    this.obstacleCounts[rightObstacle]++;
                }
                byte pickup;
                // An untaken pickup sits across the road at lane / 128 of the edge-to-edge vector.
                // It is lifted 40 if raised and spins 16 degrees per tick.
                if (((pickup = this.trackData[segmentOffset + 8]) & 0x80) == 0) {
                    int kind = pickup & 0x7f;
                    if (this.pickupCounts[kind] < 3) {
                        byte lane = this.trackData[segmentOffset + 9];
                        float xPart = (rightX - leftX) * lane / 128.0F;
                        float zPart = (rightZ - leftZ) * lane / 128.0F;
                        float worldX = xPart + (leftX + currentX);
                        float worldZ = zPart + (leftZ + currentZ);
                        Transform pickupTransform = new Transform();
                        float lift = 0.0F;
                        if (this.trackData[segmentOffset + 12] != 0) {
                            lift = 0.0F + 40.0F;
                        }
                        pickupTransform.postTranslate(worldX, lift - 10.0F, worldZ);
                        pickupTransform.postRotate((this.tick << 4) % 360, 0.0F, 1.0F, 0.0F);
                        this.pickupGroups[kind][this.pickupCounts[kind]].setTransform(pickupTransform);
                        this.pickupGroups[kind][this.pickupCounts[kind]].setRenderingEnable(true);
                        this.pickupCounts[kind]++;
                    }
                }
                byte mineLane;
                // Mines use lane / 138 plus 5. Their world position is stored per visible segment
                // so updateCars can place explosions there.
                if ((mineLane = this.trackData[segmentOffset + 11]) != -1 && this.itemCount < this.itemCapacity) {
                    float xPart = (rightX - leftX) * mineLane / 138.0F;
                    float zPart = (rightZ - leftZ) * mineLane / 138.0F;
                    float worldX = xPart + (leftX + 5 + currentX);
                    float worldZ = zPart + (leftZ + 5 + currentZ);
                    Transform mineTransform = new Transform();
                    mineTransform.postTranslate(worldX, 0.0F - 10.0F, worldZ);
                    mineTransform.postRotate((this.tick << 4) % 360, 0.0F, 1.0F, 0.0F);
                    this.itemX[visibleSegment] = worldX;
                    this.itemY[visibleSegment] = 0.0F - 10.0F;
                    this.itemZ[visibleSegment] = worldZ;
                    this.itemGroups[this.itemCount].setTransform(mineTransform);
                    this.itemGroups[this.itemCount].setRenderingEnable(true);
                    this.itemCount++;
                }
                // Projectiles in this segment are placed by interpolating between the previous
                // edge and the current one by their position in the segment. Lateral positions map
                // through -x * 150 / 1124, so ±1024 lands at about ∓136.
                for (int projectile = 0; projectile < this.projectileCapacity; projectile++) {
                    if (this.projectileSegment[projectile] == segmentOffset &&
                        this.projectileTimer[projectile] > 0) {
                        Transform projectileTransform = new Transform();
                        int lateral = -(this.projectileOriginX[projectile] * halfWidth) / 1124;
                        int along = (this.projectileTrackPos[projectile] >> 8) % this.segmentLength;
                        int back = -this.segmentLength;
                        int rotatedStartX = lateral * cosineValue - back * sineValue >> 8;
                        int rotatedStartZ = lateral * sineValue + back * cosineValue >> 8;
                        int rotatedEndX = lateral * previousCos - previousSin * 0 >> 8;
                        int rotatedEndZ = lateral * previousSin + previousCos * 0 >> 8;
                        float stepXf = (rotatedStartX - rotatedEndX) * along;
                        float stepZf = (rotatedStartZ - rotatedEndZ) * along;
                        float renderX = stepXf / this.segmentLength + rotatedEndX + previousCenterX;
                        float renderZ = stepZf / this.segmentLength + rotatedEndZ + previousCenterZ;
                        float renderY = 10.0F;
                        float tilt = renderX * 20.0F / this.scale;
                        float negatedTurn = -this.trackData[segmentOffset];
                        float yawTurnAmount = negatedTurn * along / this.segmentLength - heading;
                        projectileTransform.postTranslate(renderX, renderY - 20.0F, renderZ);
                        projectileTransform.postRotate(tilt, 0.0F, 0.0F, 1.0F);
                        projectileTransform.postRotate(yawTurnAmount, 0.0F, 1.0F, 0.0F);
                        this.projectileGroups[projectile].setTransform(projectileTransform);
                        this.projectileGroups[projectile].setRenderingEnable(true);
                        // Recorded so updateProjectiles can place explosions here.
                        this.projectilePosX[visibleSegment] = renderX;
                        this.projectilePosY[visibleSegment] = renderY - 20.0F;
                        this.projectilePosZ[visibleSegment] = renderZ;
                    }
                }
                // Rockets use the same placement, and their positions are recorded for
                // updateProjectiles.
                for (int rocket = 0; rocket < this.rocketCapacity; rocket++) {
                    if (this.rocketSegment[rocket] == segmentOffset &&
                        this.rocketTimer[rocket] > 0) {
                        Transform rocketTransform = new Transform();
                        int lateral = -(this.rocketX[rocket] * halfWidth) / 1124;
                        int along = (this.rocketTrackPos[rocket] >> 8) % this.segmentLength;
                        int back = -this.segmentLength;
                        int rotatedStartX = lateral * cosineValue - back * sineValue >> 8;
                        int rotatedStartZ = lateral * sineValue + back * cosineValue >> 8;
                        int rotatedEndX = lateral * previousCos - previousSin * 0 >> 8;
                        int rotatedEndZ = lateral * previousSin + previousCos * 0 >> 8;
                        float stepXf = (rotatedStartX - rotatedEndX) * along;
                        float stepZf = (rotatedStartZ - rotatedEndZ) * along;
                        float renderX = stepXf / this.segmentLength + rotatedEndX + previousCenterX;
                        float renderZ = stepZf / this.segmentLength + rotatedEndZ + previousCenterZ;
                        float renderY = 10.0F;
                        float tilt = renderX * 20.0F / this.scale;
                        float negatedTurn = -this.trackData[segmentOffset];
                        float yawTurnAmount = negatedTurn * along / this.segmentLength - heading;
                        rocketTransform.postTranslate(renderX, renderY - 20.0F, renderZ);
                        rocketTransform.postRotate(tilt, 0.0F, 0.0F, 1.0F);
                        rocketTransform.postRotate(yawTurnAmount, 0.0F, 1.0F, 0.0F);
                        this.rocketGroups[rocket].setTransform(rocketTransform);
                        this.rocketGroups[rocket].setRenderingEnable(true);
                        this.rocketPosX[visibleSegment] = renderX;
                        this.rocketPosY[visibleSegment] = renderY - 20.0F;
                        this.rocketPosZ[visibleSegment] = renderZ;
                    }
                }
                // Cars are processed in sorted order, so the front-most car in a segment is placed
                // first.
                for (int n = 0; n < count; n++) {
                    int carIndex = this.sortedIndices[n];
                    if (this.carSegmentOffset[carIndex] == segmentOffset) {
                        Transform carMatrix = new Transform();
                        int lateral = -(this.carPhysics[carIndex][0] * halfWidth) / 1124;
                        int along = (this.carMotion[carIndex][0] >> 8) % this.segmentLength;
                        int back = -this.segmentLength;
                        int rotatedStartX = lateral * cosineValue - back * sineValue >> 8;
                        int rotatedStartZ = lateral * sineValue + back * cosineValue >> 8;
                        int rotatedEndX = lateral * previousCos - previousSin * 0 >> 8;
                        int rotatedEndZ = lateral * previousSin + previousCos * 0 >> 8;
                        float stepXf = (rotatedStartX - rotatedEndX) * along;
                        float stepZf = (rotatedStartZ - rotatedEndZ) * along;
                        float renderX = stepXf / this.segmentLength + rotatedEndX + previousCenterX;
                        float renderZ = stepZf / this.segmentLength + rotatedEndZ + previousCenterZ;
                        // Jump height is drawn at a third, and racing cars bob by sin(phaseOffset
                        // / 2) / 130.
                        int hover = this.carJumpArc[carIndex][0] / 3;
                        float renderY = hover;
                        if (this.carState[carIndex] == 0) {
                            renderY += GameCanvas.sin(this.phaseOffset[carIndex] >> 1) / 130.0F;
                        }
                        float tilt = renderX * 20.0F / this.scale;
                        float negatedTurn = -this.trackData[segmentOffset];
                        float yawTurnAmount = negatedTurn * along / this.segmentLength - heading;
                        // Look-back puts the camera at the player's car, facing backward.
                        if (this.cameraBehind &&
                            carIndex == this.playerIndex) {
                            Transform rearTransform = new Transform();
                            rearTransform.postTranslate(renderX, this.cameraHeight - 40.0F, renderZ);
                            rearTransform.postRotate(yawTurnAmount - 180.0F, 0.0F, 1.0F, 0.0F);
                            this.camera.setTransform(rearTransform);
                        }
                        // While cameraOrbiting is set, the camera circles the player's car with the
                        // phase timer, and the car is drawn level.
                        if (this.cameraOrbiting &&
                            carIndex == this.playerIndex) {
                            Transform orbitTransform = new Transform();
                            orbitTransform.postTranslate(renderX, this.cameraHeight - 40.0F, renderZ);
                            orbitTransform.postRotate((this.game.decoder.phaseTimer << 2) % 360, 0.0F, 1.0F, 0.0F);
                            orbitTransform.postTranslate(0.0F, 0.0F, 70.0F);
                            this.camera.setTransform(orbitTransform);
                            tilt = 0.0F;
                        }
                        carMatrix.postTranslate(renderX, renderY - 20.0F, renderZ);
                        carMatrix.postRotate(tilt, 0.0F, 0.0F, 1.0F);
                        carMatrix.postRotate(yawTurnAmount, 0.0F, 1.0F, 0.0F);
                        // With setting 130 on and no orbit, the player's own car is not drawn,
                        // matching the camera that tick places at the car.
                        if (this.game.settings[130] == 0 ||
                            this.cameraOrbiting ||
                            carIndex != this.playerIndex) {
                            // Stunned cars blink, visible on 4 of every 8 ticks.
                            if (this.carStunTimer[carIndex] == 0 ||
                                (this.carStunTimer[carIndex] & 7) < 4) {
                                this.carModels[carIndex].setTransform(carMatrix);
                                this.carModels[carIndex].setRenderingEnable(true);
                            }
                            // carX, carY and carZ remember where the car was drawn, for explosions
                            // and boost sparks.
                            this.carX[carIndex] = renderX;
                            this.carY[carIndex] = renderY + 10.0F;
                            this.carZ[carIndex] = renderZ;
                            // A ramming car shows an overlay band across the road that opens over
                            // the first 8 ticks and closes over the last 8 of its 200.
                            if (this.carRamTimer[carIndex] > 0) {
                                int grow = 8;
                                if (this.carRamTimer[carIndex] < 8) {
                                    grow = this.carRamTimer[carIndex];
                                } else {
                                    int remaining;
                                    if ((remaining = 200 - this.carRamTimer[carIndex]) < 8) {
                                        grow = remaining;
                                    }
                                }
                                int bottom = (int) (renderY - 15.0F);
                                int top = bottom + 20;
                                int from = prevLeftX + prevOuterLeftX >> 1;
                                int to = prevOuterRightX + prevRightX >> 1;
                                int span = (to - from) * grow / 8;
                                int startX = from + (to - from - span >> 1);
                                int endX = startX + span;
                                this.overlay.addTexturedTriangle(startX + currentX, top, (int) renderZ, 0, 0, endX + currentX, top, (int) renderZ, 255, 0,
                                        endX + currentX, bottom, (int) renderZ, 255, 255);
                                this.overlay.addTexturedTriangle(startX + currentX, top, (int) renderZ, 0, 0, endX + currentX, bottom, (int) renderZ, 255, 255,
                                        startX + currentX, bottom, (int) renderZ, 0, 255);
                            }
                            // animationState is passed to animate as a world time: 2000 in the
                            // air, 0 to 640 when leaning one way, 1000 to 1500 the other way, and
                            // 1800 while a crash arc is airborne.
                            int animationState;
                            if (hover > 0) {
                                animationState = 2000;
                            } else {
                                int maxLean = this.carPhysics[carIndex][3];
                                int lean;
                                if ((lean = this.carPhysics[carIndex][5]) > 0) {
                                    if ((animationState = lean * 640 / maxLean) < 0) {
                                        animationState = 0;
                                    }
                                    if (animationState > 740) {
                                        animationState = 640;
                                    }
                                } else {
                                    if ((animationState = -lean * 500 / maxLean) < 0) {
                                        animationState = 0;
                                    }
                                    if (animationState > 740) {
                                        animationState = 500;
                                    }
                                    animationState += 1000;
                                }
                            }
                            if (this.carJumpArc[carIndex][0] > 0 &&
                                this.carState[carIndex] == 1) {
                                animationState = 1800;
                            }
                            this.carModels[carIndex].animate(animationState);
                            // The marker floats 50 units above the car's transform.
                            carMatrix.postTranslate(0.0F, 50.0F, 0.0F);
                            int markerIndex;
                            // The player uses marker 0, and rivals use the marker of their rank.
                            if (carIndex != this.playerIndex) {
                                markerIndex = this.carRank[carIndex];
                            } else {
                                markerIndex = 0;
                            }
                            this.markerSprites[markerIndex].setTransform(carMatrix);
                            this.markerSprites[markerIndex].setRenderingEnable(true);
                            if (!this.cameraBehind) {
                                // Bars above the car are 30 wide with a fill of up to 26 units:
                                // freeze time out of 300 or, for the player, boost out of 120. The
                                // health bar shows while the car was recently hit, or always for
                                // rivals in mode 2.
                                if (this.carFreezeTimer[carIndex] > 0) {
                                    int barX = (int) renderX;
                                    int barY = (int) renderY + 40;
                                    int barZ = (int) renderZ;
                                    this.barMesh.addColoredTriangle(barX - 15, barY - 2, barZ, 0, barX + 15, barY - 2, barZ, 0, barX + 15, barY + 2, barZ, 0);
                                    this.barMesh.addColoredTriangle(barX - 15, barY - 2, barZ, 0, barX + 15, barY + 2, barZ, 0, barX - 15, barY + 2, barZ, 0);
                                    int fillX = barX - 13;
                                    barY--;
                                    // Example: a freeze timer of 150 fills 26 * 150 / 300 = 13
                                    // units.
                                    int fill = 26 * this.carFreezeTimer[carIndex] / 300;
                                    this.barMesh.addColoredTriangle(fillX, barY, barZ + 1, 16776960, fillX + fill, barY, barZ + 1, 65535, fillX + fill,
                                            barY + 2, barZ + 1, 65535);
                                    this.barMesh.addColoredTriangle(fillX, barY, barZ + 1, 16776960, fillX + fill, barY + 2, barZ + 1, 65535, fillX, barY + 2,
                                            barZ + 1, 16776960);
                                } else if (this.carBoostTimer[carIndex] > 0 &&
                                           carIndex == this.playerIndex) {
                                    int barX = (int) renderX;
                                    int barY = (int) renderY + 40;
                                    int barZ = (int) renderZ;
                                    this.barMesh.addColoredTriangle(barX - 15, barY - 2, barZ, 0, barX + 15, barY - 2, barZ, 0, barX + 15, barY + 2, barZ, 0);
                                    this.barMesh.addColoredTriangle(barX - 15, barY - 2, barZ, 0, barX + 15, barY + 2, barZ, 0, barX - 15, barY + 2, barZ, 0);
                                    int fillX = barX - 13;
                                    barY--;
                                    int fill = 26 * this.carBoostTimer[carIndex] / 120;
                                    this.barMesh.addColoredTriangle(fillX, barY, barZ + 1, 16777215, fillX + fill, barY, barZ + 1, 65535, fillX + fill,
                                            barY + 2, barZ + 1, 65535);
                                    this.barMesh.addColoredTriangle(fillX, barY, barZ + 1, 16777215, fillX + fill, barY + 2, barZ + 1, 65535, fillX, barY + 2,
                                            barZ + 1, 16777215);
                                }
                                if (this.carHitTimer[carIndex] > 0 ||
                                    this.mode == 2 &&
                                    carIndex != this.playerIndex) {
                                    int barX = (int) renderX;
                                    int barY = (int) renderY + 40;
                                    int barZ = (int) renderZ;
                                    this.barMesh.addColoredTriangle(barX - 15, barY - 2, barZ, 0, barX + 15, barY - 2, barZ, 0, barX + 15, barY + 2, barZ, 0);
                                    this.barMesh.addColoredTriangle(barX - 15, barY - 2, barZ, 0, barX + 15, barY + 2, barZ, 0, barX - 15, barY + 2, barZ, 0);
                                    int fillX = barX - 13;
                                    barY--;
                                    int health;
                                    if ((health = this.carHealth[carIndex]) > 100) {
                                        health = 100;
                                    }
                                    int fill = health * 26 / 100;
                                    this.barMesh.addColoredTriangle(fillX, barY, barZ + 1, 16711680, fillX + fill, barY, barZ + 1, 65280, fillX + fill,
                                            barY + 2, barZ + 1, 65280);
                                    this.barMesh.addColoredTriangle(fillX, barY, barZ + 1, 16711680, fillX + fill, barY + 2, barZ + 1, 65280, fillX, barY + 2,
                                            barZ + 1, 16711680);
                                }
                            }
                            carMatrix.postTranslate(0.0F, -5.0F, 0.0F);
                            // A crashed car shows one of its three effect frames, changing every
                            // two ticks, scaled to 20 by 10.
                            if (this.carState[carIndex] == 1 &&
                                this.effectImages != null) {
                                carMatrix.postScale(20.0F, 10.0F, 20.0F);
                                this.carSprites[carIndex][(this.tick >> 1) % 3].setTransform(carMatrix);
                                this.carSprites[carIndex][(this.tick >> 1) % 3].setRenderingEnable(true);
                            }
                            this.carDrawn[carIndex] = 1;
                        }
                    }
                }
                // heading accumulates this segment's turn, bending the rest of the road.
                heading += this.trackData[segmentOffset];
            }
            previousCenterX = currentX;
            previousCenterZ = currentZ;
            previousSin = sineValue;
            previousCos = cosineValue;
            previousHeight = height;
            // The wave phase advances by waveStep per segment, so the hump moves along the road.
            bridgePhase += this.waveStep;
        }
        // Uploads happen only after the walk, because each mesh gathers triangles from many
        // segments.
        for (int k = 0; k < this.layers.length; k++) {
            this.layers[k].upload();
        }
        this.overlay.upload();
        this.barMesh.upload();
        this.sparkMesh.upload();
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        this.graphics3D.bindTarget(graphics);
        // The viewport starts a sixth of the way down and spans two thirds of the height. The
        // bottom sixth is then painted with colour 0.
        this.graphics3D.setViewport(0, this.viewHeight / 6, this.viewWidth, this.viewHeight - 2 * this.viewHeight / 6);
        this.graphics3D.render(this.world);
        this.graphics3D.releaseTarget();
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        graphics.setColor(0);
        graphics.fillRect(0, this.viewHeight - this.viewHeight / 6 - 1, this.viewWidth, this.viewHeight);
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        // Minimap in the bottom right corner.
        int mapSize = (this.viewWidth >> 2) + (this.viewWidth >> 5);
        int mapTop = this.viewHeight - mapSize;
        int mapLeft = this.viewWidth - mapSize;
        int pointCount = this.minimapPoints.length / 3;
        int read = 0;
        int lastX = this.minimapPoints[read++] + mapLeft;
        int lastY = this.minimapPoints[read++] + mapTop;
        read++;
        graphics.setColor(16777215);
        // Draws the closed outline two pixels thick by drawing each line offset in x and in y,
        // wrapping back to the first point.
        for (int k = 0; k < pointCount; k++) {
            int nextX = this.minimapPoints[read++] + mapLeft;
            int nextY = this.minimapPoints[read++] + mapTop;
            read++;
            int fromX = lastX - 1;
            int toX = nextX - 1;
            int fromY = lastY - 1;
            int toY = nextY - 1;
            for (int w = 0; w < 2; w++) {
                graphics.drawLine(fromX, lastY, toX, nextY);
                graphics.drawLine(lastX, fromY, nextX, toY);
                fromX++;
                fromY++;
                toX++;
                toY++;
            }
            lastX = nextX;
            lastY = nextY;
            if (read >= this.minimapPoints.length) {
                read = 0;
            }
        }
        graphics.setColor(0);
        // A small dot marks where the outline ends.
        graphics.fillRect(lastX - 1, lastY - 1, 2, 2);
        int racing = 0;
        int totalLength = this.trackLength * this.segmentLength;
        // Scale from track units to minimap length in 8.8. For example, a map length of 600 over
        // 24000 units gives a ratio of 6.
        int ratio = (this.mapTrackLength << 8) / totalLength;
        for (int car = 0; car < this.carCount; car++) {
            if (this.carHealth[car] > 0 &&
                this.carState[car] != 2) {
                this.sortedIndices[racing] = car;
                // The key is the car's lap position converted to minimap length.
                this.sortKeys[racing] = (this.carMotion[car][0] >> 8) * ratio >> 8;
                racing++;
            }
        }
        int playerMapX = -1;
        int playerMapY = -1;
        if (racing > 0) {
            for (int k = racing - 2; k >= 0; k--) {
                int pos = k;
                int key = this.sortKeys[k];
                int index = this.sortedIndices[k];
                for (; pos < racing - 1 && key > this.sortKeys[pos + 1]; pos++) {
                    this.sortKeys[pos] = this.sortKeys[pos + 1];
                    this.sortedIndices[pos] = this.sortedIndices[pos + 1];
                }
                this.sortKeys[pos] = key;
                this.sortedIndices[pos] = index;
            }
            // Walks the outline with a running length and drops each sorted car onto the segment
            // whose span contains its key, interpolating between that segment's ends. Rivals get
            // outlined squares, and the player's larger square is drawn last, on top.
            int covered = 0;
            int next = 0;
            int nextKey = this.sortKeys[0];
            int fromX = this.minimapPoints[0] + mapLeft;
            int fromY = this.minimapPoints[1] + mapTop;
            int cursor = 3;
            for (int k = 0; k < pointCount; k++) {
                int toX = this.minimapPoints[cursor++] + mapLeft;
                int toY = this.minimapPoints[cursor++] + mapTop;
                int lengthIndex;
                if ((lengthIndex = cursor - 3) < 0) {
                    lengthIndex += this.minimapPoints.length;
                }
                int length = this.minimapPoints[lengthIndex];
                cursor++;
                int end = length + covered;
                for (; nextKey >= covered && nextKey <= end; nextKey = this.sortKeys[next]) {
                    if (this.sortedIndices[next] == this.playerIndex) {
                        graphics.setColor(65280);
                    } else {
                        graphics.setColor(16711680);
                    }
                    int markX = (toX - fromX) * (nextKey - covered) / length + fromX;
                    int markY = (toY - fromY) * (nextKey - covered) / length + fromY;
                    if (this.sortedIndices[next] == this.playerIndex) {
                        playerMapX = markX;
                        playerMapY = markY;
                    } else {
                        graphics.fillRect(markX - 2, markY - 2, 5, 5);
                        graphics.setColor(0);
                        graphics.drawRect(markX - 2, markY - 2, 4, 4);
                    }
                    if (++next >= racing) {
                        break;
                    }
                }
                if (next >= racing) {
                    break;
                }
                covered = end;
                fromX = toX;
                fromY = toY;
                if (cursor >= this.minimapPoints.length) {
                    cursor = 0;
                }
            }
        }
        if (playerMapX != -1) {
            graphics.setColor(65280);
            graphics.fillRect(playerMapX - 3, playerMapY - 3, 7, 7);
            graphics.setColor(0);
            graphics.drawRect(playerMapX - 3, playerMapY - 3, 6, 6);
        }
    }

    /**
     * Three road meshes: 0 and 1 alternate as floor and kerb stripes, and 2 holds gates and
     * bridges.
     */
    private TriangleMesh[] layers;
    private World world;
    private Graphics3D graphics3D;
    private Camera camera;
    /**
     * Additive overlay for the ramming bands.
     */
    private TriangleMesh overlay;
    /**
     * Coloured triangles for the freeze, boost and health bars.
     */
    private TriangleMesh barMesh;
    private TriangleMesh sparkMesh;
    private int powerupIndex;
    private GameCanvas game;
    /**
     * Frame counter advanced by tick, used for blinking, rerolls, spins and rank sampling.
     */
    private int tick;
    private int viewWidth;
    private int viewHeight;
    /**
     * Race mode number. Branches throughout this class change the rules per mode.
     */
    protected int mode;
    private int difficulty;
    private int maxLevel;
    /**
     * Accumulated negative turn and pitch up to the camera, recomputed by setCameraPosition.
     */
    public int cameraOffsetX;
    public int cameraOffsetY;
    protected int trackIndex;
    private int groundCount;
    private int groundWidth;
    private int groundHeight;
    private int groundSpan;
    private int groundMaxX;
    private int[][] groundColors;
    private Image[] groundImages;
    /**
     * Segments per lap, fixed at 300 by loadTrack.
     */
    private int trackLength;
    /**
     * 13 bytes per segment, laid out as described at loadTrack.
     */
    private byte[] trackData;
    private int segmentLength;
    private int scale;
    /**
     * Camera position in units along the lap, which tick keeps within 0..segmentLength *
     * trackLength - 1.
     */
    protected int playerPosition;
    /**
     * Byte offsets into trackData of the 18 segments that render draws, filled by
     * setCameraPosition.
     */
    private int[] segmentIndex;
    private int cameraHeight;
    private int baseCameraHeight;
    /**
     * Smoothed lateral position for the camera, settling at 4/3 of the player's lateral position.
     */
    private int smoothedX;
    private int rollOffset;
    private int[] timings;
    private boolean roadWaving;
    /**
     * Wave phase in degrees. The road rises while it lies between 0 and 360 along the window.
     */
    private int wavePhase;
    private int waveHeight;
    private int waveStep;
    private int waveSpeed;
    private int effectIndex;
    private int effectCapacity;
    private float[] effectX;
    private float[] effectY;
    private float[] effectZ;
    /**
     * While set, the camera orbits the player's car and the visible window starts nine segments
     * back.
     */
    public boolean cameraOrbiting;
    private boolean cameraBehind;
    /**
     * Explosion frame per slot: negative values are delays, 0 to 3 are drawn, and -255 means idle.
     */
    private int[] effectFrame;
    private TrackSet trackSet;
    private Group[][] obstacleGroups;
    private int[] obstacleCounts;
    private Group[][] pickupGroups;
    private int[] pickupCounts;
    private Group[] carModels;
    private Group[] projectileGroups;
    /**
     * World positions of projectiles per visible segment, written by render.
     */
    private float[] projectilePosX;
    private float[] projectilePosY;
    private float[] projectilePosZ;
    private Group[] itemGroups;
    /**
     * Mine positions per visible segment, written by render.
     */
    private float[] itemX;
    private float[] itemY;
    private float[] itemZ;
    /**
     * Number of mines placed this frame, capped at itemCapacity.
     */
    private int itemCount;
    private Image[] effectImages;
    private Image[] spriteImages;
    private Sprite3D[][] effectSprites;
    private Sprite3D[][] carSprites;
    private Image[] markerImages;
    private Sprite3D[] markerSprites;
    private Group[] rocketGroups;
    private Image overlayImage;
    private boolean[] hasPowerup;
    /**
     * Positive during the roulette, 0 when ready, and negative after use down to -31.
     */
    private int[] powerupTimer;
    private int[] powerupType;
    private int carCount;
    private int activeCars;
    private int playerIndex;
    private int playerRank;
    private int[] carTypes;
    private int[] targetIndex;
    private int[] lastTarget;
    /**
     * Scratch arrays shared by ranking, render ordering and minimap sorting. Each use refills
     * them.
     */
    private int[] sortedIndices;
    private int[] sortKeys;
    /**
     * 0 racing, 1 crashed and recovering, 2 finished.
     */
    private int[] carState;
    /**
     * Bob phase while racing, and recovery countdown while crashed.
     */
    private int[] phaseOffset;
    private float[] carX;
    private float[] carY;
    private float[] carZ;
    private int[] particleX;
    private int[] particleY;
    private int[] particleZ;
    private int particleCapacity;
    private int particleIndex;
    private int[] particleColor;
    private int[] particleVX;
    private int[] particleVY;
    private int[] particleVZ;
    private int[] particleLife;
    /**
     * Lateral axis for moveCarAlong type 1: [0] in -1024..1024, [1] steering rate, [2] decay, [3]
     * cap of 48, [5] velocity.
     */
    private int[][] carPhysics;
    /**
     * Jump arc for type 2: [0] height, [1] angle rate, [2] peak, [5] angle in degrees << 8.
     */
    private int[][] carJumpArc;
    /**
     * Along-track axis for type 0: [0] position in units << 8, [1] acceleration, [2] deceleration,
     * [3] working cap, [4] base top speed, [5] speed.
     */
    private int[][] carMotion;
    /**
     * Byte offset of the car's current segment in trackData.
     */
    private int[] carSegmentOffset;
    private int[] carSteer;
    private int[] carFriction;
    private int[] carLevel;
    /**
     * 1 is the leader, and eliminated cars take the highest numbers.
     */
    private int[] carRank;
    private int[] carScore;
    private int[] carHealth;
    private int[] carHitTimer;
    /**
     * Damage multiplier out of 256, in the range 64..512.
     */
    private int[] carArmor;
    /**
     * While positive, most damage is skipped, the car cannot be hit, and it is drawn blinking.
     */
    private int[] carStunTimer;
    private int[] carBoostTimer;
    private int[] carFlip;
    private int[] carRamTimer;
    private int[] carAmmo;
    private int[] carPowerups;
    private int[] carAheadTicks;
    private int[] carBehindTicks;
    private int[] carFreezeTimer;
    /**
     * In the range 128..256. A higher value means quicker and steadier AI.
     */
    private int[] carReactionTime;
    private int[] carDecisionTimer;
    private boolean[] carThrottle;
    private boolean[] carBrake;
    private boolean[] carSteerLeft;
    private boolean[] carSteerRight;
    private boolean[] carJump;
    private boolean[] carFiring;
    private int[] carIconX;
    private int[] carIconY;
    /**
     * -1 until render places the car this frame, then 1.
     */
    private int[] carDrawn;
    /**
     * 0 while alive, then counts from 1 to 50 after elimination.
     */
    private int[] carEliminated;
    /**
     * Ring index into the pickup icon pool.
     */
    private int pickupWriteIndex;
    private int pickupCapacity;
    private int[] pickupIconX;
    private int[] pickupIconY;
    private int[] pickupIconKind;
    private int[] trackItemX;
    private int[] trackItemY;
    private int[] trackItemKind;
    private int[] pickupType;
    /**
     * Icon age, counting up to 50. 50 means idle.
     */
    private int[] pickupAge;
    private int itemCapacity;
    private int[] itemAge;
    private int projectileIndex;
    private int projectileCapacity;
    private int[] projectileTimer;
    /**
     * Lateral position, bounced at ±1024.
     */
    private int[] projectileOriginX;
    private int[] projectileTrackPos;
    private int[] projectileVelocity;
    /**
     * Along-track change per tick, negative for spawned projectiles.
     */
    private int[] projectileAccel;
    private int[] projectileSegment;
    private int rocketIndex;
    private int rocketCapacity;
    private int[] rocketTimer;
    private int[] rocketX;
    private int[] rocketTrackPos;
    private int[] rocketSpeed;
    /**
     * Index of the homed car, or -1 for an unguided rocket.
     */
    private int[] rocketTarget;
    private int[] rocketSegment;
    private float[] rocketPosX;
    private float[] rocketPosY;
    private float[] rocketPosZ;
    private SpriteAnimation assetLoader;
    /**
     * (x, y, length) triples from the track set.
     */
    private int[] minimapPoints;
    /**
     * Sum of the minimap length column, used to map car positions onto the outline.
     */
    private int mapTrackLength;
    private int lowSpeedThreshold;
    private int highSpeedThreshold;
    /**
     * Mode-8 countdown. Below zero, the hazard hurts the player.
     */
    protected int hazardTimer;
    private boolean hardMode;
    /**
     * Cleared by throttle pressed too early or released too soon at the start.
     */
    private boolean startBoostArmed;
}
