package com.ibm.fci.batch.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored procedure CFREPORTING.PROGRAM_EFFECTIVENESS_DATAMART_SP that PopulateProgramEffectivenessDataMart calls,
 * bound as an H2 Java alias: one flag (1 on, 0 off) for each of the 7 dimensions and the 13 facts, in the order of
 * the batchlet's maps. It replaces the rows of the data mart CFREPORTING.PROGRAM_EFFECTIVENESS for that combination
 * of dimensions (column DIMENSIONS, the names of the dimensions on) by the folios (CFFOLIO.FOLIO) grouped by the
 * dimensions on; dimensions and facts that are off stay null.
 * Per folio: the dimensions context, basket, assignee and state are its own; the line of business is the lob
 * property of its parties, the group a group among its objects, the disposition that of its parties' fraud
 * assessments in its context. The facts: its objects; its referrals (analysis runs that referenced it, and its
 * manual creation); manual referrals; folios; confirmed investigations (disposition confirmed); the cycle time
 * (hours from creation to the last close action, average over the closed folios) and the total time (hours from
 * creation to the close or to now, summed); the costs and losses are the sums of its value assessments of the
 * types internal_cost, external_cost, potential_loss, actual_loss, recovered_loss and deductible_amount.
 */
public class ProgramEffectivenessDataMartProcedure
{
    private static final String[] DIMENSIONS = { "CONTEXT_ID", "INBASKET_ID", "ASSIGNEE", "LINE_OF_BUSINESS", "GROUP_ID", "FOLIO_STATE_ID",
            "DISPOSITION_ID" };

    private static final String[] FACTS = { "OBJECT_COUNT", "TOTAL_REFERRAL_COUNT", "MANUAL_REFERRAL_COUNT", "TOTAL_COUNT",
            "INVESTIGATION_CONFIRMED_COUNT", "CYCLE_TIME", "TOTAL_TIME", "INTERNAL_COST", "EXTERNAL_COST", "POTENTIAL_LOSS", "ACTUAL_LOSS",
            "RECOVERED_LOSS", "DEDUCTIBLE_AMOUNT" };

    /** Aggregates of the facts over the folio rows, in the order of FACTS. */
    private static final String[] FACT_AGGREGATES = { "SUM(F.OBJECT_COUNT)", "SUM(F.REFERRAL_COUNT)", "SUM(F.MANUAL_REFERRAL_COUNT)", "COUNT(*)",
            "SUM(F.CONFIRMED_COUNT)", "AVG(F.CYCLE_TIME)", "SUM(F.TOTAL_TIME)", "SUM(F.INTERNAL_COST)", "SUM(F.EXTERNAL_COST)",
            "SUM(F.POTENTIAL_LOSS)", "SUM(F.ACTUAL_LOSS)", "SUM(F.RECOVERED_LOSS)", "SUM(F.DEDUCTIBLE_AMOUNT)" };

    /** Value assessment types of the cost and loss facts. */
    private static final String[] VALUE_TYPES = { "internal_cost", "external_cost", "potential_loss", "actual_loss", "recovered_loss",
            "deductible_amount" };

    /**
     * One row per folio with its dimensions and facts. Parameters: party, lob, group, party, confirmed, party, close,
     * close, then one value assessment type per cost and loss column.
     */
    private static final String SQL_FOLIOS = "SELECT F.CONTEXT_ID, F.INBASKET_ID, F.ASSIGNEE, F.FOLIO_STATE_ID, "
            + "(SELECT MIN(P.\"VALUE\") FROM CFFOLIO.FOLIO_RELATED_OBJECT R JOIN CFFACT.PARTY_PROPERTY P ON P.PARTY_ID = R.OBJECT_ID "
            + "JOIN CFFACT.PARTY_PROPERTY_TYPE T ON T.PARTY_PROPERTY_TYPE_ID = P.PARTY_PROPERTY_TYPE_ID "
            + "JOIN CFFACT.OBJECT_TYPE O ON O.OBJECT_TYPE_ID = R.OBJECT_TYPE_ID "
            + "WHERE R.FOLIO_ID = F.FOLIO_ID AND O.STEREOTYPE = ? AND T.STEREOTYPE = ?) AS LINE_OF_BUSINESS, "
            + "(SELECT MIN(R.OBJECT_ID) FROM CFFOLIO.FOLIO_RELATED_OBJECT R JOIN CFFACT.OBJECT_TYPE O ON O.OBJECT_TYPE_ID = R.OBJECT_TYPE_ID "
            + "WHERE R.FOLIO_ID = F.FOLIO_ID AND O.STEREOTYPE = ?) AS GROUP_ID, "
            + "(SELECT MAX(A.DISPOSITION_ID) FROM CFFOLIO.FOLIO_RELATED_OBJECT R JOIN CFFACT.OBJECT_TYPE O ON O.OBJECT_TYPE_ID = R.OBJECT_TYPE_ID "
            + "JOIN CFFACT.PARTY_FRAUD_ASSESSMENT A ON A.PARTY_ID = R.OBJECT_ID AND A.CONTEXT_ID = F.CONTEXT_ID "
            + "WHERE R.FOLIO_ID = F.FOLIO_ID AND O.STEREOTYPE = ?) AS DISPOSITION_ID, "
            + "(SELECT COUNT(*) FROM CFFOLIO.FOLIO_RELATED_OBJECT R WHERE R.FOLIO_ID = F.FOLIO_ID) AS OBJECT_COUNT, "
            + "(SELECT COUNT(*) FROM CFAUDIT.ANALYSIS_RUN_FOLIO_REFERENCE A WHERE A.FOLIO_ID = F.FOLIO_ID) "
            + "+ CASE WHEN F.IS_MANUALLY_CREATED THEN 1 ELSE 0 END AS REFERRAL_COUNT, "
            + "CASE WHEN F.IS_MANUALLY_CREATED THEN 1 ELSE 0 END AS MANUAL_REFERRAL_COUNT, "
            + "CASE WHEN EXISTS (SELECT 1 FROM CFFOLIO.FOLIO_RELATED_OBJECT R JOIN CFFACT.OBJECT_TYPE O ON O.OBJECT_TYPE_ID = R.OBJECT_TYPE_ID "
            + "JOIN CFFACT.PARTY_FRAUD_ASSESSMENT A ON A.PARTY_ID = R.OBJECT_ID AND A.CONTEXT_ID = F.CONTEXT_ID "
            + "JOIN CFFACT.FRAUD_ASSESSMENT_DISPOSITION D ON D.DISPOSITION_ID = A.DISPOSITION_ID "
            + "WHERE R.FOLIO_ID = F.FOLIO_ID AND O.STEREOTYPE = ? AND D.STEREOTYPE = ?) THEN 1 ELSE 0 END AS CONFIRMED_COUNT, "
            + "DATEDIFF('SECOND', F.TIMESTAMP, (SELECT MAX(H.TIMESTAMP) FROM CFFOLIO.FOLIO_ACTION_HISTORY H "
            + "JOIN CFFOLIO.FOLIO_ACTION C ON C.FOLIO_ACTION_ID = H.FOLIO_ACTION_ID WHERE H.FOLIO_ID = F.FOLIO_ID AND C.STEREOTYPE = ?)) / 3600.0 AS CYCLE_TIME, "
            + "DATEDIFF('SECOND', F.TIMESTAMP, COALESCE((SELECT MAX(H.TIMESTAMP) FROM CFFOLIO.FOLIO_ACTION_HISTORY H "
            + "JOIN CFFOLIO.FOLIO_ACTION C ON C.FOLIO_ACTION_ID = H.FOLIO_ACTION_ID WHERE H.FOLIO_ID = F.FOLIO_ID AND C.STEREOTYPE = ?), "
            + "CURRENT_TIMESTAMP)) / 3600.0 AS TOTAL_TIME";

    private static final String SQL_VALUE = "(SELECT SUM(V.ASSESSED_VALUE) FROM CFFOLIO.FOLIO_VALUE_ASSESSMENT V "
            + "WHERE V.FOLIO_ID = F.FOLIO_ID AND V.VALUE_ASSESSMENT_TYPE = ?) AS ";

    private static final String SQL_DELETE = "DELETE FROM CFREPORTING.PROGRAM_EFFECTIVENESS WHERE DIMENSIONS = ?";

    public static void populate(Connection conn, int contextId, int inbasketId, int assignee, int lineOfBusiness, int groupId,
            int folioStateId, int dispositionId, int objectCount, int totalReferralCount, int manualReferralCount, int totalCount,
            int investigationConfirmedCount, int cycleTime, int totalTime, int internalCost, int externalCost, int potentialLoss,
            int actualLoss, int recoveredLoss, int deductibleAmount) throws SQLException
    {
        int[] dimensions = { contextId, inbasketId, assignee, lineOfBusiness, groupId, folioStateId, dispositionId };
        int[] facts = { objectCount, totalReferralCount, manualReferralCount, totalCount, investigationConfirmedCount, cycleTime, totalTime,
                internalCost, externalCost, potentialLoss, actualLoss, recoveredLoss, deductibleAmount };

        List<String> on = new ArrayList<String>();
        StringBuilder columns = new StringBuilder("DIMENSIONS");
        StringBuilder select = new StringBuilder("?");
        for (int i = 0; i < DIMENSIONS.length; i++)
        {
            columns.append(", ").append(DIMENSIONS[i]);
            if (dimensions[i] == 1)
            {
                on.add("F." + DIMENSIONS[i]);
                select.append(", F.").append(DIMENSIONS[i]);
            }
            else
            {
                select.append(", NULL");
            }
        }
        for (int i = 0; i < FACTS.length; i++)
        {
            columns.append(", ").append(FACTS[i]);
            select.append(", ").append(facts[i] == 1 ? FACT_AGGREGATES[i] : "NULL");
        }
        String key = String.join(",", on).replace("F.", "");

        StringBuilder folios = new StringBuilder(SQL_FOLIOS);
        for (int i = 0; i < VALUE_TYPES.length; i++)
        {
            folios.append(", ").append(SQL_VALUE).append(FACTS[FACTS.length - VALUE_TYPES.length + i]);
        }
        folios.append(" FROM CFFOLIO.FOLIO F");

        String insert = "INSERT INTO CFREPORTING.PROGRAM_EFFECTIVENESS (" + columns + ", POPULATED_TIMESTAMP) SELECT " + select
                + ", CURRENT_TIMESTAMP FROM (" + folios + ") F" + (on.isEmpty() ? "" : " GROUP BY " + String.join(", ", on));

        try (PreparedStatement st = conn.prepareStatement(SQL_DELETE))
        {
            st.setString(1, key);
            st.executeUpdate();
        }
        try (PreparedStatement st = conn.prepareStatement(insert))
        {
            int pos = 1;
            st.setString(pos++, key);
            for (String value : new String[] { "party", "lob", "group", "party", "party", "confirmed", "close", "close" })
            {
                st.setString(pos++, value);
            }
            for (String type : VALUE_TYPES)
            {
                st.setString(pos++, type);
            }
            st.executeUpdate();
        }
    }
}
