/*
 * Drives ydocSwarmCollector end to end against a HiveStub that serves a temporary messages file.
 * Each test writes its messages with hive(), then either runs RESTcollector in this JVM through
 * collect() or starts main in a child JVM through main(). It then checks the files in the
 * temporary output folder, the packet IDs the stub saw acknowledged, and the printed text. The
 * stub and the temporary folder are new for each test, and stopHive shuts the stub's server down
 * afterwards. collect() lays each test's configuration text over a fixed base whose User and
 * Password match the stub's.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

// The collector's jobs, run through RESTcollector (or main) against the Hive stand-in in stubs/
@Timeout(60)
class CollectorTest {
    /**
     * Fields as the stub reads them: device 1001, name Weather-1, receive time and hex payload.
     * The payload is the same ten bytes as YdocMsgToJsonTest.COMPACT, so the expected rows match
     * that test's two records.
     */
    static final String COMPACT = "1001 Weather-1 2026-12-01T10:15:30 01021296012919051232";
    static final String PLAIN = "1002 - 2026-12-01T10:16:00 783b3137303130313132303030303b543b32312e353b483b3430"; // x;170101120000;T;21.5;H;40
    /**
     * The exact bytes the picture tests expect in the reassembled .jpg file and in the published
     * picture payload.
     */
    static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, (byte) 0xFF, (byte) 0xD9};
    /**
     * Expected .csv output for COMPACT: three header lines, then one row per record, with empty
     * columns for the channels the record lacks.
     */
    static final String CSV = "Date,Time,P01,P02,P03,P04,P05,P06,P07,P08,P09,P10,P11,P12,P13,P14,P15\r\n"
            + "YYYY/MM/DD,hh:mm:ss,,,,,,,,,,,,,,,\r\n"
            + "DATE,TIME,P01,P02,P03,P04,P05,P06,P07,P08,P09,P10,P11,P12,P13,P14,P15\r\n"
            + "2017/01/01,02:00:00,1.5,-2.5,,,,,,,,,,,,,\r\n"
            + "2017/01/01,03:00:00,2.0,,,,,,,,,,,,,,\r\n";

    /**
     * JUnit makes a new folder for each test. The messages file, the working and output folders
     * and the child JVM's configuration file all live in it.
     */
    @TempDir
    Path dir;
    /**
     * Set by hive(). It stays null in a test that never starts the stub, which stopHive checks.
     */
    HiveStub hive;

    @AfterEach
    void stopHive() {
        if (hive != null) {
            // Zero means the server waits no time for open exchanges to finish.
            hive.server.stop(0);
        }
    }

    void hive(String... messages) throws Exception {
        // One message a line; a line's position becomes its packetId, so the first argument is
        // packet 1.
        Files.write(dir.resolve("messages.txt"), List.of(messages));
        // Port 0 lets the system choose a free port, which hiveURL reads back. HiveStub loads
        // stubs/hive.p12 by a relative path, so the tests must run from the project folder.
        hive = new HiveStub(0, "demo", "secret", dir.resolve("messages.txt"));
    }

    String hiveURL() {
        // The URL uses localhost, the name in the stub's certificate, even though the server is
        // bound to 127.0.0.1.
        return "https://localhost:" + hive.server.getAddress().getPort() + "/hive";
    }

    // Runs the collector on the stand-in until it ends by itself (Debug=1) or, with acks > 0, until
    // that many messages are acknowledged; returns what it printed.
    String collect(int acks, String cfg) throws Exception {
        Properties prop = new Properties();
        prop.setProperty("HiveURL", hiveURL());
        prop.setProperty("ApplicationID", "1234");
        prop.setProperty("User", "demo");
        prop.setProperty("Password", "secret");
        prop.setProperty("Working-path", dir.resolve("working").toString());
        prop.setProperty("Output-path", dir.resolve("output").toString());
        // Loaded after the defaults, so any key in cfg replaces them: "Password=wrong" overrides
        // secret, and "Output-path=" leaves the path empty.
        prop.load(new StringReader(cfg));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures what the collector prints. The finally block restores System.out so that a
        // failing test does not leave it redirected.
        System.setOut(new PrintStream(out, true));
        try {
            ydocSwarmCollector.RESTcollector collector = new ydocSwarmCollector.RESTcollector(prop, new ydocSwarmCollector.CollectorStatus());
            collector.start();
            if (acks > 0) {
                // The loop also stops when the collector thread ends early, so a failed run cannot
                // keep the test waiting here.
                while (hive.acked.size() < acks && collector.isAlive()) {
                    Thread.sleep(50);
                }
                collector.interrupt(); // ends its 60 s wait
            }
            // A bounded join; the assertion fails the test if the collector is still running after
            // 30 s.
            collector.join(30000);
            assertFalse(collector.isAlive());
        } finally {
            System.setOut(stdout);
        }
        // Echoes the captured text to the real stdout so that it still shows in the test log.
        System.out.print(out);
        return out.toString();
    }

    String output(String name) throws Exception {
        return Files.readString(dir.resolve("output").resolve(name));
    }

    List<String> outputFiles() throws Exception {
        List<String> names = new ArrayList<>();
        try (var files = Files.list(dir.resolve("output"))) {
            files.forEach(f -> names.add(f.getFileName().toString()));
        }
        // Sorted by name so that assertions compare a fixed order. Files.list throws if the output
        // folder does not exist.
        names.sort(null);
        return names;
    }

    // ydocSwarmCollector.main in the temporary folder, in a child JVM
    Process main(String... properties) throws Exception {
        // Uses the same java binary and classpath as this JVM, and passes on the trust store
        // settings so the child uses the same trust store.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword")));
        for (String p : properties) {
            // Each argument becomes a system property, such as https.proxyHost=127.0.0.1.
            cmd.add("-D" + p);
        }
        cmd.add("ydocSwarmCollector");
        // The child runs in the temporary folder, where main finds or writes
        // ydocSwarmCollector.cfg. Its stderr is merged into stdout so that readUntil sees both.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    }

    static int freePort() throws Exception {
        // Binds an ephemeral port and closes it at once, returning a port number on which nothing
        // then listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static String readUntil(BufferedReader reader, String text) throws Exception {
        StringBuilder read = new StringBuilder();
        String line;
        // Returns every line up to and including the first one that contains text. If the stream
        // ends first, the AssertionError shows everything read. It blocks while the child is
        // silent, which the class-level @Timeout bounds.
        while ((line = reader.readLine()) != null) {
            read.append(line).append('\n');
            if (line.contains(text)) {
                return read.toString();
            }
        }
        throw new AssertionError("no \"" + text + "\" in:\n" + read);
    }

    @Test
    void startWritesTheDefaultConfigurationAndPrintsTheBanner() throws Exception {
        // The default configuration names the real Hive: every request goes to a closed loopback port
        Process child = main("https.proxyHost=127.0.0.1", "https.proxyPort=" + freePort());
        try {
            // No ydocSwarmCollector.cfg exists in the fresh folder, so main writes one; the banner
            // shows applicationID 0000.
            readUntil(new BufferedReader(new InputStreamReader(child.getInputStream())), "The YDOC-SwarmCollector V1.08 with applicationID: 0000");
            assertTrue(Files.readString(dir.resolve("ydocSwarmCollector.cfg")).contains("File-type=csv\n"));
        } finally {
            child.destroyForcibly();
        }
    }

    @Test
    void collectWritesOneFileAMessageAndAcknowledgesIt() throws Exception {
        hive(COMPACT, PLAIN);
        // With acks 2 there is no Debug, so the collector acknowledges messages, and collect waits
        // until both packets are acked.
        collect(2, "");
        // Names carry the device ID in hex: 1001 = 0x3e9 and 1002 = 0x3ea. Device 1002 has "-" as
        // its name in the stub, and its expected name is TILE-0x003ea instead.
        assertEquals(List.of("YDOC_TILE-0x003ea_ST003ea_261201_101600.002.jsn", "YDOC_Weather-1_ST003e9_170101_030000.000.csv"), outputFiles());
        assertEquals(CSV, output("YDOC_Weather-1_ST003e9_170101_030000.000.csv"));
        // 21.5 is the T value in PLAIN's decoded text.
        assertTrue(output("YDOC_TILE-0x003ea_ST003ea_261201_101600.002.jsn").contains("\"T\":\"21.5\""));
        // Packet IDs 1 and 2 are the two lines of the messages file.
        assertEquals(Set.of(1L, 2L), hive.acked);
    }

    @Test
    void proxyHostCarriesTheRequests() throws Exception {
        hive(COMPACT);
        // The proxy thread writes to this list and the test thread reads it, so it is a
        // thread-safe list.
        List<String> tunnels = new CopyOnWriteArrayList<>();
        try (ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // an HTTP proxy that opens CONNECT tunnels to the stand-in
                try {
                    while (true) {
                        // Serves one connection at a time. The loop ends when try-with-resources
                        // closes the proxy socket and accept throws.
                        Socket client = proxy.accept();
                        BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                        // Keeps the request line, such as CONNECT localhost:<port> HTTP/1.1. The
                        // header lines after it are read and dropped up to the blank line.
                        tunnels.add(request.readLine());
                        while (!request.readLine().isEmpty()) {
                        }
                        // The tunnel always leads to the stub, whatever host the CONNECT line
                        // names.
                        Socket hiveSocket = new Socket(InetAddress.getLoopbackAddress(), hive.server.getAddress().getPort());
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        // Two one-way pipes form the tunnel, and TLS then runs between the
                        // collector and the stub through them.
                        pipe(client, hiveSocket);
                        pipe(hiveSocket, client);
                    }
                } catch (Exception closed) {
                }
            }).start();
            // Debug=1 makes the collector stop by itself, so collect needs no acknowledgement
            // count.
            collect(0, "Debug=1\nProxyHost=127.0.0.1\nProxyPort=" + proxy.getLocalPort());
        }
        assertEquals(List.of("YDOC_Weather-1_ST003e9_170101_030000.000.csv"), outputFiles());
        // The CONNECT target is the HiveURL's host and port, which shows that the request went
        // through the proxy.
        assertTrue(tunnels.contains("CONNECT localhost:" + hive.server.getAddress().getPort() + " HTTP/1.1"), tunnels.toString());
    }

    static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                // Copies until the source stream ends or a socket fails; the exception is the
                // normal way the copy ends.
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (Exception closed) {
            }
        }).start();
    }

    @Test
    void wrongPasswordWritesNothing() throws Exception {
        hive(COMPACT);
        // The stub answers the login with 401, and the collector prints this line with the URL.
        assertTrue(collect(0, "Debug=1\nPassword=wrong").contains("Failed to login to: " + hiveURL()));
        assertEquals(List.of(), outputFiles());
    }

    @Test
    void convertToTxtAndJsn() throws Exception {
        hive(COMPACT);
        // Both runs use the same stub and messages. With Debug=1 nothing is acknowledged, so the
        // second run receives COMPACT again.
        collect(0, "Debug=1\nFile-type=txt");
        // The txt format has an L line listing channel codes and names, then one D line per record
        // with code;value pairs only for the channels that record has.
        assertEquals("L;P01;P01;;P02;P02;\r\nD;170101020000;P01;1.5;P02;-2.5\r\nD;170101030000;P01;2.0\r\n",
                output("YDOC_Weather-1_ST003e9_170101_030000.000.txt"));
        collect(0, "Debug=1\nFile-type=jsn");
        String json = output("YDOC_Weather-1_ST003e9_170101_030000.000.jsn");
        // fts 1483239600 is 2017-01-01 03:00:00 UTC, the time of the last record.
        assertTrue(json.contains("\"fts\":\"1483239600\"") && json.contains("\"P02\":\"-2.5\""), json);
    }

    @Test
    void picturesAreReassembledFromSegmentsInAnyOrder() throws Exception {
        hive("1003 Cam-1 2026-12-01T10:00:00 0c0505040506ffd9", // picture 5, second segment
             "1003 Cam-1 2026-12-01T10:00:01 0b6400050accd302", // its header: 100 s, size 10, CRC 0xa9cc
             "1003 Cam-1 2026-12-01T10:00:02 0c0500ffd8010203", // its first segment
             "1003 Cam-1 2026-12-01T10:00:03 0b6400060acdd302", // picture 6, CRC off by one
             "1003 Cam-1 2026-12-01T10:00:04 0c0600ffd8010203040506ffd9");
        // Picture 5 is reassembled whatever the order its segments arrive in. Picture 6 has a bad
        // CRC, so only one file is expected.
        collect(0, "Debug=1");
        // The time part 000140 is the header's 100 s counted from 2017-01-01 00:00:00, since 100 s
        // = 1 min 40 s.
        assertEquals(List.of("YDOC_Cam-1_ST003eb_170101_000140.005.jpg"), outputFiles());
        assertArrayEquals(PICTURE, Files.readAllBytes(dir.resolve("output/YDOC_Cam-1_ST003eb_170101_000140.005.jpg")));
        // The working file for picture 5 is gone once the picture is complete.
        assertFalse(Files.exists(dir.resolve("working/YDOC_003eb_5.tmp")));
    }

    @Test
    void testRunEndsByItselfAndAcknowledgesNothing() throws Exception {
        hive(COMPACT, PLAIN);
        collect(0, "Debug=1");
        assertEquals(2, outputFiles().size());
        // Debug=1 runs write files but acknowledge nothing.
        assertEquals(Set.of(), hive.acked);
    }

    @Test
    void publishWithOutputPathBlankStoresNoFile() throws Exception {
        // COMPACT, then a picture 5 header with the same bytes as in the reassembly test, then one
        // segment message.
        hive(COMPACT, "1003 Cam-1 2026-12-01T10:00:01 0b6400050accd302", "1003 Cam-1 2026-12-01T10:00:02 0c0500ffd8010203040506ffd9");
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        // The broker gets a free port. Persistence is off and anonymous access is on, so it keeps
        // state in memory and needs no login.
        config.setProperty("port", "" + freePort());
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(config));
        String url = "tcp://127.0.0.1:" + config.getProperty("port");
        MqttClient subscriber = new MqttClient(url, "test", new MemoryPersistence());
        Map<String, byte[]> received = new ConcurrentHashMap<>();
        // Reflection handle to the collector's static MQTT client, so the finally block can clear
        // it.
        Field client = ydocSwarmCollector.RESTcollector.class.getDeclaredField("mqttClient");
        client.setAccessible(true);
        try {
            subscriber.connect();
            // Subscribes at QoS 1 to every topic under YDOC; the callback keeps the latest payload
            // for each topic.
            subscriber.subscribe("YDOC/#", 1, (topic, message) -> received.put(topic, message.getPayload()));
            String printed = collect(0, "Debug=1\nOutput-path=\nMQTT-broker=" + url);
            // Waits at most 100 × 50 ms = 5 s for both messages to arrive.
            for (int i = 0; received.size() < 2 && i < 100; i++) {
                Thread.sleep(50);
            }
            assertEquals(CSV, new String(received.get("YDOC/Weather-1/data/csv")));
            assertArrayEquals(PICTURE, received.get("YDOC/Cam-1/data/jpg"));
            assertFalse(printed.contains("will store"));
            // With Output-path empty, the output folder is not even created.
            assertFalse(Files.exists(dir.resolve("output")));
        } finally {
            client.set(null, null); // RESTcollector keeps its MQTT client in a static field
            subscriber.disconnect();
            broker.stopServer();
        }
    }

    @Test
    void enterPrintsTheStatus() throws Exception {
        hive(COMPACT);
        // This configuration is already in the folder, so main uses it, and Debug=1 lets the
        // child's run end and print Terminated.
        Files.writeString(dir.resolve("ydocSwarmCollector.cfg"), "HiveURL=" + hiveURL() + "\nApplicationID=1234\nUser=demo\nPassword=secret\nDebug=1\n");
        Process child = main();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(child.getInputStream()));
            readUntil(reader, "Terminated");
            // After Terminated, a newline on the child's stdin brings the status line; 1 is the
            // one message in the messages file.
            child.getOutputStream().write('\n');
            child.getOutputStream().flush();
            readUntil(reader, "The Swarm collector processed 1 messages since");
            // The child must then exit on its own within 10 s.
            assertTrue(child.waitFor(10, TimeUnit.SECONDS));
        } finally {
            child.destroyForcibly();
        }
    }
}
