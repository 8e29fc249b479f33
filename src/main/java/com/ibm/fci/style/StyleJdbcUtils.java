/*
 * Stores and reads UI style settings kept in the cfconfig.style table, where one logical style
 * entry is spread over several rows. On write, splitJson breaks the entry's JSON configuration
 * into one StyleRow per group and key, and insert or update writes each row with the same prepared
 * statement on one connection. On read, the get overloads join each row to its context to pick up
 * the stereotype, and feed every row to buildJson. buildJson regroups rows in a map keyed by
 * StyleKey, and each map value is serialized back into one StyleEntry. A single lazily built
 * instance is shared through singleton(), and all methods borrow connections from the inherited
 * iocdbDataSource and release them through the inherited close helpers.
 */
package com.ibm.fci.style;

import com.ibm.fci.jdbc.utils.JdbcInsertException;
import com.ibm.fci.jdbc.utils.JdbcParameterException;
import com.ibm.fci.jdbc.utils.JdbcUtils;
import com.ibm.fci.logger.ISSLogger;
import com.ibm.fci.logger.SyspropLogger;
import com.ibm.fci.rest.IData;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility API to work with the cfconfig.style table.
 *
 */
class StyleJdbcUtils extends JdbcUtils
{
    public static final String COPYRIGHT =
			"\n\nLicensed Materials - Property of Example Corp.\n\n(C) Copyright Example Corp. All Rights Reserved\n\n";

    /**
     * One logger shared by every instance and by the static singleton() method.
     */
    private static final ISSLogger logger = SyspropLogger.singleton();
    /**
     * Used as the trace source in singleton(), which is static and so has no this to pass to the
     * logger.
     */
    private static final Class<StyleJdbcUtils> thisClass = StyleJdbcUtils.class;

    //--------------------------------------------------
    // singleton
    //--------------------------------------------------
    private static volatile StyleJdbcUtils singleton;

    /**
     * Key class for all rows in the table with same page, component, sub_component, context_id.
     *
     */
    public static class StyleKey
    {
    	public String page;
    	public String component;
    	public String subComponent;
    	public int contextId;
    	/**
    	 * Copied from the joined context row and carried through to the rebuilt entry, but
    	 * hashCode and equals leave it out, so two keys differing only in stereotype land on the
    	 * same map slot and the first one stored keeps its value.
    	 */
    	public String stereoType;

    	/**
    	 * Copies only the identity fields of the entry; the configuration is not part of the key.
    	 */
    	public StyleKey(StyleEntry se) { page = se.page; component = se.component; subComponent = se.subComponent; contextId = se.contextId; stereoType = se.stereoType; }
    	@Override
		public String toString() { return String.format("StyleKey [page=%s, component=%s, subComponent=%s, contextId=%s, stereoType=%s]", page, component, subComponent, contextId, stereoType); }
    	/**
    	 * Mixes component, contextId, page and subComponent with the usual multiplier of 31, null
    	 * strings counting as 0, so it agrees with equals, which compares the same four fields.
    	 */
    	@Override
		public int hashCode() { final int prime = 31; int result = 1; result = prime * result + ((component == null) ? 0 : component.hashCode()); result = prime * result + contextId; result = prime * result + ((page == null) ? 0 : page.hashCode()); result = prime * result + ((subComponent == null) ? 0 : subComponent.hashCode()); return result; }
    	/**
    	 * Two keys are equal when component, page and subComponent match as strings (both null
    	 * counts as a match) and contextId matches; stereoType is not compared.
    	 */
    	@Override
		public boolean equals(Object obj) { if (this == obj) return true; if (obj == null) return false; if (getClass() != obj.getClass()) return false; StyleKey other = (StyleKey) obj; if (component == null) { if (other.component != null) return false; } else if (!component.equals(other.component)) return false; if (contextId != other.contextId) return false; if (page == null) { if (other.page != null) return false; } else if (!page.equals(other.page)) return false; if (subComponent == null) { if (other.subComponent != null) return false; } else if (!subComponent.equals(other.subComponent)) return false; return true; }
    }

    /**
     * Row class for all rows in the table.
     *
     */
    public static class StyleRow
    {
    	public String page;
    	public String component;
    	public String subComponent;
    	public int contextId;
    	/**
    	 * Top level section of the configuration JSON that this row came from: "style", "order" or
    	 * "expandableProperties", as set by splitJson.
    	 */
    	public String group;
    	/**
    	 * Property name inside the group; for "order", "expandableProperties" and cfm.cssStyles
    	 * rows it repeats the group name.
    	 */
    	public String key;
    	/**
    	 * Serialized value for this one group and key, or the plain text form of a scalar value.
    	 */
    	public String configuration;

    	/**
    	 * Takes the four identity fields from the entry and leaves group, key and configuration
    	 * for splitJson to fill in; stereoType has no field here because it is not a table column.
    	 */
    	public StyleRow(StyleEntry se) { page = se.page; component = se.component; subComponent = se.subComponent; contextId = se.contextId; }
    	@Override
		public String toString() { return String.format("StyleRow [page=%s, component=%s, subComponent=%s, contextId=%s, group=%s, key=%s, configuration=%s]", page, component, subComponent, contextId, group, key, configuration); }
    }


    //--------------------------------------------------
    // table cfconfig.style
    //--------------------------------------------------
    private static final String SQL_GET_ALL =
            "select style.page,style.component,style.sub_component,style.group,style.key"
            + ",style.configuration,style.context_id,context.stereotype "
            + "from cfconfig.style style "
            + "join cffact.fraud_assessment_context context on style.context_id=context.context_id";

    /**
     * Same projection as SQL_GET_ALL narrowed to one page, component, sub_component and
     * context_id; the four parameters are bound in that order.
     */
    private static final String SQL_GET =
            "select style.page,style.component,style.sub_component,style.group,style.key"
            + ",style.configuration,style.context_id,context.stereotype "
            + "from cfconfig.style style "
            + "join cffact.fraud_assessment_context context on style.context_id=context.context_id "
            + "where page=? and component=? and sub_component=? and style.context_id=?";

    /**
     * Narrowed to one page; each returned row is still a single group and key, so callers regroup
     * them with buildJson.
     */
    private static final String SQL_GET_PAGE =
            "select style.page,style.component,style.sub_component,style.group,style.key"
            + ",style.configuration,style.context_id,context.stereotype "
            + "from cfconfig.style style "
            + "join cffact.fraud_assessment_context context on style.context_id=context.context_id "
            + "where page=?";

    /**
     * Narrowed to one page and component, parameters bound in that order.
     */
    private static final String SQL_GET_PAGE_COMPONENT =
            "select style.page,style.component,style.sub_component,style.group,style.key"
            + ",style.configuration,style.context_id,context.stereotype "
            + "from cfconfig.style style "
            + "join cffact.fraud_assessment_context context on style.context_id=context.context_id "
            + "where page=? and component=?";

    /**
     * Narrowed to one page, component and sub_component, parameters bound in that order.
     */
    private static final String SQL_GET_PAGE_COMPONENT_SUBCOMPONENT =
            "select style.page,style.component,style.sub_component,style.group,style.key"
            + ",style.configuration,style.context_id,context.stereotype "
            + "from cfconfig.style style "
            + "join cffact.fraud_assessment_context context on style.context_id=context.context_id "
            + "where page=? and component=? and sub_component=?";

    /**
     * Writes one row per group and key; the seven placeholders are bound by position in the column
     * order listed here.
     */
    private static final String SQL_INSERT =
            "insert into cfconfig.style ("
            + "page,component,sub_component,group,key,configuration,context_id"
            + ") values ("
            + "?, ?, ?, ?, ?, ?, ?"
            + ")";

    /**
     * Upsert of one row, matched on every column except configuration: the single select from the
     * one-row dummy table turns the seven bound values into a source row, an existing row gets
     * only its configuration replaced, and a missing one is inserted. Because either branch
     * touches a row, a successful run reports a count of 1.
     */
    private static final String SQL_UPDATE =
            "merge into cfconfig.style trg "
            + "using ( "
            + "select "
            + "? as page, "
            + "? as component, "
            + "? as sub_component, "
            + "? as group, "
            + "? as key, "
            + "? as configuration, "
            + "? as context_id "
            + "from sysibm.sysdummy1 "
            + ") as src "
            + "on src.page = trg.page and src.component = trg.component and src.sub_component = trg.sub_component "
            + "and src.group = trg.group and src.key = trg.key and src.context_id = trg.context_id "
            + "when matched then update set configuration = src.configuration "
            + "when not matched then insert "
            + "(page,component,sub_component,group,key,configuration,context_id) "
            + "values "
            + "(src.page,src.component,src.sub_component,src.group,src.key,src.configuration,src.context_id)";

    /**
     * Removes every group and key row of one entry at once, since all of them share these four
     * columns.
     */
    private static final String SQL_DELETE =
            "delete from cfconfig.style where page=? and component=? and sub_component=? and context_id=?";


    //--------------------------------------------------
    // ctor
    //--------------------------------------------------
    private StyleJdbcUtils() { super(); }

    /**
     * Returns the one shared instance, built on first call.
     */
    public static StyleJdbcUtils singleton()
    {
        String fn = "singleton";
        try
        {
            logger.traceEntry(thisClass, fn);
            // Double-checked locking: the field is volatile, so a thread that sees it non-null
            // outside the lock also sees a fully built object, and the second check inside the
            // lock stops two threads that both saw null from each building one.
            if (singleton == null) {
                synchronized (StyleJdbcUtils.class) {
                    if (singleton == null) {
                        singleton = new StyleJdbcUtils();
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


    /**
     * Reads the whole table and returns one StyleEntry per distinct page, component, sub_component
     * and context_id, in HashMap iteration order rather than database order.
     */
    public List<IData> get() throws SQLException
    {
        String fn = "get";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            logger.traceEntry(this, fn);

            // Connection, statement and result set are held in locals so the finally block can
            // release whichever of them were opened, even when a later step throws.
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_ALL);
            rs = stmt.executeQuery();

            List<IData> entries = new ArrayList<IData>();

            // map for group and key
            // StyleKey: page, component, sub_component
            // JSONArtifact: group, key, configuration
            Map<StyleKey,JSONArtifact> data = new HashMap<StyleKey,JSONArtifact>();

            // Each row holds one group and key of some entry; only the identity columns go into
            // the scratch entry, and the row's group, key and configuration are handed to
            // buildJson to be merged into the JSON for that identity.
            while (rs.next())
            {
                StyleEntry entry = new StyleEntry();
                entry.page = rs.getString("page");
                entry.component = rs.getString("component");
                entry.subComponent = rs.getString("sub_component");
                entry.contextId = rs.getInt("context_id");
                entry.stereoType = rs.getString("stereotype");

                buildJson(data, entry, rs.getString("group"), rs.getString("key"), rs.getString("configuration"));
            }

            // loop through hashmap and build style object
            for (Map.Entry<StyleKey, JSONArtifact> me :  data.entrySet())
            {
                StyleKey sk = me.getKey();
                JSONArtifact json = me.getValue();
                // Rebuilds a fresh entry from the key so the scratch entries made per row are not
                // reused.
                StyleEntry se = new StyleEntry(sk.page, sk.component, sk.subComponent, sk.contextId);
                se.stereoType = sk.stereoType;
                // cfm.cssStyles is in standard format - no particular keys that we expect
                if("cfm.cssStyles".equals(sk.component)) {
                    // A cssStyles row whose configuration could not be parsed leaves no map value
                    // at all, so when a value is present it is the wrapper object buildJson built.
                    Object style = ((JSONObject)json).get("style");
                    se.configuration = style == null ? null : style.toString();
                } else {
                    // Other components hold the grouped object, e.g.
                    // {"style":{"color":"red"},"order":[...]}, serialized back into one string.
                    se.configuration = json.serialize();
                }
                entries.add(se);
            }

            if (isTraceEnabled) logger.trace(this, fn, "entries=" + entries);
            return entries;
        }
        catch (Exception e)
        {
            // Any failure, including the parameter checks and JSON errors, reaches the caller as a
            // SQLException wrapping the cause.
            throw new SQLException(e);
        }
		finally
		{
            // Releases result set, statement and connection through the inherited helper before
            // the exit trace, on success and on failure alike.
            close(rs, stmt, conn);
            logger.traceExit(this, fn);
		}
    }

    /**
     * Returns every entry on one page, one per distinct component, sub_component and context_id;
     * an empty list when the page has no rows.
     */
    public List<IData> get(String page) throws SQLException
    {
        String fn = "get";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page);

            // Checked before any connection is taken, so a null page opens no database resources;
            // the exception is wrapped by the catch below.
            if (page == null) throw new JdbcParameterException("page cannot be null");
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_PAGE);
            stmt.setString(1, page);

            rs = stmt.executeQuery();
            List<IData> entries = new ArrayList<IData>();

            // map for group and key
            // StyleKey: page, component, sub_component
            // JSONArtifact: group, key, configuration
            Map<StyleKey,JSONArtifact> data = new HashMap<StyleKey,JSONArtifact>();

            while (rs.next())
            {
                StyleEntry entry = new StyleEntry();
                entry.page = rs.getString("page");
                entry.component = rs.getString("component");
                entry.subComponent = rs.getString("sub_component");
                // This value is overwritten when the rebuilt entry is made below; only the
                // configuration passed to buildJson is used.
                entry.configuration = rs.getString("configuration");
                entry.contextId = rs.getInt("context_id");
                entry.stereoType = rs.getString("stereotype");

                buildJson(data, entry, rs.getString("group"), rs.getString("key"), rs.getString("configuration"));
            }

            // loop through hashmap and build style object
            for (Map.Entry<StyleKey, JSONArtifact> me :  data.entrySet())
            {
                StyleKey sk = me.getKey();
                JSONArtifact json = me.getValue();
                StyleEntry se = new StyleEntry(sk.page, sk.component, sk.subComponent, sk.contextId);
                se.stereoType = sk.stereoType;
                // Unlike the unfiltered get(), cfm.cssStyles entries are returned here as the full
                // serialized wrapper object.
                se.configuration = json.serialize();
                entries.add(se);
            }

            // List order follows HashMap iteration, not any database ordering.
            return entries;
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

    /**
     * Returns every entry for one page and component, grouped by sub_component and context_id;
     * both arguments must be non-null.
     */
    public List<IData> get(String page, String component) throws SQLException
    {
        String fn = "get";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page + ", component=" + component);

            // Both arguments are required; the check runs before a connection is opened.
            if (page == null || component == null) throw new JdbcParameterException("page or component cannot be null");
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_PAGE_COMPONENT);
            stmt.setString(1, page);
            stmt.setString(2, component);

            rs = stmt.executeQuery();
            List<IData> entries = new ArrayList<IData>();

            // map for group and key
            // StyleKey: page, component, sub_component
            // JSONArtifact: group, key, configuration
            Map<StyleKey,JSONArtifact> data = new HashMap<StyleKey,JSONArtifact>();

            while (rs.next())
            {
                StyleEntry entry = new StyleEntry();
                entry.page = rs.getString("page");
                entry.component = rs.getString("component");
                entry.subComponent = rs.getString("sub_component");
                entry.configuration = rs.getString("configuration");
                entry.contextId = rs.getInt("context_id");
                entry.stereoType = rs.getString("stereotype");

                buildJson(data, entry, rs.getString("group"), rs.getString("key"), rs.getString("configuration"));
            }

            // loop through hashmap and build style object
            for (Map.Entry<StyleKey, JSONArtifact> me :  data.entrySet())
            {
                StyleKey sk = me.getKey();
                JSONArtifact json = me.getValue();
                StyleEntry se = new StyleEntry(sk.page, sk.component, sk.subComponent, sk.contextId);
                se.stereoType = sk.stereoType;
                se.configuration = json.serialize();
                entries.add(se);
            }

            return entries;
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


    /**
     * Returns every entry for one page, component and sub_component, one per context_id.
     */
    public List<IData> get(String page, String component, String subComponent) throws SQLException
    {
        String fn = "get";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page + ", component=" + component + ", subComponent=" + subComponent);

            // All three arguments are required; the check runs before a connection is opened.
            if (page == null || component == null || subComponent == null) throw new JdbcParameterException("page or component or subComponent cannot be null");
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET_PAGE_COMPONENT_SUBCOMPONENT);
            stmt.setString(1, page);
            stmt.setString(2, component);
            stmt.setString(3, subComponent);

            rs = stmt.executeQuery();
            List<IData> entries = new ArrayList<IData>();

            // map for group and key
            // StyleKey: page, component, sub_component
            // JSONArtifact: group, key, configuration
            Map<StyleKey,JSONArtifact> data = new HashMap<StyleKey,JSONArtifact>();

            while (rs.next())
            {
                StyleEntry entry = new StyleEntry();
                entry.page = rs.getString("page");
                entry.component = rs.getString("component");
                entry.subComponent = rs.getString("sub_component");
                entry.configuration = rs.getString("configuration");
                entry.contextId = rs.getInt("context_id");
                entry.stereoType = rs.getString("stereotype");

                buildJson(data, entry, rs.getString("group"), rs.getString("key"), rs.getString("configuration"));
            }

            // loop through hashmap and build style object
            for (Map.Entry<StyleKey, JSONArtifact> me :  data.entrySet())
            {
                StyleKey sk = me.getKey();
                JSONArtifact json = me.getValue();
                StyleEntry se = new StyleEntry(sk.page, sk.component, sk.subComponent, sk.contextId);
                se.stereoType = sk.stereoType;
                se.configuration = json.serialize();
                entries.add(se);
            }

            return entries;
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


    /**
     * Select one or zero entries with the specified page, component, sub_component and context_id
     *
     * @param page          style page
     * @param component     style component
     * @param subComponent  style sub_component
     * @param contextId     style context_id
     * @return (IData) one or zero style entry
     *
     * @throws SQLException if anything goes wrong
     */
    public IData get(String page, String component, String subComponent, Integer contextId) throws SQLException
    {
        // Every matched row shares all four key fields, so the grouping map ends up with at most
        // one key and so at most one entry.
        String fn = "get";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page + ", component=" + component + ", subComponent=" + subComponent + ", contextId=" + contextId);

            if (page == null || component == null || subComponent == null) throw new JdbcParameterException("page or component or sub_component cannot be null");
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_GET);
            stmt.setString(1, page);
            stmt.setString(2, component);
            stmt.setString(3, subComponent);
            // contextId is unboxed here, so a null value throws NullPointerException, which the
            // catch below wraps as a SQLException.
            stmt.setInt(4, contextId);

            rs = stmt.executeQuery();
            List<IData> entries = new ArrayList<IData>();

            // map for group and key
            // StyleKey: page, component, sub_component
            // JSONArtifact: group, key, configuration
            Map<StyleKey,JSONArtifact> data = new HashMap<StyleKey,JSONArtifact>();

            while (rs.next())
            {
                StyleEntry entry = new StyleEntry();
                entry.page = rs.getString("page");
                entry.component = rs.getString("component");
                entry.subComponent = rs.getString("sub_component");
                entry.configuration = rs.getString("configuration");
                entry.contextId = rs.getInt("context_id");
                entry.stereoType = rs.getString("stereotype");

                buildJson(data, entry, rs.getString("group"), rs.getString("key"), rs.getString("configuration"));
            }

            // loop through hashmap and build style object
            for (Map.Entry<StyleKey, JSONArtifact> me :  data.entrySet())
            {
                StyleKey sk = me.getKey();
                JSONArtifact json = me.getValue();
                StyleEntry se = new StyleEntry(sk.page, sk.component, sk.subComponent, sk.contextId);
                se.stereoType = sk.stereoType;
                se.configuration = json.serialize();
                entries.add(se);
            }

            // No matching rows gives null, not an empty entry.
            if (entries.isEmpty()) return null;
            return entries.get(0);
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

    /**
     * Insert a new entry.
     *
     * @param locale        update locale
     * @param principal     update principal
     * @param entry         entry to be inserted
     * @return (StyleEntry) the inserted entry
     *
     * @throws SQLException if anything goes wrong
     */
    public StyleEntry insert(ULocale locale, Principal principal, StyleEntry entry) throws SQLException
    {
        String fn = "insert";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "entry=" + entry);

            // configuration must be present as well, because splitJson parses it to find the rows
            // to write.
            if (entry == null || entry.page == null || entry.component == null
                    || entry.subComponent == null || entry.configuration == null)
            {
                throw new JdbcParameterException("attributes cannot be null");
            }

            // One connection and one prepared statement serve all rows of the entry; only the
            // parameters change per row.
            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_INSERT);
            // For example, configuration
            // {"style":{"color":"red","font":{"size":12}},"order":["a","b"]} yields three rows:
            // style/color "red", style/font with the font object serialized, and order/order with
            // the array serialized. A configuration with none of the recognised top level keys
            // yields no rows, and the loop then writes nothing.
            List<StyleRow> rows = splitJson(entry);
            for (StyleRow row : rows)
            {
                if (isTraceEnabled) logger.trace(this, fn, "styleRow=" + row);
                stmt.setString(1, row.page);
                stmt.setString(2, row.component);
                stmt.setString(3, row.subComponent);
                stmt.setString(4, row.group);
                stmt.setString(5, row.key);
                stmt.setString(6, row.configuration);
                stmt.setInt(7, row.contextId);

                int count = stmt.executeUpdate();
                if (isTraceEnabled) logger.trace(this, fn, "count=" + count);
                // A plain insert that writes nothing is turned into an exception so the catch
                // below runs the rollback path.
                if (count == 0) throw new JdbcInsertException("unable to insert style entry; entry=" + row);
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + entry);
            // The caller's own object is returned unchanged; nothing is read back from the table.
            return entry;
        }
        catch (Exception e)
        {
            // Calls the inherited rollback on the shared connection before wrapping the cause;
            // conn may still be null if the failure came before it was opened.
            rollback(conn);
            throw new SQLException(e);
        }
		finally
		{
            // Closed one at a time in reverse order of use; rs is never assigned in this method.
            close(rs);
            close(stmt);
            close(conn);

            logger.traceExit(this, fn);
		}
    }


    /**
     * Insert or update an entry.
     *
     * @param locale        update locale
     * @param principal     update principal
     * @param entry         entry to be inserted or updated
     * @return (StyleEntry) the given entry
     *
     * @throws SQLException if anything goes wrong
     */
    public StyleEntry update(ULocale locale, Principal principal, StyleEntry entry) throws SQLException
    {
        String fn = "update";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "entry=" + entry);

            // Same requirements as insert, since the same splitJson runs on the configuration.
            if (entry == null || entry.page == null || entry.component == null
                    || entry.subComponent == null || entry.configuration == null)
            {
                throw new JdbcParameterException("attributes cannot be null");
            }

            conn = iocdbDataSource.getConnection();
            // Each row goes through the merge, so rows already present get a new configuration and
            // missing ones are added.
            stmt = conn.prepareStatement(SQL_UPDATE);
            // Only the groups and keys present in the new configuration are written; rows for keys
            // left out of it stay in the table.
            List<StyleRow> rows = splitJson(entry);
            for (StyleRow row : rows)
            {
                if (isTraceEnabled) logger.trace(this, fn, "styleRow=" + row);
                stmt.setString(1, row.page);
                stmt.setString(2, row.component);
                stmt.setString(3, row.subComponent);
                stmt.setString(4, row.group);
                stmt.setString(5, row.key);
                stmt.setString(6, row.configuration);
                stmt.setInt(7, row.contextId);

                int count = stmt.executeUpdate();
                if (isTraceEnabled) logger.trace(this, fn, "count=" + count);

                // The merge reports 1 whether it updated or inserted, so a count of 0 here means
                // the statement wrote nothing at all.
                if (count == 0) throw new JdbcInsertException("unable to update style entry; entry=" + row);
            }

            if (isTraceEnabled) logger.trace(this, fn, "result=" + entry);
            return entry;
        }
        catch (Exception e)
        {
            // Any failure in any row runs the inherited rollback on the connection before the
            // cause is wrapped.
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


    /**
     * Delete the entry with the specified page, component, sub_component and context_id.
     * @param page          style page
     * @param component     style component
     * @param subComponent  style sub_component
     * @param contextId     style context_id
     * @return (int) number of rows actually deleted
     *
     * @throws SQLException if anything goes wrong
     */
    public int delete(String page, String component, String subComponent, int contextId) throws SQLException
    {
        String fn = "delete";
        boolean isTraceEnabled = logger.isTraceEnabled();

        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "page=" + page + ", component=" + component + ", subComponent=" + subComponent + ", contextId=" + contextId);

            // All three strings are required; contextId is a primitive and cannot be null.
            if (page == null || component == null || subComponent == null) throw new JdbcParameterException("page or component or sub_component cannot be null");

            conn = iocdbDataSource.getConnection();
            stmt = conn.prepareStatement(SQL_DELETE);
            stmt.setString(1, page);
            stmt.setString(2, component);
            stmt.setString(3, subComponent);
            stmt.setInt(4, contextId);

            // The count is in table rows, not entries: an entry that was split into three group
            // and key rows gives 3.
            int count = stmt.executeUpdate();
            if (isTraceEnabled) logger.trace(this, fn, "result=" + count);
            // A count of 0 means nothing matched; it is returned rather than treated as an error.
            return count;
        }
        catch (Exception e)
        {
            rollback(conn);
            throw new SQLException(e);
        }
		finally
		{
            close(stmt);
            close(conn);
            logger.traceExit(this, fn);
		}
    }

    /**
     * Split the entry configuration json into the columns of the style table.
     *
     * @param entry entry whose configuration json is split
     * @return list of style table entry objects that refer to the same entry
     */
    private List<StyleRow> splitJson(StyleEntry entry)
    {
        String fn = "splitJson";
        boolean isTraceEnabled = logger.isTraceEnabled();

        // Filled inside the try and returned after the finally, so on success the list holds every
        // row found.
        List<StyleRow> result = new ArrayList<StyleRow>();
        try
        {
            logger.traceEntry(this, fn);
            if (isTraceEnabled) logger.trace(this, fn, "entry=" + entry);

            // Invalid JSON raises IOException, rethrown below as IllegalArgumentException; a top
            // level value that is not an object, or a group of the wrong type, fails the casts
            // with ClassCastException, which is not caught here and reaches the caller's catch.
            JSONObject json = JSONObject.parse(entry.configuration);
            // cfm.cssStyles is in standard format - no particular keys that we expect
            if ("cfm.cssStyles".equals(entry.component))
            {
                // cfm.cssStyles keeps its whole style object as one row with group and key both
                // "style", so its inner keys are never split.
                JSONObject style = (JSONObject) json.get("style");
                StyleRow sr = new StyleRow(entry);
                sr.group = "style";
                sr.key = "style";
                sr.configuration = style.serialize();
                result.add(sr);
            }
            else
            {
                // Top level keys other than style, order and expandableProperties are not written.
                if (json.containsKey("style"))
                {
                    JSONObject style = (JSONObject) json.get("style");
                    for (Object obj :  style.keySet())
                    {
                        String key = (String) obj;
                        // Each property under style becomes its own row, keyed by the property
                        // name.
                        Object value = style.get(key);

                        // nested objects are stored as serialized json
                        if (value instanceof JSONObject)
                        {
                            StyleRow sr = new StyleRow(entry);
                            sr.group = "style";
                            sr.key = key;
                            // Nested objects keep their JSON form, so buildJson can parse them
                            // back because the text starts with "{".
                            sr.configuration = ((JSONObject) value).serialize();
                            result.add(sr);
                        }
                        else
                        {
                            StyleRow sr = new StyleRow(entry);
                            sr.group = "style";
                            sr.key = key;
                            // Scalars are stored as text: a number 100 becomes "100" and a null
                            // value becomes "null".
                            sr.configuration = String.valueOf(value);
                            result.add(sr);
                        }
                    }
                }

                if (json.containsKey("order"))
                {
                    // The whole array is stored in one row; order is not split per element.
                    JSONArray order = (JSONArray) json.get("order");
                    StyleRow sr = new StyleRow(entry);
                    sr.group = "order";
                    sr.key = "order";
                    sr.configuration = order.serialize();
                    result.add(sr);
                }

                if (json.containsKey("expandableProperties"))
                {
                    // Stored whole like order, in one row whose group and key are both the array's
                    // name.
                    JSONArray expandableProperties = (JSONArray) json.get("expandableProperties");
                    StyleRow sr = new StyleRow(entry);
                    sr.group = "expandableProperties";
                    sr.key = "expandableProperties";
                    sr.configuration = expandableProperties.serialize();
                    result.add(sr);
                }
            }
        }
        catch (IOException e) {
            logger.exception(this, fn, e);
            // Wrapped unchecked so this helper needs no throws clause; insert and update catch it
            // and report it as a SQLException.
            throw new IllegalArgumentException("configuration is not valid json", e);
        }
        finally
        {
            logger.traceExit(this, fn);
        }

        if (isTraceEnabled) logger.trace(this, fn, "result=" + result);
        return result;
    }

    /**
     * Merges one table row into the JSON object kept in data for its StyleKey, creating that
     * object on the key's first row. Arrays go under their group name, and other values go under
     * group then key. For example the rows style/color "red", style/font {"size":12} and
     * order/order ["a","b"] for the same key build
     * {"style":{"color":"red","font":{"size":12}},"order":["a","b"]}. Rows may arrive in any
     * order; a parse failure of an array or cssStyles value is logged and that row is skipped.
     */
    private void buildJson(Map<StyleKey, JSONArtifact> data, StyleEntry entry, String group, String key, String configuration)
    {
        String fn = "get";
        try
        {
            logger.traceEntry(this, fn);

            // create new style key from input
            StyleKey sk = new StyleKey(entry);

            // First row seen for this key: the map entry is created here, and later rows for the
            // same key take the else branch and add to it.
            if (data.containsKey(sk) == false)
            {
                // cfm.cssStyles is in standard format - no particular keys that we expect
                if("cfm.cssStyles".equals(entry.component)){
                // configuration json for cfm.cssStyles is an object
                JSONObject json = new JSONObject();
                // The whole configuration is parsed as one object and placed under "style",
                // matching the single row splitJson writes for this component.
                JSONObject jsonGroup = JSONObject.parse(configuration);
                json.put("style", jsonGroup);
                data.put(sk,json);
                 }
                // configuration json is an array
                else if ("order".equals(group) || "expandableProperties".equals(group))
                {
                    // A value that does not start with "[" adds nothing and leaves the key out of
                    // the map, so the next row for this key is treated as a first row again.
                    if (configuration != null && configuration.trim().startsWith("["))
                    {
                        JSONObject json = new JSONObject();
                        JSONArray jsonGroup = JSONArray.parse(configuration);
                        json.put(group, jsonGroup);
                        data.put(sk,json);
                    }
                }
                // configuration json is an object
                else
                {
                    // A first row in any other group is placed under "style", whatever its group
                    // column says; later rows use their own group name.
                    JSONObject json = new JSONObject();
                    JSONObject jsonGroup = new JSONObject();
                    json.put("style", jsonGroup);

                    // Only text that looks like an object is parsed; anything else, such as "red"
                    // or "100", is kept as a string.
                    if (configuration != null && configuration.trim().startsWith("{"))
                    {
                        try {
                            // Invalid JSON that starts with "{" falls back to the plain string
                            // below instead of failing the whole read.
                            jsonGroup.put(key, JSONObject.parse(configuration));
                        }
                        catch (IOException e) {
                            // not valid json, keep the plain string
                            jsonGroup.put(key, configuration);
                        }
                    }
                    else
                    {
                        jsonGroup.put(key, configuration);
                    }
                    data.put(sk, json);
                }
            }
            else
            {
                // The stored value is always a JSONObject, since every branch above puts one.
                JSONObject json = (JSONObject) data.get(sk);
                // An array row replaces any earlier value under the same group name.
                if ("order".equals(group) || "expandableProperties".equals(group))
                {
                    if (configuration != null && configuration.trim().startsWith("["))
                    {
                        // A parse failure here is caught by the outer handler, which logs it; the
                        // row is dropped and the rest of the entry is kept.
                        JSONArray jsonGroup = JSONArray.parse(configuration);
                        json.put(group, jsonGroup);
                    }
                }
                else
                {
                    JSONObject jsonGroup = null;
                    // Creates the group object on its first row, so rows of the same group share
                    // one object and each adds its key.
                    if (json.containsKey(group) == false)
                    {
                        // group not found so create a new one
                        jsonGroup = new JSONObject();
                        json.put(group, jsonGroup);
                    }
                    else
                    {
                        jsonGroup = (JSONObject) json.get(group);
                    }

                    // add json config as new key in jsonGroup
                    if (configuration != null && configuration.trim().startsWith("{"))
                    {
                        // As in the first-row branch, object text is parsed and kept as a string
                        // if parsing fails; a later row with the same group and key overwrites the
                        // earlier value.
                        try {
                            jsonGroup.put(key, JSONObject.parse(configuration));
                        }
                        catch (IOException e) {
                            // not valid json, keep the plain string
                            jsonGroup.put(key, configuration);
                        }
                    }
                    else
                    {
                        jsonGroup.put(key, configuration);
                    }
                }
            }
        }
        catch (IOException e) {
            // Logs both the exception and the configuration text that failed, then returns
            // normally so the caller goes on to the next row.
            logger.exception(this, fn, e);
			logger.exception(this, fn, configuration);
        }
        finally
        {
            logger.traceExit(this, fn);
        }
    }
}
