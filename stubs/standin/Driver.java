/*
 * Stand-in for the server's JDBC driver. It takes the login URL jdbc:thin:@DATABASE (DATABASE
 * names a file database of the stand-in host, in the folder that the setting standin.dir gives)
 * and the server's default connection jdbc:default:connection: (the session logged in last, whose
 * close does nothing). Statements go to H2, but for the package statements that H2 cannot run,
 * which the host keeps in its package table.
 */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
  static final String LOGIN = "jdbc:thin:@";
  static final String DEFAULT = "jdbc:default:connection:";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (url.equals(DEFAULT))
      return wrap(Host.session().db, true);
    if (!acceptsURL(url))
      return null;
    return wrap(Host.login(url.substring(LOGIN.length()), info.getProperty("user"),
        info.getProperty("password")), false);
  }

  static Connection wrap(Connection db, boolean isDefault) {
    return (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
          if (isDefault && method.getName().equals("close"))
            return null;
          Object result = invoke(db, method, args);
          return method.getName().equals("createStatement") ? statement((Statement) result) : result;
        });
  }

  static Statement statement(Statement statement) {
    return (Statement) Proxy.newProxyInstance(Driver.class.getClassLoader(),
        new Class<?>[] {Statement.class}, (proxy, method, args) -> {
          if (method.getName().equals("execute") && args.length == 1
              && Host.keepPackage((String) args[0]))
            return false;
          return invoke(statement, method, args);
        });
  }

  static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  public boolean acceptsURL(String url) {
    return url.startsWith(LOGIN) || url.equals(DEFAULT);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
