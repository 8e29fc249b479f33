/*
 * Holds per-account transaction statistics: a retail flag, counts and amounts for four quarters,
 * three risk band labels and an RFM score. Per-quarter values can be set as whole arrays or slot
 * by slot, and the indexed getters read entries past the end, or negative ones, as zero.
 */
package com.ibm.fci.graph.algorithm.risk;

import java.util.Arrays;

public class TxnStats {
    private boolean isRetail;
    /**
     * Four slots, one per quarter, zero until set. A whole-array setter can replace them with an
     * array of another length, and the indexed methods then follow that length.
     */
    private int[] numTransactionsPerQTR = new int[4];
    private double[] totalTransactionsAmtPerQTR = new double[4];
    private String recencyRiskBand;
    private String frequencyRiskBand;
    private String monetaryRiskBand;
    private double rfmScore;

    public boolean isRetail() {
        return isRetail;
    }

    public void setRetail(boolean isRetail) {
        this.isRetail = isRetail;
    }

    public double getRfmScore() {
        return rfmScore;
    }

    public void setRfmScore(double rfmScore) {
        this.rfmScore = rfmScore;
    }

    public String getRecencyRiskBand() {
        return recencyRiskBand;
    }

    public void setRecencyRiskBand(String recencyRiskBand) {
        this.recencyRiskBand = recencyRiskBand;
    }

    public String getFrequencyRiskBand() {
        return frequencyRiskBand;
    }

    public void setFrequencyRiskBand(String frequencyRiskBand) {
        this.frequencyRiskBand = frequencyRiskBand;
    }

    public String getMonetaryRiskBand() {
        return monetaryRiskBand;
    }

    public void setMonetaryRiskBand(String monetaryRiskBand) {
        this.monetaryRiskBand = monetaryRiskBand;
    }

    public void setNumTransactionsPerQTR(int[] numTransactionsPerQTR) {
        this.numTransactionsPerQTR = numTransactionsPerQTR;
    }

    public void setTotalTransactionsAmtPerQTR(double[] totalTransactionsAmtPerQTR) {
        this.totalTransactionsAmtPerQTR = totalTransactionsAmtPerQTR;
    }

    /**
     * Returns the stored array itself, so writes into it change these stats.
     */
    public int[] getNumTransactionsPerQTR() {
        return numTransactionsPerQTR;
    }

    public int getNumTransactionsPerQTR(int index) {
        // Only indexes past the end are guarded: index 5 returns 0 and a stored count of -3 reads
        // as 0, while a negative index throws ArrayIndexOutOfBoundsException.
        if (index < numTransactionsPerQTR.length) {
            return numTransactionsPerQTR[index] > 0 ? numTransactionsPerQTR[index] : 0;
        }
        return 0;

    }

    public void setNumTransactionsPerQTR(int index, int value) {
        // An index past the end is ignored without error, and a negative value is stored as given
        // even though the indexed getter reads it as 0.
        if (index < numTransactionsPerQTR.length) {
            numTransactionsPerQTR[index] = value;
        }
    }

    public double[] getTotalTransactionsAmtPerQTR() {
        return totalTransactionsAmtPerQTR;
    }

    public double getTotalTransactionsAmtPerQTR(int index) {
        if (index < totalTransactionsAmtPerQTR.length) {
            // NaN fails the > 0 test too, so it reads as 0, just like a negative amount such as
            // -12.5.
            return totalTransactionsAmtPerQTR[index] > 0 ? totalTransactionsAmtPerQTR[index] : 0;
        }
        return 0;
    }

    public void setTotalTransactionsAmtPerQTR(int index, double value) {
        if (index < totalTransactionsAmtPerQTR.length) {
            totalTransactionsAmtPerQTR[index] = value;
        }
    }

    @Override
    public String toString() {
        return "TxnStats [isRetail="
                + isRetail
                + ", numTransactionsPerQTR="
                + Arrays.toString(numTransactionsPerQTR)
                + ", totalTransactionsAmtPerQTR="
                + Arrays.toString(totalTransactionsAmtPerQTR)
                + ", recencyRiskBand="
                + recencyRiskBand
                + ", frequencyRiskBand="
                + frequencyRiskBand
                + ", monetaryRiskBand="
                + monetaryRiskBand
                + ", rfmScore="
                + rfmScore
                + "]";
    }

}
