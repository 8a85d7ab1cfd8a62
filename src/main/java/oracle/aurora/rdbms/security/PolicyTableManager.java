package oracle.aurora.rdbms.security;

import java.io.InputStream;
import java.net.URL;
import java.security.Permission;
import java.security.PermissionCollection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import oracle.aurora.rdbms.Handle;
import oracle.aurora.rdbms.Schema;
import oracle.aurora.rdbms.SecurityManagerImpl;
import oracle.aurora.vm.HotLoader;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdManager;
import oracle.aurora.vm.IdNotFoundException;

/** Manages updates to the policy table and the JAR locations of schemas
 */
public class PolicyTableManager {
	private static HashMap jar_loc = null;
	
	static HashMap jar_loc() {
		// The map is loaded once, and not while HotLoader is saving; null is returned then. Each
		// property value is appended to java.home. For example, home "/h" and value "/lib/a.jar"
		// give file:/h/lib/a.jar.
		if(jar_loc == null && !HotLoader.inSave()) {
			jar_loc = new HashMap();
			Properties prop;
			String home;
			try {
				prop = new Properties();
				home = System.getProperty("java.home");
				try (InputStream in = Handle.lookupResource(
						"javavm/lib/security/jar.security", Schema.systemSchema).inputStream()) {
					prop.load (in);
				}
				Enumeration e = prop.propertyNames();
				while(e.hasMoreElements()) {
					String name = (String)e.nextElement();
					String loc = prop.getProperty(name);
					jar_loc.put(name, new URL("file:"+home+loc));
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				System.out.println("PolicyTableManager:jar locations are not initialized");
				// Any load failure resets the map to null, so the next call tries again.
				jar_loc = null;
			}
		}
		return jar_loc;
	}

	static URL getJarLoc(String schemaName, Class cl) {
		HashMap h = jar_loc();
		if(h == null) return null;
		// Keys are the schema name alone, or "schema:classname" when a class is given.
		return (URL)h.get(cl == null 
							 ? schemaName
							 : schemaName + ":" + cl.getName());
	}
	
	static URL getJarLocIfLoaded(Schema schema) {
    	// Never triggers loading; answers null until jar_loc() has succeeded.
    	if(jar_loc == null) return null; // optimization
    	return (URL)jar_loc.get(schema.toString());
  	}

  	static int debugLevel = 0;

	static PolicyTable cachedTable;
	/** Retrieves the policy table, from the security manager 
	    or else a cached one */
	public static PolicyTable getTable() {
   		PolicyTable table = null;
    	SecurityManager security = System.getSecurityManager();
    	// The security manager's table wins; the cached table is used only when there is none.
    	if(security != null && security instanceof SecurityManagerImpl)
      		table = ((SecurityManagerImpl)security).getPolicyTable();
    	if(table == null)
      		table = cachedTable;
   	 	// If construction throws SQLException, the cache stays null and null is returned; the next
   	 	// call tries again.
   	 	if(table == null) {
      		try {
				cachedTable = new PolicyTable();
        		table = cachedTable;
      		}
			catch(SQLException ex) {};
    	}
    	return table;
  	}
  	static final IdManager manager = Schema.systemSchema;
  	static final String permissionClassname = "SYS:oracle.aurora.rdbms.security.PolicyTablePermission";
  	static PolicyTable.Updater updater() {
    	return getTable().new Updater(manager.currentId());
  	}
	// force a save here
  	static void commit(PolicyTable.Updater u) {
    	u.commit();
  	}
  	static PolicyTable.Selecter selecter() {
    	return getTable().new Selecter();
  	}
  	/**
  	 * Accepts an update to a PolicyTablePermission row only when the updater owns the class named
  	 * before the '#'. The text before '#' is parsed as a type descriptor.
  	 */
  	private static boolean bedrock(Id updater, PolicyTable.TypeDescriptor type, String name) {
    	// is it modifying an existing row on the bedrock write policy?
    	boolean ok = false;
    	PolicyTable.TypeDescriptor bedrockType = getTable().new TypeDescriptor(Schema.systemSchema,
	  	"oracle.aurora.rdbms.security.PolicyTablePermission");
    	if(type.equals(bedrockType)) {
      		try {
				int hashIndex = name.indexOf('#');
				if(hashIndex >= 0) {
		  			PolicyTable.TypeDescriptor onType = getTable().new TypeDescriptor(name.substring(0, hashIndex));
		  			Id owner = onType.getSchema();
		  			ok = updater.equals(owner);
				}
			}
			catch(IdNotFoundException ex) { }
        	catch(ClassNotFoundException ex) { }
    	}
    	return ok;
  	}
  	private static void checkPermission(PolicyTable.TypeDescriptor td, String type, String name)
      	 
  	{
    	// get permission for current protection domain.
    	PermissionCollection schemaPermissions =
                	getTable().getSchemaPermissionsFor(manager.currentId());
    	// Same layout as pName: type descriptor, '#', name.
    	Permission required = new PolicyTablePermission
		(td.unparse() + "#" + name);
    
		// check it for simple "implies"
    	if(!schemaPermissions.implies(required)) {
      		// if it is the bedrock case, accept
      		if(!bedrock(manager.currentId(), td, name)) {
	  			// otherwise throw a security exception
	  			throw new SecurityException("policy table update " +
                        type + ", "         + name);
			}
      	}
    }
  	public static void enable(long key) {
      	PolicyTable.Selecter s = selecter();
      	PolicyTable.QueryIterator e = s.select("key = " + key);
      	// No matching row does nothing. A missing id is swallowed and printed only when debugLevel
      	// > 0. SecurityException from checkPermission propagates.
      	if(e.hasNext()) {
			PolicyTable.Row r = e.nextRow();
			String type = r.type_name;
        	long type_schema = r.type_schema;
        	String name = r.name;
        	try {
	  			PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type_schema, type);
	  			checkPermission(td, type, name);
	  			PolicyTable.Updater u = updater();
	  			u.enable(key);
	  			commit(u);
			}
        	catch(IdNotFoundException ex) {
	  			if(debug()) ex.printStackTrace();
			}
		}
		e.close();
    }
  	public static void disable(long key) {
      	PolicyTable.Selecter s = selecter();
      	PolicyTable.QueryIterator e = s.select("key = " + key);
      	if(e.hasNext()) {
			PolicyTable.Row r = e.nextRow();
        	String type = r.type_name;
        	long type_schema = r.type_schema;
        	String name = r.name;
        	try {
	  			PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type_schema, type);
	  			checkPermission(td, type, name);
	  			PolicyTable.Updater u = updater();
	  			u.disable(key);
	  			commit(u);
			}
        	catch(IdNotFoundException ex) {
	  			if(debug()) ex.printStackTrace();
			}
		}
		e.close();
    }
	public static void delete(long key) {
      	PolicyTable.Selecter s = selecter();
      	// Only rows whose status# is 3 can be deleted.
      	PolicyTable.QueryIterator e = s.select("key = " + key + " and " 
                                  + "status#" + " = " 
                                  + 3);
      	if(e.hasNext()) {
			PolicyTable.Row r = e.nextRow();
			String type = r.type_name;
        	long type_schema = r.type_schema;
        	String name = r.name;
        	try {
	  			PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type_schema, type);
	  			checkPermission(td, type, name);
	  			PolicyTable.Updater u = updater();
	  			u.delete(key);
	  			commit(u);
			}
        	catch(IdNotFoundException ex) {
	  			if(debug()) ex.printStackTrace();
			}
		}
		e.close();
	}
	// make a policy name from the spec
  	static String pName(String onSchema, String onClass, String name) throws IdNotFoundException
    {
	  	// An onSchema whose id number is 42, with class "C" and name "n", gives "42:C#n".
	  	return manager.getId(onSchema).getNumber() + 
	  	":" + onClass +"#"+name;
    }

	
	public static long grantPolicyPermission(String schema,
	  String onSchema, String onClass, 
	  String name)
	  throws IdNotFoundException,
	  ClassNotFoundException
	{
    	return grant(schema, permissionClassname, pName(onSchema, onClass, name), null);
  	}
  	
  	public static void grantPolicyPermission(String schema,
					 String onSchema, String onClass, 
					 String name, long[] key)
  	{
      	long result;
      	try {
			result = 
	  			addGrant(schema, permissionClassname, pName(onSchema, onClass, name), null);
    	}
    	catch(IdNotFoundException ex)
      	{
			result = -1;
      	}
    	catch(ClassNotFoundException ex)
       	{
			result = -1;
       	}
      	// -1 in key[0] reports that the schema or class could not be found.
      	key[0] = result;
    }

  	public static long add(int kind, 
                  String schema, 
                  String type, 
                  String name, 
                  String action)
  	throws IdNotFoundException, ClassNotFoundException
  	{
    	PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
    	checkPermission(td, type, name);
    	return add(kind, schema, td, name, action);
  	}
  	private static long add(int kind, 
                  String schema, 
                  PolicyTable.TypeDescriptor td, 
                  String name, 
                  String action)
  	throws IdNotFoundException, ClassNotFoundException
  	{
    	PolicyTable.Updater u = updater();
    	Id id = manager.getId(schema);
    	long result = u.insert(kind, id, td, name, action);
    	commit(u);
    	return result;
  	}

	public static long addGrant(String schema, String type, String name, String action) 
	throws IdNotFoundException, ClassNotFoundException
	{
    	// Kind 0 marks grant rows and kind 1 restrict rows, matching grant() and restrict().
    	return add(0, schema, type, name, action);
  	}
  	public static long addRestrict(String schema, String type, String name, String action)
  	throws IdNotFoundException, ClassNotFoundException
  	{
    	return add(1, schema, type, name, action);
  	}

  	static PolicyTable.QueryIterator
	findAll(int kind, String schema, PolicyTable.TypeDescriptor td, String name, String action)
  		throws ClassNotFoundException, IdNotFoundException
  	{
    	PolicyTable.Selecter s = selecter();
    	PolicyTable.Row r = getTable().new Row(kind,
	  			manager.getId(schema).getNumber(),
	  			td.getSchemaNumber(),
	  			td.getName(),
	  			name,
	  			action,
	  			0,
	  			0L);
    	// match flags for the selecter
    	int flags = -385;
    	return s.match(r, flags);
  	}
  
  	static PolicyTable.Row
	find(int kind, String schema, PolicyTable.TypeDescriptor td, String name, String action)
  		throws ClassNotFoundException, IdNotFoundException
  	{
    	PolicyTable.Row found = null;
    	PolicyTable.QueryIterator e = findAll(kind, schema, td, name, action);
    	if(e.hasNext()) {
      		found = e.nextRow();
    	}
    	// Only the first match is read; the iterator is always closed.
    	e.close();
    	return found;
  	}

  	static long activate(int kind, 
           	         String schema, 
           	         String type, 
           	         String name, 
           	         String action)
    	throws IdNotFoundException, ClassNotFoundException
  	{
    	long result;
    	if(type == null)
      		throw new ClassNotFoundException("type specified was null");
    	PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
    	checkPermission(td, type, name);
    	// An existing row is reused rather than duplicated. A status-3 row is re-enabled through
    	// enable(), which checks the permission again.
    	PolicyTable.Row existing = find(kind, schema, td, name, action);
    	if(existing == null)
      		result = add(kind, schema, type, name, action);
    	else {
      		if(existing.status == 3) {
                enable(existing.key);
		result = existing.key;
	  	}
      		else
		result =  existing.key;
    	}
    	// Refresh runs on every path, after the insert or enable.
    	getTable().refresh();
    	return result;
  	}
  	static void deactivate(int kind, 
                 	 String schema, 
                 	 String type, 
                 	 String name, 
                 	 String action)
	throws IdNotFoundException, ClassNotFoundException
  	{
    	PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
    	checkPermission(td, type, name);
    	PolicyTable.QueryIterator existing = findAll(kind, schema, td, name, action);
    	while(existing.hasNext()) {
        	PolicyTable.Row r = existing.nextRow();
        	// Only status-2 rows are disabled; others are skipped.
        	if(r.status == 2)
	  			disable(r.key);
		}
    }
  	public static long grant(String schema, String type, String name, String action)
  	throws IdNotFoundException, ClassNotFoundException
  	{
    	return activate(0, schema, type, name, action);
  	}
  	public static long restrict(String schema, String type, String name, String action)
  	throws IdNotFoundException, ClassNotFoundException
  	{
    	return activate(1, schema, type, name, action);
  	}
  	public static void grant(String schema, 
             	 	String type, 
             	 	String name, 
             	 	String action, 
		     long[] key) 
  	{
    	try {
      		// Unlike grant(...) returning long, this inserts a new row without looking for an
      		// existing one.
      		key[0] = add(0, schema, type, name, action);
    	}
    	catch(IdNotFoundException ex)
      	{
			if(debug()) ex.printStackTrace();
			key[0] = -1;
      	}
    	catch(ClassNotFoundException ex)
	  	{
			if(debug()) ex.printStackTrace();
			key[0] = -1;
      	}
  	}
  	public static void revoke(String schema, String type, String name, String action)
    {
    	try {
      		deactivate(0, schema, type, name, action);
    	}
    	catch(IdNotFoundException ex)
      	{
			if(debug()) ex.printStackTrace();
      	}
    	catch(ClassNotFoundException ex)
      	{
			if(debug()) ex.printStackTrace();
      	}
    }
  	public static void restrict(String schema, 
              	 	String type, 
              	 	String name, 
              	 	String action, 
		    long[] key)
    {
      	try {
			key[0] = add(1, schema, type, name, action);
      	}
      	catch(IdNotFoundException ex) {
			if(debug()) ex.printStackTrace();
			key[0] = -1;
      	}
    	catch(ClassNotFoundException ex) {
			if(debug()) ex.printStackTrace();
			key[0] = -1;
      	}
    }
    public static void setDebugLevel(int n) {
      	debugLevel = n;
    }
    public static int getDebugLevel() {
      	return debugLevel;
    }
    private static boolean debug() {
      	return debugLevel > 0;
    }
	public static boolean implies(String type,
				      String name,
				      String action) throws
					  IdNotFoundException,
					  ClassNotFoundException,
					  InstantiationException
	{
	    PolicyTable.TypeDescriptor td = getTable().new TypeDescriptor(type);
	    // The row exists only to instantiate the Permission. The result is decided by the current
	    // id's proxy.
	    PolicyTable.Row r =
		getTable().new Row(0,
				   0L, // schema number
				   td.getSchemaNumber(), // type schema number
				   td.getName(),
				   name,
				   action,
				   2,
				   0L);
	    Permission want = r.instantiate();
	    PolicyTableProxy have = getTable().getProxy(manager.currentId());
	    return have.implies(want);
	}

}
