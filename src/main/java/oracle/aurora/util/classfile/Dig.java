/*
 * Wraps a parsed class file and gives read-only views of it: its class, its methods and each
 * method's name, type and flags. Each view refers back to the one it came from, so a Member can
 * still reach its class.
 */
package oracle.aurora.util.classfile;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * A class file digested for its users: the class, its methods, each method's name and type.
 */
public class Dig {
  private final Class clazz;

  public Dig(Raw.Class raw) {
    clazz = new Class(raw);
  }

  public Class getClazz() {
    return clazz;
  }

  public static class Class {
    private final Raw.Class raw;

    Class(Raw.Class raw) {
      this.raw = raw;
    }

    public boolean isPublic() {
      // Class-file access flags use the same bit values as Modifier for public and static.
      return Modifier.isPublic(raw.access);
    }

    /** The class's name, with dots. */
    public String getName() {
      // Converts the class file's slash form: "a/b/C" becomes "a.b.C".
      return raw.name.replace('/', '.');
    }

    public Methods getMethods() {
      // Each call builds a new view over the same list of methods.
      return new Methods(this, raw.methods);
    }
  }

  public static class Methods {
    private final Class clazz;
    private final List<Raw.Method> methods;

    Methods(Class clazz, List<Raw.Method> methods) {
      this.clazz = clazz;
      this.methods = methods;
    }

    public int count() {
      return methods.size();
    }

    public Member get(int index) {
      // An index outside 0 to count() - 1 throws from the list.
      return new Member(clazz, methods.get(index));
    }
  }

  public static class Member {
    private final Class clazz;
    private final Raw.Method raw;

    Member(Class clazz, Raw.Method raw) {
      this.clazz = clazz;
      this.raw = raw;
    }

    public boolean isStatic() {
      return Modifier.isStatic(raw.access);
    }

    public boolean isPublic() {
      return Modifier.isPublic(raw.access);
    }

    public String getName() {
      return raw.name;
    }

    public Type getType() {
      // Each call builds a new Type from the raw descriptor.
      return new Type(raw.descriptor);
    }

    public Class containingClass() {
      return clazz;
    }
  }
}
