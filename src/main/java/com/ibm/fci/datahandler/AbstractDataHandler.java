/*
 * Stores a domain object through the DAO that matches its runtime type, using the database
 * connection tied to a given transaction id. Subclasses supply the overload that takes a dataset
 * id and tuple. The shared overload finds the connection, calls the matching DAO's insertOrUpdate,
 * and returns a reference holding the object's id and type.
 */
package com.ibm.fci.datahandler;

import com.ibm.fci.ObjectType;
import com.ibm.fci.dao.account.AccountDAO;
import com.ibm.fci.dao.account.pojo.Account;
import com.ibm.fci.dao.common.pojo.CFObject;
import com.ibm.fci.dao.common.pojo.ObjectRef;
import com.ibm.fci.dao.event.EventDAO;
import com.ibm.fci.dao.event.pojo.Event;
import com.ibm.fci.dao.generic.TransactionManager;
import com.ibm.fci.dao.group.GroupDAO;
import com.ibm.fci.dao.group.pojo.Group;
import com.ibm.fci.dao.object.PhysicalObjectDAO;
import com.ibm.fci.dao.object.pojo.PhysicalObject;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.transaction.TransactionDAO;
import com.ibm.fci.dao.transaction.pojo.Transaction;

import java.sql.Connection;
import java.util.UUID;

public abstract class AbstractDataHandler implements DataHandler {
	
	public AbstractDataHandler() {
		super();	
	}
	
	@Override
	public abstract ObjectRef persist(UUID transactionId, String datasetId, String tuple) throws DataHandlerException;

	public ObjectRef persist(UUID transactionId, CFObject object) throws DataHandlerException {
		
		ObjectRef result = null;
		Connection conn = null;

		try {
			// The connection comes from TransactionManager by transaction id, so the write joins
			// that transaction; this method neither commits nor closes it.
			conn = TransactionManager.getInstance()
					.getConnection(transactionId);

			// The first matching instanceof check picks the DAO; a null object matches none of
			// them.
			if (object instanceof Party) {
				PartyDAO.insertOrUpdate(conn,null,(Party)object);
				result = new ObjectRef(((Party)object).getId(),ObjectType.PARTY);
			} else 	if (object instanceof Group) {
				GroupDAO.insertOrUpdate(conn,null,(Group)object);
				result = new ObjectRef(((Group)object).getId(),ObjectType.GROUP);
			} else 	if (object instanceof Account) {
				AccountDAO.insertOrUpdate(conn,null,(Account)object);
				result = new ObjectRef(((Account)object).getId(),ObjectType.ACCOUNT);
			} else 	if (object instanceof Event) {
				EventDAO.insertOrUpdate(conn,null,(Event)object);
				result = new ObjectRef(((Event)object).getId(),ObjectType.EVENT);
			} else 	if (object instanceof Transaction) {
				TransactionDAO.insertOrUpdate(conn,null,(Transaction)object);
				result = new ObjectRef(((Transaction)object).getId(),ObjectType.TRANSACTION);
			} else 	if (object instanceof PhysicalObject) {
				PhysicalObjectDAO.insertOrUpdate(conn,null,(PhysicalObject)object);
				result = new ObjectRef(((PhysicalObject)object).getId(),ObjectType.PHYSICAL_OBJECT);
			}else {
				// Null or unsupported types end here, so no DAO call is made.
				throw new DataHandlerException("Bad object type");
			}
		} catch (DataHandlerException e) {
			throw e;
		} catch (Throwable t) {
			// Any other failure, including runtime exceptions and errors, is wrapped with its
			// localized message and the original cause.
			throw new DataHandlerException(t.getLocalizedMessage(),t);
		}
		return result;
		
	}
}
