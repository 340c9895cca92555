// Stand-in for the DVRs (video recorders) the app connects to and for the Vigil Connect alias service:
// serves every DVR listed in a data file (stubs/data/dvr.properties) on 127.0.0.1. The protocol is
// described in README.md, section "Stand-in DVR".
package com.evvavio.stubs.dvr;

import com.sun.net.httpserver.HttpExchange;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class DvrStandIn implements Closeable {
    final List<StandInDvr> dvrs = new ArrayList<>();

    private DvrStandIn() {
    }

    /**
     * Starts every DVR of the data file. With {@code anyFreePort} each DVR listens on free ports
     * chosen by the system (tests); otherwise on the ports the file gives.
     */
    public static DvrStandIn start(File dataFile, boolean anyFreePort) throws IOException {
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            p.load(in);
        }
        DvrStandIn standIn = new DvrStandIn();
        try {
            for (String id : StandInDvr.list(p.getProperty("dvrs"))) {
                standIn.dvrs.add(new StandInDvr(standIn, id, p, anyFreePort));
            }
        } catch (IOException | RuntimeException e) {
            standIn.close();
            throw e;
        }
        return standIn;
    }

    /** The HTTP port of the DVR with this serial number, or -1. */
    public int port(String serial) {
        StandInDvr dvr = find(serial);
        return dvr == null ? -1 : dvr.httpPort();
    }

    /** The voice bytes the DVR with this serial number took in on /audiotalk so far. */
    public long talkBytes(String serial) {
        return find(serial).talkBytes.get();
    }

    /** The DVR whose serial number or Vigil Connect alias is {@code key}, or null. */
    StandInDvr find(String key) {
        for (StandInDvr dvr : dvrs) {
            if (dvr.serial.equalsIgnoreCase(key) || dvr.alias.equalsIgnoreCase(key)) return dvr;
        }
        return null;
    }

    /**
     * The Vigil Connect service: GET /lookup?alias=A answers "alias:A,ip:127.0.0.1,port:P,result:ok"
     * (P the DVR's HTTP port; a DVR reached through a relay adds "across:[T]127.0.0.1:<live port>")
     * or "result:failed,error:Unknown alias". Every DVR's HTTP port
     * answers it, and it can be mounted for the host vigilconnect.example elsewhere.
     */
    public void lookup(HttpExchange ex) throws IOException {
        try {
            StandInDvr dvr = find(StandInDvr.query(ex.getRequestURI().getRawQuery()).getOrDefault("alias", ""));
            StandInDvr.send(ex, 200, dvr == null ? "result:failed,error:Unknown alias"
                    : StandInDvr.rec("alias", dvr.alias, "ip", "127.0.0.1", "port", String.valueOf(dvr.httpPort()))
                    + (dvr.traversal ? "," + StandInDvr.rec("across", "[T]127.0.0.1:" + dvr.livePort()) : "") + ",result:ok");
        } finally {
            ex.close();
        }
    }

    @Override
    public void close() {
        for (StandInDvr dvr : dvrs) dvr.close();
    }

    /** {@code java -cp <classes>:<jcodec jar> com.evvavio.stubs.dvr.DvrStandIn [data file]} */
    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        DvrStandIn standIn = start(new File(args.length > 0 ? args[0] : "stubs/data/dvr.properties"), false);
        for (StandInDvr dvr : standIn.dvrs) {
            System.out.println("DVR " + dvr.serial + " (alias " + dvr.alias + "): http://127.0.0.1:" + dvr.httpPort()
                    + ", live port " + dvr.livePort());
        }
        System.out.println("Vigil Connect lookups on any of these HTTP ports (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>)");
    }
}
