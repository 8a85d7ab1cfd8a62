/*
 * Reads policy rows through the server's default JDBC connection and keeps the enabled ones as a
 * snapshot. getProxy filters that snapshot to one id and its groups, turns each matching row into
 * a Permission, and sorts grants from restrictions inside a PolicyTableProxy. Selecter reads every
 * row afresh, while Updater inserts, enables, disables and deletes rows by key. The snapshot
 * changes only when commit or a direct call to refresh reads the table again. TypeDescriptor names
 * a permission class by its schema and class, in either name or number form.
 */
package oracle.aurora.rdbms.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import oracle.aurora.rdbms.Schema;
import oracle.aurora.vm.Id;
import oracle.aurora.vm.IdNotFoundException;

/**
 * The Java policy table. Its rows live in the table java$policy$, reached through the server's
 * default connection; kind 0 grants, 1 restricts; status 2 is an enabled row, 3 a disabled one.
 * Permissions are answered from the enabled rows as last read.
 */
public class PolicyTable
{
  /**
   * The column order must match the Row constructor in query and the array that fields returns.
   */
  static final String SELECT = "select kind#, grantee#, type_schema#, type_name, name, action,"
    + " status#, key from java$policy$";

  /**
   * Replaced as a whole on each refresh, never edited in place, so getProxy always iterates a
   * complete list.
   */
  private List<Row> enabled;

  public PolicyTable() throws SQLException
  {
    // The constructor calls query, so a failed first read surfaces as SQLException; refresh goes
    // through rows, which wraps the failure in IllegalStateException.
    enabled = query(SELECT + " where status# = 2");
  }

  /** Reads the table again. */
  public void refresh()
  {
    enabled = rows(SELECT + " where status# = 2");
  }

  List<Row> rows(String sql, Object... values)
  {
    try
    {
      return query(sql, values);
    }
    catch (SQLException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /** Runs SQL with the values as parameters; gives the rows that a query selects. */
  List<Row> query(String sql, Object... values) throws SQLException
  {
    Connection connection = DriverManager.getConnection("jdbc:default:connection:");
    try (PreparedStatement s = connection.prepareStatement(sql))
    {
      // JDBC parameters are numbered from 1, so values[0] fills the first question mark.
      for (int i = 0; i < values.length; i++)
        s.setObject(i + 1, values[i]);
      List<Row> rows = new ArrayList<>();
      // execute returns true only when the statement yields a result set, so inserts, updates and
      // deletes return an empty list.
      if (s.execute())
        for (ResultSet r = s.getResultSet(); r.next(); )
          rows.add(new Row(r.getInt(1), r.getLong(2), r.getLong(3),
            r.getString(4), r.getString(5), r.getString(6), r.getInt(7), r.getLong(8)));
      return rows;
    }
  }

  public PermissionCollection getSchemaPermissionsFor(Id id)
  {
    return getProxy(id);
  }

  /** What the enabled rows give the id and its groups. */
  public PolicyTableProxy getProxy(Id id)
  {
    // The grantee set holds the id's own number plus each group's number; for example, id 54 with
    // groups 1 and 7 matches rows whose grantee is 54, 1 or 7.
    Set<Long> grantees = new HashSet<>();
    grantees.add(id.getNumber());
    for (Id group : id.getGroups())
      grantees.add(group.getNumber());
    PolicyTableProxy proxy = new PolicyTableProxy();
    // Reads the snapshot from the last refresh, so rows changed since then do not count yet.
    for (Row r : enabled)
      if (grantees.contains(r.grantee))
        try
        {
          // Kind 0 becomes a grant, and any other kind becomes a restriction.
          proxy.add(r.kind, r.instantiate());
        }
        catch (ClassNotFoundException | InstantiationException ex)
        {
          // a row whose permission cannot be made gives none
        }
    return proxy;
  }

  /** A type "schema:class", the schema by name or number, SYS when none is named. */
  public class TypeDescriptor
  {
    private final Schema schema;
    private final String name;

    public TypeDescriptor(Schema schema, String name)
    {
      this.schema = schema;
      this.name = name;
    }

    /** The class is not looked for. */
    public TypeDescriptor(long schemaNumber, String name) throws IdNotFoundException
    {
      // The number is resolved through SystemSchema.getId, which falls back to roles and throws
      // IdNotFoundException for a number it does not know.
      this((Schema) Schema.systemSchema.getId(schemaNumber), name);
    }

    public TypeDescriptor(String type) throws IdNotFoundException, ClassNotFoundException
    {
      // With no colon, indexOf gives -1, so the whole string is the class name under SYS;
      // "SCOTT:Foo" gives schema SCOTT and class Foo.
      this(schemaOf(type), type.substring(type.indexOf(':') + 1));
      // Construction from text fails with ClassNotFoundException when the schema cannot find the
      // class.
      schema.lookupClass(name);
    }

    public Id getSchema() { return schema; }

    public long getSchemaNumber() { return schema.ownerNumber(); }

    public String getName() { return name; }

    /** The number form, as PolicyTableManager.pName builds it. */
    public String unparse() { return schema.ownerNumber() + ":" + name; }

    public boolean equals(Object obj)
    {
      // Equality compares the number form, so a descriptor built from a schema name equals one
      // built from that schema's number.
      return obj instanceof TypeDescriptor && unparse().equals(((TypeDescriptor) obj).unparse());
    }

    public int hashCode() { return unparse().hashCode(); }
  }

  static Schema schemaOf(String type) throws IdNotFoundException
  {
    int colon = type.indexOf(':');
    if (colon < 0)
      return Schema.systemSchema;
    String s = type.substring(0, colon);
    // A leading part made of digits, with an optional minus, is an owner number:
    // "0:java.io.FilePermission" resolves by number 0, while "SCOTT:X" resolves by name.
    return (Schema) (s.matches("-?\\d+") ? Schema.systemSchema.getId(Long.parseLong(s))
      : Schema.systemSchema.getId(s));
  }

  public class Row
  {
    public final int kind;
    public final long grantee;
    public final long type_schema;
    public final String type_name;
    public final String name;
    public final String action;
    public final int status;
    public final long key;

    public Row(int kind, long grantee, long type_schema, String type_name, String name,
      String action, int status, long key)
    {
      this.kind = kind;
      this.grantee = grantee;
      this.type_schema = type_schema;
      this.type_name = type_name;
      this.name = name;
      this.action = action;
      this.status = status;
      this.key = key;
    }

    /** The fields in the table's order; field i is bit (2 << i) of Selecter.match's flags. */
    Object[] fields()
    {
      return new Object[] {kind, grantee, type_schema, type_name, name, action, status, key};
    }

    /** The permission that the type, looked up in its schema, makes of name and action. */
    public Permission instantiate() throws ClassNotFoundException, InstantiationException
    {
      // If the row's schema number does not resolve to a schema, that is reported as a missing
      // class named by "number:type".
      Schema schema = Schema.lookup((int) type_schema);
      if (schema == null)
        throw new ClassNotFoundException(type_schema + ":" + type_name);
      Class type = schema.lookupClass(type_name);
      try
      {
        // A null action selects the one-argument constructor, and a non-null action selects the
        // two-argument one.
        return (Permission) (action == null ? type.getConstructor(String.class).newInstance(name)
          : type.getConstructor(String.class, String.class).newInstance(name, action));
      }
      catch (ReflectiveOperationException | ClassCastException ex)
      {
        // A missing constructor, a failed call or a class that is not a Permission all surface as
        // InstantiationException.
        throw new InstantiationException(type_name + ": " + ex);
      }
    }
  }

  /** The rows are read at once, so close has nothing to free. */
  public class QueryIterator
  {
    private final Iterator<Row> rows;

    QueryIterator(List<Row> rows) { this.rows = rows.iterator(); }

    public boolean hasNext() { return rows.hasNext(); }

    public Row nextRow() { return rows.next(); }

    public void close() { }
  }

  public class Selecter
  {
    public QueryIterator select(String condition)
    {
      // The condition is pasted into the SQL as it stands, with no parameters.
      return new QueryIterator(rows(SELECT + " where " + condition));
    }

    /** The rows equal to the pattern in every field whose bit is set in flags. */
    public QueryIterator match(Row pattern, int flags)
    {
      List<Row> found = new ArrayList<>();
      for (Row r : rows(SELECT))
      {
        boolean same = true;
        // Bit 2 << i tests field i, so the kind is bit 2 and the key is bit 256; flags of 10
        // compare the kind and type_schema, and flags of 0 match every row.
        for (int i = 0; i < 8; i++)
          if ((flags & (2 << i)) != 0)
            same &= Objects.equals(r.fields()[i], pattern.fields()[i]);
        if (same)
          found.add(r);
      }
      return new QueryIterator(found);
    }
  }

  /** Changes rows for the updater id; commit makes them last and reads the table again. */
  public class Updater
  {
    private final Id updater;

    public Updater(Id updater)
    {
      this.updater = updater;
    }

    /** Inserts an enabled row under a new key, and gives the key. */
    public long insert(int kind, Id grantee, TypeDescriptor type, String name, String action)
    {
      // The new key is the largest key plus one, or 1 in an empty table; with a maximum of 7 the
      // new row gets 8.
      List<Row> last = rows(SELECT + " where key = (select max(key) from java$policy$)");
      long key = last.isEmpty() ? 1 : last.get(0).key + 1;
      // The status is always 2, so a new row counts as soon as the snapshot is read again.
      rows("insert into java$policy$ values(?, ?, ?, ?, ?, ?, 2, ?)", kind, grantee.getNumber(),
        type.getSchemaNumber(), type.getName(), name, action, key);
      return key;
    }

    public void enable(long key)
    {
      // A key that matches no row updates nothing and raises no error; disable and delete behave
      // the same way.
      rows("update java$policy$ set status# = 2 where key = ?", key);
    }

    public void disable(long key)
    {
      rows("update java$policy$ set status# = 3 where key = ?", key);
    }

    public void delete(long key)
    {
      rows("delete from java$policy$ where key = ?", key);
    }

    public void commit()
    {
      try
      {
        DriverManager.getConnection("jdbc:default:connection:").commit();
      }
      catch (SQLException ex)
      {
        throw new IllegalStateException(ex.getMessage(), ex);
      }
      // The snapshot is read again only after the commit, so getProxy keeps answering from the
      // earlier rows until this runs.
      refresh();
    }
  }
}
