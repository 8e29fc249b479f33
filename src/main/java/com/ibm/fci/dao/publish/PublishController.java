/*
 * Publishes the ids of all objects of one type whose timestamps fall within a time range, sending
 * them as JSON messages to a JMS request queue. publishByType validates the type, maps it to a
 * fact table with its id and type-id columns, gets the range from PublishHistoryDAO, and then
 * calls getObjects repeatedly, each call starting after the last timestamp the previous one
 * returned, until no rows remain. The JMS session is committed only after every batch has been
 * sent; on any failure the session is rolled back and the database connection is rolled back
 * through the same success flag.
 */
package com.ibm.fci.dao.publish;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.fci.publish.pojo.PublishInputObjects;
import com.ibm.fci.publish.pojo.PublishObjectInputData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

public class PublishController
{
  public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n\nExample Corp Financial Crimes Insight with Watson PID 5900-A0H\n\nExample Corp Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright Example Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nExample Corp.\n\n";
  private static final String CLS = PublishController.class.getName();
  private static final CFMLogger _logger = CFMLogger.getLogger(PublishController.class.getPackage().getName());
  /**
   * Caps both the rows fetched per query and the objects per message, except that all rows sharing the last
   * timestamp of a full batch are kept in that batch.
   */
  private static int BATCH_SIZE = 1000;

  /**
   * objectId is bound to the type-id column of the fact table, so it selects the rows carrying one
   * type value rather than a single object.
   */
  public static void publishByType(final ObjectType type, final Long objectId) throws DAOException, DAOInputException
  {
    final String methodName = "publishByType";
    _logger.entering(CLS, methodName, new Object[] { type, objectId });

    boolean success = false;
    Connection conn = null;

    // A null type is rejected before any connection is opened, so nothing needs closing on that
    // path.
    if (type == null)
      throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, new Object[] { type });

    javax.jms.Connection connection = null;
    Session session = null;
    MessageProducer producer = null;

    try
    {
      conn = DBManager.getConnection();
      conn.setAutoCommit(false);

      GenericTypePOJO otype = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.OBJECT_TYPE, type.value());

      // Only object types whose lookup row carries exactly this additional-data value can be
      // published; all others are rejected as INVALID_OBJECT_TYPE.
      if (!"9".equals(otype.getAdditionalData()))
        throw new DAOInputException(CFReason.INVALID_OBJECT_TYPE, new Object[] { type });

      connection = QueueConnectionManager.createConnection();
      session = QueueConnectionManager.createSession(connection);
      producer = session.createProducer(QueueConnectionManager.getQueue("/FCI.PUBLISH.REQUEST"));

      String value = type.value();
      String tableName = null;
      String idName = null;
      String typeId = null;
      ObjectType targetType = null;
      // Transaction and physical object types have table and column names that cannot be derived
      // from their value, so they are mapped explicitly.
      if (type == ObjectType.TRANSACTION_TYPE)
      {
        tableName = "TRANSACTION_RECORDS";
        idName = "TRANSACTION_ID";
        typeId = "TRANSACTION_TYPE_ID";
        targetType = ObjectType.TRANSACTION;
      } else if (type == ObjectType.PHYS_OBJECT_TYPE)
      {
        tableName = "PHYSICAL_OBJECT";
        idName = "OBJECT_ID";
        typeId = "PHYSICAL_OBJECT_TYPE_ID";
        targetType = ObjectType.PHYSICAL_OBJECT;
      } else
      {
        // Other types take the part of their value before the first underscore, so a value such as
        // ACCOUNT_TYPE would give table ACCOUNT, id column ACCOUNT_ID and type column
        // ACCOUNT_TYPE_ID; a value without an underscore makes substring throw, which surfaces as
        // UNKNOWN_ERROR.
        tableName = value.substring(0, value.indexOf("_"));
        idName = tableName.concat("_ID");
        typeId = tableName.concat("_TYPE_ID");
        // Types not listed here leave targetType null, so the published objects carry no type.
        if (type == ObjectType.ACCOUNT_TYPE)
          targetType = ObjectType.ACCOUNT;
        else if (type == ObjectType.EVENT_TYPE)
          targetType = ObjectType.EVENT;
        else if (type == ObjectType.PARTY_TYPE)
          targetType = ObjectType.PARTY;
      }

      // range[0] serves as the exclusive lower bound and range[1] as the inclusive upper bound of
      // every getObjects query.
      Timestamp[] range = PublishHistoryDAO.getTimeRange(conn, otype.getId(), objectId);

      // One list is reused for every batch: publishObjects holds a reference to it, so clearing
      // and refilling it changes what the mapper serializes.
      List<PublishObjectInputData> objects = new ArrayList<PublishObjectInputData>(BATCH_SIZE);
      PublishInputObjects publishObjects = new PublishInputObjects();
      publishObjects.setObjects(objects);

      ObjectMapper mapper = new ObjectMapper();

      // The loop ends when getObjects finds no rows and returns null, and that final empty pass
      // sends no message; for example, 2500 rows with distinct timestamps give messages of 1000,
      // 1000 and 500 objects, then a fourth pass returns null.
      Timestamp begin = range[0];
      while (begin != null)
      {
        objects.clear();

        begin = getObjects(conn, tableName, idName, typeId, begin, range[1], targetType, objectId, objects);

        if (begin != null)
        {
          String messageText = mapper.writeValueAsString(publishObjects);
          TextMessage message = session.createTextMessage(messageText);
          producer.send(message);
        }
      }

      // success is set only after the JMS commit, so a failing commit also causes the session
      // rollback and the database rollback in finally.
      QueueConnectionManager.commitSession(session);
      success = true;
    } catch (DAOInputException e)
    {
      // Input errors pass through unchanged; every other failure, including JSON and JMS errors,
      // becomes UNKNOWN_ERROR carrying the original message.
      throw e;
    } catch (Exception e)
    {
      CFReason.UNKNOWN_ERROR.log(new Object[] { e.getLocalizedMessage() }, e, _logger, CLS, methodName);
      throw new DAOException(CFReason.UNKNOWN_ERROR, new Object[] { e.getLocalizedMessage() });
    } finally
    {
      if (!success && session != null) // roll back the jms queue transaction if there has been an error
      {
        try
        {
          QueueConnectionManager.rollbackSession(session);
        } catch (JMSException e)
        {
          // a failed rollback is ignored
        }
      }
      JmsUtils.close(producer); // make sure resources are released
      JmsUtils.close(session);
      JmsUtils.close(connection);

      // The database work is committed or rolled back according to the same success flag that
      // governs the JMS session.
      DBManager.commitOrRollback(conn, success);
      DBManager.returnConnection(conn);
    }

    _logger.exiting(CLS, methodName);
  }

  /**
   * Adds up to BATCH_SIZE objects (more when rows share the last timestamp) of the given type whose timestamp lies after start and not after end to the
   * objects list, and returns the timestamp of the last object added, or null if none was found.
   */
  private static Timestamp getObjects(final Connection conn, final String tableName, final String idName, final String typeId, final Timestamp start, final Timestamp end,
                                      final ObjectType targetType, final Long objectId, List<PublishObjectInputData> objects) throws DAOException
  {
    final String methodName = "getObjects";
    if (_logger.isLoggable(Level.FINER))
    {
      _logger.entering(CLS, methodName, new Object[] { conn, tableName, idName, start, end, targetType, objectId });
    }

    Timestamp result = null;
    int count = 0;
    int tied = 0;

    // Rows are ordered by TIMESTAMP so the last row holds the largest timestamp, which becomes the
    // caller's next exclusive start; the column names concatenated into the SQL come from the
    // fixed names chosen in publishByType.
    String query = "select " + idName + ", " + "TIMESTAMP" + " from CFFACT." + tableName + " where " + typeId + " = ? and " + "TIMESTAMP" + " > ? and " + "TIMESTAMP" + " <= ? ORDER BY TIMESTAMP FETCH FIRST " +
                   BATCH_SIZE + " ROWS ONLY";
    _logger.fine(query);

    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.prepareStatement(query);
      stmt.setLong(1, objectId);
      stmt.setTimestamp(2, start);
      stmt.setTimestamp(3, end);
      rs = stmt.executeQuery();

      while (rs.next())
      {
        PublishObjectInputData object = new PublishObjectInputData();
        object.setId(rs.getLong(1));
        object.setType(targetType);

        objects.add(object);
        count++;

        // the last retrieved timestamp
        Timestamp ts = DBManager.getTimestamp(rs, 2);
        // tied counts the trailing run of rows sharing the latest timestamp; for ordered
        // timestamps T1, T2, T2 it goes 1, 1, 2 and result ends at T2.
        tied = (result != null && result.equals(ts)) ? tied + 1 : 1;
        result = ts;
      }

      // Example: with BATCH_SIZE 1000, if rows 998 to 1000 share timestamp T, tied is 3, those
      // three are removed, and every row at T is re-read, say five, giving 1002 objects; the
      // caller then starts strictly after T, so no row at T is skipped or repeated. If all 1000
      // rows share T, the whole batch is replaced by every row at T.
      if (count == BATCH_SIZE)
      {
        // A full batch may end partway through rows sharing the last timestamp, so all of them are read again.
        DBManager.close(rs);
        DBManager.close(stmt);
        objects.subList(objects.size() - tied, objects.size()).clear();
        stmt = conn.prepareStatement("select " + idName + " from CFFACT." + tableName + " where " + typeId + " = ? and " + "TIMESTAMP" + " = ?");
        stmt.setLong(1, objectId);
        stmt.setTimestamp(2, result);
        rs = stmt.executeQuery();
        while (rs.next())
        {
          PublishObjectInputData object = new PublishObjectInputData();
          object.setId(rs.getLong(1));
          object.setType(targetType);
          objects.add(object);
        }
      }
    } catch (SQLException e)
    {
      Utils.logException(_logger, CLS, methodName, query, e);
      throw new DAOException(CFReason.DATABASE_ERROR);
    } finally
    {
      DBManager.close(rs);
      DBManager.close(stmt);
    }

    _logger.exiting(CLS, methodName, result);
    return result;
  }
}
