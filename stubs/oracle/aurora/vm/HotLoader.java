/*
 * Stand-in for the VM's HotLoader, which saves the VM's state; the stand-in VM never saves.
 */
package oracle.aurora.vm;

public class HotLoader {
  public static boolean inSave() {
    return false;
  }
}
