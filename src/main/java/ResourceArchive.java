/*
 * Loads packed game resources: a header of 29 ints in resource "r0" gives offsets for 16 images
 * and 12 byte blobs spread over numbered archive files, plus standalone resources. load reads the
 * header, then reads each entry once into the images and blobs caches through getImage and
 * readBytes, which share one open stream and skip forward while entries come in file order.
 * Entries are addressed by an int packing entry number, archive number and a standalone flag, and
 * getSize turns that into a byte count. Text lookups go to TextTable, with toCode mapping key
 * numbers to string ids. load must run before readBytes, openStream, getImage or getSize, since
 * they rely on offsets and instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sboard.TextTable;

public final class ResourceArchive {
    /**
     * Used only to obtain a Class for getResourceAsStream lookups.
     */
    private static ResourceArchive instance;
    /**
     * Slots 0 to 27 hold each entry's offset within its archive; 0 means the entry opens the next
     * archive, and a negative value marks a standalone resource whose size is the negated value.
     * Slot 28 onward gives archive end offsets for getSize.
     */
    private static int[] offsets;
    /**
     * Byte position of stream within resourceName, or -2 when unknown, which makes readBytes
     * reopen the archive instead of skipping.
     */
    private static int position = -2;
    private static DataInputStream stream;
    private static String resourceName;
    private static Image[] images;
    private static DataInputStream auxStream;
    private static byte[][] blobs;


    private ResourceArchive ()
    {
    }

    public static void load ()
    {
        if (instance == null)
            instance = new ResourceArchive ();
        // Any failure stops loading silently, leaving the remaining images and blobs null.
        try
        {
            resourceName = "r0";

            stream = new DataInputStream (instance.getClass ().getResourceAsStream (resourceName));
            offsets = new int[29];
            for (int i = 0; i < offsets.length; i++)
                offsets[i] = stream.readInt ();

            // The 29 four-byte header ints leave the stream at byte 116.
            position = offsets.length * 4;

            int archive = 0;
            images = new Image[16];
            for (int i = 0; i < 16; i++)
            {
                // Standalone entries wait for the later passes, because reading one closes the
                // shared stream and would force the archive to be reopened.
                if (offsets[i] < 0)
                    continue;

                // For example offsets[5] == 0 moves archive to 1, so entry 5 is read with index
                // 65541 from "r1".
                if (offsets[i] == 0)
                    archive++;

                images[i] = getImage (archive << 16 | i);
            }

            // Blobs follow the images, so they start in the archive file the images reached.
            int blobArchive = archive;
            blobs = new byte[28 - 16][];
            for (int i = 16; i < 28; i++)
            {
                if (offsets[i] < 0)
                    continue;

                if (offsets[i] == 0)
                    blobArchive++;

                blobs[i - 16] = readBytes (blobArchive << 16 | i);
            }

            // The high bit makes the entry load from a resource named by its decimal number, such
            // as "3" for entry 3.
            for (int i = 0; i < 16; i++)
            {
                if (offsets[i] < 0)
                    images[i] = getImage (i | 0x80000000);
            }

            for (int i = 16; i < 28; i++)
            {
                if (offsets[i] < 0)
                    blobs[i - 16] = readBytes (i | 0x80000000);
            }

            // The first character of string 104 sets GameStore flag 4: '0' gives 0, anything else
            // gives 1.
            if (ResourceArchive.getString (104).charAt (0) == '0')
                GameStore.setFlag (4, 0);
            else
                GameStore.setFlag (4, 1);
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Low 15 bits of index pick the entry, bits 16 to 30 the archive and the top bit marks a
     * standalone resource; -1 returns null.
     */
    public static byte[] readBytes (int index)
    {
        byte[] buffer = null;
        int archive;

        if (index == -1)
            return buffer;

        // A cached blob is returned with no I/O.
        if ((index & 32767) >= 16)
            buffer = blobs[(index & 32767) - 16];

        try
        {
            if (buffer == null)
            {
                archive = ((index & 2147483647) >> 16);
                DataInputStream is;

                // Keep reading from the open archive when the entry lies ahead of the current position
                if ((position != -2) && (offsets[index & 32767] >= position) && resourceName.equals ("r" + archive) && ((index & 0x80000000) == 0))
                {
                    // Sequential read: with position 116 and an entry at offset 400, 284 bytes are
                    // skipped.
                    stream.skipBytes (offsets[index & 32767] - position);

                    is = stream;
                }
                else
                {
                    // Entries behind the current position, in another archive or standalone need a
                    // fresh stream; openStream positions it at the entry.
                    if (stream != null)
                    {
                        stream.close ();
                        stream = null;
                    }

                    resourceName = "r" + archive;

                    is = openStream (index);

                }

                buffer = new byte[getSize (index)];
                is.readFully (buffer);

                // Archive streams stay open so the next entry in order can be reached by skipping.
                if ((index & 0x80000000) == 0)
                {
                    position = offsets[index & 32767] + buffer.length;
                    stream = is;
                }
                else
                {
                    // Standalone resources are closed at once and the shared position invalidated.
                    position = -2;
                    is.close ();
                }
            }
        }
        catch (Exception e)
        {
        }
        // On an I/O failure the buffer is returned as it stands, null or partly filled.
        return buffer;
    }

    /**
     * Returns a new stream positioned at the entry start, or null on failure; the caller owns and
     * closes it.
     */
    public static DataInputStream openStream (int index)
    {
        DataInputStream is = null;
        if (index == -1)
            return is;

        try
        {
            if ((index & 32767) >= 16)
            {
                if (blobs[(index & 32767) - 16] != null)
                    is = new DataInputStream (new ByteArrayInputStream (blobs[(index & 32767) - 16]));
            }

            if (is == null)
            {
                // Archive entries come from "r" plus the archive number and are skipped to their
                // offset; standalone ones open at their start.
                String resource = (index & 0x80000000) == 0 ? "r" + ((index & 2147483647) >> 16) : "" + (index & 32767);
                is = new DataInputStream (instance.getClass ().getResourceAsStream (resource));
                if ((index & 0x80000000) == 0)
                    is.skipBytes (offsets[index & 32767]);
            }
        }
        catch (Exception exception)
        {
        }

        // Marks the shared stream's position unknown so readBytes will not skip on it.
        position = -2;
        return is;
    }

    /**
     * Returns the cached image, otherwise decodes the entry's bytes; a failed read or decode,
     * including null bytes, yields null.
     */
    public static Image getImage (int index)
    {
        if (index == -1)
            return null;
        Image image = null;

        if ((image = images[index & 32767]) == null)
        {
            byte[] bytes = readBytes (index);
            try
            {
                image = Image.createImage (bytes, 0, bytes.length);

            }
            catch (Exception exception)
            {
            }
        }
        return image;
    }

    /**
     * Size runs to the next non-standalone entry: offsets[5] = 1000, offsets[6] = -1 and
     * offsets[7] = 1500 give 500. If that next offset is not larger, as when it is 0 for a new
     * archive, the archive end from slot 28 plus the archive number is used instead. Standalone
     * entries store the size negated, so -2048 gives 2048.
     */
    private static int getSize (int index)
    {
        int size = 0;
        if (index == -1)
            return size;

        int entry = index & 32767;
        if ((index & 0x80000000) == 0)
        {
            int next;
            for (next = entry + 1; offsets[next] < 0; next++)
                ;

            size = (next < 28 && offsets[next] > offsets[entry]) ? offsets[next] - offsets[entry] : offsets[28 + ((index & 2147483647) >> 16)] - offsets[entry];
        }
        else
        {
            size = -offsets[entry];
        }
        return size;
    }

    /**
     * Resetting position to -2 makes the next readBytes reopen its archive.
     */
    public static void closeStreams ()
    {
        try
        {
            if (stream != null)
            {
                position = -2;
                stream.close ();
                stream = null;
            }

            if (auxStream != null)
            {
                auxStream.close ();
                auxStream = null;
            }
        }
        catch (Exception exception)
        {
        }
    }


    public static synchronized String getString (int id)
    {
        return getString (id, null);
    }

    /**
     * Returns null if TextTable throws; synchronization on the class serializes concurrent
     * lookups.
     */
    public static synchronized String getString (int id, String[] params)
    {
        String text = null;
        try
        {
            text = TextTable.getText (id, params);
        }
        catch (Exception exception)
        {
        }

        return text;
    }

    /**
     * Maps key numbers to string ids; unlisted keys, including 15, give -1, and keys 37 and 48
     * share id 82.
     */
    private static short toCode (int key)
    {
        int i1 = -1;
        switch (key)
        {
            case 11:
                i1 = 0;
                break;

            case 12:
                i1 = 92;
                break;

            case 13:
                i1 = 86;
                break;

            case 14:
                i1 = 15;
                break;

            case 16:
                i1 = 34;
                break;

            case 17:
                i1 = 83;
                break;

            case 18:
                i1 = 47;
                break;

            case 37:
                i1 = 82;
                break;

            case 19:
                i1 = 37;
                break;

            case 20:
                i1 = 70;
                break;

            case 21:
                i1 = 73;
                break;

            case 22:
                i1 = 74;
                break;

            case 23:
                i1 = 75;
                break;

            case 24:
                i1 = 76;
                break;

            case 25:
                i1 = 77;
                break;

            case 26:
                i1 = 78;
                break;

            case 27:
                i1 = 79;
                break;

            case 28:
                i1 = 80;
                break;

            case 29:
                i1 = 71;
                break;

            case 30:
                i1 = 72;
                break;

            case 31:
                i1 = 95;
                break;

            case 32:
                i1 = 94;
                break;

            case 33:
                i1 = 85;
                break;

            case 34:
                i1 = 43;
                break;

            case 35:
                i1 = 42;
                break;

            case 36:
                i1 = 93;
                break;

            case 48:
                i1 = 82;
                break;

            case 38:
                i1 = 18;
                break;

            case 39:
                i1 = 19;
                break;

            case 40:
                i1 = 48;
                break;

            case 41:
                i1 = 102;
                break;

            case 42:
                i1 = 21;
                break;

            case 43:
                i1 = 41;
                break;

            case 44:
                i1 = 81;
                break;

            case 45:
                i1 = 10;
                break;

            case 46:
                i1 = 11;
                break;

            case 47:
                i1 = 12;
                break;

            case 49:
                i1 = 36;
                break;

            case 50:
                i1 = 44;
                break;

            case 51:
                i1 = 38;
                break;

            case 15:
            default:
                break;
        }

        return (short) i1;
    }

    public static String getMappedString(int key)
    {
        // Key 48 supplies "1" as the string's single parameter, and key 11 supplies
        // EAS3D.keyNames.
        if (key == 48)
            return getString (toCode (key), new String[] {
                "1"
            });
        if (key == 11)
            return getString (toCode (key), EAS3D.keyNames);
        else
            return getString (toCode (key));
    }

    /**
     * Passes params unchanged to the mapped string id.
     */
    public static String getMappedString(int key, String[] params)
    {
        return getString (toCode (key), params);
    }


}
