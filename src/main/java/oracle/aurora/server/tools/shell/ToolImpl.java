/*
 * Loads the shell's message bundle once, then builds failures and the usage text from its keys.
 */
package oracle.aurora.server.tools.shell;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.ResourceBundle;

import oracle.aurora.util.tools.ToolException;

/**
 * What the shell tools share: texts from their message bundle, failures and the usage.
 */
public class ToolImpl {
  /**
   * Loaded during class initialization, so a missing bundle fails that initialization.
   */
  private static final ResourceBundle messages =
      ResourceBundle.getBundle("oracle.aurora.server.tools.shell.Messages");

  /** The arguments, without the slots that the login line left unset if dropUnset. */
  protected String[] parseStdArgs(String[] argv, boolean dropUnset) {
    // Without dropUnset, the null slots stay in place; with it, {"a", null, "b"} becomes {"a",
    // "b"}.
    return dropUnset ? Arrays.stream(argv).filter(Objects::nonNull).toArray(String[]::new) : argv;
  }

  protected String msg(String key) {
    // A key that is not in the bundle throws MissingResourceException.
    return messages.getString(key);
  }

  /**
   * Never returns normally; every call ends in a ToolException.
   */
  protected void fail0(String key) throws ToolException {
    error(msg(key));
  }

  protected void fail1(String key, Object arg) throws ToolException {
    // The message's {0} is replaced by arg.
    error(MessageFormat.format(msg(key), arg));
  }

  protected void error(String message) throws ToolException {
    throw new ToolException(message);
  }

  protected String usage() {
    return msg("USAGE");
  }
}
