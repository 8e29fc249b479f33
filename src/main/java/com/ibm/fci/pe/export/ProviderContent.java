/*
 * Mutable holder for one provider's content: a title, a summary, and arrays of detail values,
 * sub-scores and labels.
 */
package com.ibm.fci.pe.export;

import com.ibm.fci.export.Label;

import java.util.Arrays;

public class ProviderContent 
{
    	/**
    	 * The fields are public, so callers can bypass the accessors.
    	 */
    	public String title;
		public Summary summary;
		public DetailValue[] detailValues;
		public SubScore[] subScores;
		public Label[] labels;
		
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public Summary getSummary() {
			return summary;
		}
		public void setSummary(Summary summary) {
			this.summary = summary;
		}
		public DetailValue[] getDetailValues() {
			return detailValues;
		}
		/**
		 * The array is stored without copying, so later changes by the caller show through.
		 */
		public void setDetailValues(DetailValue[] detailValues) {
			this.detailValues = detailValues;
		}
		public SubScore[] getSubScores() {
			return subScores;
		}
		public void setSubScores(SubScore[] subScores) {
			this.subScores = subScores;
		}
		public Label[] getLabels() {
			return labels;
		}
		public void setLabels(Label[] labels) {
			this.labels = labels;
		}
		/**
		 * Arrays.toString prints each element's toString, or "null" when the array itself is null.
		 */
		@Override
		public String toString() {
			return "ProviderContent [title=" + title + ", summary=" + summary
					+ ", detailValues=" + Arrays.toString(detailValues)
					+ ", subScores=" + Arrays.toString(subScores)
					+ ", labels=" + Arrays.toString(labels) + "]";
		}
		
        
}
