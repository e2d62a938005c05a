// Stand-in for the JSR-184 renderer (javax.microedition.m3g): keeps the bound target and camera, draws nothing.
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;
    private Object target;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D()
    {
    }

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    public void resetLights()
    {
    }

    public void bindTarget(Object target)
    {
        bindTarget(target, true, 0);
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
        if (target == null)
            throw new NullPointerException();
        this.target = target;
    }

    public void releaseTarget()
    {
        target = null;
    }

    public void clear(Background background)
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
        this.camera = camera;
        if (transform == null)
            cameraTransform.setIdentity();
        else
            cameraTransform.set(transform);
    }

    /**
     * Unlike real M3G, this does not throw IllegalStateException when no target or camera is set;
     * only a null node throws.
     */
    public void render(Node node, Transform transform)
    {
        if (node == null)
            throw new NullPointerException();
    }
}
