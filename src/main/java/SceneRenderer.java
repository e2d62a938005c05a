/*
 * Draws a 3D track scene with M3G and moves the player and a following camera along it. Loading is
 * staged: initialize(0) reads app properties, loads two worlds and opens a data stream, then
 * initialize(1..8) goes through loadStage in order. Stages 1–4 read that one stream in sequence,
 * and stage 7 needs the waypoints from stage 4 and the camera path from stage 6. Each frame,
 * update moves the player and reacts to the track graph's surface kinds and to pickups. render
 * then re-fits the track camera and draws the backdrop, the segments, the markers and the HUD.
 * Eight scratch vectors (pointA–pointH) are shared by these methods, and saveState/loadState write
 * and read them in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneRenderer
{
	/**
	 * Far plane of every perspective set here and the end distance of the linear fog.
	 */
	private static float farClip;
	/**
	 * Number of segments drawn by render, starting at currentSegment.
	 */
	private static int visibilityRange;
	public static boolean reduceSpeedInTurning;

	// Arc cosine approximated by a power series, with a linear fit near +1 and -1
	private static float arcCos(float x)
	{
		// Inputs within 1e-5 of zero are snapped to exactly 0; the power terms below are snapped
		// the same way, so terms that small drop out of the sum.
		if ((x < 1E-005F) && (x > -1E-005F)) { x = 0.0F;
		}if (x >= 0.9F) {
			// Linear in (1 - x), so this is 0 at x = 1; at x = 0.9 it gives 0.451, which matches
			// acos(0.9).
			return -4.510268F * (x - 1.0F);
		}
		if (x <= -0.9F) {
			// Mirror of the +1 case: acos(-x) = pi - acos(x).
			return 3.1415927F - 4.510268F * (1.0F + x);
		}
		// Otherwise the result is pi/2 minus an odd power series in x up to x^17; at x = 0 it
		// returns 1.5707964.
		float x2 = x * x;
		if ((x2 < 1E-005F) && (x2 > -1E-005F)) { x2 = 0.0F;
		}float x3 = x * x2;
		if ((x3 < 1E-005F) && (x3 > -1E-005F)) { x3 = 0.0F;
		}float x5 = x2 * x3;
		if ((x5 < 1E-005F) && (x5 > -1E-005F)) { x5 = 0.0F;
		}float x7 = x2 * x5;
		if ((x7 < 1E-005F) && (x7 > -1E-005F)) { x7 = 0.0F;
		}float x9 = x2 * x7;
		if ((x9 < 1E-005F) && (x9 > -1E-005F)) { x9 = 0.0F;
		}float x11 = x2 * x9;
		if ((x11 < 1E-005F) && (x11 > -1E-005F)) { x11 = 0.0F;
		}float x13 = x2 * x11;
		if ((x13 < 1E-005F) && (x13 > -1E-005F)) { x13 = 0.0F;
		}float x15 = x2 * x13;
		if ((x15 < 1E-005F) && (x15 > -1E-005F)) { x15 = 0.0F;
		}float x17 = x2 * x15;
		if ((x17 < 1E-005F) && (x17 > -1E-005F)) { x17 = 0.0F;
		}return 1.5707964F - (x + 0.16666667F * x3 + 0.075F * x5 + 0.04464286F * x7 + 0.030381944F * x9 + 0.022372158F * x11 + 0.017352764F * x13 + 0.013964844F * x15 + 0.011551801F * x17);
	}

	/**
	 * Full scan of every segment by XY distance; on ties the lower index wins, and an empty array
	 * gives 0.
	 */
	private int nearestSegment(SceneNode node)
	{
		int i = 0;
		float bestDistance = Float.MAX_VALUE;
		for (int j = 0; j < this.segments.length; j++) {
			float distance;
			if ((distance = node.distanceSquaredXY(this.segments[j])) < bestDistance) {
				bestDistance = distance;
				i = j;
			}
		}
		return i;
	}

	private int seekAlongTrack(CameraView camera, SceneNode node, int start)
	{
		// The start sample is the first candidate, so the result stays at start unless a neighbour
		// is strictly closer.
		camera.setPositionToVertex(start);
		float bestDistance = camera.distanceSquaredTo(node);
		int i = start;
		int j = start + 5;
		// Searches only the ten samples from start-5 to start+4, so the index moves at most
		// five samples per call. Large jumps need nearestTrackIndex first.
		for (int k = start - 5; k < j; k++) {
			float distance;
			camera.setPositionToVertex(k);
			if ((distance = camera.distanceSquaredTo(node)) < bestDistance) {
				bestDistance = distance;
				i = k;
			}
		}
		// The projection below uses the player's position, not node; every call in this class
		// passes the player, so the two are the same.
		this.player.copyPositionTo(this.pointG);
		float px = this.pointG.x;
		float py = this.pointG.y;
		float pz = this.pointG.z;
		camera.getVertex(i, this.pointG);
		float x0 = this.pointG.x;
		float y0 = this.pointG.y;
		float z0 = this.pointG.z;
		camera.getVertex(i + 1, this.pointG);
		float x1 = this.pointG.x;
		float y1 = this.pointG.y;
		float z1 = this.pointG.z;
		float dx = x1 - x0;
		float dy = y1 - y0;
		float dz = z1 - z0;
		// Projection of the player onto the track segment
		float t = ((px - x0) * (x1 - x0) + (py - y0) * (y1 - y0) + (pz - z0) * (z1 - z0)) / (dx * dx + dy * dy + dz * dz);
		// Clamping keeps i + 10 and the look-ahead inside the path: with 100 samples, i = 95
		// becomes 80.
		if (i > camera.getVertexCount() - 20) {
			i = camera.getVertexCount() - 20;
		}
		// The camera sits 10 samples behind the matched point and looks toward a point 10 samples
		// ahead; t carries the player's fraction along the segment to both samples.
		camera.getInterpolatedVertex(i - 10, t, this.pointG);
		camera.setPositionFrom(this.pointG);
		camera.getInterpolatedVertex(i + 10, t, this.pointH);
		// The target mixes 70% player and 30% look-ahead in X and Y, and 80/20 in Z with the
		// look-ahead lowered by 150, so the camera looks mostly at the player.
		float lookX = px * 0.7F + 0.3F * this.pointH.x;
		float lookY = py * 0.7F + 0.3F * this.pointH.y;
		float lookZ = pz * 0.8F + 0.2F * (this.pointH.z - 150.0F);
		this.vectorScratch.setPosition(lookX, lookY, lookZ);
		// Aims the member trackCamera, not the parameter; every caller passes trackCamera.
		this.trackCamera.aimAt(this.vectorScratch, 0.0F, 0.0F, 1.0F);
		// The clamped index is returned so that it becomes the start of the next call.
		return i;
	}

	/**
	 * Exhaustive search over every camera path sample; it moves the camera to each sample in turn,
	 * so callers reposition it afterwards.
	 */
	private static int nearestTrackIndex(CameraView camera, SceneNode node)
	{
		int i = 0;
		float bestDistance = Float.MAX_VALUE;
		for (int j = 0; j < camera.getVertexCount(); j++) {
			float distance;
			camera.setPositionToVertex(j);
			if ((distance = camera.distanceSquaredTo(node)) < bestDistance) {
				bestDistance = distance;
				i = j;
			}
		}
		return i;
	}

	/**
	 * Local step: only current, next and previous are compared, clamped at both ends, so the
	 * result moves at most one segment per call. Ties keep current, then next.
	 */
	private int nearestSegmentIndex(SceneNode node, int current)
	{
		float bestDistance = node.distanceSquaredXY(this.segments[current]);
		int next;
		if ((next = current + 1) > this.segments.length - 1) {
			next = this.segments.length - 1;
		}
		float nextDistance = node.distanceSquaredXY(this.segments[next]);
		int previous;
		if ((previous = current - 1) < 0) {
			previous = 0;
		}
		float previousDistance = node.distanceSquaredXY(this.segments[previous]);
		int nearest = current;
		if (nextDistance < bestDistance) {
			nearest = next;
			bestDistance = nextDistance;
		}
		if (previousDistance < bestDistance) {
			nearest = previous;
		}
		return nearest;
	}

	private void writeSegmentFlags(DataOutputStream out)
		throws IOException
	{
		// Starts at segment 2, the same as readSegmentFlags, so the two stay in step; each pickup
		// gives two ints, its index and its state.
		for (int j = 2; j < this.segments.length; j++) {
			ScaledModel model = this.segments[j];
			for (int i = 0; i < model.count; i++) {
				int k = model.indices[i];
				HeaderRecord pickup = this.pickups[k];
				out.writeInt(k);
				// 4097 marks a pickup that has already been collected
				out.writeInt(pickup.pickupState == 4096 ? 4097 : pickup.pickupState);
			}
		}
	}

	private void readSegmentFlags(DataInputStream in)
		throws IOException
	{
		for (int j = 2; j < this.segments.length; j++) {
			ScaledModel model = this.segments[j];
			for (int i = 0; i < model.count; i++) {
				// The pickup index comes from the stream, not from the model. A value with bit 4096
				// (4097 or 4098) sets the collected bit; any other value leaves the pickup as it is.
				int k = in.readInt();
				int m = in.readInt();
				HeaderRecord pickup = this.pickups[k];
				if ((m & 4096) != 0) {
					pickup.pickupState |= 4096;
				}
			}
		}
	}

	/**
	 * Row-major 4x4 matrix, rebuilt every frame for the single marker that is re-placed.
	 */
	private float[] markerMatrix;
	private Transform projectionTransform;
	private TrackGraph trackGraph;
	private World secondWorld;
	private World mainWorld;
	private TrackSign[] markers;
	private Transform[] markerTransforms;
	private Mesh[] segmentMeshes;
	private ScaledModel[] segments;
	private HeaderRecord[] pickups;
	private CameraView[] cameras;
	private Mesh[] markerMeshes;
	private CameraView trackCamera;
	private float[] waypoints;
	private CompositingMode markerBlend;
	private DataInputStream inputStream;
	private Mesh targetMesh;
	private Mesh ringMesh;
	private Mesh indicatorMesh;
	private CompositingMode overlayNoDepthBlend;
	private CompositingMode hudBlend;
	private Transform hudTransform;
	private Camera hudCamera;
	private CameraView activeCamera;
	private Graphics3D graphics3D;
	/**
	 * Marker that renderMarkers re-places on this frame; it cycles 0..9.
	 */
	private int overlayIndex;
	private boolean fogEnabled;
	private Background background;
	private Image backdropImage;
	private CompositingMode normalBlend = new CompositingMode();

	private CompositingMode overlayBlend = new CompositingMode();

	private PolygonMode polygonMode = new PolygonMode();
	private Material material = new Material();
	private Fog fog = new Fog();

	private SceneNode vectorScratch = new SceneNode();
	public Random random = new Random();

	private GameCamera player;
	private CameraView menuCamera;
	private Transform menuTransform;
	/**
	 * Sample index on the track camera path; it is kept within vertexCount - 20 by seekAlongTrack.
	 */
	private int cameraSegmentIndex;
	/**
	 * Segment where drawing and pickup checks begin; nearestSegmentIndex moves it one step at a
	 * time.
	 */
	private int currentSegment;
	/**
	 * Surface kind from the last track graph edge found in update; render reads it to decide
	 * whether to draw the target mesh.
	 */
	private int surfaceKind;
	/**
	 * In update, pointA is the position after the step, pointB the one before it, pointC/pointD
	 * the sign point and direction, and pointE/pointF the direction and sample from updateCamera.
	 */
	private Vector3 pointA = new Vector3();
	private Vector3 pointB = new Vector3();
	private Vector3 pointC = new Vector3();
	private Vector3 pointD = new Vector3();
	private Vector3 pointE = new Vector3();
	private Vector3 pointF = new Vector3();
	private Vector3 pointG = new Vector3();
	private Vector3 pointH = new Vector3();
	/**
	 * Scales for the three HUD rings, smallest first.
	 */
	private float[] markerScales = { 0.001F, 0.002F, 0.004F };
	/**
	 * Preview spin in degrees, wrapped below 360.
	 */
	private float spinAngle;
	private float steerOffset;
	/**
	 * horizonOffset and pitchOffset are set by drawBackdrop and read by renderHud in the same
	 * frame.
	 */
	private float horizonOffset;
	private float pitchOffset;

	public SceneRenderer()
	{
		this.graphics3D = Graphics3D.getInstance();
		this.graphics3D.resetLights();
	}

	/**
	 * Section 0 returns 1 on success; every other section is passed to loadStage; any failure
	 * returns -1.
	 */
	public final int initialize(int section) {
		if (section == 0) {
			try {
				try {
					// A property that is absent or does not parse as a number falls back to 4000
					// for the far clip and 5 segments for visibility.
					farClip = Float.parseFloat(EAS3D.midlet.getAppProperty("Farclip-Plane-Value"));
				} catch (RuntimeException ex) {
					farClip = 4000.0F;
				}
				// An absent property reaches parseInt as null, which throws NumberFormatException
				// and is caught here.
				try {
					visibilityRange = Integer.parseInt(EAS3D.midlet.getAppProperty("Visibility-Block-Range-Value"));
				} catch (NumberFormatException ex) {
					visibilityRange = 5;
				}
				String str;
				// True only for the exact string "true"; an absent property gives false.
				reduceSpeedInTurning = ((str = EAS3D.midlet.getAppProperty("Reduce-Speed-In-Turning")) != null) && (str.equals("true"));

				this.backdropImage = ResourceArchive.getImage(4);
				this.background = new Background();
				// The color buffer is not cleared because drawBackdrop has already painted the
				// frame; only depth is cleared.
				this.background.setColorClearEnable(false);
				this.background.setDepthClearEnable(true);

				// Takes the first World in the file; if none is found, mainWorld stays null and
				// stage 1 fails.
				Object3D[] objects = Loader.load("/21");
				for (int i = 0; i < objects.length; i++) {
					if ((objects[i] instanceof World)) {
						this.mainWorld = ((World)objects[i]);
						break;
					}
				}
				objects = Loader.load("/24");
				for (int i = 0; i < objects.length; i++) {
					if ((objects[i] instanceof World)) {
						this.secondWorld = ((World)objects[i]);
						break;
					}
				}
				// Stays open through stages 1–4, which read from it in order; stage 4 closes it.
				this.inputStream = ResourceArchive.openStream(-2147483628);

				return 1;
			} catch (Exception ex) {
				return -1;
			}
		}
		return loadStage(section, this.inputStream);
	}

	/**
	 * Each stage consumes its own part of the stream, so the stages must run in ascending order.
	 * Stages 1–7 return 1, stage 8 returns 0 to mark the end, and any other value or an exception
	 * returns -1.
	 */
	private int loadStage(int stage, DataInputStream in) {
		int i = -1;
		try {
			if (stage == 1) {
				this.polygonMode.setPerspectiveCorrectionEnable(false);

				// M3G constants for counter-clockwise winding, back-face culling and smooth
				// shading.
				this.polygonMode.setWinding(168);
				this.polygonMode.setCulling(160);
				this.polygonMode.setShading(165);

				// normalBlend uses alpha blending and overlayBlend uses replace; both are shared
				// by many appearances, so changing one changes them all.
				this.normalBlend.setBlending(64);

				this.overlayBlend.setBlending(68);

				this.material.setColor(1024, -5592406);
				this.material.setColor(2048, -1181700);
				this.material.setColor(4096, -1181700);
				String str;
				if (((str = EAS3D.midlet.getAppProperty("Use-Fog")) != null) && (str.equals("true"))) {
					this.fogEnabled = true;
					// Fog fades in over the last 2000 units, for example from 2000 to 4000 with
					// the default far clip.
					this.fog.setLinear(farClip - 2000.0F, farClip);
					this.fog.setColor(8892410);
				} else {
					// A null fog is never attached, because fogEnabled stays false.
					this.fog = null;
				}
				int k;
				// Slot k holds the mainWorld object with user ID 100 + k; IDs that are not found
				// leave a null slot.
				int j = in.readShort();
				this.segmentMeshes = new Mesh[j];
				for (k = 0; k < j; k++) {
					int m = k + 100;

					Mesh mesh = (Mesh)this.mainWorld.find(m);
					this.segmentMeshes[k] = mesh;
					if (mesh != null) {
						// The listed IDs get alpha blending and no fog; every other mesh gets
						// replace blending and fog when it is on.
						if ((m == 122) || (m == 123) || (m == 128) || (m == 130) || (m == 125) || (m == 124) || (m == 120)) {
							for (int n = 0; n < mesh.getSubmeshCount(); n++) {
								Appearance appearance;
								(appearance = mesh.getAppearance(n)).setCompositingMode(this.normalBlend);
								appearance.setPolygonMode(this.polygonMode);
								// 228 is Texture2D's replace function, used for every texture in
								// this class.
								appearance.getTexture(0).setBlending(228);
							}
						} else for (int n = 0; n < mesh.getSubmeshCount(); n++) {
								Appearance appearance = mesh.getAppearance(n);
								appearance.setCompositingMode(this.overlayBlend);

								appearance.setPolygonMode(this.polygonMode);
								if (this.fogEnabled) {
									appearance.setFog(this.fog);
								}
								Texture2D texture;
								if ((texture = appearance.getTexture(0)) != null) {
									texture.setBlending(228);
								}
							}
					}
				}
				i = 1;
			}

			if (stage == 2) {
				int k;
				int j = in.readShort();
				this.segments = new ScaledModel[j];
				for (k = 0; k < j; k++) {
					this.segments[k] = new ScaledModel();
					this.segments[k].readFrom(in);
				}
				i = 1;
			}

			if (stage == 3) {
				int k;
				int j = in.readShort();
				this.pickups = new HeaderRecord[j];
				for (k = 0; k < j; k++) {
					this.pickups[k] = new HeaderRecord();
					this.pickups[k].readFrom(in);
					// The byte read here overwrites pickupState. Values 1 and 2 select the pickup
					// kinds tested in checkPickups; bit 4096 is added later once a pickup is
					// collected.
					this.pickups[k].pickupState = in.readByte();
				}
				i = 1;
			}

			if (stage == 4) {
				int k;
				int j = in.readShort();
				this.cameras = new CameraView[j];
				for (k = 0; k < j; k++) {
					this.cameras[k] = new CameraView();
					this.cameras[k].readFrom(in);
					// Each fixed camera gets the same projection as the track camera.
					this.cameras[k].setPerspective(150.0F, farClip, 45.0F);
				}
				j = in.readShort();
				this.markers = new TrackSign[j];
				for (k = 0; k < j; k++) {
					this.markers[k] = new TrackSign(in);
				}
				k = in.readShort();
				// Three shorts per waypoint, stored as floats in x, y, z order; setTrackPosition
				// indexes this array three entries at a time.
				this.waypoints = new float[k * 3];
				for (int m = 0; m < k * 3;) {
					this.waypoints[(m++)] = in.readShort();
					this.waypoints[(m++)] = in.readShort();
					this.waypoints[(m++)] = in.readShort();
				}
				// Last read from the shared stream; stages 5 and later do not touch it.
				in.close();
				this.inputStream = null;
				i = 1;
			}

			if (stage == 5) {
				this.trackGraph = new TrackGraph();
				this.trackGraph.build();
				i = 1;
			}

			if (stage == 6) {
				this.trackCamera = new CameraView();
				// The camera path comes from its own stream, not from the shared one.
				DataInputStream pathStream = ResourceArchive.openStream(-2147483621);
				this.trackCamera.loadVertices(pathStream);
				this.trackCamera.setPerspective(150.0F, farClip, 45.0F);
				i = 1;
			}

			if (stage == 7) {
				this.player = new GameCamera(this);
				this.player.loadModels();
				this.player.saveAnimation();
				// Needs the waypoints from stage 4 and the track camera from stage 6, so it must
				// run after both.
				setTrackPosition(0);

				// Needs secondWorld from section 0.
				createOverlays();

				i = 1;
			}

			if (stage == 8) {
				this.menuCamera = new CameraView();
				this.menuCamera.setPerspective(150.0F, farClip, 45.0F);
				this.menuCamera.setPosition(0.0F, -400.0F, 80.0F);
				SceneNode target = new SceneNode();
				target.setPosition(0.0F, 100.0F, 0.0F);
				this.menuCamera.aimAt(target, 0.0F, 0.0F, 1.0F);

				this.menuTransform = new Transform();

				this.menuTransform.setIdentity();
				i = 0;
			}
		} catch (Exception ex) {
			// The shared stream is closed on failure at any stage, so loading cannot simply resume
			// at the next stage.
			i = -1;
			try {
				if (this.inputStream != null) {
					this.inputStream.close();
				}
			} catch (Exception closeEx) {
			}
			this.inputStream = null;
		}

		return i;
	}

	/**
	 * Masking with 4095 clears the collected bit 4096 and keeps the pickup kind, so every pickup
	 * shows again; unlike save and load, this also covers segments 0 and 1.
	 */
	public final void clearSegmentFlags()
	{
		for (int i = 0; i < this.segments.length; i++) {
			ScaledModel model = this.segments[i];
			for (int j = 0; j < model.count; j++) {
				int k = model.indices[j];
				HeaderRecord pickup = this.pickups[k];
				pickup.pickupState &= 4095;
			}
		}
	}

	private void selectCamera(int index)
	{
		// Index 0 selects the track camera, and any other index selects cameras[index - 1].
		this.activeCamera = (index == 0 ? this.trackCamera : this.cameras[(index - 1)]);
		this.graphics3D.setCamera(this.activeCamera.getCamera(), this.activeCamera.getTransform());
	}

	public final GameCamera getPlayer()
	{
		return this.player;
	}

	public final int randomBits(int mask) {
		// With a non-negative mask the result lies between 0 and mask, for example 0..2047 for
		// 2047.
		return this.random.nextInt() & mask;
	}

	public final void update(int elapsed)
	{
		// elapsed is in milliseconds; for example, 40 becomes 0.04 seconds.
		float deltaTime = elapsed / 1000.0F;

		LevelProgress.tick(elapsed);
		this.player.copyPositionTo(this.pointB);
		this.player.update(deltaTime);
		this.player.copyPositionTo(this.pointA);
		int i = 0;
		// Flag set in player states 4 and 5; it makes the kinds from 20 up call steerTo(pointB)
		// even when the player is not below the threshold.
		if ((this.player.getState() == 4) || (this.player.getState() == 5)) {
			i = 1;
		}
		// Midpoint of the frame's step; it is tested separately from the end point against kinds
		// 20–30.
		this.pointG.set(this.pointB);
		this.pointG.add(this.pointA);
		this.pointG.scale(0.5F);

		int j;
		// findEdge returns -1 when no edge is found; pointC and pointD then keep their earlier
		// values, and those are used at the end.
		if ((j = this.trackGraph.findEdge(this.pointG)) != -1) {
			this.surfaceKind = this.trackGraph.getSign(j, this.pointC, this.pointD);
			if ((this.surfaceKind >= 20) && (this.surfaceKind <= 30) && (this.pointG.z < this.pointC.z - 60.0F)) {
				this.player.steerTo(this.pointB);
			}
		}
		if ((j = this.trackGraph.findEdge(this.pointA)) != -1) {
			this.surfaceKind = this.trackGraph.getSign(j, this.pointC, this.pointD);
			if (this.surfaceKind == 1) {
				// Kind 1 reacts only up to 20 units above the sign point; higher up, the move is
				// cancelled.
				if (this.pointA.z < this.pointC.z + 20.0F) {
					this.player.endMove();
					this.player.aimTowards(this.pointC, this.pointD);
					// Fills pointE with the path direction and pointF with the camera sample;
					// computeSteer uses both.
					updateCamera(this.pointE, this.pointF);
					this.player.computeSteer(this.pointE, this.pointF);
				} else {
					this.player.cancelMove();
				}
			} else if (this.surfaceKind == 2) {
				this.player.cancelMove();
				if (this.pointA.z < this.pointC.z) {
					this.player.applyStartPose(this.pointC, this.pointD);
				}
			} else if (this.surfaceKind >= 30) {
				if ((this.pointA.z < this.pointC.z - 70.0F) || (i != 0)) {
					this.player.steerTo(this.pointB);
				} else if (this.pointA.z < this.pointC.z) {
					this.player.startJump();
					this.player.aimTowards(this.pointC, this.pointD);
				}
			} else if (this.surfaceKind >= 20) {
				if ((this.pointA.z < this.pointC.z - 60.0F) || (i != 0)) {
					this.player.steerTo(this.pointB);
				} else if (this.pointA.z < this.pointC.z) {
					this.player.aimTowards(this.pointC, this.pointD);
					this.player.startSwing(this.surfaceKind);
					// surfaceKind is 20..29 here, so marker indices 0..9 are used.
					this.markers[(this.surfaceKind - 20)].apply(this.pointC, this.player.getPosition());
					this.player.setPositionFrom(this.pointC);
				}
			}
		}
		// Uses pointC even when neither lookup found an edge.
		this.player.setViewTranslation(this.pointC);
		// currentSegment is advanced in render, so pickups are checked against the segment from
		// the last drawn frame.
		checkPickups(this.currentSegment);
	}

	public final void resetToNearestWaypoint() {
		// Maps the segment to a waypoint by halving and subtracting one: segment 9 gives waypoint
		// 3, and segments 0 and 1 give -1, which setTrackPosition clamps to 0.
		setTrackPosition((nearestSegment(this.player) >> 1) - 1);
	}

	public final void setTrackPosition(int waypoint) {
		int i = waypoint * 3;
		// Clamped to the first and last waypoint; with 10 waypoints (30 floats), waypoint 12 gives
		// i = 36, which becomes 27.
		if (i < 0) {
			i = 0;
		} else if (i > this.waypoints.length - 3) {
			i = this.waypoints.length - 3;
		}
		this.player.setPosition(this.waypoints[i], this.waypoints[(i + 1)], this.waypoints[(i + 2)] - 100.0F);
		// pointB gets the same spot, so the next update does not see a jump from the old position.
		this.pointB.set(this.waypoints[i], this.waypoints[(i + 1)], this.waypoints[(i + 2)] - 100.0F);
		// After a teleport the local searches cannot reach the new place, so a full search comes
		// first and the local seek then re-aims the camera.
		this.cameraSegmentIndex = nearestTrackIndex(this.trackCamera, this.player);
		this.cameraSegmentIndex = seekAlongTrack(this.trackCamera, this.player, this.cameraSegmentIndex);
		this.currentSegment = nearestSegment(this.trackCamera);
		updateCamera(this.pointE, this.pointF);
		this.player.resetTo(this.pointE);
	}

	private void updateCamera(Vector3 direction, Vector3 sample)
	{
		// Direction from the current path sample to the one three ahead, normalized; the clamp in
		// seekAlongTrack keeps index + 3 in range.
		this.trackCamera.getVertex(this.cameraSegmentIndex, sample);
		this.trackCamera.getVertex(this.cameraSegmentIndex + 3, direction);
		direction.subtract(sample);
		direction.normalize();
	}

	private void checkPickups(int segment)
	{
		// No pickups are collected in player states 4 or 7.
		if ((this.player.getState() == 4) || (this.player.getState() == 7)) {
			return;
		}
		int i;
		// Checks the given segment and the next one, with the upper bound clamped at the last
		// segment.
		if ((i = segment + 2) > this.segments.length) {
			i = this.segments.length;
		}
		for (int j = segment; j < i; j++) {
			ScaledModel model = this.segments[j];
			for (int k = 0; k < model.count; k++) {
				int m = model.indices[k];
				HeaderRecord pickup = this.pickups[m];
				// Exact match on 1 or 2, so once bit 4096 is set the pickup never fires again.
				if (pickup.pickupState == 1) {
					// Squared distances: 40000 is a radius of 200 for kind 1, and 62500 a radius
					// of 250 for kind 2.
					if (pickup.distanceSquaredTo(this.player) < 40000.0F) {
						pickup.pickupState |= 4096;
						LevelProgress.handleEvent(16);
						this.player.boost();
					}
				} else if ((pickup.pickupState == 2) && 
					(pickup.distanceSquaredTo(this.player) < 62500.0F)) {
					pickup.pickupState |= 4096;
					LevelProgress.handleEvent(15);
					this.player.resetBoost();
				}
			}
		}
	}

	public final boolean isAtEnd()
	{
		// True when the segment one before the last is reached; nearestSegmentIndex moves one step
		// at a time, so this index is not skipped.
		return this.currentSegment == this.segments.length - 2;
	}

	public final void render(Graphics g) {
		// Must come before drawBackdrop, which reads the forward vector of activeCamera.
		selectCamera(0);
		drawBackdrop(g);

		this.graphics3D.bindTarget(g, true, 0);
		this.graphics3D.clear(this.background);

		if (this.activeCamera == this.trackCamera) {
			// 2.5e7 is 5000 squared: when the camera is more than 5000 units from the player in
			// XY, both indices are found again by full search.
			if (this.activeCamera.distanceSquaredXY(this.player) > 2.5E+007F) {
				this.cameraSegmentIndex = nearestTrackIndex(this.trackCamera, this.player);
				this.cameraSegmentIndex = seekAlongTrack(this.trackCamera, this.player, this.cameraSegmentIndex);
				this.currentSegment = nearestSegment(this.trackCamera);
			}
			this.cameraSegmentIndex = seekAlongTrack(this.trackCamera, this.player, this.cameraSegmentIndex);
			this.currentSegment = nearestSegmentIndex(this.trackCamera, this.currentSegment);
		}
		int i;
		// Segments are drawn from farthest to nearest: with currentSegment 10 and range 5,
		// segments 14 down to 10.
		if ((i = this.currentSegment + visibilityRange) > this.segments.length) {
			i = this.segments.length;
		}
		for (int j = i - 1; j >= this.currentSegment; j--)
		{
			ScaledModel model = this.segments[j];
			this.graphics3D.render(this.segmentMeshes[model.getMeshIndex()], model.getTransform());
			for (int k = 0; k < model.count; k++) {
				int m = model.indices[k];
				HeaderRecord pickup;
				// Values below 4096 have no collected bit, so only uncollected pickups are drawn.
				if ((pickup = this.pickups[m]).pickupState < 4096) {
					this.graphics3D.render(this.segmentMeshes[pickup.getMeshIndex()], pickup.getTransform());
				}
			}
		}

		renderMarkers(this.graphics3D, false);

		if (this.surfaceKind == 1) {
			this.graphics3D.render(this.targetMesh, this.player.getViewTransform());
		}
		this.graphics3D.render(this.player.currentGroup, this.player.getTransform());

		// Drawn last because renderHud replaces the camera with the HUD camera.
		renderHud(this.graphics3D, this.horizonOffset, this.pitchOffset);

		this.graphics3D.releaseTarget();
	}

	private void createOverlays() {
		try {
			// Ten markers cycle through mesh IDs 100–102 in secondWorld; each starts at a random
			// offset of up to 2047 on every axis.
			this.markerMeshes = new Mesh[10];
			this.markerTransforms = new Transform[10];

			this.markerBlend = new CompositingMode();
			// 65 is M3G's additive alpha mode; hudBlend below uses plain alpha, and neither
			// overlay mode tests or writes depth.
			this.markerBlend.setBlending(65);

			this.overlayNoDepthBlend = new CompositingMode();
			this.overlayNoDepthBlend.setBlending(65);
			this.overlayNoDepthBlend.setDepthTestEnable(false);
			this.overlayNoDepthBlend.setDepthWriteEnable(false);

			this.hudBlend = new CompositingMode();
			this.hudBlend.setBlending(64);
			this.hudBlend.setDepthTestEnable(false);
			this.hudBlend.setDepthWriteEnable(false);

			this.hudCamera = new Camera();
			this.hudTransform = new Transform();
			this.projectionTransform = new Transform();
			for (int i = 0; i < 10; i++) {
				int j = i % 3;

				this.markerTransforms[i] = new Transform();
				this.markerTransforms[i].setIdentity();
				this.markerTransforms[i].postTranslate(randomBits(2047), randomBits(2047), randomBits(2047));

				Mesh mesh = (Mesh)this.secondWorld.find(100 + j);
				this.markerMeshes[i] = mesh;
				this.markerMeshes[i].setTransform(this.markerTransforms[i]);
				Appearance appearance;
				(appearance = mesh.getAppearance(0)).setCompositingMode(this.markerBlend);

				Texture2D texture;
				if ((texture = appearance.getTexture(0)) != null) {
					texture.setBlending(228);
				}
			}
			this.targetMesh = ((Mesh)this.secondWorld.find(105));
			Appearance appearance = this.targetMesh.getAppearance(0);
			appearance.setCompositingMode(this.hudBlend);

			Texture2D texture;
			if ((texture = appearance.getTexture(0)) != null) {
				texture.setBlending(228);
			}
			this.ringMesh = ((Mesh)this.secondWorld.find(104));
			(appearance = this.ringMesh.getAppearance(0)).setCompositingMode(this.overlayNoDepthBlend);

			if ((texture = appearance.getTexture(0)) != null) {
				texture.setBlending(228);
			}
			this.indicatorMesh = ((Mesh)this.secondWorld.find(103));

			this.markerMatrix = new float[16];
			// Entries 12–14 are never written and stay 0, so the bottom row is always 0, 0, 0, 1.
			this.markerMatrix[15] = 1.0F;
		} catch (Exception ex) {
		}
	}

	private void renderMarkers(Graphics3D g3d, boolean preview)
	{
		CameraView camera;
		if (preview) {
			this.pointG.set(0.0F, 0.0F, 0.0F);
			camera = this.menuCamera;
		} else {
			this.player.copyPositionTo(this.pointG);
			camera = this.activeCamera;
		}
		camera.copyPositionTo(this.pointH);

		// Re-places one marker at random within a 2048-unit box: centred on the focus point in X
		// and Y, and from 0 to 2047 above it in Z.
		this.markerMatrix[3] = (this.pointG.x - 1024.0F + randomBits(2047));
		this.markerMatrix[7] = (this.pointG.y - 1024.0F + randomBits(2047));
		this.markerMatrix[11] = (this.pointG.z + randomBits(2047));

		// Axis 1 faces back along the line from the camera to the focus point. Axis 0 is world up
		// crossed with that line, and axis 2 completes the frame, so each marker faces the camera.
		this.pointG.subtract(this.pointH);
		this.pointG.normalize();
		this.markerMatrix[1] = (-this.pointG.x);
		this.markerMatrix[5] = (-this.pointG.y);
		this.markerMatrix[9] = (-this.pointG.z);
		this.pointH.set(0.0F, 0.0F, 1.0F);
		this.pointH.cross(this.pointG);
		this.markerMatrix[0] = (-this.pointH.x);
		this.markerMatrix[4] = (-this.pointH.y);
		this.markerMatrix[8] = (-this.pointH.z);
		this.pointG.cross(this.pointH);
		this.markerMatrix[2] = this.pointG.x;
		this.markerMatrix[6] = this.pointG.y;
		this.markerMatrix[10] = this.pointG.z;
		this.markerTransforms[this.overlayIndex].set(this.markerMatrix);

		for (int i = 0; i < 10; i++) {
			// Translating in local space moves every marker 20 units along its own axis 2 each
			// frame; a marker is re-placed every 10 frames, so it travels up to 200 units.
			this.markerTransforms[i].postTranslate(0.0F, 0.0F, -20.0F);
			g3d.render(this.markerMeshes[i], this.markerTransforms[i]);
		}
		this.overlayIndex += 1;
		if (this.overlayIndex >= 10) {
			this.overlayIndex = 0;
		}
	}

	private void renderHud(Graphics3D g3d, float x, float y) {
		// The offsets are scaled by 0.8 first, so the HUD is skipped once |pitchOffset| exceeds
		// 1.5.
		x *= 0.8F;
		y *= 0.8F;
		if ((y > 1.2F) || (y < -1.2F)) {
			return;
		}

		float offset = 0.3F;

		g3d.setCamera(this.hudCamera, this.projectionTransform);
		this.hudTransform.setIdentity();
		this.hudTransform.postTranslate(x, y, 1.0F);
		this.hudTransform.postScale(0.003F, 0.003F, 0.003F);
		g3d.render(this.indicatorMesh, this.hudTransform);

		// Rings sit at 0.3, -0.1 and -0.5 times the offset, with growing scales, so they spread
		// out as a line through the indicator.
		for (int i = 0; i < 3; i++) {
			this.hudTransform.setIdentity();
			this.hudTransform.postTranslate(x * offset, y * offset, 1.0F);
			float scale = this.markerScales[i];
			this.hudTransform.postScale(scale, scale, scale);
			g3d.render(this.ringMesh, this.hudTransform);
			offset -= 0.4F;
		}
	}

	public final void updatePreview(int elapsed)
	{
		float deltaTime = elapsed / 1000.0F;
		// 50 degrees per second: an elapsed of 40 ms turns 2 degrees and moves steerOffset 8
		// units.
		this.spinAngle += deltaTime * 50.0F;
		if (this.spinAngle > 360.0F) {
			this.spinAngle -= 360.0F;
		}
		this.menuTransform.setIdentity();
		// Base X offset is -40 or +40, depending on flag 4.
		if (GameStore.getFlag(4) == 1) this.menuTransform.postTranslate(this.steerOffset - 40.0F, 0.0F, -100.0F); else {
			this.menuTransform.postTranslate(this.steerOffset + 40.0F, 0.0F, -100.0F);
		}

		this.menuTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);

		this.menuTransform.postRotate(this.spinAngle, 0.0F, 1.0F, 0.0F);
		// In modes 2, 12 and 5, steerOffset slides toward +200 or -200 depending on flag 4; in
		// other modes it slides back to 0 from the side it is on.
		if ((GameStore.getMode() == 2) || (GameStore.getMode() == 12) || (GameStore.getMode() == 5)) {
			if (GameStore.getFlag(4) == 0) {
				this.steerOffset += deltaTime * 200.0F;
				if (this.steerOffset > 200.0F) {
					this.steerOffset = 200.0F;
				}
			} else {
				this.steerOffset -= deltaTime * 200.0F;
				if (this.steerOffset < -200.0F) {
					this.steerOffset = -200.0F;
				}
			}
		} else {
			if (GameStore.getFlag(4) == 0) {
				this.steerOffset -= deltaTime * 200.0F;
				if (this.steerOffset < 0.0F)
					this.steerOffset = 0.0F;
			} else {
				this.steerOffset += deltaTime * 200.0F;
				if (this.steerOffset > 0.0F)
					this.steerOffset = 0.0F;
			}
		}
	}

	public final void renderPreview(Graphics g)
	{
		// Binds without the depth flags that render passes, then draws the player model with the
		// menu transform and the markers around the origin.
		this.graphics3D.bindTarget(g);
		this.graphics3D.clear(this.background);
		this.graphics3D.setCamera(this.menuCamera.getCamera(), this.menuCamera.getTransform());
		this.graphics3D.render(this.player.currentGroup, this.menuTransform);
		renderMarkers(this.graphics3D, true);
		this.graphics3D.releaseTarget();
	}

	private void drawBackdrop(Graphics g) {
		g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		g.setColor(0);
		this.activeCamera.getForward(this.pointE);
		// Horizon row from the camera's forward Z: forward.z = -0.25 gives row 40, and on a
		// 320-pixel screen pitchOffset = 280 / 160 = 1.75.
		int i = 80 + (int)(this.pointE.z * 160.0F);
		this.pitchOffset = ((float)(GameMIDlet.screenHeight - i) / (GameMIDlet.screenHeight >> 1));
		// Forward is flattened to the XY plane, and its heading from +X is found with arcCos and
		// the sign of the cross product.
		this.pointE.z = 0.0F;
		this.pointE.normalize();
		this.pointF.set(1.0F, 0.0F, 0.0F);
		float cos = this.pointE.dot(this.pointF);
		this.pointE.cross(this.pointF);
		int j = this.backdropImage.getWidth();
		int k = this.backdropImage.getHeight();
		// Heading in units where a full turn is 256, also used as the scroll offset in pixels.
		int m = (int)computeAngle(cos, this.pointE);
		this.horizonOffset = ((float)m / (GameMIDlet.screenWidth >> 1));
		int n;
		// Keeps the low 7 bits of the heading; any nonzero offset is moved one image width to the
		// left, so the tiling starts at or left of the screen edge.
		if ((n = m & 0x7F) > 0) {
			n -= j;
		}
		if (i > 0) {
			g.setColor(3310012);
			g.fillRect(0, 0, GameMIDlet.screenWidth, i);
		}
		while (n < GameMIDlet.screenWidth) {
			g.drawImage(this.backdropImage, n, i, Graphics.TOP | Graphics.LEFT);
			n += j;
		}

		g.setColor(253, 253, 253);
		int i1;
		// Fills whatever lies below the backdrop image with near-white.
		if ((i1 = GameMIDlet.screenHeight - (i + k)) > 0)
			g.fillRect(0, i + k, GameMIDlet.screenWidth, i1);
	}

	private float computeAngle(float cos, Vector3 cross)
	{
		// Maps 0..pi onto 0..128; when cross.z is positive it is mirrored to 128..256. For
		// example, cos = 0 gives 64, or 192 when mirrored.
		float angle = 128.0F * arcCos(cos) / 3.1415927F;
		if (cross.z > 0.0F) {
			angle = 256.0F - angle;
		}
		return angle;
	}

	public final void saveState(DataOutputStream out)
	{
		// The write order here must match loadState field for field; an exception stops the
		// writing part way and is swallowed.
		try {
			out.writeInt(this.currentSegment);
			out.writeInt(this.cameraSegmentIndex);
			out.writeInt(this.surfaceKind);
			this.pointA.writeTo(out);
			this.pointB.writeTo(out);
			this.pointC.writeTo(out);
			this.pointD.writeTo(out);
			this.pointE.writeTo(out);
			this.pointF.writeTo(out);
			this.pointG.writeTo(out);
			this.pointH.writeTo(out);
			writeSegmentFlags(out);
			this.trackCamera.writeState(out);
		} catch (Exception ex) {
		}
	}

	public final void loadState(DataInputStream in)
	{
		// Reads in the order saveState writes; a failure part way leaves the earlier fields
		// updated and the later ones unchanged.
		try {
			this.currentSegment = in.readInt();
			this.cameraSegmentIndex = in.readInt();
			this.surfaceKind = in.readInt();
			this.pointA.readFrom(in);
			this.pointB.readFrom(in);
			this.pointC.readFrom(in);
			this.pointD.readFrom(in);
			this.pointE.readFrom(in);
			this.pointF.readFrom(in);
			this.pointG.readFrom(in);
			this.pointH.readFrom(in);
			readSegmentFlags(in);
			this.trackCamera.readState(in);
		} catch (Exception ex) {
		}
	}
}
