package com.ibm.fci.sec.perf;

import com.ibm.json.java.JSONObject;
import com.ibm.lang.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * This class gets various performance values 
 */
public class PerfClassEh {

	// Holds physical and virtual memory data
	private static OperatingSystemMXBean bean = null;
	
	public static JSONObject getPerfData() {
		if (bean == null) {
			// On a JVM whose platform bean does not implement this extended interface (HotSpot),
			// from() adapts the platform bean.
			bean = OperatingSystemMXBean.from(ManagementFactory.getOperatingSystemMXBean());
		}

		// Each call builds a fresh PerfData; values are read one by one, so they are not one
		// atomic snapshot.
		PerfData pd = new PerfData();
		pd.setTotalmem(bean.getTotalPhysicalMemory());
		pd.setFreePhyMem(bean.getFreePhysicalMemorySize());
		pd.setFreeSwap(bean.getFreeSwapSpaceSize());
		pd.setProcessCpuLoad(bean.getProcessCpuLoad());
		pd.setCommittedmem(bean.getCommittedVirtualMemorySize());
		
		pd.setProcPhyMem(bean.getProcessPhysicalMemorySize());
		pd.setProcPrivMem(bean.getProcessPrivateMemorySize());
		pd.setProcVirtMem(bean.getProcessVirtualMemorySize());
		pd.setTotalSwap(bean.getTotalSwapSpaceSize());
		return pd.toJsonObj();
	}

}
