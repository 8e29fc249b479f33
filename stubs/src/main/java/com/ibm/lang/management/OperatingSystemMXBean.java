// Stand-in for the maker's JVM extension of the platform operating system bean
// (com.ibm.lang.management.OperatingSystemMXBean). On a JVM whose platform bean does not implement it (HotSpot),
// from() gives an adapter over com.sun.management.OperatingSystemMXBean and /proc/self (see
// HotSpotOperatingSystemMXBean). Sizes are in bytes; -1 where the platform does not tell.
package com.ibm.lang.management;

public interface OperatingSystemMXBean extends java.lang.management.OperatingSystemMXBean {

    long getTotalPhysicalMemory();

    long getFreePhysicalMemorySize();

    long getTotalSwapSpaceSize();

    long getFreeSwapSpaceSize();

    long getCommittedVirtualMemorySize();

    double getProcessCpuLoad();

    long getProcessPhysicalMemorySize();

    long getProcessPrivateMemorySize();

    long getProcessVirtualMemorySize();

    /** The platform bean itself if it is one of these, else an adapter over it. */
    static OperatingSystemMXBean from(java.lang.management.OperatingSystemMXBean platformBean) {
        if (platformBean instanceof OperatingSystemMXBean) {
            return (OperatingSystemMXBean) platformBean;
        }
        return new HotSpotOperatingSystemMXBean(platformBean);
    }
}
