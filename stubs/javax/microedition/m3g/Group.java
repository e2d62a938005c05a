// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    public void addChild(Node child)
    {
        children.addElement(child);
    }

    public int getReferences(Object3D[] references)
    {
        Object[] held = new Object[children.size()];
        children.copyInto(held);
        return copyReferences(held, references);
    }
}
