package com.ibm.fci.sec.perf;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ibm.json.java.JSONObject;

public class PerfClassEhTest
{
    /** Memory, swap and CPU figures of this machine and process as JSON. */
    @Test
    public void testPerfData() throws Exception
    {
        JSONObject perf = PerfClassEh.getPerfData();
        assertTrue(((Number) perf.get("totalmem")).longValue() > 0);
        assertTrue(((Number) perf.get("procVirtMem")).longValue() > ((Number) perf.get("procPhyMem")).longValue());
        assertTrue(((Number) perf.get("procPhyMem")).longValue() > 0);
    }
}
