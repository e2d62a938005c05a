// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node
{
    private final Appearance[] appearances;

    /**
     * Real M3G Mesh constructors also take a VertexBuffer and IndexBuffers; this one takes only
     * the appearances.
     */
    public Mesh(Appearance[] appearances)
    {
        this.appearances = appearances;
    }

    public int getSubmeshCount()
    {
        return appearances.length;
    }

    public Appearance getAppearance(int index)
    {
        return appearances[index];
    }

    public int getReferences(Object3D[] references)
    {
        return copyReferences(appearances, references);
    }
}
