/*
 * Wraps the bytes that the native lookup returns for a named resource in a schema; a missing
 * resource gives null, not an empty handle.
 */
package oracle.aurora.rdbms;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A Java resource stored in a schema.
 */
public class Handle
{
  private final byte[] bytes;

  private Handle(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /** The resource of that name stored in the schema, or null. */
  public static Handle lookupResource(String name, Schema schema)
  {
    byte[] bytes = resourceBytes(name, schema.ownerNumber());
    return bytes == null ? null : new Handle(bytes);
  }

  public InputStream inputStream()
  {
    // Each call returns a fresh stream that starts at the beginning of the same bytes.
    return new ByteArrayInputStream(bytes);
  }

  private native static byte[] resourceBytes(String name, int ownerNumber);
}
