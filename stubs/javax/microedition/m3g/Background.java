// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D
{
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColorClearEnable(boolean enable)
    {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable)
    {
        depthClear = enable;
    }
}
