/*
 * Holds a node position and a row-major 4x4 matrix whose upper-left 3x3 block is its rotation, and
 * loads them into an M3G Transform only when the cached one is stale. Every change to position or
 * rotation marks the cache stale, and getTransform then copies the position into the translation
 * column and reloads the Transform. The rotation comes from aimAt, from a quaternion in
 * setRotation, or from a stream through readFrom. A separate vertex list read from a stream of
 * shorts gives path points, which can be read clamped, interpolated, or used as the position.
 * writeState and readState save and restore the whole state in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.m3g.Transform;

public class SceneNode {
    protected float posX;
    protected float posY;
    protected float posZ;
    /**
     * Only the rotation block is kept current; the translation column is filled from posX, posY
     * and posZ when the Transform is rebuilt.
     */
    protected float[] matrix;
    /**
     * False whenever position or rotation has changed since the Transform was last loaded from the
     * matrix.
     */
    protected boolean transformValid;
    protected Transform transform;
    /**
     * Saved and restored with the rest of the state.
     */
    private Vector3 spare;
    /**
     * Flat x, y, z triples.
     */
    private float[] vertices;
    /* orientation vectors */
    protected Vector3 axisUp;
    protected Vector3 axisSide;
    protected Vector3 axisToTarget;

    public SceneNode() {
        /* initialize orientation vectors */
        axisUp = new Vector3();
        axisSide = new Vector3();
        axisToTarget = new Vector3();

        /* initialize transform with identity */
        transform = new Transform();
        transform.setIdentity();
        spare = new Vector3();
        
        /* initialize matrix (row-major, translation in elements 3, 7 and 11) */
        posX = 0.0F;
        posY = 0.0F;
        posZ = 0.0F;
        // The rotation part starts as the identity until aimAt or setRotation fills it, and the
        // bottom row keeps the matrix affine.
        matrix = new float[16];
        matrix[0] = 1.0F;
        matrix[5] = 1.0F;
        matrix[10] = 1.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
        // Starting stale makes the first getTransform copy the position in.
        transformValid = false;
    }

    /* set position directly */
    public final void setPosition(float x, float y, float z) {
        posX = x;
        posY = y;
        posZ = z;
        transformValid = false;
    }

    /* set position from vector */
    public final void setPositionFrom(Vector3 vec) {
        posX = vec.x;
        posY = vec.y;
        posZ = vec.z;
        transformValid = false;
    }

    /* copy position to vector */
    public final void copyPositionTo(Vector3 vec) {
        vec.set(posX, posY, posZ);
    }

    /* get transform matrix */
    protected Transform getTransform() {
        // Reloads only when stale, so repeated calls between changes reuse the same Transform.
        if (!transformValid) {
            matrix[3] = posX;
            matrix[7] = posY;
            matrix[11] = posZ;
            transform.set(matrix);
            transformValid = true;
        }
        return transform;
    }

    /* get forward vector from orientation */
    public final void getForward(Vector3 out) {
        // The negated third column; after aimAt this is the direction to the target, for example
        // (0, 0, -1) for a target straight ahead at (0, 0, -5).
        out.set(-matrix[2], -matrix[6], -matrix[10]);
    }

    /* aim at target with up vector */
    public final void aimAt(SceneNode target, float upX, float upY, float upZ) {
        /* set up vector */
        axisUp.set(upX, upY, upZ);
        // The node and target must be at different positions, and the up vector must not be
        // parallel to the direction to the target, or the basis is undefined.
        axisUp.normalize();

        /* calculate direction to target */
        float dx = target.posX - posX;
        float dy = target.posY - posY;
        float dz = target.posZ - posZ;
        axisToTarget.set(dx, dy, dz);
        axisToTarget.normalize();

        /* calculate orthonormal basis */
        axisSide.set(axisUp);
        // The side axis is perpendicular to both the up vector and the direction, and the up axis
        // is then rebuilt from side and direction so the three axes are mutually perpendicular.
        axisSide.cross(axisToTarget);
        axisSide.normalize();

        axisUp.set(axisSide);
        axisUp.cross(axisToTarget);
        axisUp.normalize();

        /* build rotation matrix */
        matrix[0] = -axisSide.x;
        matrix[4] = -axisSide.y;
        matrix[8] = -axisSide.z;

        matrix[2] = -axisToTarget.x;
        matrix[6] = -axisToTarget.y;
        matrix[10] = -axisToTarget.z;

        matrix[1] = -axisUp.x;
        matrix[5] = -axisUp.y;
        matrix[9] = -axisUp.z;

        transformValid = false;
    }

    /* set rotation from quaternion */
    public final void setRotation(float qx, float qy, float qz, float qw) {
        // Expects a unit quaternion. For example, (0, 0, 0, 1) zeroes every doubled product and
        // gives the identity, and a 90-degree turn about Z (qz = qw ≈ 0.7071) gives matrix[1] = -1
        // and matrix[4] = 1.
        float x2 = qx + qx;
        float y2 = qy + qy;
        float z2 = qz + qz;
        float xw = x2 * qw;
        float yw = y2 * qw;
        float zw = z2 * qw;
        float xx = x2 * qx;
        float xy = y2 * qx;
        float xz = z2 * qx;
        float yy = y2 * qy;
        float yz = z2 * qy;
        float zz = z2 * qz;

        // Only the rotation block is written; translation and the bottom row are untouched.
        matrix[0] = 1.0F - (yy + zz);
        matrix[1] = xy - zw;
        matrix[2] = xz + yw;

        matrix[4] = xy + zw;
        matrix[5] = 1.0F - (xx + zz);
        matrix[6] = yz - xw;

        matrix[8] = xz - yw;
        matrix[9] = yz + xw;
        matrix[10] = 1.0F - (xx + yy);

        transformValid = false;
    }

    /* calculate squared distance to another node */
    public final float distanceSquaredTo(SceneNode other) {
        // Squared, which avoids a square root; compare it against a squared radius.
        float dx = other.posX - posX;
        float dy = other.posY - posY;
        float dz = other.posZ - posZ;
        return dx * dx + dy * dy + dz * dz;
    }

    /* calculate squared distance in xy plane */
    public final float distanceSquaredXY(SceneNode other) {
        // Ignores z, so nodes stacked vertically count as distance 0.
        float dx = other.posX - posX;
        float dy = other.posY - posY;
        return dx * dx + dy * dy;
    }

    /* read position and rotation from stream (3 position floats + 4 quaternion floats) */
    public void readFrom(DataInputStream in) {
        try {
            float x = in.readFloat();
            float y = in.readFloat();
            float z = in.readFloat();

            setPosition(x, y, z);

            float qx = in.readFloat();
            float qy = in.readFloat();
            float qz = in.readFloat();
            float w = in.readFloat();
            setRotation(qx, qy, qz, w);

            // The Transform is built here with the extra rotation instead of waiting for
            // getTransform.
            updateRotatedTransform();
        } catch (Exception e) {
            // ignore
        }
    }

    /* update transform with 90-degree X rotation */
    private void updateRotatedTransform() {
        if (!transformValid) {
            matrix[3] = posX;
            matrix[7] = posY;
            matrix[11] = posZ;
            transform.set(matrix);
            // postRotate applies the 90-degree turn about X in the node's local frame, before the
            // matrix rotation.
            transform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
            // Marked valid so getTransform returns this rotated Transform; any later change to
            // position or rotation rebuilds it without the extra turn.
            transformValid = true;
        }
    }

    /* load vertices from stream (shorts converted to floats) */
    public final void loadVertices(DataInputStream in) {
        try {
            // Count is the number of vertices, each stored as three shorts. A negative count
            // throws and is swallowed, leaving the previous list in place.
            short count = in.readShort();
            vertices = new float[count * 3];

            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = in.readShort();
            }

            // The method closes the stream it was given, so callers must not read from it
            // afterwards.
            in.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /* get vertex count */
    public final int getVertexCount() {
        if (vertices != null) {
            return vertices.length / 3;
        }
        return 0;
    }

    /* get vertex at index with bounds clamping */
    public final void getVertex(int index, Vector3 out) {
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;

        if (vertices != null) {
            // Out-of-range indices clamp to the nearest end. For example, with 4 vertices (12
            // floats), index 7 gives offset 21, which is clamped to 9, the last vertex.
            int i = index * 3;
            if (i < 0) {
                i = 0;
            } else if (i >= vertices.length) {
                i = vertices.length - 3;
            }
            x = vertices[i++];
            y = vertices[i++];
            z = vertices[i];
        }

        out.set(x, y, z);
    }

    /* interpolated vertex between index and index+1 */
    public final void getInterpolatedVertex(int index, float t, Vector3 out) {
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;

        if (vertices != null) {
            int i = index * 3;
            if (i < 0) {
                i = 0;
            } else if (i > vertices.length - 6) {
                i = vertices.length - 6;
            }

            int next = i + 3;
            float startX = vertices[i++];
            // Linear blend, where t = 0 gives the first vertex and t = 1 the next one.
            x = startX + (vertices[next++] - startX) * t;

            float startY = vertices[i++];
            y = startY + (vertices[next++] - startY) * t;

            float startZ = vertices[i];
            z = startZ + (vertices[next] - startZ) * t;
        }

        out.set(x, y, z);
    }

    /* set position to vertex */
    public final void setPositionToVertex(int index) {
        float x = 0.0F;
        float y = 0.0F;
        float z = 0.0F;

        if (vertices != null) {
            // Same clamping as getVertex, and with no vertices loaded the node moves to the
            // origin.
            int i = index * 3;
            if (i < 0) {
                i = 0;
            } else if (i > vertices.length - 3) {
                i = vertices.length - 3;
            }
            x = vertices[i++];
            y = vertices[i++];
            z = vertices[i];
        }

        setPosition(x, y, z);
    }

    /* write full SceneNode state to stream */
    public void writeState(DataOutputStream out) {
        try {
            // readState must read in exactly this order: three axes, position, 16 matrix floats,
            // the spare vector, then the flag.
            axisUp.writeTo(out);
            axisSide.writeTo(out);
            axisToTarget.writeTo(out);
            out.writeFloat(posX);
            out.writeFloat(posY);
            out.writeFloat(posZ);
            for (int i = 0; i < 16; i++) {
                out.writeFloat(matrix[i]);
            }
            spare.writeTo(out);
            out.writeBoolean(transformValid);
        } catch (Exception e) {
        }
    }

    /* read full SceneNode state from stream */
    public void readState(DataInputStream in) {
        try {
            axisUp.readFrom(in);
            axisSide.readFrom(in);
            axisToTarget.readFrom(in);
            posX = in.readFloat();
            posY = in.readFloat();
            posZ = in.readFloat();
            for (int i = 0; i < 16; i++) {
                matrix[i] = in.readFloat();
            }
            spare.readFrom(in);
            // The Transform itself is not saved, so it is rebuilt from the loaded matrix.
            in.readBoolean();
            transformValid = false;
        } catch (Exception e) {
        }
    }

}
