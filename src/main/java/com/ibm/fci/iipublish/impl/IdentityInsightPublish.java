/*
 * Publishes items by running each string through an XSLT stylesheet and sending the output as a
 * JMS text message to one fixed queue. A static initializer compiles the stylesheet once. It
 * prefers a file named by a system property and falls back to a bundled resource, and it also
 * reads the data source code. Each publish call borrows a Transformer from a shared pool, or
 * builds one from the compiled templates, then sends every item in one session committed at the
 * end. Afterwards it resets the Transformer and returns it to the pool.
 */
package com.ibm.fci.iipublish.impl;

import com.ibm.fci.CFException;
import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.common.util.JmsUtils;
import com.ibm.fci.common.util.QueueConnectionManager;
import com.ibm.fci.dao.config.SystemPropertyDAO;
import com.ibm.fci.dao.config.pojo.SystemPropertyPOJO;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.publish.PublishInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This is publish plugin for Identity Insight.
 * Each publish item is transformed with an XSLT template and sent to the
 * Identity Insight queue.
 */
public class IdentityInsightPublish implements PublishInterface {
	
public static final String COPYRIGHT =
"\n"
+ "\n"
+ "Licensed Materials - Property of IBM\n"
+ "\n"
+ "IBM Financial Crimes Insight with Watson PID 5900-A0H\n"
+ "\n" 
+ "IBM Financial Crimes Insight with Watson, Private PID 5737-E41\n"
+ "\n" 
+ "(C) Copyright IBM Corp. 2017  All Rights Reserved\n"
+ "\n" 
+ "US Government Users Restricted Rights - Use, duplication or\n"
+ "disclosure restricted by GSA ADP Schedule Contract with\n"
+ "IBM Corp.\n"
+ "\n";

	
	/**
	 * Compiled stylesheet shared by all threads; it stays null when compiling failed, and then
	 * getTransformer throws whenever the pool is empty.
	 */
	private static Templates transformerTemplates;
	/**
	 * Classpath resource used when no override file is configured or the file cannot be opened.
	 */
	private static String XSLT_FILE = "IdentityInsight.xsl";

	private static final CFMLogger logger = CFMLogger.getLogger(IdentityInsightPublish.class.getCanonicalName());
	private static final String CLS = IdentityInsightPublish.class.getName();
	
	/**
	 * Data source code passed to the stylesheet as dsrc_code; it is null when the property was not
	 * found, and then the parameter is not set.
	 */
	private static String identity_insight_ds;
	
	/**
	 * Transformer instances are not thread-safe, so each caller takes its own from this pool
	 * instead of sharing one.
	 */
	private static SimplePool<Transformer> transformerPool = new SimplePool<Transformer>();

	static 	{
				String methodName = "Static block";
				Templates templates = null;
				
				/*
				 * Load the XSLT, and get the data source
				 */
				try {			
						TransformerFactory transformerFactory = TransformerFactory.newInstance();
						// Block external DTDs and entities in the transformed documents
						try {
							// An empty string permits no protocol for external DTDs; a factory
							// that does not know the attribute throws IllegalArgumentException,
							// which is only logged so that compiling continues.
							transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
						} catch (IllegalArgumentException e) {
							logger.log(Level.FINE, "External DTD access restriction not supported");
						}
						templates = transformerFactory.newTemplates(getSource());
						
						SystemPropertyPOJO sysProps = SystemPropertyDAO.getSystemPropertyByStereoType("CF.II.SYS.DataSource");
						if ( sysProps != null ) {
							identity_insight_ds = sysProps.getValue();
							logger.log(Level.FINE, identity_insight_ds);
						}
						else {
							// A missing property is only logged; the templates are still stored
							// and publishing proceeds without the dsrc_code parameter.
							CFException cfe = new CFException(CFReason.PROPERTY_NOT_FOUND, new Object[] { "CF.II.SYS.DataSource" } );
							cfe.log(logger, CLS, methodName);
						}
						
					}
				catch (Exception e) {
						CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ e.getLocalizedMessage() }, e);
						cfe.log(logger, CLS, methodName);	
					}			
				finally {
						// Assigned in finally so the field is set on every path; if newTemplates
						// threw, templates is still null here.
						transformerTemplates = templates;
					}				
			}

	/**
	 * The pool starts empty, so the first calls compile new instances, and later calls reuse the
	 * ones returned by returnTransformer.
	 */
	private static Transformer getTransformer() throws TransformerConfigurationException {
			Transformer t = transformerPool.get();
			if ( t == null ) {
				if ( transformerTemplates == null ) {
					throw new TransformerConfigurationException("XSLT template is not available");
				}
				t = transformerTemplates.newTransformer();
			}
			return t;
		    }

	private static void returnTransformer(Transformer t) {
				if (t != null) {
					// reset clears the parameters and the error listener set by publish, so the
					// next borrower must set them again.
					t.reset();
					transformerPool.put(t);
				   }
		   }
	
	/**
	 * DAO errors, a missing file and an open failure are each logged and lead to the bundled
	 * default stylesheet.
	 */
	private static Source getSource() {
		String methodName = "getSource";
		logger.entering(CLS, methodName);

		Source result = null;

		/*
		 * Check if an alternate XSLT has been configured. If so, the file listed there
		 * will be used to override the default template
		 */
		try {
			SystemPropertyPOJO sysProps = SystemPropertyDAO.getSystemPropertyByStereoType(
					"CF.II.SYS.Transform");
			if (sysProps != null) {
				String fname = sysProps.getValue();
				File f = new File(fname);
				if (f.exists()) {
					try {
						result = new StreamSource(new FileInputStream(f));
					} catch (IOException e) {
						CFReason.FAILED_TO_LOAD_FILE.log(new Object[]{fname}, e, logger, CLS, methodName);
					}
				} else {
					CFReason.FAILED_TO_LOAD_FILE.log(new Object[]{fname}, logger, CLS, methodName);
				}
			}
		} catch (DAOException e) {
			CFReason.UNKNOWN_ERROR.log(new Object[]{e.getLocalizedMessage()}, e, logger, CLS, methodName);
		}

		/*
		 * If no alternate XSLT template is found, use the default one.
		 */
		if (result == null) {
			logger.logp(Level.FINE, CLS, methodName, "Using default XSLT template");
			result = getDefaultSource();
		}

		/*
		 * Return the result
		 */
		logger.exiting(CLS, methodName, result);
		return result;
	}

	private static Source getDefaultSource() {
		return new StreamSource(IdentityInsightPublish.class.getClassLoader().getResourceAsStream(XSLT_FILE));
	}

	/**
	 * Returns true once the commit succeeds, even if some items failed, because each item's
	 * failure is appended to errors and the loop goes on. With three items where the second is
	 * malformed XML, the first and third are sent, errors holds the second, and the result is
	 * true. Failures during setup or commit return false.
	 */
	@Override
	public boolean publish(String strType, List<String> objects,
			List<String> errors) {
		String methodName = "publish";
		logger.entering(CLS, methodName, new Object[] {strType, objects} );
		
		boolean result = false;
		Connection conn = null;
		Session session = null;
		MessageProducer producer = null;
		Transformer transformer = null;
		
		try { 
				conn = QueueConnectionManager.createConnection();
				session = QueueConnectionManager.createSession(conn);
				
				Queue ii_queue = QueueConnectionManager.getQueue("/FCI.IDENTITY.INSIGHTS");
				producer = session.createProducer(ii_queue);
				transformer = getTransformer();
				// The listener rethrows every report, warnings included, so any stylesheet warning
				// fails that item's transform and the item goes to errors.
				transformer.setErrorListener(errorListener);
				if ( identity_insight_ds != null ) {
					transformer.setParameter("dsrc_code", identity_insight_ds);
				}
				
				for (String pubObj: objects) {
					try {
							//Transform the stored object to the Identity Insight XML message
							StringWriter writer = new StringWriter(16384); //Initial 16K, increases as necessary							
							StreamSource source = new StreamSource(new StringReader(pubObj));
							transformer.transform(source, new StreamResult(writer));
							String isiiXML = writer.toString();
							logger.logp(Level.FINER, CLS, methodName, "Sending xml to WebSphere MQ: {0}", isiiXML);
							TextMessage message = session.createTextMessage(isiiXML);
							producer.send(message);
						}
					catch (TransformerException e) { 
							errors.add(pubObj);
							CFException cfe = new CFException(CFReason.FAILED_TO_TRANSFORM_PUBLISH_RESOURCE, new Object[] {}, e);
							cfe.log(logger, CLS, methodName);
						}
					catch (Throwable t) {
							errors.add(pubObj);
							CFException cfe = new CFException(CFReason.UNKNOWN_ERROR, new Object[]{ t.getLocalizedMessage() }, t);
							cfe.log(logger, CLS, methodName);	
						}
				}
				
				// Messages sent in the loop become visible together here; if this throws a
				// JMSException or CFException, the handlers below roll back and the result stays
				// false.
				QueueConnectionManager.commitSession(session);
				
				result = true; 
			}
		catch (TransformerConfigurationException e) {
				CFException cfe = new CFException(CFReason.FAILED_TO_TRANSFORM_PUBLISH_RESOURCE, new Object[] {}, e );
				cfe.log(logger, CLS, methodName);
			}		
		catch (JMSException e) {
				// A failing rollback is ignored so that the original error is still the one
				// logged.
				try {
					QueueConnectionManager.rollbackSession(session);
				} catch (JMSException e1) {
					// Ignore
				}
				CFException cfe = new CFException(CFReason.FAILED_TO_PUBLISH_TO_JMS, new Object[] { "/FCI.IDENTITY.INSIGHTS" }, e );
				cfe.log(logger, CLS, methodName);
			}
		catch (CFException e) {
				try {
					QueueConnectionManager.rollbackSession(session);
				} catch (JMSException e1) {
					// Ignore
				}
				CFException cfe = new CFException(CFReason.FAILED_TO_PUBLISH_TO_JMS, new Object[] { "/FCI.IDENTITY.INSIGHTS" }, e );
				cfe.log(logger, CLS, methodName);
			}
		finally {	
					// Runs on every path; returnTransformer skips a null transformer, so a failure
					// before it was borrowed adds nothing to the pool.
					returnTransformer(transformer);
					JmsUtils.close(producer);
					JmsUtils.close(session);
					JmsUtils.close(conn);
				}

		logger.exiting(CLS, methodName, result);
		return result;
	}

	/**
	 * Set on each borrowed transformer so that any reported problem, even a warning, becomes a
	 * thrown TransformerException.
	 */
	static class TransformErrorListener implements ErrorListener
    {
        public void error(TransformerException te)  throws TransformerException {
        	throw te;
        }

        public void warning(TransformerException te) throws TransformerException {
        	throw te;
        }
        public void fatalError(TransformerException te) throws TransformerException {
        	throw te;
        }
    }
  
	/**
	 * Unbounded lock-free pool: get returns null when empty and put ignores null, so callers must
	 * create a new object when get returns null.
	 */
	static class SimplePool<T> {
		private ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T> ();
		
		public SimplePool() {
							}
		
		public T get() {
			   return queue.poll();
		   }
		
		public void put(T object) {
			if ( object != null ) {
				queue.offer(object);
			    }
		   }
	     }
	
	/**
	 * Initialized after the static block, but only publish reads it, and publish cannot run before
	 * class initialization completes.
	 */
	private static ErrorListener errorListener = new TransformErrorListener();
}
