/*
 * Moves and animates a keyboard-steered figure in an M3G scene. The vector field position works as
 * a rate, not a place: each update lowers its z by 700*deltaTime, adds the decaying velocity, then
 * adds position*deltaTime to posX/posY/posZ, while held left/right input rotates it around
 * direction. An integer state and a clip index into frameStarts/frameEnds choose which helper
 * animate runs to rebuild the extra rotation that getTransform appends to the node's own
 * transform. Outside events (resetTo, startJump, startSwing, endMove, cancelMove, steerTo) switch
 * state and report to LevelProgress, and updateView rebuilds the inherited matrix and viewMatrix
 * from forward and position. loadModels has to succeed before update, saveAnimation or
 * restoreAnimation, since currentGroup is null until it sets it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class GameCamera extends SceneNode {
    /**
     * Mode number from 0 to 7: resetTo and cancelMove set 1, endMove sets 0, startSwing sets 2 or
     * 6, startJump 3, startFall 4, the three start* pose methods 5, startRecover 7; update and
     * animate branch on it.
     */
    private int state;
    /**
     * Held steering input: 0 none, 1 left (LEFT or key 4), 2 right (RIGHT or key 6); read on every
     * update.
     */
    private int pendingInput;
    /**
     * Index into frameStarts and frameEnds; 0 to 2 are the steering clips, 3 is set by startFall
     * and startRecover, 4 to 6 by the pose methods, 7 to 11 by onAction.
     */
    private int animIndex;
    /**
     * Clip time as frame number times 1000/30, i.e. milliseconds at 30 frames per second; frame 45
     * maps to 1500.
     */
    private float animFrame;
    /**
     * When true, animate jumps back to the clip start at its end; when false it holds the last
     * frame and reports the clip as finished.
     */
    private boolean loopAnim;
    /**
     * Unit vector that updateView eases toward direction, so the view basis lags instead of
     * snapping.
     */
    private Vector3 forward;
    /**
     * Axis that rotateDirection turns position around; rotateDirection normalizes it in place.
     */
    public Vector3 direction;
    private Vector3 tmp;
    /**
     * Scratch vector shared by most methods; each overwrites it before use.
     */
    private Vector3 delta;
    private Vector3 tmp2;
    /**
     * Copies of computeSteer's arguments, kept for the turn-side test in setAnimation(11).
     */
    private Vector3 targetA;
    private Vector3 startPos;
    /**
     * Rate added to posX/posY/posZ after scaling by deltaTime; gravity, hops, steering rotation,
     * pullBack and steerStep all modify it.
     */
    private Vector3 position;
    /**
     * Last position used to build the view basis; left frozen while state 4 or 5 has a short
     * position.
     */
    private Vector3 restPosition;
    /**
     * Impulse added to position each update; it is scaled by deltaTime in place first, so with
     * deltaTime below 1 it shrinks every tick.
     */
    private Vector3 velocity;
    /**
     * Length cap for clampPosition, recomputed each update as 700 + 400*blend, so it ranges from
     * 700 to 1100.
     */
    private float maxDist;
    /**
     * Boost amount from 0 to 1: boost adds 0.2, update takes away 0.1 per unit of deltaTime.
     */
    public float blend = 0.0F;
    private Transform viewTransform;
    private Transform rotation;
    /**
     * Reused result of getTransform; callers get the same instance on every call.
     */
    private Transform outTransform;
    /**
     * Degrees for the current clip rotation; cleared by setAnimation, finishAction and the fall
     * and pose starters.
     */
    private float angle;
    /**
     * Balance value during state 2, clamped by applyInput to -100..100; reaching either end
     * triggers hop.
     */
    private int steerAmount;
    /**
     * Drift per unit of time added to steerAmount, -80 or 80 at random.
     */
    private int swingDir;
    private float timer;
    /**
     * Time spent in state 4; past 2 units the controller is asked to reset.
     */
    private float spin;
    private SceneRenderer controller;
    /**
     * Set when keys 1 to 3 are released; clips 7 to 9 can only finish while it is true.
     */
    private boolean queued;
    private boolean turnRight;
    private float savedFrame;
    private int savedIndex;
    public Group currentGroup;
    public Group groupA;
    public Group groupB;
    private World world;
    private boolean loaded = false;
    private float[] viewMatrix;
    /**
     * Start frame of each clip; clip 1, for example, runs from frame 45 to 65 in frameEnds.
     */
    private float[] frameStarts = {
             0.0F, 45.0F, 65.0F, 250.0F, 266.0F, 341.0F, 416.0F, 85.0F, 110.0F, 135.0F, 205.0F, 160.0F
         };
    private float[] frameEnds = {
             45.0F, 65.0F, 85.0F, 265.0F, 340.0F, 415.0F, 490.0F, 105.0F, 130.0F, 154.0F, 250.0F, 205.0F
         };
    /**
     * Set when startSwing arrives during clip 10; while it is set update runs applyInput and hop
     * gives the smaller 200 lift.
     */
    private boolean hitFlag;
    /**
     * Tick counter for state 6; startRecover runs once it passes 15.
     */
    private int counter;

    /**
     * Starts with position (700,0,0) and both direction and forward along +z; updateView(1) snaps
     * forward and fills the matrices before the first update.
     */
    public GameCamera(SceneRenderer controller) {
        viewTransform = new Transform();
        viewTransform.setIdentity();
        viewMatrix = new float[16];
        // Later code writes only the rotation entries and indices 3, 7 and 11, so this 1 and the
        // zeros around it keep the bottom row of viewMatrix fixed.
        viewMatrix[15] = 1.0F;
        tmp = new Vector3();
        position = new Vector3(700.0F, 0.0F, 0.0F);
        restPosition = new Vector3(700.0F, 0.0F, 0.0F);
        velocity = new Vector3(0.0F, 0.0F, 0.0F);
        direction = new Vector3(0.0F, 0.0F, 1.0F);
        forward = new Vector3(0.0F, 0.0F, 1.0F);
        delta = new Vector3();
        tmp2 = new Vector3();
        targetA = new Vector3();
        startPos = new Vector3();
        rotation = new Transform();
        rotation.setIdentity();
        outTransform = new Transform();
        outTransform.setIdentity();
        maxDist = 700.0F;
        this.controller = controller;
        updateView(1.0F);
    }

    /**
     * Loads two resources, takes the first World in each and finds the same node id in both as
     * groupA and groupB; both trees get the same render-state pass.
     */
    public final void loadModels() {
        try {
            Object3D[] objects = Loader.load("/22");
            for(int i = 0; i < objects.length; ++i) {
                if(objects[i] instanceof World) {
                    world = (World)objects[i];
                    break;
                }
            }

            // On a first call with no World found, world is still null and find throws, which the
            // catch turns into loaded staying false.
            groupA = (Group)world.find(98);
            processReferences(groupA);
            currentGroup = groupA;
            GameStore.setFlag(10, 3);
            objects = Loader.load("/23");

            for(int i = 0; i < objects.length; ++i) {
                if(objects[i] instanceof World) {
                    world = (World)objects[i];
                    break;
                }
            }

            groupB = (Group)world.find(98);
            processReferences(groupB);
            // Set only after both groups are found and processed; any exception, including a
            // failed cast, is swallowed, though currentGroup may already point at groupA.
            loaded = true;
        } catch(Exception ex) {
        }
    }

    /**
     * Calls animate(1) only on a real change, so choosing the group already shown does not repose
     * it.
     */
    public final void switchGroup(boolean useGroupB) {
        if(useGroupB) {
            if(currentGroup != groupB) {
                currentGroup = groupB;
                currentGroup.animate(1);
            }
        } else if(currentGroup != groupA) {
            currentGroup = groupA;
            currentGroup.animate(1);
        }
    }

    public final boolean isLoaded() {
        return loaded;
    }

    // Walks the whole object graph and adjusts rendering state on every node.
    private void processReferences(Object3D object) {
        int refs;
        // getReferences(null) only counts the references; the second call fills the array.
        if((refs = object.getReferences(null)) > 0) {
            Object3D[] array = new Object3D[refs];
            object.getReferences(array);

            for(int i = 0; i < refs; ++i) {
                // The object passed in at the top is never given to applyMaterialState; only
                // objects reached through references are.
                applyMaterialState(array[i]);
                processReferences(array[i]);
            }
        }
    }

    /**
     * Overwrites winding, culling, shading and perspective correction on each PolygonMode and the
     * blending on each Texture2D and CompositingMode with fixed M3G constants; other types are
     * left alone.
     */
    private static void applyMaterialState(Object3D object) {
        if(object instanceof PolygonMode) {
            PolygonMode poly;
            (poly = (PolygonMode)object).setWinding(168);
            poly.setCulling(160);
            poly.setShading(164);
            poly.setPerspectiveCorrectionEnable(false);
        }

        if(object instanceof Texture2D) {
            Texture2D texture;
            (texture = (Texture2D)object).setBlending(228);
        }

        if(object instanceof CompositingMode) {
            CompositingMode compositing;
            (compositing = (CompositingMode)object).setBlending(68);
        }
    }

    /**
     * Game actions and number keys share handlers and the first matching branch wins; keys 1, 2,
     * 3, 7 and 9 request clips 7 to 11 through onAction.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        if(gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            setInput(1);
        } else if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            hop();
        } else if(gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            setInput(2);
        } else if(keyCode == Canvas.KEY_NUM1) {
            onAction(7);
        } else if(keyCode == Canvas.KEY_NUM2) {
            onAction(8);
        } else if(keyCode == Canvas.KEY_NUM3) {
            onAction(9);
        } else if(keyCode == Canvas.KEY_NUM7) {
            onAction(10);
        } else if(keyCode == Canvas.KEY_NUM9) {
            onAction(11);
        }
    }

    /**
     * Releasing 7 or 9 does nothing, since clips 10 and 11 end on their own once angle passes 360.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if(gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            setInput(0);
        } else if(gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            setInput(0);
        } else if(keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM3) {
            queueAction();
        }
    }

    /**
     * Called from resetTo and restoreAnimation so no steering or held action key carries over
     * across them.
     */
    public final void resetInput() {
        if(pendingInput != 0) {
            setInput(0);
        }

        if(animIndex == 7 || animIndex == 8 || animIndex == 9) {
            queueAction();
        }
    }

    private void setInput(int input) {
        this.pendingInput = input;
        // The input is always stored, but the clip and the LevelProgress event change only in
        // state 0 while a steering clip is playing.
        if(animIndex <= 2 && state == 0) {
            if(this.pendingInput == 1) {
                setAnimation(1);
                LevelProgress.handleEvent(1);
            } else if(this.pendingInput == 2) {
                setAnimation(2);
                LevelProgress.handleEvent(2);
            } else if(this.pendingInput == 0) {
                setAnimation(0);
            }
        }
    }

    public final synchronized void update(float deltaTime) {
        // Example: blend 0.5 gives maxDist 900.
        maxDist = 700.0F + 400.0F * blend;
        if(state == 0) {
            if(pendingInput == 1) {
                // Turn rate is 1000 units of 1/4096 turn per unit of deltaTime; with deltaTime
                // 0.05 that is 50/4096 of a turn, about 4.4 degrees.
                rotateDirection(-1000.0F * deltaTime);
                if(SceneRenderer.reduceSpeedInTurning) {
                    pullBack(deltaTime);
                }
            } else if(pendingInput == 2) {
                rotateDirection(1000.0F * deltaTime);
                if(SceneRenderer.reduceSpeedInTurning) {
                    pullBack(deltaTime);
                }
            }
        } else if(state == 2 || hitFlag) {
            applyInput(pendingInput, deltaTime);
        }
        blend -= 0.1F * deltaTime;
        if(blend < 0.0F) {
            blend = 0.0F;
        }

        // Gravity on the rate: z drops by 700 per unit of time, so a 325 hop is used up after
        // about 0.46 units.
        delta.set(0.0F, 0.0F, 700.0F);
        delta.scale(deltaTime);
        position.subtract(delta);
        velocity.scale(deltaTime);
        position.add(velocity);
        // posX/posY/posZ advance by position*deltaTime, and transformValid is cleared as in every
        // method here that changes them.
        delta.copyFrom(position);
        delta.scale(deltaTime);
        tmp2.set(posX, posY, posZ);
        tmp2.add(delta);
        posX = tmp2.x;
        posY = tmp2.y;
        posZ = tmp2.z;
        transformValid = false;
        // updateView multiplies deltaTime by 10, so at deltaTime 0.05 forward closes half the gap
        // to direction this tick.
        updateView(deltaTime);
        animate(deltaTime);
        if(state == 6) {
            // Each state-6 tick counts at least 10, so counter passes 15 by the second tick
            // whatever deltaTime is; deltaTime is not used again after this.
            if(deltaTime < 10.0F) {
                deltaTime = 10.0F;
            }

            counter = (int)(counter + deltaTime);
            if(counter > 15) {
                startRecover();
                counter = 0;
                hitFlag = false;
            }
        }
    }

    private void pullBack(float deltaTime) {
        // Acts only when velocity is at least 200 long and position at least 300; then it removes
        // part of position's x and y, keeping z. With deltaTime 0.2 the factor is 0.3, so 30% of
        // the sideways part goes, never more than 90%.
        float speed = velocity.length();
        float distance = position.length();
        if(!(speed < 200.0F) && !(distance < 300.0F)) {
            delta.copyFrom(position);

            float factor;
            if((factor = deltaTime * 1.5F) > 0.9F) {
                factor = 0.9F;
            }

            delta.scale(-factor);
            delta.z = 0.0F;
            position.add(delta);
        }
    }

    private void animate(float deltaTime) {
        // The group is posed at the time reached on the previous tick before animFrame advances.
        currentGroup.animate((int)animFrame);
        float animEnd = frameEnds[animIndex] * 1000.0F / 30.0F;
        // Advances 25 frames per unit of deltaTime; deltaTime 1 adds 25*1000/30, about 833.
        animFrame += deltaTime * 25.0F * 1000.0F / 30.0F;
        boolean animFinished = false;
        // Held clips stop 1 unit short of animEnd; looping ones restart at their start frame.
        if(animFrame > animEnd - 1.0F) {
            if(loopAnim) {
                animFrame = frameStarts[animIndex] * 1000.0F / 30.0F;
            } else {
                animFrame = animEnd - 1.0F;
                animFinished = true;
            }
        }

        // Only one helper runs per tick, checked in this order: state 5, clips 7 to 9, clip 10,
        // clip 11, state 4, state 7, then state 2 or a steering clip.
        if(state == 5) {
            steer(deltaTime);
            return;
        }

        if(animIndex >= 7 && animIndex <= 9) {
            checkLoopEnd(animFinished);
            return;
        }

        if(animIndex == 10) {
            spin(deltaTime);
            return;
        }

        if(animIndex == 11) {
            turnAround(deltaTime);
            return;
        }

        if(state == 4) {
            sweep(deltaTime);
            return;
        }

        if(state == 7) {
            sweep(deltaTime);
            return;
        }

        // Any combination not matched here, such as state 3 during clips 3 to 6, leaves rotation
        // as it was.
        if(state == 2) {
            tiltBack(deltaTime);
        } else if(animIndex <= 2) {
            returnRotation(deltaTime);
        }
    }

    private void spin(float deltaTime) {
        // Rolls about x at 252 degrees per unit of time, so the clip ends after about 1.43 units.
        angle += deltaTime * 252.0F;
        rotation.setIdentity();
        rotation.postRotate(-angle, 1.0F, 0.0F, 0.0F);
        if(angle > 360.0F) {
            finishAction();
        }
    }

    private void turnAround(float deltaTime) {
        // One full turn about y at 360 degrees per unit of time; turnRight, chosen in
        // setAnimation(11), sets the sign.
        angle += deltaTime * 360.0F;
        rotation.setIdentity();
        if(turnRight) {
            rotation.postRotate(-angle, 0.0F, 1.0F, 0.0F);
        } else {
            rotation.postRotate(angle, 0.0F, 1.0F, 0.0F);
        }
        if(angle > 360.0F) {
            finishAction();
        }

    }

    private void checkLoopEnd(boolean animFinished) {
        // Clips 7 to 9 do not loop, so while the key is held they sit on their last frame; they
        // end once the key was released and the last frame is reached.
        if(queued && animFinished) {
            finishAction();
        }
    }

    /**
     * State 7 only reapplies the current z-roll; state 4 also pulls in position's xy, grows the
     * roll to at most 90 degrees, which takes 0.25 units, and counts spin.
     */
    private void sweep(float deltaTime) {
        if(state == 7) {
            rotation.setIdentity();
            rotation.postRotate(angle, 0.0F, 0.0F, 1.0F);
        }

        if(state == 4) {
            steerStep(deltaTime);
            rotation.setIdentity();
            rotation.postRotate(angle, 0.0F, 0.0F, 1.0F);
            angle += deltaTime * 360.0F;
            if(angle > 90.0F) {
                angle = 90.0F;
            }

            spin += deltaTime;
            if(spin > 2.0F) {
                // spin keeps rising, so this call repeats on every later tick until startFall or
                // startRecover clears spin or state leaves 4.
                controller.resetToNearestWaypoint();
            }
        }
    }

    private void tiltBack(float deltaTime) {
        // Leans around y to at most 45 degrees, which takes 0.125 units of time.
        angle += deltaTime * 360.0F;
        if(angle > 45.0F) {
            angle = 45.0F;
        }

        rotation.setIdentity();
        rotation.postRotate(-angle, 0.0F, 1.0F, 0.0F);
    }

    private void returnRotation(float deltaTime) {
        // angle can step below zero for one tick; the next call sets it to 0.
        if(angle > 0.0F) {
            angle -= deltaTime * 360.0F;
        } else {
            angle = 0.0F;
        }

        rotation.setIdentity();
        rotation.postRotate(-angle, 0.0F, 1.0F, 0.0F);
    }

    private void steer(float deltaTime) {
        steerStep(deltaTime);
    }

    /**
     * Removes deltaTime*5 of position's x and y, at most all of it, keeping z; deltaTime 0.1
     * removes half.
     */
    private void steerStep(float deltaTime) {
        delta.copyFrom(position);

        float factor;
        if((factor = deltaTime * 5.0F) > 1.0F) {
            factor = 1.0F;
        }

        delta.scale(-factor);
        delta.z = 0.0F;
        position.add(delta);
    }

    public final Transform getTransform() {
        // rotation is multiplied on the right, so it acts in the node's local space before the
        // inherited transform.
        outTransform.set(super.getTransform());
        outTransform.postMultiply(rotation);
        return outTransform;
    }

    /**
     * Five calls from 0 reach the cap of 1, which makes maxDist 1100 on the next update.
     */
    public final void boost() {
        blend += 0.2F;
        if(blend > 1.0F) {
            blend = 1.0F;
        }

    }

    public final void resetBoost() {
        blend = 1.0F;
    }

    // Rotates the position around the direction axis; the angle is in 1/4096 turns.
    private void rotateDirection(float angle) {
        // This is the axis-angle rotation matrix about the unit direction; the minus sign makes a
        // negative argument turn positively. A quarter turn is 1024.
        float radians = -angle * 6.28318548F / 4096.0F;
        float cos = (float)Math.cos(radians);
        float sin = (float)Math.sin(radians);
        float oneMinusCos = 1.0F - cos;
        float x;
        float y;
        float z;
        direction.normalize();
        x = direction.x;
        y = direction.y;
        z = direction.z;
        float m00 = oneMinusCos * x * x + cos;
        float m01 = oneMinusCos * x * y - sin * z;
        float m02 = oneMinusCos * x * z + sin * y;
        float m10 = oneMinusCos * x * y + sin * z;
        float m11 = oneMinusCos * y * y + cos;
        float m12 = oneMinusCos * y * z - sin * x;
        float m20 = oneMinusCos * x * z - sin * y;
        float m21 = oneMinusCos * y * z + sin * x;
        float m22 = oneMinusCos * z * z + cos;
        // The length is stored before normalizing and reapplied after, so only the direction of
        // position changes.
        float length = position.length();
        position.normalize();
        x = position.x;
        y = position.y;
        z = position.z;
        position.set(x * m00 + y * m01 + z * m02, x * m10 + y * m11 + z * m12, x * m20 + y * m21 + z * m22);
        position.scale(length);
    }

    /**
     * clampDirection then subtracts (direction·position) times the unit direction from position.
     */
    public final void applyStartPose(Vector3 origin, Vector3 target) {
        setPositionFrom(origin);
        direction.copyFrom(target);
        clampDirection();
    }

    public final void aimTowards(Vector3 origin, Vector3 target) {
        setPositionFrom(origin);
        direction.copyFrom(target);
        // After setPositionFrom, position is replaced by axisSide × direction, normalized and
        // scaled back to its previous length, then capped at maxDist.
        float length = position.length();
        delta.copyFrom(position);
        delta.normalize();
        tmp2.copyFrom(forward);
        tmp2.cross(delta);
        tmp2.normalize();
        position.copyFrom(axisSide);
        position.cross(direction);
        position.normalize();
        position.scale(length);
        clampPosition();
    }

    public final void computeSteer(Vector3 origin, Vector3 target) {
        float dotProduct;
        startPos.copyFrom(origin);
        targetA.copyFrom(target);
        // With a positive dot product velocity becomes position's direction scaled by
        // origin·position, plus delta's current value; for origin (0,0,2) and position (0,0,700)
        // the scaled part is 1400. Otherwise velocity is zeroed.
        if((dotProduct = origin.dot(position)) > 0.0F) {
            velocity.copyFrom(position);
            velocity.normalize();
            velocity.scale(dotProduct);
            velocity.add(delta);
        } else {
            velocity.set(0.0F, 0.0F, 0.0F);
        }

    }

    private void clampDirection() {
        // With unit direction this makes position perpendicular to it: direction (0,0,1) and
        // position (3,0,4) give (3,0,0).
        float distance = -direction.dot(position);
        delta.copyFrom(direction);
        delta.normalize();
        delta.scale(distance);
        position.add(delta);
    }

    private void clampPosition() {
        float length;
        // Longer vectors are cut to maxDist with their direction kept; shorter ones are only
        // renormalized to the same length.
        if((length = position.length()) > maxDist) {
            length = maxDist;
        }

        position.normalize();
        position.scale(length);
    }

    public final Vector3 getPosition() {
        // Returns the field itself, so changes made by the caller feed into the next update.
        return position;
    }

    public final int getState() {
        return state;
    }

    // Eases the forward vector towards the direction and rebuilds the camera basis and both matrices.
    private void updateView(float factor) {
        // Example: deltaTime 0.05 gives 0.5, half the gap to direction; 0.1 or more snaps forward
        // onto direction.
        if((factor *= 10.0F) > 1.0F) {
            factor = 1.0F;
        }

        tmp.copyFrom(direction);
        tmp.subtract(forward);
        tmp.scale(factor);
        forward.add(tmp);
        forward.normalize();
        // In states 4 and 5 a position shorter than 200 is not used for the basis; the last longer
        // one kept in restPosition is used instead.
        if((state == 4 || state == 5) && position.length() < 200.0F) {
            delta.copyFrom(restPosition);
        } else {
            restPosition.copyFrom(position);
            delta.copyFrom(position);
        }

        // forward is unit length and axisSide is a unit vector perpendicular to it, so axisUp and
        // axisToTarget also come out unit length, an orthonormal basis unless delta is parallel to
        // forward.
        axisSide.copyFrom(forward);
        axisSide.cross(delta);
        axisSide.normalize();
        axisUp.copyFrom(axisSide);
        axisUp.cross(forward);
        axisToTarget.copyFrom(axisSide);
        axisToTarget.cross(axisUp);
        // The inherited matrix gets side, negated toTarget and up in the 0/4/8, 1/5/9 and 2/6/10
        // slots; its other entries are left untouched.
        matrix[0] = axisSide.x;
        matrix[4] = axisSide.y;
        matrix[8] = axisSide.z;
        matrix[1] = -axisToTarget.x;
        matrix[5] = -axisToTarget.y;
        matrix[9] = -axisToTarget.z;
        matrix[2] = axisUp.x;
        matrix[6] = axisUp.y;
        matrix[10] = axisUp.z;
        // viewMatrix takes the same axes, all negated and in the order side, up, toTarget; its
        // translation comes only from setViewTranslation.
        viewMatrix[0] = -axisSide.x;
        viewMatrix[4] = -axisSide.y;
        viewMatrix[8] = -axisSide.z;
        viewMatrix[1] = -axisUp.x;
        viewMatrix[5] = -axisUp.y;
        viewMatrix[9] = -axisUp.z;
        viewMatrix[2] = -axisToTarget.x;
        viewMatrix[6] = -axisToTarget.y;
        viewMatrix[10] = -axisToTarget.z;
        transformValid = false;
    }

    public final void setViewTranslation(Vector3 vector3) {
        // Transform.set reads a row-major array, so indices 3, 7 and 11 are the translation
        // column.
        viewMatrix[3] = vector3.x;
        viewMatrix[7] = vector3.y;
        viewMatrix[11] = vector3.z;
    }

    public final Transform getViewTransform() {
        // Copies viewMatrix into the same Transform on each call.
        viewTransform.set(viewMatrix);
        return viewTransform;
    }

    private void onAction(int action) {
        // Action clips start only in state 1 while a steering clip plays; queued is cleared so
        // only a release after this press can end clips 7 to 9.
        if(state == 1 && animIndex <= 2) {
            queued = false;
            setAnimation(action);
            LevelProgress.handleEvent(action);
        }
    }

    private void finishAction() {
        // Does nothing in state 4; otherwise it commits to LevelProgress and goes back to looping
        // clip 0 with no extra rotation.
        if(state != 4) {
            LevelProgress.commitAction();
            angle = 0.0F;
            rotation.setIdentity();
            setAnimation(0);
        }
    }

    private void queueAction() {
        queued = true;
    }

    public final void resetTo(Vector3 origin) {
        // State 1 keeps steering off until endMove sets state 0.
        state = 1;
        setAnimation(0);
        direction.set(0.0F, 0.0F, 1.0F);
        forward.set(0.0F, 0.0F, 1.0F);
        // origin is normalized and scaled in place, so the caller's vector becomes 700 long.
        origin.normalize();
        origin.scale(700.0F);
        position.copyFrom(origin);
        restPosition.copyFrom(origin);
        updateView(1.0F);
        blend = 0.0F;
        resetInput();
        counter = 0;
        hitFlag = false;
    }

    /**
     * State 5 makes animate only run steer and update ignore held input.
     */
    public final void startCelebration() {
        state = 5;
        angle = 0.0F;
        rotation.setIdentity();
        // These set the clip directly instead of through setAnimation, so turnRight is left
        // unchanged. Celebrations loop, while idle holds its last frame.
        animFrame = frameStarts[6] * 1000F / 30.0F;
        animIndex = 6;
        loopAnim = true;
    }

    public final void startCareerCelebration() {
        state = 5;
        angle = 0.0F;
        rotation.setIdentity();
        animFrame = frameStarts[5] * 1000F / 30.0F;
        animIndex = 5;
        loopAnim = true;
    }

    /**
     * Clip 4 does not loop, so it stops on its last frame.
     */
    public final void startIdle() {
        state = 5;
        angle = 0.0F;
        rotation.setIdentity();
        animIndex = 4;
        animFrame = frameStarts[4] * 1000F / 30.0F;
        loopAnim = false;
    }

    public final void cancelMove() {
        // Only states 0, 2 and 3 drop back to 1; leaving 2 or 3 also commits the action to
        // LevelProgress.
        if(state != 4 && state != 1 && state != 5 && state != 7 && state != 6) {
            if(state == 2 || state == 3) {
                LevelProgress.commitAction();
            }

            state = 1;
        }
    }

    public final void endMove() {
        if(state == 1) {
            // With no action clip (7 to 11) playing it resets LevelProgress counters and enables
            // steering; an action clip still playing, or state 7, ends in a fall.
            if(animIndex < 7 || animIndex > 11) {
                LevelProgress.resetCounters();
                state = 0;
            } else {
                startFall();
            }
        } else if(state == 7) {
            startFall();
        }
    }

    public final void startJump() {
        // Ignored in state 3; during an action clip position is cut to 70% and the figure falls
        // instead.
        if(state != 3) {
            if(animIndex >= 7 && animIndex <= 11) {
                position.scale(0.7F);
                startFall();
            } else {
                LevelProgress.handleEvent(13);
                state = 3;
            }
        }
    }

    public final void startSwing(int side) {
        if(state != 2) {
            // During clip 10 this starts the hit sequence: state 6 with hitFlag set, which update
            // turns into startRecover.
            if(animIndex == 10) {
                LevelProgress.beginLevel();
                setAnimation(0);
                hitFlag = true;
                state = 6;
            } else {
                LevelProgress.setMark(side);
                LevelProgress.handleEvent(14);
                state = 2;
                steerAmount = 0;
                // randomBits(1) of 0 gives drift -80, any other value 80.
                if(controller.randomBits(1) == 0) {
                    swingDir = -80;
                } else {
                    swingDir = 80;
                }

                timer = 0.0F;
            }
        }
    }

    public final void steerTo(Vector3 origin) {
        setPositionFrom(origin);
        // Outside state 4 position is reversed and cut to 70% before the fall: (0,0,700) becomes
        // (0,0,-490).
        if(state != 4) {
            position.scale(-0.7F);
            startFall();
        }
    }

    private void startFall() {
        // States 4 and 5 are kept; otherwise clip 3 starts with rotation, angle, spin and boost
        // cleared.
        if(state != 4 && state != 5) {
            LevelProgress.beginLevel();
            setAnimation(3);
            state = 4;
            rotation.setIdentity();
            angle = 0.0F;
            spin = 0.0F;
            blend = 0.0F;
        }
    }

    /**
     * Unlike startFall it runs in any state and sends nothing to LevelProgress; state 7 lasts
     * until endMove calls startFall.
     */
    private void startRecover() {
        setAnimation(3);
        rotation.setIdentity();
        angle = 0.0F;
        spin = 0.0F;
        blend = 0.0F;
        state = 7;
    }

    public final void setAnimation(int animation) {
        angle = 0.0F;
        rotation.setIdentity();
        animFrame = frameStarts[animation] * 1000F / 30.0F;
        animIndex = animation;
        // Every clip change clears the extra rotation; only clip 0 loops.
        loopAnim = animation == 0;
        // The z of startPos's xy crossed with (posX,posY) minus targetA's xy picks the side:
        // startPos (1,0) and offset (0,1) give z 1, so turnRight is true.
        if(animIndex == 11) {
            delta.copyFrom(startPos);
            delta.z = 0.0F;
            float dx = posX - targetA.x;
            float dy = posY - targetA.y;
            tmp2.set(dx, dy, 0.0F);
            delta.cross(tmp2);
            turnRight = delta.z > 0.0F;
        }
    }

    private void hop() {
        // In states 0, 2 and 3 it lifts posZ by 20 and adds upward rate, 500 from a swing and 325
        // otherwise, then cancelMove returns to state 1; in the hit sequence a 200 lift clears
        // hitFlag, so it fires once.
        if(state == 0 || state == 2 || state == 3) {
            posZ += 20.0F;
            transformValid = false;
            if(state == 2) {
                delta.set(0.0F, 0.0F, 500.0F);
            } else {
                delta.set(0.0F, 0.0F, 325.0F);
            }

            position.add(delta);
            cancelMove();
        } else if(hitFlag) {
            posZ += 20.0F;
            transformValid = false;
            delta.set(0.0F, 0.0F, 200.0F);
            position.add(delta);
            hitFlag = false;
        }

    }

    private void applyInput(int input, float timeStep) {
        // While hitFlag is set, each update forces the right-hand push and hop.
        if(hitFlag) {
            steerAmount = 100;
            delta.set(position.y, -position.x, 0.0F);
            delta.scale(0.2F);
            position.add(delta);
            hop();
        } else {
            // Every 2 units of time the drift sign is drawn again; held input moves 200 per unit,
            // so steering against an 80 drift nets 120 per unit.
            timer += timeStep;
            if(timer > 2.0F) {
                timer = 0.0F;
                if(controller.randomBits(1) == 0) {
                    swingDir = -80;
                } else {
                    swingDir = 80;
                }
            }

            // Each step is truncated toward zero by the cast: with timeStep 0.01 the 0.8 drift
            // adds 0, with 0.05 it adds 4.
            steerAmount += (int)(swingDir * timeStep);
            if(input == 1) {
                steerAmount = (int)(steerAmount - 200.0F * timeStep);
            } else if(input == 2) {
                steerAmount = (int)(steerAmount + 200.0F * timeStep);
            }

            // On passing ±100 the value is clamped, position is pushed sideways by a fifth of its
            // xy perpendicular, and hop ends the move.
            if(steerAmount < -100) {
                steerAmount = -100;
                delta.set(-position.y, position.x, 0.0F);
                delta.scale(0.2F);
                position.add(delta);
                hop();
            } else if(steerAmount > 100) {
                steerAmount = 100;
                delta.set(position.y, -position.x, 0.0F);
                delta.scale(0.2F);
                position.add(delta);
                hop();
            }

        }
    }

    public final int getSwing() {
        // Keeps its last value after a swing until startSwing sets it to 0.
        return steerAmount;
    }

    public final void saveAnimation() {
        // Only clip index and time are stored; restoreAnimation puts them back and reposes the
        // group, but loopAnim and angle stay as they are then.
        savedFrame = animFrame;
        savedIndex = animIndex;
        // Poses the current group at time 0 while the saved time is held.
        currentGroup.animate(0);
    }

    public final void restoreAnimation() {
        animFrame = savedFrame;
        animIndex = savedIndex;
        currentGroup.animate((int)animFrame);
        resetInput();
    }

    public final void writeState(DataOutputStream out) {
        try {
            // The write order is the record format: readState reads the same sequence, so a field
            // added here must be added at the same place there. An exception leaves a partial
            // record and is swallowed.
            out.writeInt(state);
            out.writeInt(pendingInput);
            out.writeInt(animIndex);
            out.writeFloat(animFrame);
            out.writeFloat(savedFrame);
            out.writeInt(savedIndex);
            out.writeFloat(blend);
            out.writeBoolean(loopAnim);
            out.writeFloat(maxDist);
            targetA.writeTo(out);
            startPos.writeTo(out);
            position.writeTo(out);
            restPosition.writeTo(out);
            velocity.writeTo(out);
            forward.writeTo(out);
            direction.writeTo(out);
            tmp.writeTo(out);
            out.writeFloat(angle);
            out.writeInt(steerAmount);
            out.writeInt(swingDir);
            out.writeFloat(timer);
            out.writeFloat(spin);
            out.writeBoolean(queued);
            out.writeBoolean(queued);
            out.writeBoolean(turnRight);
            axisToTarget.writeTo(out);
            axisSide.writeTo(out);
            axisUp.writeTo(out);
            out.writeFloat(posX);
            out.writeFloat(posY);
            out.writeFloat(posZ);
            for(int i = 0; i < 16; ++i) {
                // The 16 entries of the inherited matrix follow the three position floats.
                out.writeFloat(matrix[i]);
            }

            delta.writeTo(out);
            out.writeBoolean(transformValid);
            out.writeInt(counter);
            out.writeBoolean(hitFlag);
        } catch(Exception ex) {
        }

    }

    public final void readState(DataInputStream in) {
        try {
            // Mirrors writeState; if the stream fails midway, earlier fields are already loaded
            // and later ones keep their values.
            state = in.readInt();
            pendingInput = in.readInt();
            animIndex = in.readInt();
            animFrame = in.readFloat();
            savedFrame = in.readFloat();
            savedIndex = in.readInt();
            blend = in.readFloat();
            loopAnim = in.readBoolean();
            maxDist = in.readFloat();
            targetA.readFrom(in);
            startPos.readFrom(in);
            position.readFrom(in);
            restPosition.readFrom(in);
            velocity.readFrom(in);
            forward.readFrom(in);
            direction.readFrom(in);
            tmp.readFrom(in);
            angle = in.readFloat();
            steerAmount = in.readInt();
            swingDir = in.readInt();
            timer = in.readFloat();
            spin = in.readFloat();
            queued = in.readBoolean();
            queued = in.readBoolean();
            turnRight = in.readBoolean();
            axisToTarget.readFrom(in);
            axisSide.readFrom(in);
            axisUp.readFrom(in);
            posX = in.readFloat();
            posY = in.readFloat();
            posZ = in.readFloat();
            for(int i = 0; i < 16; ++i) {
                matrix[i] = in.readFloat();
            }

            delta.readFrom(in);
            // The Transform itself is not saved, so it is rebuilt from the loaded matrix.
            in.readBoolean();
            transformValid = false;
            counter = in.readInt();
            hitFlag = in.readBoolean();
        } catch(Exception ex) {
        }

    }
}
