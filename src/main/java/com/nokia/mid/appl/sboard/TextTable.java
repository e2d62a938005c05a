/*
 * Loads the whole text resource into a static array on first use; after that, each getText call
 * expands the escapes of one entry and fills in its parameters.
 */
package com.nokia.mid.appl.sboard;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The game's texts, read from the UTF-8 resource "/text.txt": line n holds text n, "\n" in a line
 * stands for a line break and %0, %1 ... for the parameters.
 */
public final class TextTable
{
    private static String[] texts;

    public static String getText(int id, String[] params) throws Exception
    {
        if(texts == null)
            load();
        String text = texts[id];
        StringBuffer result = new StringBuffer();
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Past the end, next is a space, so a trailing backslash or percent is copied as it
            // is.
            char next = i + 1 < text.length() ? text.charAt(i + 1) : ' ';
            if((c == '\\') && (next == 'n'))
            {
                result.append('\n');
                i++;
            }
            else if((c == '%') && (next >= '0') && (next <= '9'))
            {
                // One digit picks the parameter, so "Score: %0" with {"200"} gives "Score: 200".
                result.append(params[next - '0']);
                i++;
            }
            else
                result.append(c);
        }
        return result.toString();
    }

    private static void load() throws Exception
    {
        InputStream in = TextTable.class.getResourceAsStream("/text.txt");
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until read reports no bytes, which is -1 at the end of the stream.
        for(int n = in.read(buffer); n > 0; n = in.read(buffer))
            out.write(buffer, 0, n);
        in.close();
        String all = new String(out.toByteArray(), "UTF-8");
        // There is one more entry than there are newlines, so "a\nb" gives 2 entries and a text
        // ending in a newline ends with an empty entry.
        int count = 1;
        for(int i = all.indexOf('\n'); i != -1; i = all.indexOf('\n', i + 1))
            count++;
        String[] lines = new String[count];
        int start = 0;
        for(int n = 0; n < count; n++)
        {
            int end = all.indexOf('\n', start);
            // The last entry has no newline after it, so it runs to the end of the text.
            lines[n] = all.substring(start, end == -1 ? all.length() : end);
            start = end + 1;
        }
        texts = lines;
    }
}
