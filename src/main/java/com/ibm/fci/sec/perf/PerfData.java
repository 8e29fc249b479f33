/*
 * Holds one snapshot of host and process memory, swap and CPU-load readings, filled by a caller
 * through the setters, and turns it into JSON. toJson serializes the object with Jackson through
 * its public getters, so the JSON keys follow the getter names, for example getFreePhyMem gives
 * "freePhyMem". toJsonObj parses that string into a JSONObject.
 */
package com.ibm.fci.sec.perf;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class PerfData {
	
	/**
	 * Every reading starts at 0, so a field whose setter is never called is serialized as 0 rather
	 * than left out.
	 */
	private long totalmem = 0;
	private long freePhyMem = 0;
	private long freeSwap = 0;
	private long committedmem = 0;
	private double processCpuLoad = 0;
	
	private long committedVirtMem = 0;
	private long procPhyMem = 0;
	private long procPrivMem = 0;
	private long procVirtMem = 0;
	private long totalSwap = 0;
	
	public PerfData() {
		
	}

	public long getTotalmem() {
		return totalmem;
	}

	public void setTotalmem(long totalmem) {
		this.totalmem = totalmem;
	}

	public long getFreePhyMem() {
		return freePhyMem;
	}

	public void setFreePhyMem(long freePhyMem) {
		this.freePhyMem = freePhyMem;
	}

	public long getFreeSwap() {
		return freeSwap;
	}

	public void setFreeSwap(long freeSwap) {
		this.freeSwap = freeSwap;
	}

	public long getCommittedmem() {
		return committedmem;
	}

	public void setCommittedmem(long committedmem) {
		this.committedmem = committedmem;
	}

	public double getProcessCpuLoad() {
		return processCpuLoad;
	}

	public void setProcessCpuLoad(double processCpuLoad) {
		this.processCpuLoad = processCpuLoad;
	}

	public long getCommittedVirtMem() {
		return committedVirtMem;
	}

	public void setCommittedVirtMem(long committedVirtMem) {
		this.committedVirtMem = committedVirtMem;
	}

	public long getProcPhyMem() {
		return procPhyMem;
	}

	public void setProcPhyMem(long procPhyMem) {
		this.procPhyMem = procPhyMem;
	}

	public long getProcPrivMem() {
		return procPrivMem;
	}

	public void setProcPrivMem(long procPrivMem) {
		this.procPrivMem = procPrivMem;
	}

	public long getProcVirtMem() {
		return procVirtMem;
	}

	public void setProcVirtMem(long procVirtMem) {
		this.procVirtMem = procVirtMem;
	}

	public long getTotalSwap() {
		return totalSwap;
	}

	public void setTotalSwap(long totalSwap) {
		this.totalSwap = totalSwap;
	}

	/**
	 * Produce a String containing the JSON representation of this object
	 * @return will NOT return null
	 */
	public String toJson() {
		// A new mapper is built on each call. On a serialization failure the message text is
		// returned instead of JSON, so the result is never null.
		ObjectMapper mapper = new ObjectMapper();
		ObjectWriter writer = mapper.writer();
		String result = null;
		try {
			result = writer.writeValueAsString(this);
		} catch (JsonProcessingException e) {
			result = "JsonProcessingException:"+e.getMessage();
		}
		return result;
	}
	
	public JSONObject toJsonObj() {
		JSONObject jObj = new JSONObject();
		String s = toJson();
		try {
			// When parse throws an IOException, the raw string is kept under the key ParseFailure
			// in the empty object created above, so callers still receive an object.
			jObj = JSONObject.parse(s);
		} catch (IOException e) {
			jObj.put("ParseFailure", s);
		}
		return jObj;
	}

}
