/*
 * Unchecked, so callers need not declare it.
 */
package oracle.aurora.server.tools.loadjava;

/**
 * A failed run of the load tool, for callers that run it from Java in the server.
 */
public class ToolsError extends RuntimeException {
  public ToolsError(String message) {
    super(message);
  }
}
