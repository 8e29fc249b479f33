package com.ibm.fci.dao.account;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.common.util.Utils;
import com.ibm.fci.dao.account.pojo.AccountBalance;
import com.ibm.fci.dao.account.pojo.AccountBalances;
import com.ibm.fci.dao.common.BaseDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOInputException;
import com.ibm.fci.dao.utils.DBManager;
import com.ibm.icu.util.ULocale;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

/**
 * DAO for account balances.
 * All methods use the caller's Connection; the caller manages the transaction scope.
 */
public class AccountBalanceDAO extends BaseDAO {
    
    /* Class constants */
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\n" +
            "IBM Financial Crimes Insight with Watson PID 5900-A0H\n\n" +
            "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n" +
            "(C) Copyright IBM Corp. 2017, 2018 " +
            " All Rights Reserved\n\n" +
            "US Government Users Restricted Rights - Use, duplication or\n" +
            "disclosure restricted by GSA ADP Schedule Contract with\n" +
            "IBM Corp.\n\n";
    private static final String CLS = AccountBalanceDAO.class.getName();
    private static final String PKG = AccountBalanceDAO.class.getPackage().getName();
    private static final CFMLogger _logger = CFMLogger.getLogger(PKG);
    /**
     * Message key for the localized object name put into input-error arguments.
     */
    private static final String OBJECT_TYPE_STRING = "OBJECT_TYPE_ACCOUNT_BALANCE"; //$NON-NLS-1$
    /** Used to verify balance value not out of bounds with what's defined in CFFACT.ACCT_BALANCE */
    private static int LEFT_OF_DECIMAL = 17;
    /** Used to verify balance value not out of bounds with what's defined in CFFACT.ACCT_BALANCE */
    private static int RIGHT_OF_DECIMAL = 2;
    
    /**
     * Get all account balances.
     *
     * @param conn - connection
     * @param locale - locale
     * @param id - account
     * @return - account balances, or null if there are none
     * @throws DAOException - database error
     */
    public static AccountBalances getAll(Connection conn, ULocale locale, Long id) throws DAOException {
        final String methodName = "getAll"; //$NON-NLS-1$
        
        // Create result
        AccountBalances balances = new AccountBalances();
        String query = null;
        PreparedStatement prepStmt = null;
        ResultSet rs = null;
        
        try {
            query = "SELECT A.BALANCE, A.TIMESTAMP, A.COMPUTED_TIMESTAMP, B.STEREOTYPE"
                    + " FROM CFFACT.ACCT_BALANCE A, CFFACT.ACCOUNT_BALANCE_TYPE B" //$NON-NLS-1$
                    + " WHERE A.ACCOUNT_ID = ? AND A.ACCT_BAL_TYPE_ID = B.ACCT_BAL_TYPE_ID"; //$NON-NLS-1$
            
            prepStmt = conn.prepareStatement(query);
            // id is unboxed here, so it must not be null.
            prepStmt.setLong(1, id);
            
            rs = prepStmt.executeQuery();
            
            // For each account balance entity found
            while (rs.next()) {
                // Create account balance
                AccountBalance bal = new AccountBalance();
                
                // Assign column values
                int pos = 1;
                // Read at scale 2, matching RIGHT_OF_DECIMAL.
                bal.setBalance(DBManager.getBigDecimal(rs, pos++, RIGHT_OF_DECIMAL));
                bal.setTimeStamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
                bal.setComputedTimeStamp(StringUtils.convertToISOFormat(DBManager.getGeneratedTimestamp(rs, pos++)));
                bal.setType(DBManager.getString(rs, pos++));
                
                balances.add(bal);
            }
        }
        catch (SQLException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        }
        finally {
            
            // Close DB objects if not null
            DBManager.close(rs);
            DBManager.close(prepStmt);
        }
        
        List<AccountBalance> balList = balances.getAccountBalance();
        
        // An account with no balances yields null, not an empty AccountBalances, so callers must
        // check for null.
        AccountBalances result = (balList != null && balList.size() > 0 ? balances : null); // null if no balances
        _logger.exiting(CLS, methodName, result);
        
        return result;
    }
    
    /**
     * Replace all account balances for given account.
     *
     * @param conn
     * @param locale
     * @param id
     * @param balances
     * @param newObject
     * @throws DAOInputException
     * @throws DAOException
     */
    public static void replace(Connection conn, ULocale locale, Long id, AccountBalances balances, boolean newObject)
            throws DAOException, DAOInputException {
        
        // Delete all account balances for this account
        deleteAll(conn, id);
        
        // Add new account balances
        insert(conn, locale, id, balances);
    }
    
    /**
     * Delete all account balances for given account.
     *
     * @param conn DB connection
     * @param id - id of account
     * @throws DAOException admin exception
     */
    private static void deleteAll(Connection conn, Long id) throws DAOException {
        deleteAll(conn, "CFFACT.ACCT_BALANCE", "ACCOUNT_ID", id);
    }
    
    /**
     * Insert account balances.
     *
     * @param conn - connection
     * @param locale - locale
     * @param id - account
     * @param balances - balances
     * @throws DAOException - error
     * @throws DAOInputException - input error
     */
    private static void insert(Connection conn, ULocale locale, Long id, AccountBalances balances)
            throws DAOException, DAOInputException {
        final String methodName = "insert"; //$NON-NLS-1$
        
        if (_logger.isLoggable(Level.FINE)) {
            _logger.entering(CLS, methodName, new Object[] {conn, locale, id, balances});
        }
        
        // If there are no balances to insert just return
        if (balances == null || balances.getAccountBalance() == null) {
            _logger.finest("Exiting the method as input balances is null");
            _logger.exiting(CLS, methodName);
            return;
        }
        
        PreparedStatement ps = null;
        
        String query = "INSERT INTO CFFACT.ACCT_BALANCE" //$NON-NLS-1$
                + " (ACCOUNT_ID, BALANCE, ACCT_BAL_TYPE_ID, COMPUTED_TIMESTAMP ) VALUES" //$NON-NLS-1$
                + " (?, ?, ?, ? )"; //$NON-NLS-1$
        _logger.finer(query);
        
        Calendar computedDate = null;
        
        try {
            ps = conn.prepareStatement(query);
            
            List<AccountBalance> balanceList = balances.getAccountBalance();
            
            // For each balance
            for (AccountBalance accountBalance : balanceList) {
                // Null entries are skipped and do not fail the batch.
                if (accountBalance != null) {
                    Long typeId = null;
                    
                    // Get type id
                    if (accountBalance.getType() != null) {
                        GenericTypePOJO pojo = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.ACCOUNT_BALANCE_TYPE,
                                accountBalance.getType());
                        
                        // An unknown stereotype is an input error naming the type and lookup
                        // table.
                        if (pojo == null) {
                            throw new DAOInputException(CFReason.UNKNOWN_STEREOTYPE, new Object[] {accountBalance.getType(),
                                    StereotypeLookupType.ACCOUNT_BALANCE_TYPE.getTable()});
                        }
                        typeId = pojo.getId();
                    }
                    
                    // Check balance isn't out of bounds
                    if (!Utils.checkValue(accountBalance.getBalance(), LEFT_OF_DECIMAL, RIGHT_OF_DECIMAL)) {
                        throw new DAOInputException(CFReason.VALUE_OUT_OF_BOUNDS, new Object[] {
                                String.valueOf(accountBalance.getBalance()), "CFFACT.T_ACCT_BALANCE.BALANCE" });
                    }
                    
                    // A bad ISO string throws CFException, rethrown below as an input error with
                    // the same reason and arguments.
                    computedDate = StringUtils.convertFromISOFormat("computedTimestamp",
                            accountBalance.getComputedTimeStamp());
                    
                    // Bind params
                    int pos = 1;
                    DBManager.setLong(ps, pos++, id);
                    DBManager.setBigDecimal(ps, pos++, accountBalance.getBalance());
                    DBManager.setLong(ps, pos++, typeId);
                    DBManager.setTimestamp(ps, pos++, computedDate);
                    // One statement per balance: a failure partway leaves the earlier rows
                    // inserted in the caller's transaction.
                    ps.executeUpdate();
                }
            }
        }
        catch (CFException e) {
            throw new DAOInputException(e.getReasonCode(), e.getArgs());
        }
        catch (SQLDataException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOInputException(CFReason.DATABASE_INPUT_TOO_LARGE_ERROR, new Object[] {G11NUtils.getMessage(
                    locale, OBJECT_TYPE_STRING)});
        }
        catch (SQLIntegrityConstraintViolationException e) {
            Utils.logException(_logger, CLS, methodName, query, e);
            throw new DAOInputException(CFReason.DATABASE_CONSTRAINT_VIOLATION, new Object[] {G11NUtils.getMessage(
                    locale, OBJECT_TYPE_STRING)});
        }
        catch (SQLException e) {
            // Any other SQL failure is a plain database error, not an input error.
            Utils.logException(_logger, CLS, methodName, null, e);
            throw new DAOException(CFReason.DATABASE_ERROR);
        }
        finally {
            // Close DB objects if not null
            DBManager.close(ps);
        }
        _logger.exiting(CLS, methodName);
    }
}
