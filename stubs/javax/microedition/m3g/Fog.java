// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class Fog extends Object3D
{
    private float near;
    private float far = 1.0f;
    private int color;

    public void setLinear(float near, float far)
    {
        this.near = near;
        this.far = far;
    }

    public void setColor(int rgb)
    {
        color = rgb;
    }
}
