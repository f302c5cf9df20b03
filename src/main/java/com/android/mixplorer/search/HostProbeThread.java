/*
 * Probes one address for its SubnetScanner inside the scanner's thread group and ignores probe
 * failures; the last probe still running tells the listener that the scan is done.
 */
package com.android.mixplorer.search;

import java.net.InetAddress;

class HostProbeThread extends Thread {
    private final InetAddress address;
    final SubnetScanner scanner;

    protected HostProbeThread(SubnetScanner subnetScanner, String name, ThreadGroup threadGroup, InetAddress inetAddress) {
        super(threadGroup, name);
        this.scanner = subnetScanner;
        this.address = inetAddress;
    }

    @Override
    public void run() {
        try {
            this.scanner.probeHost(this.address);
        } catch (Exception ignore) {
        }
        // activeCount still counts this thread, so a count of one or less means no other probe is
        // running.
        if (this.scanner.group.activeCount() <= 1) {
            this.scanner.listener.onSearchDone(this.scanner);
        }
    }
}
