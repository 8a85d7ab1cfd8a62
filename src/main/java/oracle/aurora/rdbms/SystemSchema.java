/*
 * Resolves ids for the VM by trying schemas first and roles second, and fails with
 * IdNotFoundException when neither matches. At the end of each call it clears the cached schema
 * roles.
 */
package oracle.aurora.rdbms;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;

/**
 * The system schema SYS. It is also the VM's IdManager, finding schemas and roles by name or
 * number, and the end-of-call callback that drops the schemas' cached roles.
 */
public class SystemSchema extends Schema
  implements IdManager, EndOfCallRegistry.Callback
{
  SystemSchema()
  {
    super(SchemaReadOnly.charName("SYS"), SYSTEM_OWNER_NUMBER);
  }

  public Id getId(String name) throws IdNotFoundException
  {
    Schema s = lookup(name);
    // A name that is not a schema is looked up as a role before the lookup gives up.
    return found(s != null ? s : lookupRole(name), name);
  }

  public Id getId(long number) throws IdNotFoundException
  {
    Schema s = lookup((int) number);
    return found(s != null ? s : lookupRole((int) number), Long.toString(number));
  }

  private static Id found(Schema s, String what) throws IdNotFoundException
  {
    // The exception carries the name, or the number as text, exactly as the caller gave it.
    if (s == null)
      throw new IdNotFoundException(what);
    return s;
  }

  public Id currentId()
  {
    return currentSchema();
  }

  public Id invalidId()
  {
    return noSchema;
  }

  public void endOfCall()
  {
    clearCachedSchemaRoles();
  }
}
