/*
 * Wraps one descriptor string and reads it on demand. getKind looks at the first character, dim
 * and elem peel off the array brackets, and params and returnType cut a method descriptor apart.
 * declaration turns a field type into the spelling Java source uses.
 */
package oracle.aurora.util.classfile;

import java.util.ArrayList;
import java.util.List;

/**
 * A type descriptor of the class file format: "I", "Ljava/lang/String;", "[I", or a method's
 * "(II)V".
 */
public class Type {
  private static final String PRIMITIVES = "ZBCSIJFDV";
  private static final String[] NAMES =
      {"boolean", "byte", "char", "short", "int", "long", "float", "double", "void"};
  private final String descriptor;

  public Type(String descriptor) {
    this.descriptor = descriptor;
  }

  /** A primitive's letter, 'L' for a class, '[' for an array, '(' for a method. */
  public char getKind() {
    return descriptor.charAt(0);
  }

  public boolean isPrimitive(char kind) {
    // This is true only for a one-letter descriptor, so "[I" is not primitive 'I'.
    return descriptor.equals(String.valueOf(kind));
  }

  public boolean isArray() {
    return getKind() == '[';
  }

  public int dim() {
    int n = 0;
    while (descriptor.charAt(n) == '[')
      n++;
    return n;
  }

  /** An array's element type, every dimension taken off. */
  public Type elem() {
    return new Type(descriptor.substring(dim()));
  }

  /** A class's name, with slashes; null for other types. */
  public String getClassName() {
    return getKind() == 'L' ? descriptor.substring(1, descriptor.length() - 1) : null;
  }

  public Type[] params() {
    List<Type> params = new ArrayList<>();
    // Each pass finds where one parameter ends: past any '[' and then one letter, or through the
    // next ';' for a class. For "(I[[JLjava/lang/String;)V" this gives I, then [[J, then
    // Ljava/lang/String;.
    for (int i = 1, end; descriptor.charAt(i) != ')'; i = end) {
      end = i;
      while (descriptor.charAt(end) == '[')
        end++;
      end = descriptor.charAt(end) == 'L' ? descriptor.indexOf(';', end) + 1 : end + 1;
      params.add(new Type(descriptor.substring(i, end)));
    }
    return params.toArray(new Type[0]);
  }

  public Type returnType() {
    return new Type(descriptor.substring(descriptor.indexOf(')') + 1));
  }

  /** The Java declaration: int, java.lang.String, java.lang.String[]. */
  public String declaration() {
    if (isArray())
      return elem().declaration() + "[]".repeat(dim());
    if (getKind() == 'L')
      return getClassName().replace('/', '.');
    // NAMES lines up with PRIMITIVES letter by letter, so 'V' gives void.
    return NAMES[PRIMITIVES.indexOf(getKind())];
  }
}
