import java.io.DataInputStream;

import javax.microedition.m3g.Camera;

public final class CameraView extends SceneNode
{
    private Camera camera = new Camera();

    /**
     * M3G order is (fovy, aspect, near, far), so f is near, f1 is far and f2 is the field of view.
     */
    public final void setPerspective(float f, float f1, float f2)
    {
        float aspectRatio = (GameMIDlet.screenHeight - 0);
        // Float division, e.g. 240 / 320.0 gives 0.75.
        camera.setPerspective(f2, GameMIDlet.screenWidth / aspectRatio, f, f1);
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
