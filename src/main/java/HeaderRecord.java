import java.io.DataInputStream;

public class HeaderRecord extends SceneNode {
    private int recordWidth;
    public int recordHeight;

    public HeaderRecord()
    {
    }

    public void readFrom(DataInputStream dis)
    {
        super.readFrom(dis);
        try
        {
            // The width is read and a second short is discarded. If the read fails, the previous
            // width remains.
            recordWidth = dis.readShort();
            dis.readShort();
        }
        catch(Exception ex) { }
    }

    public final int updateRotatedTransform()
    {
        return recordWidth;
    }
}
