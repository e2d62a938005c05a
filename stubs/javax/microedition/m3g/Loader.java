// Stand-in for the JSR-184 renderer (javax.microedition.m3g): reads the MIDlet's placeholder scenes.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * A placeholder scene is a text resource, one object a line: its kind (World, Group or Mesh) and
 * its user ID, and "textured" after a Mesh that carries a texture. The first line is the World;
 * every later object is one of its children. Each Mesh has one submesh whose Appearance holds a
 * CompositingMode and a PolygonMode.
 */
public class Loader
{
    public static Object3D[] load(String name) throws IOException
    {
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        if (in == null)
            throw new IOException("no resource " + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read())
            bytes.write(b);
        in.close();
        World world = null;
        String[] lines = new String(bytes.toByteArray(), "UTF-8").split("\n");
        for (int i = 0; i < lines.length; i++)
        {
            String[] words = lines[i].trim().split(" +");
            if (words[0].length() == 0)
                continue;
            Node node;
            if (words[0].equals("World"))
                node = new World();
            else if (words[0].equals("Group"))
                node = new Group();
            else if (words[0].equals("Mesh"))
            {
                Appearance appearance = new Appearance();
                appearance.setCompositingMode(new CompositingMode());
                appearance.setPolygonMode(new PolygonMode());
                if (words.length > 2 && words[2].equals("textured"))
                    appearance.setTexture(0, new Texture2D());
                node = new Mesh(new Appearance[] {appearance});
            }
            else
                throw new IOException(name + ": unknown kind " + words[0]);
            node.setUserID(Integer.parseInt(words[1]));
            if (world == null)
                world = (World) node;
            else
                world.addChild(node);
        }
        return new Object3D[] {world};
    }
}
