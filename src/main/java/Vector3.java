/*
 * Mutable 3D vector: every operation except dot and length overwrites x, y and z in place through
 * set(x, y, z), so a caller that still needs the old value must copy it first. writeTo and
 * readFrom use the same order of three floats.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A 3D vector whose operations change it in place.
 */
public final class Vector3
{
    public float x;
    public float y;
    public float z;

    public Vector3()
    {
    }

    public Vector3(float x, float y, float z)
    {
        set(x, y, z);
    }

    public final void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector3 v)
    {
        set(v.x, v.y, v.z);
    }

    /**
     * Same as set(Vector3).
     */
    public final void copyFrom(Vector3 v)
    {
        set(v.x, v.y, v.z);
    }

    public final void add(Vector3 v)
    {
        set(x + v.x, y + v.y, z + v.z);
    }

    public final void subtract(Vector3 v)
    {
        set(x - v.x, y - v.y, z - v.z);
    }

    public final void scale(float f)
    {
        set(x * f, y * f, z * f);
    }

    public final float dot(Vector3 v)
    {
        return x * v.x + y * v.y + z * v.z;
    }

    /** Replaces this vector with this x v. */
    public final void cross(Vector3 v)
    {
        set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public final float length()
    {
        // Square root of the dot product with itself, so (3, 4, 0) gives 5.
        return (float) Math.sqrt(dot(this));
    }

    /** A zero vector stays zero. */
    public final void normalize()
    {
        float length = length();
        // Skipping the zero case avoids dividing by zero.
        if (length > 0.0F)
            scale(1.0F / length);
    }

    public final void writeTo(DataOutputStream out) throws IOException
    {
        // Twelve bytes, x then y then z, the order readFrom expects.
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(z);
    }

    public final void readFrom(DataInputStream in) throws IOException
    {
        set(in.readFloat(), in.readFloat(), in.readFloat());
    }
}
