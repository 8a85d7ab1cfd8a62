/*
 * Stand-in for the VM's Id: a principal (a schema or a role) that the VM knows by name and number.
 */
package oracle.aurora.vm;

public interface Id {
  String getName();

  long getNumber();

  boolean inGroup(Id group);

  Id[] getGroups();
}
