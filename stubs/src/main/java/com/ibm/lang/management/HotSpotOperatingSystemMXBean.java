// Stand-in for the maker's JVM extension of the platform operating system bean, on HotSpot: the system-wide
// figures come from com.sun.management.OperatingSystemMXBean, the process memory figures from Linux's
// /proc/self/status (VmRSS, VmSize) and /proc/self/smaps_rollup (Private_Clean + Private_Dirty).
package com.ibm.lang.management;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

class HotSpotOperatingSystemMXBean implements OperatingSystemMXBean {

    private final java.lang.management.OperatingSystemMXBean platform;

    HotSpotOperatingSystemMXBean(java.lang.management.OperatingSystemMXBean platform) {
        this.platform = platform;
    }

    private com.sun.management.OperatingSystemMXBean sun() {
        return platform instanceof com.sun.management.OperatingSystemMXBean ? (com.sun.management.OperatingSystemMXBean) platform : null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public long getTotalPhysicalMemory() {
        return sun() == null ? -1 : sun().getTotalPhysicalMemorySize();
    }

    @Override
    @SuppressWarnings("deprecation")
    public long getFreePhysicalMemorySize() {
        return sun() == null ? -1 : sun().getFreePhysicalMemorySize();
    }

    @Override
    public long getTotalSwapSpaceSize() {
        return sun() == null ? -1 : sun().getTotalSwapSpaceSize();
    }

    @Override
    public long getFreeSwapSpaceSize() {
        return sun() == null ? -1 : sun().getFreeSwapSpaceSize();
    }

    @Override
    public long getCommittedVirtualMemorySize() {
        return sun() == null ? -1 : sun().getCommittedVirtualMemorySize();
    }

    @Override
    public double getProcessCpuLoad() {
        return sun() == null ? -1 : sun().getProcessCpuLoad();
    }

    @Override
    public long getProcessPhysicalMemorySize() {
        return procKb("/proc/self/status", "VmRSS:");
    }

    @Override
    public long getProcessPrivateMemorySize() {
        long clean = procKb("/proc/self/smaps_rollup", "Private_Clean:");
        long dirty = procKb("/proc/self/smaps_rollup", "Private_Dirty:");
        return clean < 0 || dirty < 0 ? -1 : clean + dirty;
    }

    @Override
    public long getProcessVirtualMemorySize() {
        return procKb("/proc/self/status", "VmSize:");
    }

    /** A "Name:  123 kB" line of a /proc file, in bytes; -1 if there is none. */
    private static long procKb(String file, String name) {
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
                if (line.startsWith(name)) {
                    return Long.parseLong(line.substring(name.length()).replace("kB", "").trim()) * 1024L;
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
        return -1;
    }

    @Override
    public String getName() {
        return platform.getName();
    }

    @Override
    public String getArch() {
        return platform.getArch();
    }

    @Override
    public String getVersion() {
        return platform.getVersion();
    }

    @Override
    public int getAvailableProcessors() {
        return platform.getAvailableProcessors();
    }

    @Override
    public double getSystemLoadAverage() {
        return platform.getSystemLoadAverage();
    }

    @Override
    public javax.management.ObjectName getObjectName() {
        return platform.getObjectName();
    }
}
