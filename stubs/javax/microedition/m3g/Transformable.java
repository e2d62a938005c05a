// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
    private final Transform transform = new Transform();

    public void setTransform(Transform transform)
    {
        if (transform == null)
            this.transform.setIdentity();
        else
            this.transform.set(transform);
    }

    public void getTransform(Transform transform)
    {
        transform.set(this.transform);
    }
}
