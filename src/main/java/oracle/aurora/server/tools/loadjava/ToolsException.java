/*
 * Checked, and it chains the cause of the last error.
 */
package oracle.aurora.server.tools.loadjava;

import oracle.aurora.util.tools.ToolException;

/**
 * A failed run of the load tool, with the exception of its last error.
 */
public class ToolsException extends ToolException {
  public ToolsException(String message, Exception chain) {
    super(message, chain);
  }
}
