package com.lanmelio.jvoip;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The peers of the tests: kamailio through peers.sh, SIPp runs and an FTP server started and awaited here. */
public final class Peers {
    static final File DIR = new File("peers");

    private Peers() {
    }

    /**
     * Starts kamailio on 127.0.0.1:5060 (users 1001..1003, password "userpass") afresh, so no registration of an
     * earlier test class is left in it.
     */
    public static void startKamailio() throws Exception {
        Process p = new ProcessBuilder("bash", new File(DIR, "peers.sh").getPath(), "restart").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("kamailio did not start");
    }

    /** A SIPp run of scenario peers/sipp/NAME.xml on 127.0.0.1:PORT toward TARGET, with extra arguments. */
    public static Sipp sipp(String name, int port, String target, String... extra) throws Exception {
        File msg = File.createTempFile("sipp-" + name, ".msg");
        List<String> cmd = new ArrayList<>(Arrays.asList("sipp", target, "-sf", new File(DIR, "sipp/" + name + ".xml").getPath(),
                "-i", "127.0.0.1", "-bind_local", "-mi", "127.0.0.1", "-nostdin", "-p", Integer.toString(port),
                "-cp", Integer.toString(port + 3000), "-m", "1", "-timeout", "60s", "-trace_msg", "-message_file", msg.getPath()));
        cmd.addAll(Arrays.asList(extra));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("sipp-" + name, ".log")).start();
        Sipp run = new Sipp(p, msg);
        RUNS.add(run);
        return run;
    }

    private static final List<Sipp> RUNS = new ArrayList<>();

    /** Debian's pyftpdlib: an anonymous FTP server on 127.0.0.1:PORT that may write to FOLDER. */
    public static Sipp ftp(File folder, int port) throws Exception {
        Process p = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", Integer.toString(port), "-w",
                "-d", folder.getPath()).redirectErrorStream(true).redirectOutput(File.createTempFile("ftp", ".log")).start();
        Sipp run = new Sipp(p, null);
        RUNS.add(run);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return run;
            } catch (java.io.IOException notYet) {
            }
        }
        throw new IllegalStateException("the FTP server did not start");
    }

    /**
     * The tunnel server stand-in (stubs/tunnel/tunnel_relay.py) on 127.0.0.1:PORT over TLS with the peers' certificate,
     * relaying to kamailio; it logs every frame to LOG.
     */
    public static Sipp tunnel(int port, File log) throws Exception {
        return standIn(log, "stubs/tunnel/tunnel_relay.py", Integer.toString(port), log.getPath(), new File(DIR, "run/tls.pem").getPath(),
                new File(DIR, "run/tls.key").getPath());
    }

    /** The NAT-check server stand-in (stubs/natcheck/nat_server.py) on 127.0.0.1:44446 and :44447; it logs every probe to LOG. */
    public static Sipp natServer(File log) throws Exception {
        return standIn(log, "stubs/natcheck/nat_server.py", log.getPath());
    }

    /** A stand-in script of stubs/ run by Python, once it has written the first line of its LOG. */
    private static Sipp standIn(File log, String... script) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/python3"));
        cmd.addAll(Arrays.asList(script));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("standin", ".out")).start();
        Sipp run = new Sipp(p, log);
        RUNS.add(run);
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (log.length() > 0) return run;
        }
        throw new IllegalStateException(script[0] + " did not start");
    }

    /** Ends every SIPp run and server a test started, so the next test finds the ports free. */
    public static void stopAll() throws InterruptedException {
        for (Sipp run : RUNS) {
            run.process.destroy();
            run.process.waitFor(5, TimeUnit.SECONDS);
        }
        RUNS.clear();
    }

    /** SIPp answering calls to USER on port 5062 with RTP echo, registered at kamailio for USER first. */
    public static Sipp callee(String user) throws Exception {
        Sipp callee = sipp("callee", 5062, "127.0.0.1:5060", "-s", user, "-mp", "6062", "-rtp_echo");
        register(user, 5062);
        return callee;
    }

    /** Registers USER at kamailio with a contact on 127.0.0.1:PORT (a SIPp run there takes what comes for USER). */
    public static void register(String user, int port) throws Exception {
        Sipp reg = sipp("register", 5070, "127.0.0.1:5060", "-s", user, "-au", user, "-ap", user + "pass", "-key", "cport", Integer.toString(port));
        if (reg.await(10) != 0) throw new IllegalStateException("SIPp could not register " + user + ": " + reg.messages());
    }

    /** One SIPp (or FTP or tunnel server) process and the messages (or frames) it logged. */
    public static final class Sipp {
        final Process process;
        final File messages;

        Sipp(Process process, File messages) {
            this.process = process;
            this.messages = messages;
        }

        /** Waits for the end of the scenario; returns SIPp's exit code (0 passed, 1 failed, 255 fatal or timeout). */
        public int await(long seconds) throws Exception {
            if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
                process.destroy();
                return -1;
            }
            return process.exitValue();
        }

        /** Everything SIPp sent and received so far. */
        public String messages() throws Exception {
            return new String(Files.readAllBytes(messages.toPath()), StandardCharsets.ISO_8859_1);
        }

        public void stop() {
            process.destroy();
        }
    }
}
