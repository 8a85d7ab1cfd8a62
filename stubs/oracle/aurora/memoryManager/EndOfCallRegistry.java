/*
 * Stand-in for the VM's end-of-call hook: what is registered runs once, when the call that the
 * stand-in host serves ends (or when a caller in the server ends the call itself).
 */
package oracle.aurora.memoryManager;

import java.util.ArrayList;
import java.util.List;

public class EndOfCallRegistry {
  public interface Callback {
    void endOfCall();
  }

  private static final List<Callback> callbacks = new ArrayList<>();

  public static synchronized void registerCallback(Callback callback) {
    callbacks.add(callback);
  }

  /** Ends the current call: runs what was registered, then forgets it. */
  public static synchronized void endCall() {
    List<Callback> registered = new ArrayList<>(callbacks);
    callbacks.clear();
    registered.forEach(Callback::endOfCall);
  }
}
