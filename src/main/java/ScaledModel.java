/*
 * Reads a model record. After the base fields it enlarges the transform by 5% on each axis. It
 * then reads a count byte followed by that many 16-bit indices.
 */
import java.io.DataInputStream;

public final class ScaledModel extends HeaderRecord
{

    protected int count;
    protected int[] indices;

    public final void readFrom(DataInputStream dis)
    {
        super.readFrom(dis);
        this.scaleUp();
        try
        {
            this.count = dis.readByte();
            this.indices = new int[this.count];
            for(int i = 0; i < this.count; i++)
            {
                this.indices[i] = dis.readShort();
            }
        }
        catch(Exception ex)
        {
        }
    }

    private void scaleUp()
    {
        this.transform.postScale(1.05f, 1.05f, 1.05f);
    }
}
