// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D
{
    private final int[] colors = new int[4];

    /** target is one of AMBIENT 1024, DIFFUSE 2048, EMISSIVE 4096, SPECULAR 8192. */
    public void setColor(int target, int argb)
    {
        for (int bit = 0; bit < 4; bit++)
            if ((target & (1024 << bit)) != 0)
                colors[bit] = argb;
    }
}
