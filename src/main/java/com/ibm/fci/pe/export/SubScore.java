package com.ibm.fci.pe.export;

/**
 * A sub-score of a provider; the PDF export does not print sub-scores.
 */
public class SubScore {
}
