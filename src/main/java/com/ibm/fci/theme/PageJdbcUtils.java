package com.ibm.fci.theme;

import com.ibm.fci.jdbc.utils.JdbcGeneratedKeysException;
import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcParameterException;
import com.ibm.fci.jdbc.utils.JdbcUpdateException;
import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.ThemeLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * The JDBC utility class for {@link Page} instances.
 *
 */
class PageJdbcUtils extends JdbcUtils
{

public static final String COPYRIGHT =
    "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";
  private static final ISSLogger logger = ThemeLogger.singleton();
  private static final Class<PageJdbcUtils> thisClass = PageJdbcUtils.class;

  private static volatile PageJdbcUtils singleton = null;

  /**
   * Returns the singleton instance of this class.
   *
   * @return the singleton
   */
  public static PageJdbcUtils singleton()
  {
    final String fn = "singleton";
    try
    {
      logger.traceEntry(thisClass, fn);

      // Double-checked locking. The volatile field makes sure a thread that sees a non-null value
      // also sees the fully built instance.
      if (singleton == null)
      {
        synchronized (PageJdbcUtils.class)
        {
          if (singleton == null)
          {
            singleton = new PageJdbcUtils();
          }
        }
      }
      return singleton;

    }
    finally
    {
      logger.traceExit(thisClass, fn);
    }
  }

  private PageJdbcUtils()
  {
  }

  /**
   * Maps the current row to a new Page. rs.getTimestamp returns null for an SQL NULL, so a row
   * without lastUpdateDate fails here with a NullPointerException, which the callers wrap in
   * SQLException.
   */
  private Page toPage(ResultSet rs) throws Exception
  {
    Page page = new Page();

    page.name = rs.getString("name");
    page.hidden = stringToBoolean(rs.getString("is_hidden"));
    page._colorSchemeName = rs.getString("color_scheme_name");
    page.bodyCssClass = rs.getString("body_css_class");
    page._title = rs.getString("title");
    page.favIcon = rs.getString("favicon");
    page._bannerTitle = rs.getString("banner_title");
    page.bannerIcon = rs.getString("banner_icon");
    page._userMenus = rs.getString("user_menus");
    page._helpMenus = rs.getString("help_menus");
    page._uncompressedDojoDefinition =
        rs.getString("uncompressed_dojo_definition");
    page._compressedDojoDefinition =
        rs.getString("compressed_dojo_definition");
    page._topWidget = rs.getString("top_widget");
    page._bottomWidget = rs.getString("bottom_widget");
    page._leadingWidget = rs.getString("leading_widget");
    page._trailingWidget = rs.getString("trailing_widget");
    page._centerWidget = rs.getString("center_widget");
    // getInt returns 0 for an SQL NULL resource_id.
    page.resourceId = rs.getInt("resource_id");
    page.lastUpdateDate = rs.getTimestamp("lastUpdateDate").getTime();

    return page;
  }

  /**
   * Binds the 17 page parameters shared by SQL_INSERT and SQL_UPDATE, in the column order both
   * statements list. The order here must match those SQL strings exactly. The name goes last so
   * that in SQL_UPDATE it lands on the where clause, leaving positions 18 and 19 for the
   * timestamps. Columns that may be empty are bound with setNull as VARCHAR when the field is
   * null.
   */
  private void fillIn(PreparedStatement stmt, Page page) throws Exception
  {
    int i = 1;
    stmt.setString(i++, booleanToString(page.hidden));
    stmt.setString(i++, page._colorSchemeName);
    if (page.bodyCssClass != null)
    {
      stmt.setString(i++, page.bodyCssClass);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    stmt.setString(i++, page._title);
    stmt.setString(i++, page.favIcon);
    if (page._bannerTitle != null)
    {
      stmt.setString(i++, page._bannerTitle);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    if (page.bannerIcon != null)
    {
      stmt.setString(i++, page.bannerIcon);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    stmt.setString(i++, page._userMenus);
    stmt.setString(i++, page._helpMenus);
    stmt.setString(i++, page._uncompressedDojoDefinition);
    stmt.setString(i++, page._compressedDojoDefinition);
    if (page._topWidget != null)
    {
      stmt.setString(i++, page._topWidget);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    if (page._bottomWidget != null)
    {
      stmt.setString(i++, page._bottomWidget);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    if (page._leadingWidget != null)
    {
      stmt.setString(i++, page._leadingWidget);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    if (page._trailingWidget != null)
    {
      stmt.setString(i++, page._trailingWidget);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    if (page._centerWidget != null)
    {
      stmt.setString(i++, page._centerWidget);
    }
    else
    {
      stmt.setNull(i++, java.sql.Types.VARCHAR);
    }
    stmt.setString(i++, page.name);
  }

  private static final String SQL_GET_ALL = "select * from cfconfig.theme_page";

  /**
   * Gets all Pages from the database.
   *
   * @return all pages
   * @throws SQLException
   *           if any error occurs
   */
  public List<Page> getAll() throws SQLException
  {
    final String fn = "getAll";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;

    try
    {
      logger.traceEntry(this, fn);

      conn = this.iocdbDataSource.getConnection();
      stmt = conn.createStatement();
      rs = stmt.executeQuery(SQL_GET_ALL);

      List<Page> result = new ArrayList<>();
      while (rs.next())
      {
        result.add(toPage(rs));
      }
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "result=" + result);
      }

      return result;

    }
    catch (Exception e)
    {
      throw new SQLException(e);
    }
    finally
    {
      // Closes the result set, statement and connection, on success and on failure alike.
      close(rs, stmt, conn);
      logger.traceExit(this, fn);
    }
  }

  private static final String SQL_GET_BY_NAME =
      "select * from cfconfig.theme_page where name=?";

  /**
   * Gets a page by name.
   *
   * @param name the name
   * @return the Page instance or null if not found
   * @throws SQLException if any error occurs
   */
  public Page getByName(String name) throws SQLException
  {
    final String fn = "getByName";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      logger.traceEntry(this, fn);
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "name=" + name);
      }

      conn = this.iocdbDataSource.getConnection();
      stmt = conn.prepareStatement(SQL_GET_BY_NAME);
      stmt.setString(1, name);
      rs = stmt.executeQuery();

      Page page = null;
      // Only the first matching row is mapped, and no row gives null.
      if (rs.next())
      {
        page = toPage(rs);
      }
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "result=" + page);
      }

      return page;

    }
    catch (Exception e)
    {
      throw new SQLException(e);
    }
    finally
    {
      close(rs, stmt, conn);
      logger.traceExit(this, fn);
    }
  }

  private static final String SQL_GET_RES_ID =
      "select resource_id from cfconfig.theme_page where name=?";

  /**
   * Gets the resource id for a page by name.
   *
   * @param name the name
   * @return the resource id or null if not found
   * @throws SQLException if any error occurs
   */
  public Integer getResourceId(String name) throws SQLException
  {
    final String fn = "getResourceId";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      logger.traceEntry(this, fn);
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "name=" + name);
      }

      conn = this.iocdbDataSource.getConnection();
      stmt = conn.prepareStatement(SQL_GET_RES_ID);
      stmt.setString(1, name);
      rs = stmt.executeQuery();

      Integer resourceId = null;
      if (rs.next())
      {
        // getInt yields 0 for an SQL NULL column. This method returns null only when no row has
        // the name.
        resourceId = rs.getInt("resource_id");
      }
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "result=" + resourceId);
      }

      return resourceId;

    }
    catch (Exception e)
    {
      throw new SQLException(e);
    }
    finally
    {
      close(rs, stmt, conn);
      logger.traceExit(this, fn);
    }
  }

  private static final String SQL_INSERT = "insert into cfconfig.theme_page"
      + " (is_hidden, color_scheme_name, body_css_class, title, favicon,"
      + " banner_title, banner_icon, user_menus, help_menus,"
      + " uncompressed_dojo_definition, compressed_dojo_definition,"
      + " top_widget, bottom_widget, leading_widget, trailing_widget,"
      + " center_widget, name) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
      + " ?, ?, ?, ?, ?)";

  /**
   * Inserts a new page into the database. Only the {@code resourceId} and
   * {@code lastUpdateDate} fields are updated in the passed-in page object (to
   * the values from the database). All other attributes are unchanged.
   *
   * @param page the page
   * @return the page
   * @throws JdbcInsertException if the insert fails
   * @throws JdbcParameterException if any parameter is invalid
   * @throws JdbcGeneratedKeysException if the generated keys cannot be obtained
   * @throws SQLException if any other error occurs
   */
  public Page insert(Page page) throws JdbcInsertException,
      JdbcParameterException, JdbcGeneratedKeysException, SQLException
  {
    final String fn = "insert";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      logger.traceEntry(this, fn);
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "page=" + page);
      }

      if (!Page.isValid(page))
      {
        throw new JdbcParameterException();
      }
      conn = this.iocdbDataSource.getConnection();
      // Asking for these two columns as generated keys returns the values the database assigned to
      // the new row, so the caller's page can be brought up to date without another query.
      stmt = conn.prepareStatement(SQL_INSERT, new String[] {
          "resource_id", "lastUpdateDate"
      });
      fillIn(stmt, page);
      int count = stmt.executeUpdate();
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "count=" + count);
      }
      // A count of 0 means no row was written, so there are no generated keys to read.
      if (count == 0)
      {
        throw new JdbcInsertException("unable to insert page; page=" + page);
      }

      // Only resourceId and lastUpdateDate are copied back, and other fields of the page are left
      // as passed in.
      rs = stmt.getGeneratedKeys();
      if (rs.next())
      {
        page.resourceId = rs.getInt("resource_id");
        page.lastUpdateDate = rs.getTimestamp("lastUpdateDate")
            .getTime();
      }
      else
      {
        throw new JdbcGeneratedKeysException(
            "unable to get generated keys; page=" + page);
      }

      if (isTraceEnabled)
      {
        logger.trace(this, fn, "result=" + page);
      }

      return page;

    }
    catch (SQLException e)
    {
      rollback(conn);
      throw e;
    }
    catch (Exception e)
    {
      rollback(conn);
      throw new SQLException(e);
    }
    finally
    {
      close(rs);
      close(stmt);
      close(conn);
      logger.traceExit(this, fn);
    }
  }

  private static final String SQL_UPDATE = "update cfconfig.theme_page"
      + " set is_hidden=?, color_scheme_name=?, body_css_class=?, title=?,"
      + " favicon=?, banner_title=?, banner_icon=?, user_menus=?,"
      + " help_menus=?, uncompressed_dojo_definition=?,"
      + " compressed_dojo_definition=?, top_widget=?, bottom_widget=?,"
      + " leading_widget=?, trailing_widget=?, center_widget=?"
      + " where name=? and lastUpdateDate between ? and ?";

  /**
   * Updates a page in the database based on the name attribute.
   * <p>
   * Only the lastUpdateDate's value is updated in the passed-in page object.
   * <p>
   * Returns the same page object that was given, except the {@code
   * lastUpdateDate} value may get changed (to be the value from the database).
   *
   * @param page the page object, based on the name attribute
   * @return the updated page or null if the page is not found
   * @throws JdbcUpdateException if the update could not be performed
   * @throws JdbcParameterException if any parameter is invalid
   * @throws JdbcGeneratedKeysException if the generated keys cannot be obtained
   * @throws SQLException if any other error occurs
   */
  public Page update(Page page) throws JdbcUpdateException,
      JdbcParameterException, JdbcGeneratedKeysException, SQLException
  {
    final String fn = "update";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      logger.traceEntry(this, fn);
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "page=" + page);
      }

      if (!Page.isValid(page))
      {
        throw new JdbcParameterException();
      }
      conn = this.iocdbDataSource.getConnection();
      // With auto-commit off, the update and the read of the new lastUpdateDate are committed
      // together by commit below, or undone together by rollback in the catch blocks.
      conn.setAutoCommit(false);
      stmt = conn.prepareStatement(SQL_UPDATE,
          new String[] {"lastUpdateDate"});
      fillIn(stmt, page);
      // The update only matches while the stored lastUpdateDate still equals the millisecond value
      // this page was read with. Parameters 18 and 19 follow the 17 set by fillIn, and the
      // one-millisecond window absorbs sub-millisecond precision in the stored timestamp. For
      // example, a page read at 1000 ms matches rows stamped between 1000 and 1001 ms. A row
      // changed since then no longer matches, and count comes back as 0.
      stmt.setTimestamp(18, new Timestamp(page.lastUpdateDate));
      stmt.setTimestamp(19, new Timestamp(1 + page.lastUpdateDate));
      int count = stmt.executeUpdate();
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "count=" + count);
      }
      // A count of 0 means either no row has this name, which returns null, or the row was changed
      // since it was read, which throws. getByName runs on its own connection to tell these cases
      // apart.
      if (count == 0)
      {
        Page storedPage = getByName(page.name);
        if (storedPage == null)
        {
          return null;
        }
        else
        {
          throw new JdbcUpdateException("unable to update page; page=" + page);
        }
      }

      rs = stmt.getGeneratedKeys();
      if (rs.next())
      {
        page.lastUpdateDate = rs.getTimestamp("lastUpdateDate")
            .getTime();
      }
      else
      {
        throw new JdbcGeneratedKeysException(
            "unable to get generated keys; page=" + page);
      }
      commit(conn);

      if (isTraceEnabled)
      {
        logger.trace(this, fn, "result=" + page);
      }

      return page;

    }
    catch (SQLException e)
    {
      rollback(conn);
      throw e;
    }
    catch (Exception e)
    {
      rollback(conn);
      throw new SQLException(e);
    }
    finally
    {
      close(rs, stmt, conn);
      logger.traceExit(this, fn);
    }
  }

  private static final String SQL_DELETE =
      "delete from cfconfig.theme_page where name=?";

  /**
   * Deletes a page from the database.
   *
   * @param name the name of the entry to delete
   * @return the number of rows deleted
   * @throws SQLException if any error occurs
   */
  public int delete(String name) throws SQLException
  {
    final String fn = "delete";
    final boolean isTraceEnabled = logger.isTraceEnabled();

    Connection conn = null;
    PreparedStatement stmt = null;

    try
    {
      logger.traceEntry(this, fn);
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "name=" + name);
      }

      conn = this.iocdbDataSource.getConnection();
      stmt = conn.prepareStatement(SQL_DELETE);
      stmt.setString(1, name);
      int result = stmt.executeUpdate();
      if (isTraceEnabled)
      {
        logger.trace(this, fn, "result=" + result);
      }

      // Returns 0 when no page has the name, so a missing page does not raise an error.
      return result;

    }
    catch (SQLException e)
    {
      rollback(conn);
      throw e;
    }
    finally
    {
      close(stmt);
      close(conn);
      logger.traceExit(this, fn);
    }
  }
}
