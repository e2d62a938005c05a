/*
 * Static store shared by the whole game: indexed flags, values and one string slot, the current
 * mode and scene state, and one record-store reader and writer. openRecord reads record 1 of an
 * existing store into memory. createRecordWriter only buffers writes; closeStreams must follow to
 * replace the whole store with the buffered bytes. There is one pending writer at a time, so a
 * second createRecordWriter before closeStreams replaces the first buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameStore
{
    private static int mode = 0;
    /**
     * Starts at 5, a state that pickScene answers by keeping the current scene.
     */
    private static int state = 5;
    public static int menuChoice = 0;
    public static int[] counters;
    public static boolean redrawNeeded;
    private static String storeName = null;
    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;
    /**
     * Fixed sizes allow flag indexes 0 to 13, value indexes 0 to 28 and string index 0. Any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private static int[] flags = new int[14];
    private static int[] values = new int[29];
    private static String[] strings = new String[1];

    public static void setFlag(int index, int value)
    {
        GameStore.flags[index] = value;
    }

    public static int getFlag(int index)
    {
        return GameStore.flags[index];
    }

    public static void setValue(int index, int value)
    {
        GameStore.values[index] = value;
    }

    public static int getValue(int index)
    {
        return GameStore.values[index];
    }

    public static void setString(int index, String str)
    {
        GameStore.strings[index] = str;
    }

    public static String getString(int index)
    {
        return GameStore.strings[index];
    }

    public static void setMode(int value)
    {
        GameStore.mode = value;
    }

    public static int getMode()
    {
        return GameStore.mode;
    }

    public static void setState(int value)
    {
        GameStore.state = value;
    }

    public static int getState()
    {
        return GameStore.state;
    }

    /**
     * Returns null when the store does not exist, since false forbids creating it, or when record
     * 1 cannot be read.
     */
    public static DataInputStream openRecord(String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            reader = new DataInputStream(
                    new ByteArrayInputStream(rs.getRecord(1)));
            // The record is copied into memory first, so the store can be closed before the caller
            // reads.
            rs.closeRecordStore();
        }
        catch(Exception ex)
        {
            reader = null;
        }
        return reader;
    }

    public static DataOutputStream createRecordWriter(String name)
    {
        try
        {
            storeName = name;
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);
        }
        catch(Exception ex)
        {}
        return writer;
    }

    public static void closeStreams()
    {
        try
        {
            if(writeBuffer != null)
                flushRecord();
            if(writer != null)
            {
                writer.close();
                writer = null;
            }
            if(reader != null)
            {
                reader.close();
                reader = null;
            }
        }
        catch(Exception ex)
        {}
    }

    /**
     * Deletes and recreates the store so it holds exactly one record. In a new store that record
     * gets id 1, which is the id openRecord reads.
     */
    private static void flushRecord()
    {
        try
        {
            byte[] bytes = writeBuffer.toByteArray();
            writeBuffer.close();
            writeBuffer = null;
            try
            {
                RecordStore.deleteRecordStore(storeName);
            }
            catch(Exception ex)
            {}
            RecordStore rs;
            (rs = RecordStore.openRecordStore(
                    storeName, true)).addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        }
        catch(Exception ex)
        {}
    }
}
