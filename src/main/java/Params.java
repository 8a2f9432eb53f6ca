/*
 * Serializes a string-keyed table to and from a compact binary form. Each value is one tag byte
 * followed by its data, and tables and vectors nest by recursion. Session posts requests in this
 * form and reads answers back with read, so both ends must use the same tags. Any table read back,
 * at any depth, comes out as a Params.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Params extends Hashtable {
    public void write(DataOutputStream out) throws IOException {
        writeValue(out, this);
    }

    public static Params read(DataInputStream in) throws IOException {
        // Throws ClassCastException if the stream's top-level value is not a table.
        return (Params)readValue(in);
    }

    /**
     * Example: the table {"Op"="Poll"} encodes as 'h', int 1, UTF "Op", 's', UTF "Poll". That is
     * 1+4+4+1+6 = 16 bytes, since each UTF string takes a 2-byte length plus its bytes.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeByte('s');
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes.
            out.writeUTF((String)value);
        } else if (value instanceof Byte) {
            out.writeByte('b');
            out.writeByte(((Byte)value).byteValue());
        } else if (value instanceof Integer) {
            out.writeByte('i');
            out.writeInt(((Integer)value).intValue());
        } else if (value instanceof Long) {
            out.writeByte('l');
            out.writeLong(((Long)value).longValue());
        } else if (value instanceof String[]) {
            String[] strings = (String[])value;
            out.writeByte('S');
            out.writeInt(strings.length);
            for (int i = 0; i < strings.length; i++)
                out.writeUTF(strings[i]);
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[])value;
            out.writeByte('B');
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable)value;
            out.writeByte('h');
            out.writeInt(table.size());
            for (Enumeration keys = table.keys(); keys.hasMoreElements(); ) {
                // Keys must be Strings, or this cast throws ClassCastException. Keys are written
                // in enumeration order, which read does not depend on.
                String key = (String)keys.nextElement();
                out.writeUTF(key);
                writeValue(out, table.get(key));
            }
        } else if (value instanceof Vector) {
            Vector vector = (Vector)value;
            out.writeByte('v');
            out.writeInt(vector.size());
            for (int i = 0; i < vector.size(); i++)
                writeValue(out, vector.elementAt(i));
        } else
            throw new IOException("no encoding for " + value.getClass().getName());
    }

    private static Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case 's':
                return in.readUTF();
            case 'b':
                return new Byte(in.readByte());
            case 'i':
                return new Integer(in.readInt());
            case 'l':
                return new Long(in.readLong());
            case 'S': {
                // A negative count from a corrupt stream makes this allocation throw
                // NegativeArraySizeException.
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++)
                    strings[i] = in.readUTF();
                return strings;
            }
            case 'B': {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case 'h': {
                Params table = new Params();
                // Counts down from the stored size, so a count of zero or less yields an empty
                // table.
                for (int i = in.readInt(); i > 0; i--)
                    table.put(in.readUTF(), readValue(in));
                return table;
            }
            case 'v': {
                Vector vector = new Vector();
                for (int i = in.readInt(); i > 0; i--)
                    vector.addElement(readValue(in));
                return vector;
            }
            default:
                // The tag is reported as its signed byte value.
                throw new IOException("unknown type " + type);
        }
    }
}
