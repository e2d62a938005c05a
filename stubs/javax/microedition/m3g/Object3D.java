// Stand-in for the JSR-184 renderer (javax.microedition.m3g): holds values, draws nothing.
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    /** Fills references (when not null) with the objects this one holds; returns their count. */
    public int getReferences(Object3D[] references)
    {
        return 0;
    }

    /** Finds this object or the first one below it with the user ID. */
    public Object3D find(int userID)
    {
        if (this.userID == userID)
            return this;
        Object3D[] refs = new Object3D[getReferences(null)];
        getReferences(refs);
        for (int i = 0; i < refs.length; i++)
        {
            Object3D found = refs[i].find(userID);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Nothing is animated: the time to the next change is always "never" (0x7fffffff). */
    public int animate(int time)
    {
        return 0x7fffffff;
    }

    static int copyReferences(Object[] held, Object3D[] references)
    {
        int count = 0;
        for (int i = 0; i < held.length; i++)
        {
            if (held[i] != null)
            {
                if (references != null)
                    references[count] = (Object3D) held[i];
                count++;
            }
        }
        return count;
    }
}
