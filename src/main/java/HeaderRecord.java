import java.io.DataInputStream;

public class HeaderRecord extends SceneNode {
    private int recordWidth;
    public int recordHeight;

    public HeaderRecord()
    {
    }

    public void readFrom(DataInputStream dataInputStream)
    {
        super.readFrom(dataInputStream);
        try
        {
            // The width is read and a second short is discarded. If the read fails, the previous
            // width remains.
            recordWidth = dataInputStream.readShort();
            dataInputStream.readShort();
        }
        catch(Exception _ex) { }
    }

    public final int updateRotatedTransform()
    {
        return recordWidth;
    }
}
