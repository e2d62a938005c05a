import java.io.DataInputStream;
import java.io.IOException;

/**
 * The surfaces of the track: triangles read from entry 25, each with its sign (1 ground, 2 a
 * surface the board slides along, 20..29 rails, 30 and up ramps).
 */
public final class TrackGraph
{
    private int[] signs;
    /** Nine floats a piece: its three corners. */
    private float[] corners;
    /** Three floats a piece: its unit up vector. */
    private float[] normals;
    private float lastX;
    private float lastY;

    /**
     * Entry 25 holds a short count, then for each piece a sign byte and its corners as nine
     * shorts (x, y, z three times).
     */
    public final void build() throws IOException
    {
        DataInputStream in = ResourceArchive.openStream(0x80000019);
        int count = in.readShort();
        this.signs = new int[count];
        this.corners = new float[count * 9];
        this.normals = new float[count * 3];
        Vector3 edge = new Vector3();
        Vector3 normal = new Vector3();
        for(int i = 0; i < count; i++)
        {
            this.signs[i] = in.readByte();
            for(int j = 0; j < 9; j++)
                this.corners[i * 9 + j] = in.readShort();
            int c = i * 9;
            normal.set(this.corners[c + 3] - this.corners[c], this.corners[c + 4] - this.corners[c + 1], this.corners[c + 5] - this.corners[c + 2]);
            edge.set(this.corners[c + 6] - this.corners[c], this.corners[c + 7] - this.corners[c + 1], this.corners[c + 8] - this.corners[c + 2]);
            normal.cross(edge);
            if(normal.z < 0.0F)
                normal.scale(-1.0F);
            normal.normalize();
            this.normals[i * 3] = normal.x;
            this.normals[i * 3 + 1] = normal.y;
            this.normals[i * 3 + 2] = normal.z;
        }
        in.close();
    }

    /**
     * The first piece whose triangle holds p's x and y, or -1. Pieces listed first lie above the
     * ones after them.
     */
    public final int findEdge(Vector3 p)
    {
        this.lastX = p.x;
        this.lastY = p.y;
        for(int i = 0; i < this.signs.length; i++)
        {
            float d1 = side(i * 9, 0, 3);
            float d2 = side(i * 9, 3, 6);
            float d3 = side(i * 9, 6, 0);
            boolean negative = (d1 < 0.0F) || (d2 < 0.0F) || (d3 < 0.0F);
            boolean positive = (d1 > 0.0F) || (d2 > 0.0F) || (d3 > 0.0F);
            if(!(negative && positive))
                return i;
        }
        return -1;
    }

    /** Which side of the corner a to corner b edge the last point lies on, in x and y. */
    private float side(int c, int a, int b)
    {
        return (this.corners[c + b] - this.corners[c + a]) * (this.lastY - this.corners[c + a + 1])
                - (this.corners[c + b + 1] - this.corners[c + a + 1]) * (this.lastX - this.corners[c + a]);
    }

    /**
     * Fills point with the surface of piece i under the point last given to findEdge and normal
     * with the piece's up vector; returns the piece's sign.
     */
    public final int getSign(int i, Vector3 point, Vector3 normal)
    {
        int c = i * 9;
        normal.set(this.normals[i * 3], this.normals[i * 3 + 1], this.normals[i * 3 + 2]);
        point.set(this.lastX, this.lastY, this.corners[c + 2]
                - (normal.x * (this.lastX - this.corners[c]) + normal.y * (this.lastY - this.corners[c + 1])) / normal.z);
        return this.signs[i];
    }
}
