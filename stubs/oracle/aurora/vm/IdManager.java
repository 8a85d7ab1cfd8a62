/*
 * Stand-in for the VM's IdManager: finds the ids of the database by name or number.
 */
package oracle.aurora.vm;

public interface IdManager {
  Id getId(String name) throws IdNotFoundException;

  Id getId(long number) throws IdNotFoundException;

  Id currentId();

  Id invalidId();
}
