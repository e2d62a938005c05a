// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Object3D
{
    private int blending = 227;

    public void setBlending(int func)
    {
        blending = func;
    }
}
