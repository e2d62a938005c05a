import java.io.DataInputStream;

import javax.microedition.m3g.Camera;

public final class CameraView extends SceneNode
{
    private Camera camera = new Camera();

    /**
     * M3G order is (fovy, aspect, near, far), so near and far follow the field of view there.
     */
    public final void setPerspective(float near, float far, float fov)
    {
        // Float division, e.g. 240 / 320.0 gives 0.75.
        camera.setPerspective(fov, GameMIDlet.screenWidth / (float) GameMIDlet.screenHeight, near, far);
    }

    public final Camera getCamera()
    {
        return this.camera;
    }

    public final void readFrom(DataInputStream dis)
    {
        super.readFrom(dis);
        try
        {
            // Skips one byte so the stream stays aligned for the next record.
            dis.readByte();
            return;
        }
        catch(Exception ex)
        {
        }
    }
}
