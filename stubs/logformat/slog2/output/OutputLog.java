// Stands in for the SLOG-2 library's logformat.slog2.output.OutputLog (no registry serves that library).
package logformat.slog2.output;

import base.drawable.Category;
import base.drawable.Primitive;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import logformat.slog2.CategoryMap;
import logformat.slog2.LineIDMapList;

/**
 * Writes a log file in a plain binary layout of this stand-in's own (not the SLOG-2 format).
 * Numbers are big-endian as DataOutputStream writes them, and strings are in writeUTF form.
 * <pre>
 * file      := UTF "SLOG-2 stand-in 1", section*, byte 'E'
 * section   := byte 'D', drawable          (one per TreeTrunk.addDrawable, in call order)
 *            | byte 'C', int n, n * category (writeCategoryMap, categories by ascending index)
 *            | byte 'L', int n, n * linemap  (writeLineIDMapList)
 * drawable  := int category index, int v, v * (double time in seconds, int line ID),
 *              int k, k info bytes (the values of the category's info keys in their order:
 *              %d an int, %e a float, %s a UTF string)
 * category  := int index, UTF name, UTF topology ("State" or "Arrow"), int ARGB colour,
 *              int width, UTF info keys ("" for none)
 * linemap   := int n, n * (int line ID, int timeline ID)
 * </pre>
 */
public class OutputLog {
    static final String MAGIC = "SLOG-2 stand-in 1";

    DataOutputStream dos;

    public OutputLog(String filename) throws IOException {
        dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));
        dos.writeUTF(MAGIC);
    }

    void writeDrawable(Primitive p) throws IOException {
        dos.writeByte('D');
        p.writeObject(dos);
    }

    void flush() throws IOException {
        dos.flush();
    }

    public void writeCategoryMap(CategoryMap catmap) throws IOException {
        TreeMap sorted = new TreeMap(catmap);
        dos.writeByte('C');
        dos.writeInt(sorted.size());
        for (Iterator it = sorted.values().iterator(); it.hasNext();) {
            ((Category) it.next()).writeObject(dos);
        }
    }

    public void writeLineIDMapList(LineIDMapList maps) throws IOException {
        dos.writeByte('L');
        dos.writeInt(maps.size());
        for (int i = 0; i < maps.size(); i++) {
            Map m = (Map) maps.get(i);
            dos.writeInt(m.size());
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                dos.writeInt(((Integer) e.getKey()).intValue());
                dos.writeInt(((Integer) e.getValue()).intValue());
            }
        }
    }

    public void close() throws IOException {
        dos.writeByte('E');
        dos.close();
    }
}
