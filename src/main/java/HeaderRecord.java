import java.io.DataInputStream;

public class HeaderRecord extends SceneNode {
    private int meshIndex;
    public int pickupState;

    public HeaderRecord()
    {
    }

    public void readFrom(DataInputStream dis)
    {
        super.readFrom(dis);
        try
        {
            // The mesh index is read and a second short is discarded. If the read fails, the previous
            // index remains.
            meshIndex = dis.readShort();
            dis.readShort();
        }
        catch(Exception ex) { }
    }

    public final int getMeshIndex()
    {
        return meshIndex;
    }
}
