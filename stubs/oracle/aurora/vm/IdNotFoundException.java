/*
 * Stand-in for the VM's IdNotFoundException: no id has the name or number asked for.
 */
package oracle.aurora.vm;

public class IdNotFoundException extends Exception {
  public IdNotFoundException(String what) {
    super(what);
  }
}
