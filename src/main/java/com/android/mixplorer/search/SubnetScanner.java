package com.android.mixplorer.search;

import com.android.mixplorer.dialogs.ListItem;
import com.android.mixplorer.options.FileUtils;

import jcifs.netbios.NbtAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubnetScanner extends SearchThread {
    /**
     * Synchronized because many probe threads add to it at once; it is cleared at the start of
     * each run.
     */
    public static final List results = Collections.synchronizedList(new ArrayList());
    /**
     * Holds every probe thread, so interrupt can stop them all together and HostProbeThread can
     * count the ones still running.
     */
    ThreadGroup group = new ThreadGroup("MiGroup");

    public SubnetScanner(SearchListener searchListener) {
        super(searchListener);
        this.group.setMaxPriority(10);
    }

    /**
     * If the name lookup fails, a connect to the SMB port 445 with a 3 second timeout decides whether the
     * host is listed; a failed connect throws out of this method.
     */
    final void probeHost(InetAddress inetAddress) throws IOException {
        String hostAddress = inetAddress.getHostAddress();
        try {
            NbtAddress[] addresses = NbtAddress.getAllByAddress(hostAddress);
            // The hostname comes from the first NetBIOS record; an empty answer makes the index
            // throw, which sends the host to the connect path.
            ListItem listItem = new ListItem(0, null, addresses[0].getHostName().trim(), "smb://" + hostAddress);
            results.add(listItem);
            this.listener.onResultFound(this, listItem);
        } catch (Exception unused) {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(inetAddress, 445), 3000);
            socket.close();
            ListItem listItem2 = new ListItem(0, null, inetAddress.getHostName().trim(), "smb://" + hostAddress);
            results.add(listItem2);
            this.listener.onResultFound(this, listItem2);
        }
    }

    @Override
    public void interrupt() {
        if (this.group != null) {
            this.group.interrupt();
        }
        super.interrupt();
    }

    @Override
    public void run() {
        this.cancelled = false;
        results.clear();
        try {
            InetAddress localAddress = FileUtils.getLocalAddress();
            if (localAddress == null) {
                throw new Exception("InetAddress null");
            }
            String hostAddress = localAddress.getHostAddress();
            // The text up to and including the last character 46 becomes the prefix and the rest
            // becomes the starting host number; a non-numeric tail throws and ends the scan
            // through onSearchDone.
            String prefix = hostAddress.substring(0, hostAddress.lastIndexOf(46) + 1);
            int start = Integer.valueOf(hostAddress.substring(hostAddress.lastIndexOf(46) + 1));
            int end = 256;
            boolean wrapped = false;
            int host = start;
            // Probes from the own host up to .255, then wraps around from .1 up to the own host
            while (host < end) {
                if (interrupted()) {
                    return;
                }
                try {
                    new HostProbeThread(this, "subnetscanner" + host, this.group, InetAddress.getByName(prefix + host)).start();
                } catch (UnknownHostException unused) {
                }
                int next;
                if (!wrapped && host == end - 1) {
                    next = 0;
                    wrapped = true;
                    end = start;
                } else {
                    next = host;
                }
                host = next + 1;
            }
        } catch (Exception e) {
            // Only failures report done from here; an interrupted loop returns without calling the
            // listener.
            e.printStackTrace();
            this.listener.onSearchDone(this);
        }
    }
}
