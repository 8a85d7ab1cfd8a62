/*
 * Reads just enough of a class file to give its access flags, its own name and its methods' names
 * and descriptors. Class's constructor walks the stream in file order: the magic number, the
 * version, the constant pool, the class header, and then fields and methods through members, which
 * skips every attribute. skip consumes bytes with readFully, so a stream that ends early throws
 * EOFException.
 */
package oracle.aurora.util.classfile;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import oracle.aurora.util.tools.ToolException;

/**
 * The class file format as it stands.
 */
public class Raw {
  /** A method of a class file. */
  public static class Method {
    public final int access;
    public final String name;
    public final String descriptor;

    Method(int access, String name, String descriptor) {
      this.access = access;
      this.name = name;
      this.descriptor = descriptor;
    }
  }

  /** A class file: its access flags, this class's name (with slashes) and its methods. */
  public static class Class {
    public final int access;
    public final String name;
    public final List<Method> methods;

    public Class(InputStream in) throws ToolException, IOException {
      DataInputStream data = new DataInputStream(in);
      if (data.readInt() != 0xCAFEBABE)
        throw new ToolException("not a class file");
      data.readInt(); // version
      int count = data.readUnsignedShort();
      // Both arrays are indexed by pool slot from 1, and slot 0 is never written; utf8 keeps the
      // text entries, and classNames keeps the Utf8 index that each class entry points to.
      String[] utf8 = new String[count];
      int[] classNames = new int[count];
      for (int i = 1; i < count; i++) {
        int tag = data.readUnsignedByte();
        switch (tag) {
          case 1: utf8[i] = data.readUTF(); break;
          case 7: classNames[i] = data.readUnsignedShort(); break;
          case 8: case 16: case 19: case 20: skip(data, 2); break;
          case 15: skip(data, 3); break;
          case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: skip(data, 4); break;
          // Long and double constants fill two slots, so the loop steps over the next index as
          // well.
          case 5: case 6: skip(data, 8); i++; break;
          default: throw new ToolException("unknown constant pool tag " + tag);
        }
      }
      access = data.readUnsignedShort();
      // This takes two lookups: this_class names a class entry, and that entry's stored index
      // names the Utf8 text. For example, if slot 7 holds 12 and slot 12 holds "a/B", the name is
      // "a/B".
      name = utf8[classNames[data.readUnsignedShort()]];
      skip(data, 2); // super class
      skip(data, 2 * data.readUnsignedShort()); // interfaces
      // Fields have the same layout as methods, so members reads them and the result is dropped,
      // which brings the stream to the methods.
      members(data, utf8); // fields
      methods = members(data, utf8);
    }
  }

  static List<Method> members(DataInputStream data, String[] utf8) throws IOException {
    List<Method> members = new ArrayList<>();
    for (int n = data.readUnsignedShort(); n > 0; n--) {
      members.add(new Method(data.readUnsignedShort(), utf8[data.readUnsignedShort()],
          utf8[data.readUnsignedShort()]));
      for (int a = data.readUnsignedShort(); a > 0; a--) {
        // Each attribute is a two-byte name index and a four-byte length, followed by that many
        // bytes.
        skip(data, 2);
        skip(data, data.readInt());
      }
    }
    return members;
  }

  static void skip(DataInputStream data, int n) throws IOException {
    data.readFully(new byte[n]);
  }
}
