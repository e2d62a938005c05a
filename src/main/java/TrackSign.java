import java.io.DataInputStream;
import java.io.IOException;

/**
 * A rail: the line along its top, from the level stream as two points of three shorts each.
 */
public final class TrackSign
{
    private Vector3 start = new Vector3();
    private Vector3 direction = new Vector3();

    public TrackSign(DataInputStream in) throws IOException
    {
        this.start.set(in.readShort(), in.readShort(), in.readShort());
        this.direction.set(in.readShort(), in.readShort(), in.readShort());
        this.direction.subtract(this.start);
        this.direction.normalize();
    }

    /**
     * Moves point onto the rail's line and turns velocity along the rail, the way it was going,
     * keeping its speed.
     */
    public final void apply(Vector3 point, Vector3 velocity)
    {
        point.subtract(this.start);
        float along = point.dot(this.direction);
        point.set(this.direction);
        point.scale(along);
        point.add(this.start);
        float speed = velocity.length();
        if(velocity.dot(this.direction) < 0.0F)
            speed = -speed;
        velocity.set(this.direction);
        velocity.scale(speed);
    }
}
