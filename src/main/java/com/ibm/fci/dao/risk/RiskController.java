/*
 * Scores individual parties and stores each score as a party fraud assessment. processAll loads
 * the latest parties and passes them to calculatePartyRisks, which calls calculatePartyRisk once
 * per party. That method skips non-individuals. Inside a DAOHandler connection it sums weighted
 * factors through calculateRisk and builds a FraudAssessment with a context, a disposition and a
 * banded value, then inserts it. Any DAOException escaping calculatePartyRisk ends the loop, so
 * later parties in the list are not scored.
 */
package com.ibm.fci.dao.risk;

import com.ibm.fci.CFMLogger;
import com.ibm.fci.CFReason;
import com.ibm.fci.G11NUtils;
import com.ibm.fci.ObjectType;
import com.ibm.fci.common.util.StringUtils;
import com.ibm.fci.dao.audit.controller.AssessmentResultsController;
import com.ibm.fci.dao.common.FraudAssessmentDAO;
import com.ibm.fci.dao.common.GenericTypeDAO;
import com.ibm.fci.dao.common.pojo.FraudAssessment;
import com.ibm.fci.dao.common.pojo.GenericTypePOJO;
import com.ibm.fci.dao.common.pojo.Stereotype;
import com.ibm.fci.dao.common.pojo.StereotypeLookupType;
import com.ibm.fci.dao.config.WeightFactorsDAO;
import com.ibm.fci.dao.party.IndividualDAO;
import com.ibm.fci.dao.party.PartyDAO;
import com.ibm.fci.dao.party.pojo.Individual;
import com.ibm.fci.dao.party.pojo.Party;
import com.ibm.fci.dao.utils.DAOException;
import com.ibm.fci.dao.utils.DAOHandler;
import com.ibm.fci.dao.utils.DAOInputException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;

/**
 * Computes party risk scores from weight factors and stores them as fraud assessments.
 */
public class RiskController {
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of IBM\n\nIBM Financial Crimes Insight with Watson PID 5900-A0H\n\nIBM Financial Crimes Insight with Watson, Private PID 5737-E41\n\n(C) Copyright IBM Corp. 2017, 2018  All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with\nIBM Corp.\n\n";


	private static final String CLS=RiskController.class.getName();
	private static final CFMLogger _logger = CFMLogger.getLogger(
			RiskController.class.getPackage().getName());

	public static void processAll(String context ) throws DAOException 
	{
		final String METHOD_NAME = "processAll";
		_logger.entering(CLS, METHOD_NAME, new Object[] {context});

		// new Timestamp(0l) is the Unix epoch instant; the returned list is scored as-is with the
		// caller's context.
		List<Party> parties = PartyDAO.getLatestParties(null, true, new Timestamp(0l));
		
		calculatePartyRisks(parties, context);
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	public static void calculatePartyRisks(List<Party> parties, final String context) throws DAOException 
	{
		final String METHOD_NAME = "calculatePartyRisks";
		_logger.entering(CLS, METHOD_NAME, new Object[] {parties, context});

		
		// An empty list stores nothing and a null list throws NullPointerException.
		for ( Party party : parties)
		{
			calculatePartyRisk(party, context);			
		}
		
		_logger.exiting(CLS, METHOD_NAME);
	}

	public static void calculatePartyRisk(final Party party, final String context) throws DAOException 
	{
		final String METHOD_NAME = "calculatePartyRisk";
		_logger.entering(CLS, METHOD_NAME, new Object[] {party, context});

		// Non-individuals return before the exiting log call, so they leave only an entering
		// entry.
		if (!party.isIndividual()) return;	// only compute for Individuals
		
		// The score lookups, context lookup, banding and insert below all share the connection
		// handed to execute.
		new DAOHandler<RiskController,Void>()
		{
			@Override
			protected Void execute(final Connection conn) throws DAOException {

				//Compute total score..
				Long totalScore = calculateRisk(conn, party);
				
				//Populate final FraudAssessment
				FraudAssessment fa = new FraudAssessment();
				fa.setAssessmentTimestamp(
						StringUtils.convertToISOFormat(
								new Timestamp(System.currentTimeMillis())));
				// calculateRisk always returns a sum of non-null longs, so unboxing here cannot
				// fail.
				fa.setAssessmentScore(BigDecimal.valueOf(totalScore));
				fa.setName(G11NUtils.getMessage(
						null, "RISK_EVAL_NAME", new Object[] {party.getId()}));
				fa.setDescription(
						G11NUtils.getMessage("RISK_EVAL_DESCRIPTION"));
				
				// set the context id
				GenericTypePOJO contextObj = null;
				// A null context selects the "cfm_default" stereotype. The lookup must return an
				// object, or the getId call below throws NullPointerException.
				if (context == null) { // no context provided so use default one
					contextObj = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, "cfm_default");
				} else {
					contextObj = GenericTypeDAO.getByStereotype(conn, StereotypeLookupType.FRAUD_ASSESSMENT_CONTEXT, context);
				}
				fa.setContextId(contextObj.getId());
				fa.setContext(contextObj.getStereotype());

				// set the disposition
				Stereotype disposition = new Stereotype(StereotypeLookupType.FRAUD_ASSESSMENT_DISPOSITION);
				disposition.setValue("eval_performed");
				fa.setDisposition(disposition);

				// set the value (severity)
				try {
					// The score bands are loaded for every party from the chosen context. The
					// score is narrowed to float before banding. Any exception here, including
					// runtime ones, is logged and rethrown as an UNKNOWN_ERROR DAOException.
					AssessmentResultsController.ScoreBanding b = new AssessmentResultsController.ScoreBanding(conn, fa.getContextId());
					fa.setFraudAssessmentValueId(b.scoreToValue(fa.getAssessmentScore().floatValue()));
				} catch (Exception e) {
					CFReason.UNKNOWN_ERROR.log(new Object[] {e.getLocalizedMessage()},
							e, _logger, CLS, METHOD_NAME);
					throw new DAOException(CFReason.UNKNOWN_ERROR,
							new Object[] {e.getLocalizedMessage()});
				}
				
				//insert
				try {
					// Only DAOInputException is mapped to a persist-failed error naming the party;
					// other DAOExceptions from the insert propagate unchanged.
					FraudAssessmentDAO.insert(conn, null, FraudAssessmentDAO.FraudAssessmentType.PARTY, party.getId(), fa);
				} catch (DAOInputException e) {
					throw new DAOException(
							CFReason.AD_FAV_PERSIST_FAILED,
							new Object[] {ObjectType.PARTY.value(), party.getId()});
				}
							
				return null;
			}

		}.run(METHOD_NAME);

		_logger.exiting(CLS, METHOD_NAME);
	}

	
	
	// Sums the weighted exposure flags and weighted counts of the party
	private static Long calculateRisk(Connection conn, Party party)
			throws DAOException {
		
		// The individual is fetched by party id without the shared connection. A null result would
		// fail at the first flag read below.
		Individual ind = IndividualDAO.get(party.getId());

		//Exposure - this is binary - if True, you get the weight factor, if false, there is no risk
		GenericTypePOJO sip = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_sip");
		GenericTypePOJO rca = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_rca");
		GenericTypePOJO pep = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_pep");
		GenericTypePOJO pef = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_pe_family");
	
		
		// Each true flag adds 1000 times its weight, and a null flag counts as false. For example,
		// PEP true with weight 0.5 and SIP true with weight 1.0 give 500 + 1000 = 1500. The whole
		// sum is computed as a double, then truncated toward zero by the long cast.
		Long exposure = (long) (
				(ind.getSpecialInterestPerson() != null && ind.getSpecialInterestPerson().booleanValue() ? 1000 : 0) * Double.valueOf(sip.getAdditionalData()) +
				(ind.getRelativeAndCloseAssociate() != null && ind.getRelativeAndCloseAssociate().booleanValue() ? 1000 : 0) * Double.valueOf(rca.getAdditionalData()) +
				(ind.getIsPolExposed() != null && ind.getIsPolExposed().booleanValue() ? 1000 : 0) * Double.valueOf(pep.getAdditionalData()) +
				(ind.getPepFamilyMember() != null && ind.getPepFamilyMember().booleanValue() ? 1000 : 0) * Double.valueOf(pef.getAdditionalData()));
		
		

		//Counts - weighted counts of related records
		GenericTypePOJO identities = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_identities");
		GenericTypePOJO account = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_account");
		GenericTypePOJO sar = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_sar");
		GenericTypePOJO txnalert = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_txnalert");
		GenericTypePOJO lea = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_lea");
		GenericTypePOJO addresses = WeightFactorsDAO.get(conn,  
				null, 
				StereotypeLookupType.WEIGHT_FACTORS, 
				"weight_factor_addresses");
	
		
		// The effective per-item multipliers are: identifications 4×w, account roles 10×w, SARs
		// 4×w, transaction alerts 20×w, law-enforcement records 20×w and addresses 2×w. A null
		// collection or count adds nothing. For example, 3 account roles at weight 0.5 give
		// 3×5×(2×0.5) = 15, and 2 addresses at weight 1.0 give 4, for a total of 19. Truncation
		// happens once, after the double sum. The scores and network parts that follow are fixed
		// at zero, so the total equals exposure plus counts.
		Long counts = (long) (
				(party.getIdentifications() != null ? party.getIdentifications().getIdentifications().size() * 2 * (2 * Double.valueOf(identities.getAdditionalData())) : 0) +
				(party.getAccountRoles() != null ? party.getAccountRoles().getAccountRoles().size() * 5 * (2 * Double.valueOf(account.getAdditionalData())) : 0) +
				(party.getSARCount() != null ? party.getSARCount() * 2 * (2 * Double.valueOf(sar.getAdditionalData())) : 0) +
				(party.getTxAlertCount() != null ? party.getTxAlertCount() * 10 * (2 * Double.valueOf(txnalert.getAdditionalData())) : 0) +
				(party.getLawEnfCount() != null ? party.getLawEnfCount() * 10 * (2 * Double.valueOf(lea.getAdditionalData())) : 0) +
				(party.getAddresses() != null ? party.getAddresses().getAddresses().size() * 2 * Double.valueOf(addresses.getAdditionalData()) : 0));
			
		//Scores - not computed yet
		Long scores = 0l;
		
		//Network graph entities and aggregates - not computed yet
		Long network = 0l;
		
			
		//Return total calculations
		return exposure + counts + scores + network;
	}

}
