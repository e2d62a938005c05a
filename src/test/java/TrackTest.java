import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The track: a ride along it, its surfaces (entry 25) and its rails' lines (TrackSign). */
public class TrackTest
{
    private static final float E = 0.01F;

    @BeforeClass
    public static void start() throws Exception
    {
        // The archive, the Loader and the app properties live in the running emulator.
        Phone.start();
    }

    /**
     * A ride from the first waypoint in 10 ms steps, the frame time of the game in MicroEmulator,
     * updated and drawn as the game does, with no key pressed.
     */
    @Test
    public void unsteeredRideReachesTheEndGrindingRailsAndJumpingRamps() throws Exception
    {
        LevelProgress.startLevel(19);
        SceneRenderer r = new SceneRenderer();
        int result = 1;
        for(int stage = 0; result != 0; stage++)
        {
            result = r.initialize(stage);
            assertNotEquals("stage " + stage, -1, result);
        }
        // isAtEnd follows the segment that render finds for the camera.
        Graphics g = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight).getGraphics();
        r.setTrackPosition(0);
        Vector3 v = new Vector3();
        boolean railed = false, jumped = false, landed = false;
        for(int steps = 0; steps < 24000 && !r.isAtEnd(); steps++)
        {
            r.update(10);
            r.render(g);
            int state = r.getPlayer().getState();
            railed |= state == 2;
            landed |= jumped && state == 1;
            jumped |= state == 3;
            r.getPlayer().copyPositionTo(v);
        }
        assertTrue("end not reached in 240 s, board at y " + v.y, r.isAtEnd());
        // The end is the second-to-last segment, at y 30000.
        assertEquals("board at the end", 30000, v.y, 500);
        assertTrue("never on a rail", railed);
        assertTrue("never off a ramp", jumped);
        assertTrue("never came down after a ramp", landed);
    }

    @Test
    public void trackGraphFindsRailGroundRampAndNothingOffTheTrack() throws Exception
    {
        TrackGraph graph = new TrackGraph();
        graph.build();
        Vector3 surface = new Vector3(), normal = new Vector3();
        int piece = graph.findEdge(new Vector3(0, 7000, 40));
        assertEquals(20, graph.getSign(piece, surface, normal));
        assertEquals(40, surface.z, E);
        assertVector(0, 0, 1, normal);
        piece = graph.findEdge(new Vector3(1000, 7000, 0));
        assertEquals(1, graph.getSign(piece, surface, normal));
        assertEquals(0, surface.z, E);
        // The first ramp climbs from z 0 at y 5000 to z 200 at y 5500.
        piece = graph.findEdge(new Vector3(0, 5400, 100));
        assertTrue(graph.getSign(piece, surface, normal) >= 30);
        assertEquals(100, surface.z, 1);
        assertTrue(normal.y < -0.1F && normal.z > 0.5F);
        assertEquals(-1, graph.findEdge(new Vector3(5000, 7000, 0)));
    }

    @Test
    public void trackSignPutsThePointOnTheRailAndTurnsTheVelocityAlongIt() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int s : new int[] {0, 0, 40, 0, 1000, 40})
            out.writeShort(s);
        TrackSign rail = new TrackSign(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        Vector3 point = new Vector3(15, 500, 30), velocity = new Vector3(300, 400, 0);
        rail.apply(point, velocity);
        assertVector(0, 500, 40, point);
        assertVector(0, 500, 0, velocity);
        // Against the rail's direction: along -y.
        velocity.set(-300, -400, 0);
        rail.apply(point, velocity);
        assertVector(0, -500, 0, velocity);
    }

    private static void assertVector(float x, float y, float z, Vector3 v)
    {
        assertEquals(x, v.x, E);
        assertEquals(y, v.y, E);
        assertEquals(z, v.z, E);
    }
}
