// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Fog fog;
    /**
     * Only one texture slot, so indices above 0 throw here; real M3G accepts any index below the
     * device's numTextureUnits property, which can exceed one.
     */
    private final Texture2D[] textures = new Texture2D[1];

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
        this.polygonMode = polygonMode;
    }

    public void setFog(Fog fog)
    {
        this.fog = fog;
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }

    public int getReferences(Object3D[] references)
    {
        return copyReferences(new Object[] {compositingMode, polygonMode, fog, textures[0]}, references);
    }
}
