// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    private int winding = 168;
    private int culling = 160;
    private int shading = 165;
    private boolean perspectiveCorrection;

    /**
     * These setters accept any int, while real M3G rejects an undefined mode with
     * IllegalArgumentException.
     */
    public void setWinding(int mode)
    {
        winding = mode;
    }

    public void setCulling(int mode)
    {
        culling = mode;
    }

    public void setShading(int mode)
    {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
        perspectiveCorrection = enable;
    }
}
