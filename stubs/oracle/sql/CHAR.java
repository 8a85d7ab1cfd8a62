/*
 * Stand-in for the database driver's CHAR type: a string held as bytes in a character set.
 */
package oracle.sql;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class CHAR {
  public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

  private final byte[] bytes;
  private final Charset charset;

  /** @exception SQLException if the character set cannot hold the string */
  public CHAR(String value, Charset charset) throws SQLException {
    if (!charset.newEncoder().canEncode(value))
      throw new SQLException("cannot convert to " + charset + ": " + value);
    this.bytes = value.getBytes(charset);
    this.charset = charset;
  }

  public boolean equals(Object obj) {
    return obj instanceof CHAR && toString().equals(obj.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }

  public String toString() {
    return new String(bytes, charset);
  }
}
