package oracle.aurora.rdbms;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.aurora.memoryManager.EndOfCallRegistry;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdNotFoundException;
import oracle.sql.CHAR;

/**
 * A Schema is a collection of java classes and resources in the 
 * vm; Schemas serve to create separate collections of classes who
 * can be administered as a whole for access and privilege checking.
 * Schemas correspond 1-1 with Oracle Schemas as well as Java 
 * protection domains. This class contains  
 * methods for looking up and defining schemas, and some inquiry 
 * methods for determining type.
 */
public 
class Schema
   implements Id
{
  // Put these where they can be shared.
  public final static int SYSTEM_OWNER_NUMBER = 0;
  /** Owner id for PUBLIC
   */
  public final static int PUBLIC_OWNER_NUMBER = 1;	
  /**
   * Negative owner numbers stand for pseudo-schemas. lookupFixed returns null for any schema whose
   * number is below zero.
   */
  protected final static int NO_OWNER_NUMBER = -1;
  protected final static int DYNAMIC_OWNER_NUMBER = -2;
  protected final static int LOGIN_OWNER_NUMBER = -3;

  /*
   * Hashtable interning all reified schemas, keyed by owner number.
   * Interned schemas can be compared with ".equals"; the same schema can be reached by different paths.
   */

  private final static Hashtable table = new Hashtable();

  /**
   * A dummy instance for looking things up in the Schema table.
   */


  private final static Schema key = new Schema();

	// The following can be shared by the Schema types
	private static boolean callbackRegistered;
	protected static CHAR systemCharName;
	protected static String systemStringName;
	protected static int javaSysOwnerNumber = NO_OWNER_NUMBER;
	protected static CHAR javaSysCharName;
	protected static String javaSysStringName;
	protected static int javaUserOwnerNumber = NO_OWNER_NUMBER;
	protected static CHAR javaUserCharName;
	protected static String javaUserStringName;
	protected static CHAR noSchemaCharName;
	protected final static String noSchemaStringName = "-";

  /*
   * Specials for the predefined Schemas.
   */

  /**
   * The system schema: this one contains extensions to the system.
   */
  public final static SystemSchema systemSchema = SchemaReadOnly.systemSchema;
  /**
   * The public schema.
   */
  public final static PublicSchema publicSchema = 
    new PublicSchema();
	
  /**
   * The dynamic schema that is always the currentSchema
   */
	
  public final static DynamicSchema dynamicSchema = SchemaReadOnly.dynamicSchema;
	
  /**
   * The schema standing for no owner.
   */
	
  public final static NoSchema noSchema = SchemaReadOnly.noSchema;

  /**
   * The loginSchema is used to run code in the LOGIN_USER when we are
   * not in LOGIN_USER's session
   */
  public final static LoginSchema loginSchema = SchemaReadOnly.loginSchema;
         
  /**
   * JavaSysPrivSchema is used just to get a JavaSysPrivSource object with 
   * the owner number of the java system defining pseudo-schema, to be used 
   * to lookup system classes to override the current classes with same name 
   */
  public final static JavaSysSchema javaSysPrivSchema  = SchemaReadOnly.javaSysPrivSchema;

  /**
   * JavaUserPrivSchema is used just to get a JavaUserPrivSource object with 
   * the owner number of the java user defining pseudo-schema, to be used 
   * to lookup system classes to override the current classes with same name 
   */
  public final static JavaUserSchema javaUserPrivSchema = SchemaReadOnly.javaUserPrivSchema;

/**
 * Interning these makes get() return the shared instances for their owner numbers, so later
 * lookups reuse them instead of building new Schema objects.
 */
static
{
  // Force init, then intern.
  systemSchema.intern();
  publicSchema.intern();
  javaSysPrivSchema.intern();
  javaUserPrivSchema.intern();
}


  /**
   * Leaves the name null and the owner number 0 until init() runs. Until then the instance equals
   * any schema numbered 0.
   */
  Schema() 
  {
  }



  /**
   * <B>Warning!!</B>
   * Tends to break immutability. A schema, once defined, should
   * be REALLY UNCHANGEABLE. Within the system this is NOT enforced 
   * neatly.
   * @param name the CHAR name of the schema
   * @param ownerNumber the number of the schema
   */
  protected void init(CHAR name, int ownerNumber)  
  {
    // Callers intern() right after this. Changing the number of an interned instance would leave
    // it under the wrong hash, since hashCode is the owner number.
    charName = name;
    ownerNumberField = ownerNumber;
  }

  /**
   * Protected instance constructor
   */
  protected Schema(CHAR name, int ownerNumber)  
  {
    charName = name;
    ownerNumberField = ownerNumber;
  }

  /**
   * Look up a schema by string name.
   * @return null if the CHAR converted represents no schema
   */
  public static Schema lookup(String name)
  {
    // A failed conversion is not reported here; no schema has a name that cannot be converted.
    CHAR cname = null;
    try
    {
      cname = new CHAR(name, CHAR.DEFAULT_CHARSET);
    }
    catch (SQLException ex)
    {
      return null;
    }
    return lookup(cname);
  }


	
  /**
   * Look up a schema by name.
   * @return null if unknown.
   */
  public static Schema lookup(CHAR name)
  {
    Schema result = null;
    // The no-schema name gives NO_OWNER_NUMBER here; every other number comes from the native
    // lookup.
    int ownerNumber = lookupOwnerNumber(name, false, false, false, null);
    // The interned instance is preferred, so repeated lookups of one name return the same object.
    result = get(ownerNumber);
	
    if(result == null)
    {		
      // Only non-negative numbers are reified. A negative number resolves only for the no-schema
      // name; otherwise null is returned.
      if (ownerNumber >= 0)
      {
        if (ownerNumber == PUBLIC_OWNER_NUMBER)
        {
          result = publicSchema;
        }         
	else 
        {
	  // return new schema!	
          result = new Schema();
          result.init(name, ownerNumber);
          result.intern();      		
        }              
      }
      else if (name.equals (noSchema.name()))
        result = noSchema;
    }
		
    return result;
  }

  /** 
   * Look up a schema by owner number.
   * @return null if the owner number is unknown or doesn't correspond to a schema
   */
	
  public static Schema lookup(int ownerNumber)
  {
    return lookup(ownerNumber, null);
  }
 
  /**
   * Look up a schema by owner number and reify it into "initee"
   * if its reification is not already interned.
   * @return null if the owner number is unknown or doesn't correspond to a schema
   */
	
  static Schema lookup(int ownerNumber, Schema initee)
  {
      Schema result = null;
      switch(ownerNumber)
      {
      // LOGIN is resolved through its name, so the result carries whatever number the name lookup
      // yields, not -3.
      case LOGIN_OWNER_NUMBER:
	  {
	      CHAR lname = lookupName(ownerNumber, false, false, false, null);
	      if (lname != null)
		  result = lookup(lname);
	  }
	  break;
      case DYNAMIC_OWNER_NUMBER: 
	  result = dynamicSchema;
	  break;
      case NO_OWNER_NUMBER:
	  result = noSchema;
	  break;    			
      // With an initee, PUBLIC and SYSTEM fall through to default. The initee is initialized only
      // if nothing is interned for that number yet.
      case PUBLIC_OWNER_NUMBER: 
	  if (initee == null) 
	  {
	      result = publicSchema;
	      break;
	  }
      case SYSTEM_OWNER_NUMBER:
	  if (initee == null)
	  {
	      result = systemSchema;
	      break;
	  }
      default:
	  // Negative numbers other than the three pseudo-schema cases end here with a null result.
	  if (ownerNumber >= 0) 
	  {
	      result = get(ownerNumber);
	      if (result == null)
	      {
		  CHAR name = lookupName(ownerNumber, false, false, false, null);
		  // If the number has no name, null is returned and the initee is left untouched.
		  if (name == null)
		      return null;
	      
		  result = (initee == null) ?
		      new Schema() : 
		      initee;          
		  result.init(name, ownerNumber);
		  result.intern();
	      }         					
	  }
	  break;
      }
		
      return result;
  }
  
	

  /**
   * Look up a schema by owner number iff that schema is appropriate as fixed
   * authorization context for binding data. The dynamic schema is replaced 
   * by the current schema.
   *
   * @return null unless the owner number is greater than or equal 
   * to the zero pseudo-schema ownernumber (for the System schema).
   */
  public static Schema lookupFixed(int ownerNumber)
  {
    Schema s = lookup(ownerNumber);
    // The dynamic schema is swapped for the current schema before the sign check, so it never
    // yields null merely for being dynamic.
    if (s == dynamicSchema)
        s = currentSchema();
    // Pseudo-schemas with negative numbers are rejected; the system schema (0) is kept.
    if (s != null && s.ownerNumberField < 0)
        s = null;
    return s;
  }





  /**
   * Produces the owner number from the name; the no-schema name 
   * maps to NO_OWNER_NUMBER.
   */
  public static int lookupOwnerNumber(CHAR name, boolean allowRole, boolean disallowPublic, 
	  boolean disallowNonRole, boolean[] isRole)
  {
    // The no-schema name is matched here, before the native lookup is asked.
    if (name.equals(noSchema.name ()))
      return NO_OWNER_NUMBER;
		
    return lookupNumber(name, allowRole, disallowPublic, disallowNonRole, isRole);
  }


  /**
   * Produces the owner number from the name; the no-schema name 
   * maps to NO_OWNER_NUMBER.
   *
   * @exception SQLException will be thrown if name cannot be converted to a CHAR
   */
  public static int lookupOwnerNumber(String name, boolean allowRole, boolean disallowPublic, 
	  boolean disallowNonRole, boolean[] isRole)
       throws SQLException
  {
    return lookupOwnerNumber(new CHAR(name, 
      CHAR.DEFAULT_CHARSET), allowRole, disallowPublic, disallowNonRole, isRole);
  }


  /** The native way to go from an owner number to its String.
   */
  public static String lookupOwnerName(int ownerNumber, boolean allowRole, boolean disallowPublic, 
	  boolean disallowNonRole, boolean[] isRole)
  {
    String result = null;
    // Cleared first, so every branch that never reaches the native lookup reports false.
    if (isRole != null)
      isRole[0] = false;
		
    switch(ownerNumber) 
    {
    case NO_OWNER_NUMBER:
      result = noSchema.toString(); 
      break;
    case LOGIN_OWNER_NUMBER:
    {	
	CHAR cname = lookupName(ownerNumber, allowRole, disallowPublic, disallowNonRole, isRole);
	if(cname != null)
	    result = cname.toString();
	break;
    }

    // The disallow flags suppress the reserved names. System and dynamic are hidden when non-roles
    // are disallowed, and public also when public is disallowed. The result then stays null.
    case SYSTEM_OWNER_NUMBER: 
        if (!disallowNonRole) result = systemSchema.toString(); 
		break; 
    case PUBLIC_OWNER_NUMBER: 
        if (!disallowPublic && !disallowNonRole) result = publicSchema.toString(); 
		break; 
    case DYNAMIC_OWNER_NUMBER:
        if (!disallowNonRole) result = dynamicSchema.toString(); 
		break;
    default: 
    {
      // Negative numbers not listed above return null.
      if (result == null && ownerNumber >= 0) 
      {                
        CHAR cname = lookupName(ownerNumber, allowRole, disallowPublic, disallowNonRole, isRole);
  
        if (cname != null) 
          result = cname.toString();
      }
    }
    }
    return result;
  }




  /**
   * Returns the current schema.
   */
  public static Schema currentSchema() 
  {
    // With a null name, the native lookup supplies the current schema's owner number.
    int currentOwnerNumber = lookupNumber(null, false, false, false, null);
    return lookup(currentOwnerNumber);
  }	


	
  public CHAR name() 
  {
    return charName;
  }

  public String toString() 
  {
    // The string form is cached on first use. It is not cached while the name is null, so a later
    // init() can still provide it.
    if (stringName == null)
    { 
      // The key's owner number is overwritten on every get(), so it is reported by fixed text.
      if (this == key)
        return "Internal lookup key Schema";
      CHAR n = name();
      if (n == null)
        return "Schema number: " + ownerNumberField + ", name unknown";
      stringName = n.toString();
    }
    return stringName;
  }

  /**
   * Return the "owner number" of this schema; schema numbers
   * are more-or-less internal.
   */

  public int ownerNumber() 
  {
    return ownerNumberField;
  }


  /**
   * Equality and hashing use only the owner number. This lets the shared key find table entries,
   * and makes instances equal regardless of name or subclass.
   */
  public int hashCode() 
  {
    return ownerNumberField;
  }

  public boolean equals(Object obj)
  {
    return 
      (obj instanceof Schema && ((Schema) obj).ownerNumber() == ownerNumberField);
  }

  public boolean equals(int id)
  {
    return id == ownerNumberField;
  }

  /**
   * Add this schema to the globally interned Schema set.
   */
  protected void intern()
  {
    // For a number already present, the stored value is replaced, so get() then returns this
    // instance.
    table.put(this, this);
  }

  /**
   * Returns the globally interned schema denoted by the owner number 
   * given as an argument.
   */
  protected static Schema get(int ownerNumber)
  {
    // One shared key is reused for every lookup. This works only because equals and hashCode read
    // nothing but ownerNumberField.
    key.ownerNumberField = ownerNumber;
    return (Schema) table.get(key);
  }

  /**
   * Returns an array of the ownerNumber's of the roles most directly
   * granted to owner.
   */
  public int[] getGrantedRoles()
  {
    return DbmsJava.grantedRoles(ownerNumber(), true);
  }

  protected final native static CHAR
  lookupName(int ownerNumber, boolean allowRole, boolean disallowPublic, 
	  boolean disallowNonRole, boolean[] isRole);

  protected final native static int
  lookupNumber(CHAR name, boolean allowRole, boolean disallowPublic	
	  , boolean disallowNonRole, boolean[] isRole);

  protected final native static int
  lookupNumber(int ownerNumber);

	protected CHAR charName;							// Names are CHARs internally
	protected String stringName;							// and implicitly converted only when needed by the Java.
	protected int ownerNumberField;
	
	private Hashtable cachedRoles;

	private void clearCachedRoles()
	{
		cachedRoles = null;
	}
	
	/**
	 * Drops every interned schema's role cache and resets the flag, so the next hasRole registers
	 * the end-of-call callback again.
	 */
	static void clearCachedSchemaRoles() {
	  for (Enumeration e = table.keys(); e.hasMoreElements() ;)
	    ((Schema)e.nextElement()).clearCachedRoles();
	  callbackRegistered = false;
	}

	// Roles
	public boolean hasRole(int role)
	{
		// An unknown role number answers false, whereas hasRole(String) throws through
		// hasRole(Schema) when the name is no role.
		Schema r = lookupRole(role);
		if (r == null)
			return false;
		return hasRole(r);
	}
	
	public boolean hasRole(String rolename)
	{
		return hasRole(lookupRole(rolename));
	}
	public boolean hasRole(Schema role)
	{
		if (role == null)
			throw new IllegalArgumentException("Role is null");
		
    	// The callback is registered once until clearCachedSchemaRoles resets the flag.
    	if (!callbackRegistered)
		  {
				EndOfCallRegistry.registerCallback(systemSchema);
				callbackRegistered = true;
      }
		if (cachedRoles == null)
		{
			cachedRoles = new Hashtable();
		}
		else
		{
			Boolean hasRole = (Boolean) cachedRoles.get(role);
			if (hasRole != null)
				return hasRole.booleanValue();
		}
		
		// Both outcomes are cached. A grant or revoke after the first check is not seen until the
		// caches are cleared.
		boolean reallyHasRole = DbmsJava.hasRole_(ownerNumberField, // user
																							role.ownerNumber());
		if (reallyHasRole)
		{
			cachedRoles.put(role, Boolean.TRUE /* want value to be read-only */);
			return true;
		}
		else
		{
			cachedRoles.put(role, Boolean.FALSE /* want value to be read-only */);
			return false;
		}			
	}
	
	public
	static Schema lookupRole(int ownerNumber)
	{
		// Any interned schema with this number is returned, whether or not it is a role.
		Schema result = get(ownerNumber);
		
		if(result != null)
			return result;
					
		// Restricts the native lookup to role names, excluding PUBLIC and non-roles; null means no
		// such role.
		CHAR name = lookupName(ownerNumber,
														true,   // allowRole
														true,   // disallowPublic
														true,   // disallowNonRole
														null);  // isRole
			
		if (name == null)
			return null;

			
		// Note: may be an error to associate a role with a name 
		//   for which there is a reserved Schema (public/dynamic/locked/system).
			
		result = new Schema();
		result.init(name, ownerNumber);  
		result.intern();		
		return result;
		
	}
	
	public
	static Schema lookupRole(CHAR name)
	{
		Schema result = null;
		int ownerNumber = lookupNumber(name,
																	 true,  // allowRole
																	 true,  // disallowPublic
																	 true,  // disallowNonRole
																	 null); // isRole

		result = get(ownerNumber);
		
		// Negative numbers from the lookup give null.
		if(result == null && ownerNumber >= 0)
		{			
			if (ownerNumber == PUBLIC_OWNER_NUMBER)
			{
				result = publicSchema;
			}         
			else 
			{
				// return new schema!	
				result = new Schema();
				result.init(name, ownerNumber);  
				result.intern();      		
			}              
		}
		
		return result;
	}




  public
  static Schema lookupRole(String name)
  {
    CHAR cname = null;
    try { cname = new CHAR (name, CHAR.DEFAULT_CHARSET); }
    catch (SQLException ex) { }
    return lookupRole (cname);
  
  }

	/************************* ID *************************/

	/**
	 * The "concrete" schema of this Java-level concept is just this-- 
	 * each Java-level protection domain denotes a single Oracle schema.
	 */
	public Schema concreteSchema() { return this; }

	public boolean isConcrete() { return true; }

	public boolean resolvesTo(Object obj)
	{
		return 
			(obj instanceof Schema && ((Schema) obj).ownerNumber() == ownerNumber());
	}
	
	public Id getId()
	{
		return this;
	}  
	
	public Class lookupClass(String name) throws
		ClassNotFoundException
	{
		return DbmsJava.classForNameAndSchema(name, this);
	}
	
	/**
	 * @see oracle.aurora.vm.Id#getName
	 */
	public String getName() { return toString(); }
	
	/**
	 * @see oracle.aurora.vm.Id#getNumber
	 */
	public long getNumber() { return ownerNumber(); }
	
	/**
	 * @see oracle.aurora.vm.Id#inGroup
	 */
	public boolean inGroup(Id group) {
	  // The group's long number is narrowed to int before the role check.
	  return hasRole((int)group.getNumber());
	}

	/**
	 * @see oracle.aurora.vm.Id#getGroups
	 */
	public Id[] getGroups() {
	  int[] ints = getGrantedRoles();
	  // A null array from the native call yields an empty result.
	  int nids = (ints == null) ? 0 : ints.length;
	  Id[] ids = new Id[nids];
	  for (int i = 0; i < nids; i++)
	    try {
	      int id = ints[i];
	      // Keeps PUBLIC at index 0. For roles [5, 1, 7], id(5) moves to slot 1 and the result is
	      // [PUBLIC, id(5), id(7)].
	      if (id == 1)
	        if (i == 0)
	          ids[i] = publicSchema;
	        else {
	          ids[i] = ids[0];
	          ids[0] = publicSchema;
	        }
	      else
	        ids[i] = systemSchema.getId(id);
	    } catch (IdNotFoundException ex) {
	      // Unresolvable numbers get the invalid id, so every slot is filled.
	      ids[i] = systemSchema.invalidId();
	    }
	  return ids;
	}

}
