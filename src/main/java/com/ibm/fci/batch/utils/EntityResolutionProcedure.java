package com.ibm.fci.batch.utils;

import com.ibm.fci.dao.match.MatchFunctions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The stored procedure CFFACT.CF_RESOLVE_PARTIES(scoreThreshold, lastRun, stringThreshold, soundexSimilarity,
 * methods) that EntityResolutionUtil calls, bound as an H2 Java alias. It resolves each party changed since lastRun
 * (every party when lastRun is null) against all other parties: its resolved entity rows of system type default in
 * CFFACT.RESOLVED_ENTITY_REF are dropped, and if it matches other parties with a score (CFFACT.CF_MATCH_PARTY, with
 * the thresholds and methods given) of at least scoreThreshold, it joins the entity of the first match that has one,
 * or a new entity, together with its matches that have none; each row keeps the best score of its party. The score
 * of two parties is the best CFFACT.CF_MATCH_PARTY name score of a pair of their whole names: a party's given, middle
 * and family name rows together make one name, each of its other name rows (legal, alias, ...) is one.
 */
public class EntityResolutionProcedure
{
    private static final String SQL_TYPE_IDS = "SELECT (SELECT OBJECT_TYPE_ID FROM CFFACT.OBJECT_TYPE WHERE STEREOTYPE = ?), "
            + "(SELECT SYSTEM_TYPE_ID FROM CFFACT.SYSTEM_TYPE WHERE STEREOTYPE = ?) FROM SYSIBM.SYSDUMMY1";
    private static final String SQL_NAMES = "SELECT P.PARTY_ID, N.TEXT FROM CFFACT.PARTY P LEFT JOIN (SELECT N.PARTY_ID, LISTAGG(N.TEXT, ' ') AS TEXT "
            + "FROM CFFACT.PARTY_NAME N LEFT JOIN CFFACT.PARTY_NAME_TYPE T ON T.PARTY_NAME_TYPE_ID = N.PARTY_NAME_TYPE_ID WHERE N.TEXT IS NOT NULL "
            + "GROUP BY N.PARTY_ID, CASE WHEN T.STEREOTYPE IN (?, ?, ?) THEN 0 ELSE N.PARTY_NAME_ID END) N ON N.PARTY_ID = P.PARTY_ID ORDER BY P.PARTY_ID";
    private static final String SQL_CHANGED_PARTIES = "SELECT PARTY_ID FROM CFFACT.PARTY WHERE TIMESTAMP >= ? ORDER BY PARTY_ID";
    private static final String SQL_DELETE = "DELETE FROM CFFACT.RESOLVED_ENTITY_REF WHERE OBJECT_TYPE_ID = ? AND OBJECT_ID = ? AND SYSTEM_TYPE_ID = ?";
    private static final String SQL_ENTITY = "SELECT ENTITY_REFERENCE FROM CFFACT.RESOLVED_ENTITY_REF WHERE OBJECT_TYPE_ID = ? AND OBJECT_ID = ? AND SYSTEM_TYPE_ID = ?";
    private static final String SQL_INSERT = "INSERT INTO CFFACT.RESOLVED_ENTITY_REF (ENTITY_REFERENCE, OBJECT_TYPE_ID, OBJECT_ID, SYSTEM_TYPE_ID, SCORE) "
            + "VALUES (?, ?, ?, ?, ?)";

    public static void resolveParties(Connection conn, int scoreThreshold, Timestamp lastRun, int stringThreshold, int soundexSimilarity,
            String methods) throws SQLException
    {
        long partyTypeId;
        long systemTypeId;
        try (PreparedStatement st = conn.prepareStatement(SQL_TYPE_IDS))
        {
            st.setString(1, "party");
            st.setString(2, "default");
            try (ResultSet rs = st.executeQuery())
            {
                rs.next();
                partyTypeId = rs.getLong(1);
                systemTypeId = rs.getLong(2);
            }
        }

        // the whole names of all parties, read once (the best pair of two parties' whole names scores them)
        Map<Long, List<String>> names = new LinkedHashMap<Long, List<String>>();
        try (PreparedStatement st = conn.prepareStatement(SQL_NAMES))
        {
            st.setString(1, "givenname");
            st.setString(2, "middle");
            st.setString(3, "family");
            try (ResultSet rs = st.executeQuery())
            {
                while (rs.next())
                {
                    List<String> partyNames = names.computeIfAbsent(rs.getLong(1), id -> new ArrayList<String>());
                    if (rs.getString(2) != null)
                    {
                        partyNames.add(rs.getString(2));
                    }
                }
            }
        }
        String upperMethods = methods == null ? "" : methods.toUpperCase(Locale.ROOT);
        List<Long> changed = lastRun == null ? new ArrayList<Long>(names.keySet()) : partyIds(conn, SQL_CHANGED_PARTIES, lastRun);

        for (Long party : changed)
        {
            update(conn, SQL_DELETE, partyTypeId, party, systemTypeId);

            Map<Long, Integer> matches = new LinkedHashMap<Long, Integer>();
            int best = 0;
            for (Map.Entry<Long, List<String>> other : names.entrySet())
            {
                if (!other.getKey().equals(party))
                {
                    int score = 0;
                    for (String name : names.getOrDefault(party, Collections.<String>emptyList()))
                    {
                        for (String otherName : other.getValue())
                        {
                            score = Math.max(score, MatchFunctions.nameScore(name, otherName, stringThreshold, soundexSimilarity, upperMethods));
                        }
                    }
                    if (score >= scoreThreshold)
                    {
                        matches.put(other.getKey(), score);
                        best = Math.max(best, score);
                    }
                }
            }
            if (matches.isEmpty())
            {
                continue;
            }

            String entity = null;
            List<Long> unresolved = new ArrayList<Long>();
            for (Long other : matches.keySet())
            {
                String otherEntity = entity(conn, partyTypeId, other, systemTypeId);
                if (otherEntity == null)
                {
                    unresolved.add(other);
                }
                else if (entity == null)
                {
                    entity = otherEntity;
                }
            }
            if (entity == null)
            {
                entity = UUID.randomUUID().toString();
            }
            insert(conn, entity, partyTypeId, party, systemTypeId, best);
            for (Long other : unresolved)
            {
                insert(conn, entity, partyTypeId, other, systemTypeId, matches.get(other));
            }
        }
    }

    private static List<Long> partyIds(Connection conn, String sql, Timestamp since) throws SQLException
    {
        List<Long> ids = new ArrayList<Long>();
        try (PreparedStatement st = conn.prepareStatement(sql))
        {
            st.setTimestamp(1, since);
            try (ResultSet rs = st.executeQuery())
            {
                while (rs.next())
                {
                    ids.add(rs.getLong(1));
                }
            }
        }
        return ids;
    }

    private static String entity(Connection conn, long partyTypeId, long partyId, long systemTypeId) throws SQLException
    {
        try (PreparedStatement st = conn.prepareStatement(SQL_ENTITY))
        {
            st.setLong(1, partyTypeId);
            st.setLong(2, partyId);
            st.setLong(3, systemTypeId);
            try (ResultSet rs = st.executeQuery())
            {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static void update(Connection conn, String sql, long partyTypeId, long partyId, long systemTypeId) throws SQLException
    {
        try (PreparedStatement st = conn.prepareStatement(sql))
        {
            st.setLong(1, partyTypeId);
            st.setLong(2, partyId);
            st.setLong(3, systemTypeId);
            st.executeUpdate();
        }
    }

    private static void insert(Connection conn, String entity, long partyTypeId, long partyId, long systemTypeId, int score) throws SQLException
    {
        try (PreparedStatement st = conn.prepareStatement(SQL_INSERT))
        {
            st.setString(1, entity);
            st.setLong(2, partyTypeId);
            st.setLong(3, partyId);
            st.setLong(4, systemTypeId);
            st.setInt(5, score);
            st.executeUpdate();
        }
    }
}
