/*
 * Formats with MessageFormat, where a single quote in the pattern quotes text instead of printing
 * it.
 */
package oracle.aurora.util.msg;

import java.text.MessageFormat;

/**
 * Makes messages from a pattern and its arguments, {0} standing for the first.
 */
public class Msg {
  public String m(String pattern, Object... args) {
    return MessageFormat.format(pattern, args);
  }
}
