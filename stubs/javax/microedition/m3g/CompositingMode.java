// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    private int blending = 68;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setBlending(int mode)
    {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable)
    {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable)
    {
        depthWrite = enable;
    }
}
