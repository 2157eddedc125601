/*
 * Polls a REST message store about once a minute for unacknowledged messages of one application
 * ID. Each message becomes a data file or a reassembled JPEG picture, which is written to an
 * output folder, published over MQTT, or both, and the message is then acknowledged. main reads or
 * creates a properties file and starts a RESTcollector thread; while that thread lives, each Enter
 * press prints and resets the CollectorStatus counters and errors the two threads share. The
 * thread logs in with a form POST, and a default cookie manager carries the session to the later
 * GET calls. Picture messages are assembled in temporary files through ProcessJpgFile and
 * UpdateJpgFile; other messages go through ydocMsgToJson.convert and are rendered as txt, csv or
 * JSON text.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

//-----------------------------------------------------------------------------
public class ydocSwarmCollector {
//-----------------------------------------------------------------------------
    static class CollectorStatus {
        /**
         * Total messages fetched since the collector started. main never resets it, and the thread
         * uses it to seed the millisecond offset in file names.
         */
        public int iMsgCntTotal = 0;
        /**
         * Messages fetched since the last status print; main zeroes it after each Enter.
         */
        public int iMsgCntSince = 0;
        /**
         * Completed pictures since the last status print, reset together with iMsgCntSince.
         */
        public int iPicCntSince = 0;
        /**
         * Error lines queued by AddError for the next status print; main prints and clears them.
         */
        public ArrayList<String> aErrors = null;
        /**
         * Time of the last status print as text, shown after 'since' in the status line.
         */
        public String sSince = null;
        public String sStart = null;

        /**
         * The error list is created here, so both threads can add to it and read it without null
         * checks.
         */
        public CollectorStatus () { aErrors = new ArrayList<>(); }
    }

//-----------------------------------------------------------------------------
    static class DataMsg {
        /**
         * Read cursor into aData. GetValue advances it, and UpdateJpgFile copies everything from
         * it to the end as picture bytes, so the order of GetValue calls decides where the payload
         * starts.
         */
        public int iIndex;
        public byte[] aData;

        public DataMsg (byte[] data) {
            aData = data;
            iIndex = 0;
        }

        /**
         * Reads one little-endian base-128 number. Each byte supplies seven bits, low groups
         * first, and a set top bit means another byte follows. For example, bytes 0x96 0x01 give
         * 0x16 + 1*128 = 150 and move iIndex two places on. At most eight bytes are read, so a
         * value is limited to 56 bits. A number that runs past the end of aData throws
         * ArrayIndexOutOfBoundsException.
         */
        public long GetValue() {
            long lValue = 0;
            long lMultiplier = 1;

            for (int i=1; i < 9; i++) {
                lValue += (aData[iIndex] & 0x7F) * lMultiplier;
                iIndex++;
                // Tests the byte just consumed, hence iIndex-1.
                if ((aData[iIndex-1] & 0x80) == 0) {
                    break; // Finished
                } else {
                    lMultiplier *= 128;
                }
            }
            return lValue;
        }
    }
//-----------------------------------------------------------------------------
    public static String TimestampToCSV(String sTimestamp) {
        // Turns a twelve-character YYMMDDhhmmss string into the 'YYYY/MM/DD,hh:mm:ss' pair used as
        // the first two csv columns, prefixing the year with 20. Shorter input throws
        // StringIndexOutOfBoundsException.
        return String.format("20%s/%s/%s,%s:%s:%s",
            sTimestamp.substring(0, 2),
            sTimestamp.substring(2, 4),
            sTimestamp.substring(4, 6),
            sTimestamp.substring(6, 8),
            sTimestamp.substring(8, 10),
            sTimestamp.substring(10, 12));
    }

    /**
     * Fills the angle-bracket tokens of a pattern from the calendar fields and the given names;
     * the same method builds both output file names and MQTT topics.
     */
    private static String FormatFileName(Calendar date,
                                         String sFormat,
                                         String sDevice,
                                         String sSN,
                                         String sFileType
    ) {
        String sDstFileName = null;

        try {
            // '<' and '>' have no regex meaning, so each token is a plain literal to replaceAll.
            // Short and long forms differ at the closing '>', so '<y>' never matches inside
            // '<yyyy>'. Calendar months count from zero, hence +1, and <yy> is the year minus 2000
            // padded to two digits. Any exception, for instance from a null name or a replacement
            // containing '$' or '\', leaves the result null.
            sDstFileName = sFormat.replaceAll("<sysname>", sDevice)
                    .replaceAll("<sn>", sSN)
                    .replaceAll("<y>", String.format("%d", date.get(Calendar.YEAR)))
                    .replaceAll("<yyyy>", String.format("%04d", date.get(Calendar.YEAR)))
                    .replaceAll("<yy>", String.format("%02d", date.get(Calendar.YEAR) - 2000))
                    .replaceAll("<m>", String.format("%d", date.get(Calendar.MONTH) + 1))
                    .replaceAll("<mm>", String.format("%02d", date.get(Calendar.MONTH) + 1))
                    .replaceAll("<d>", String.format("%d", date.get(Calendar.DAY_OF_MONTH)))
                    .replaceAll("<dd>", String.format("%02d", date.get(Calendar.DAY_OF_MONTH)))
                    .replaceAll("<h>", String.format("%d", date.get(Calendar.HOUR_OF_DAY)))
                    .replaceAll("<hh>", String.format("%02d", date.get(Calendar.HOUR_OF_DAY)))
                    .replaceAll("<n>", String.format("%d", date.get(Calendar.MINUTE)))
                    .replaceAll("<nn>", String.format("%02d", date.get(Calendar.MINUTE)))
                    .replaceAll("<s>", String.format("%d", date.get(Calendar.SECOND)))
                    .replaceAll("<ss>", String.format("%02d", date.get(Calendar.SECOND)))
                    .replaceAll("<zzz>", String.format("%03d", date.get(Calendar.MILLISECOND)))
                    .replaceAll("<file-type>", sFileType);
        } catch (Exception ignore) {
        }
        return sDstFileName;
    }
//-----------------------------------------------------------------------------
    static class RESTcollector extends Thread {
        /**
         * Settings and connections are static and assigned at the top of run, so every instance
         * shares them; the helper methods below read bDebug from here.
         */
        private static String sHiveURL = null;
        private static String sAppID = null;
        private static String sUser = null;
        private static String sPsw = null;
        private static Proxy proxy = null;
        private static String sWorkingPath = null;
        private static String sOutputPath = null;
        private static String sFileType = null;
        private static String sDataFileNameFormat = null;
        private static String sJpgFileNameFormat = null;
        private static HashMap<String, String> deviceMap = null;
        private static MqttClient mqttClient = null;
        private static MqttConnectOptions mqttConOpt = null;
        private static String sBroker = null;
        private static String sDataTopicFormat = null;
        private static String sJpgTopicFormat = null;
        /**
         * Debug mode prints raw responses, asks for up to 1000 messages, skips acknowledgements
         * and makes run return after a single cycle.
         */
        private static boolean bDebug = false;
        /**
         * Set by the first queued error and cleared on a successful login, so AddError queues at
         * most one non-console error between successful logins.
         */
        private static boolean bError = false;
        /**
         * Loaded configuration and the status object shared with main, both handed over by the
         * constructor.
         */
        Properties prop;
        CollectorStatus  collectorStatus;

        public RESTcollector(Properties prop, CollectorStatus collectorStatus) {
            super();

            this.prop = prop;
            this.collectorStatus = collectorStatus;
        }

        /**
         * Sends a message either to the console, under the System.out lock both threads use, or to
         * the status error list. Callers pass bDebug or bFirst as bStdout, so in normal running
         * only the first cycle's messages reach the console; later ones wait for the next Enter.
         */
        private void AddError(boolean bStdout, String sError) {
            if (bStdout) {
                synchronized (System.out) {
                    System.out.println(sError);
                }
            } else {
                if (!bError) {
                    synchronized (collectorStatus) {
                        collectorStatus.aErrors.add(sError);
                    }
                }
                bError = true;
            }
        }

        /**
         * Reads the settings, prepares the folders and optional MQTT, then repeats login, fetch,
         * convert, store or publish, and acknowledge. It stops when debug mode ends the loop after
         * one cycle or an exception escapes outside the per-cycle handler.
         */
        public void run() {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            byte[] aData = null;
            // Maps the hex device id to the device name. It is cleared before each pause, so names
            // are looked up again every cycle.
            deviceMap = new HashMap<String, String>();
            // True only during the first cycle; it forces login and error messages onto the
            // console so start-up problems are visible.
            boolean bFirst = true;

            try {
                String sProxyHost = prop.getProperty("ProxyHost", "");
                if (sProxyHost.length() > 0) {
                    // An explicit ProxyHost takes priority over system proxies. ProxyPort falls
                    // back to 443 when the key is absent, and a non-numeric value throws
                    // NumberFormatException, which ends run.
                    InetSocketAddress addr = new InetSocketAddress(sProxyHost, Integer.parseInt(prop.getProperty("ProxyPort" , "443")));
                    proxy = new Proxy(Proxy.Type.HTTP, addr);
                } else {
                    proxy = Proxy.NO_PROXY;
                }

                sHiveURL = prop.getProperty("HiveURL", "");
                sAppID = prop.getProperty("ApplicationID", "");
                sUser = prop.getProperty("User", "");
                sPsw = prop.getProperty("Password", "");
                sWorkingPath = prop.getProperty("Working-path", "working");
                sDataFileNameFormat = prop.getProperty("Format-data-filename", "YDOC_<sysname>_ST<sn>_<yy><mm><dd>_<hh><nn><ss>.<zzz>.<file-type>");
                sJpgFileNameFormat = prop.getProperty("Format-jpg-filename", "YDOC_<sysname>_ST<sn>_<yy><mm><dd>_<hh><nn><ss>.<zzz>.jpg");
                sOutputPath = prop.getProperty("Output-path", "output");
                // Lower-cased so the later txt and csv comparisons match regardless of case.
                sFileType = prop.getProperty("File-type", "csv").toLowerCase();
                sBroker = prop.getProperty("MQTT-broker", "");
                // Only broker strings longer than six characters enable MQTT. Otherwise mqttClient
                // stays null, which turns off every publish and reconnect below. sAppID doubles as
                // the MQTT client id.
                if (sBroker.length() > 6) {
                    try {
                        mqttClient = new MqttClient(sBroker, sAppID, new MemoryPersistence());
                        mqttConOpt = new MqttConnectOptions();
                        mqttConOpt.setCleanSession(true);
                        mqttConOpt.setUserName(prop.getProperty("MQTT-user", ""));
                        String sTmpPsw = prop.getProperty("MQTT-password", "");
                        mqttConOpt.setPassword(sTmpPsw.toCharArray());

                        // Connecting and at once disconnecting checks the broker and credentials
                        // at start-up. A failure is printed and rethrown, so run ends instead of
                        // polling without the broker.
                        mqttClient.connect(mqttConOpt);
                        mqttClient.disconnect();
                        // Topic patterns are read only when MQTT is configured, since they are
                        // used only with a non-null client.
                        sDataTopicFormat = prop.getProperty("MQTT-data-topic-format", "YDOC/<sysname>/data/<file-type>");
                        sJpgTopicFormat = prop.getProperty("MQTT-jpg-topic-format", "YDOC/<sysname>/data/jpg");
                    } catch (Exception xe) {
                        AddError(true, String.format("%s Failed to connect to MQTT-broker: %s", sdf.format(new Date()), sBroker));
                        throw xe;
                    }
                }
                // Any integer above zero turns debug mode on; a non-numeric Debug value throws and
                // stops run.
                bDebug = Integer.parseInt(prop.getProperty("Debug", "0")) > 0;

                // Paths are later built as folder + File.separator + name, so one trailing
                // separator is stripped here. The length test leaves a one-character path, such as
                // a bare root, unchanged.
                if (   (sWorkingPath.length() > 1)
                    && (sWorkingPath.charAt(sWorkingPath.length()-1) == File.separatorChar)) {
                    sWorkingPath = sWorkingPath.substring(0, sWorkingPath.length()-1);
                }
                // Make working subfolder if it does not exist...
                File fWorkingPath = new File(sWorkingPath);
                if (!fWorkingPath.exists()) {
                    try {
                        fWorkingPath.mkdirs();
                    } catch (Exception ignore) {}
                }

                if (   (sOutputPath.length() > 1)
                        && (sOutputPath.charAt(sOutputPath.length()-1) == File.separatorChar)) {
                    sOutputPath = sOutputPath.substring(0, sOutputPath.length()-1);
                }
                // Make output subfolder if it does not exist...
                File fOutputPath = new File(sOutputPath);
                if (!fOutputPath.exists()) {
                    try {
                        fOutputPath.mkdirs();
                    } catch (Exception ignore) {}
                }
                // An empty Output-path means no file storage and needs no folder. Otherwise the
                // folder has to exist after mkdirs, or run prints an error and ends.
                if ((sOutputPath.length() == 0) || fOutputPath.exists()) {
                    HttpsURLConnection conn = null;

                    synchronized (System.out) {
                        System.out.println("\r\nThe YDOC-SwarmCollector V1.08 with applicationID: " + sAppID);
                        if (sOutputPath.length() > 0) {
                            System.out.println("will store its collected data packets as *." + sFileType + " files to: " + sOutputPath);
                        }
                        if (sBroker.length() > 6) {
                            System.out.println((sOutputPath.length() > 0 ? "and " : "will ") + "publish its collected data packets to: " + sBroker);
                        }
                        System.out.println("\r\nPress Enter for status information or Ctrl-C to gracefully terminate the Collector\r\n");
                    }

                    // Init user credentials for login
                    String sPost = "username=" + URLEncoder.encode(sUser, "utf-8") + "&password=" + URLEncoder.encode(sPsw, "utf-8");
                    // 1 after a successful login and 0 after a failed one, so the success message
                    // repeats only when a login follows a failure.
                    int iLoggedIn = 0;

                    // A default CookieManager lets HttpsURLConnection keep the session cookie from
                    // the login response. It then sends that cookie with the message, device and
                    // acknowledgement requests.
                    CookieManager manager = new CookieManager();
                    CookieHandler.setDefault(manager);

                    JSONArray jArray = null;
                    JSONObject jObject = null;
                    // Running message counter used for the millisecond part of file names; after
                    // each batch it restarts from the shared total.
                    int iMsgCnt = 0;
                    URI uri = URI.create (sHiveURL);

                    // Without a configured proxy, the system selector is asked about the hive URL;
                    // main enabled this with java.net.useSystemProxies. The first HTTP proxy in
                    // its list is used, and DIRECT or SOCKS entries are skipped.
                    if (proxy == Proxy.NO_PROXY) {
                        List<Proxy> proxyList = ProxySelector.getDefault().select(uri);
                        for (int i=0; i < proxyList.size(); i++) {
                            Proxy proxyNew = proxyList.get(i);
                            if (bDebug) {
                                synchronized (System.out) {
                                    System.out.println("proxy(" + i + ") type: " + proxyNew.type()); // DIRECT, HTTP or SOCKS
                                }
                            }
                            if (proxyNew.type() == Proxy.Type.HTTP) {
                                proxy = proxyNew;
                                break;
                            }
                        }
                    }
                    if ((bDebug) && (proxy.type() == Proxy.Type.HTTP)) {
                        synchronized (System.out) {
                            System.out.println(String.format("%s Using proxy server %s",
                                    sdf.format(new Date()),
                                    proxy.address()));
                        }
                    }

                    // Catch swarm message forever ...
                    while(true) {
                        try {
                            if (bDebug) {
                                synchronized (System.out) {
                                    System.out.println(String.format("%s Swarm collector is checking for messages...", sdf.format(new Date())));
                                }
                            }
                            // A fresh login is made at the start of every cycle.
                            conn = (HttpsURLConnection) new URL(sHiveURL + "/login").openConnection(proxy);

                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            conn.setRequestProperty("Accept", "application/json");
                            conn.setDoOutput(true);
                            if (bDebug) {
                                synchronized (System.out) {
                                    System.out.println(String.format("%s Logging in...", sdf.format(new Date())));
                                }
                            }
                            // The form body has to be written before connect and getResponseCode,
                            // which send the request and read the status.
                            try(OutputStream os = conn.getOutputStream()) {
                                byte[] input = sPost.getBytes("utf-8");
                                os.write(input, 0, input.length);
                            }

                            conn.connect(); // execute POST
                            int iResponseCode = conn.getResponseCode();
                            int iMsgIDsize = 0;
                            if (bDebug) {
                                synchronized (System.out) {
                                    System.out.println(String.format("%s Response code %d", sdf.format(new Date()), iResponseCode));
                                }
                            }
                            // Both 200 and 201 count as success; anything else is reported as a
                            // failed login for this cycle.
                            if ((iResponseCode == 200) || (iResponseCode == 201)) {
                                if ((iLoggedIn == 0) || (bFirst)) {
                                    AddError(bDebug || bFirst, String.format("%s Succesfull login to: %s", sdf.format(new Date()), sHiveURL));
                                }
                                iLoggedIn = 1;
                                // A successful login re-enables queuing of one error in AddError.
                                bError = false;

                                // Fetches and processes batches while each batch is non-empty.
                                // Acknowledged messages drop out of the next fetch, so an empty
                                // batch means everything has been handled. In debug mode only one
                                // batch is fetched, because nothing is acknowledged.
                                do {
                                    // Make nr of retrieved message 0
                                    iMsgIDsize = 0;
                                    int iNewPictureCount = 0;
                                    // Get all non-rx-ack'd message IDs
                                    conn = (HttpsURLConnection) new URL(String.format("%s/api/v1/messages/%s%s", sHiveURL, sAppID, bDebug ? "?count=1000" : "")).openConnection(proxy);
                                    conn.setRequestMethod("GET");
                                    conn.setRequestProperty("Accept", "application/json");
                                    JSONParser jsonParser = new JSONParser();
                                    // The response body is parsed as a JSON array of message
                                    // objects. json-simple returns whole numbers as Long, hence
                                    // the long casts below.
                                    jArray = (JSONArray) jsonParser.parse(new InputStreamReader((InputStream) conn.getContent())); //Read the contents of the YDOC content
                                    if (bDebug) {
                                        System.out.println("");
                                        System.out.println(jArray.toString());
                                    }

                                    iMsgIDsize = jArray.size();
                                    // Process all not rx-ack'd messages and acknowledge them
                                    if (iMsgIDsize > 0) {
                                        if (bDebug) {
                                            synchronized (System.out) {
                                                System.out.println(String.format("%s Processing %d messages...", sdf.format(new Date()), iMsgIDsize));
                                            }
                                        }
                                        // The broker is reconnected only when there is something
                                        // to publish; it is disconnected again at the end of every
                                        // cycle.
                                        if ((mqttClient != null) && (!mqttClient.isConnected())) {
                                            // Normal return so mqttClient already existed and need to (re)connect...
                                            mqttClient.connect(mqttConOpt);
                                        }
                                    }
                                    for (int iCnt=0; iCnt < jArray.size(); iCnt++) {
                                        iMsgCnt++;
                                        jObject = (JSONObject) jArray.get(iCnt);
                                        long lPacketID = (long) jObject.get("packetId");
                                        long lDeviceID = (long) jObject.get("deviceId");
                                        String sSysName = null;
                                        String sRxTime = (String) jObject.get("hiveRxTime");
                                        // The device id as five-digit lower-case hex is the cache
                                        // key and the <sn> token; for example, 4660 becomes 01234.
                                        String sDeviceID = String.format("%05x", lDeviceID);
                                        sSysName = deviceMap.get(sDeviceID);
                                        // On a cache miss, the device is looked up by its decimal
                                        // id, and the deviceName of the first returned entry is
                                        // used.
                                        if (sSysName == null) {
                                            // Get device object...
                                            conn = (HttpsURLConnection) new URL(String.format("%s/api/v1/devices?deviceid=%d", sHiveURL, lDeviceID)).openConnection(proxy);
                                            conn.setRequestMethod("GET");
                                            conn.setRequestProperty("Accept", "application/json");
                                            JSONArray jArrayDevice = (JSONArray) jsonParser.parse(new InputStreamReader((InputStream) conn.getContent())); // Read the device list
                                            sSysName = null;
                                            for (int i=0; i < jArrayDevice.size(); i++) {
                                                JSONObject jObjectDevice = (JSONObject) jArrayDevice.get(0);
                                                sSysName = (String) jObjectDevice.get("deviceName");
                                                break;
                                            }
                                            // With no entry or no name, the fallback is 'TILE-0x'
                                            // plus the hex id, for example TILE-0x01234.
                                            if (sSysName == null) {
                                                sSysName = String.format("TILE-0x%05x", lDeviceID);
                                            }
                                            // Store tile information for later use
                                            deviceMap.putIfAbsent(sDeviceID, sSysName);
                                        }
                                        String sDstFileType = sFileType;
                                        String sJpgFileName = null;
                                        // The time for names starts as the receive time. It is
                                        // read from fixed character positions of hiveRxTime (year
                                        // 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15,
                                        // second 17-18) and taken as UTC. Calendar months count
                                        // from zero, hence -1.
                                        Calendar CaldtlRx = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                        CaldtlRx.set(Integer.parseInt(sRxTime.substring(0, 4)), // year
                                                Integer.parseInt(sRxTime.substring(5, 7)) - 1,       // month
                                                Integer.parseInt(sRxTime.substring(8, 10)),      // day
                                                Integer.parseInt(sRxTime.substring(11, 13)),     // hour
                                                Integer.parseInt(sRxTime.substring(14, 16)),     // minute
                                                Integer.parseInt(sRxTime.substring(17, 19)));    // second
                                        CaldtlRx.set(Calendar.MILLISECOND, 0);
                                        // Adds the message counter modulo 1000 as milliseconds, so
                                        // messages received within the same second get different
                                        // <zzz> values; message 1234 gets .234.
                                        CaldtlRx.add(Calendar.MILLISECOND, iMsgCnt % 1000);

                                        // The payload is base64 in the data field, and its first
                                        // byte picks the handling.
                                        byte[] aMsgData = Base64.getDecoder().decode((String) jObject.get("data"));
                                        aData = null;
                                        boolean bAck = false;
                                        // A first byte from 0x08 to 0x0F marks a picture message;
                                        // anything else goes to ydocMsgToJson.
                                        if ((aMsgData[0] & 0xf8) == 0x08) {
                                            sDstFileType = "jpg";
                                            // null means the segment could not be stored; bAck
                                            // stays false, so the message remains on the hive and
                                            // is fetched again next cycle. An empty name means
                                            // stored but not yet complete; that message is
                                            // acknowledged without output.
                                            sJpgFileName = ProcessJpgFile(aMsgData, sWorkingPath, sDeviceID);
                                            if (sJpgFileName != null) {
                                                if (sJpgFileName.length() > 0) {
                                                    RandomAccessFile fileOutput = new RandomAccessFile(sJpgFileName, "r");

                                                    // Compute capture date and image data, skip the 24 bytes of header information
                                                    fileOutput.seek(0);
                                                    // The first eight bytes of the temporary file hold
                                                    // milliseconds since the UTC base time set here,
                                                    // with the picture id added. The capture time
                                                    // therefore replaces the receive time in the jpg
                                                    // name, and the id lands in the <zzz> part when it
                                                    // is below 1000.
                                                    CaldtlRx.set(2017, 0, 1, 0, 0, 0);
                                                    CaldtlRx.set(Calendar.MILLISECOND, 0);
                                                    CaldtlRx.setTimeInMillis(CaldtlRx.getTimeInMillis() + fileOutput.readLong());
                                                    // Everything after the 24-byte header is picture
                                                    // data, each segment placed at offset 24 plus its
                                                    // own offset.
                                                    aData = new byte[(int) fileOutput.length() - 24];
                                                    fileOutput.seek(24);
                                                    fileOutput.readFully(aData);
                                                    fileOutput.close();
                                                    iNewPictureCount++;
                                                    if (bDebug) {
                                                        synchronized (System.out) {
                                                            System.out.println(String.format("\n%s Picture: %s fully received!", sdf.format(new Date()), sJpgFileName));
                                                        }
                                                    }
                                                }
                                                bAck = true;
                                            }
                                        } else {
                                            JSONObject kMsg = null;
                                            // Non-picture messages are always acknowledged, even
                                            // when conversion fails and nothing is written.
                                            bAck = true;

                                            try {
                                                // A conversion exception is swallowed and leaves
                                                // kMsg null, which skips output for that message.
                                                kMsg = ydocMsgToJson.convert(aMsgData);
                                            } catch (Exception ignored) {
                                            }
                                            if (kMsg != null) { // YDOC message?
                                                // fts is taken as seconds since the Unix epoch. It
                                                // replaces the receive time and drops the
                                                // millisecond offset, so <zzz> becomes 000.
                                                String sTmp = (String) kMsg.get("fts");
                                                if (sTmp != null) {
                                                    // Use this timestamp instead of the Tile Rx time that is in the 'hiveRxTime' JSONobject
                                                    CaldtlRx.setTimeInMillis(Long.parseLong(sTmp) * 1000);
                                                }
                                                StringBuffer sbDst = new StringBuffer("");
                                                JSONObject kDstDevice = (JSONObject) kMsg.get("device");
                                                String sMsgFmt = (String) kDstDevice.get("msgfmt");
                                                // The hex id and device name are added to the device
                                                // object, so they appear in the jsn output built
                                                // from kMsg.toString().
                                                kDstDevice.put("sn", sDeviceID);
                                                kDstDevice.put("name", sSysName);
                                                // txt layout: an 'L' line with ';code;code;' per
                                                // channel, then one 'D' line per record with its $ts
                                                // and ';code;value' pairs for the codes present.
                                                // With channels A and B and one record A=1, B=2,
                                                // this gives 'L;A;A;;B;B;' and 'D;<ts>;A;1;B;2'.
                                                if (sFileType.equals("txt")) {
                                                    sbDst = new StringBuffer("L");
                                                    JSONArray aChannels = (JSONArray) kMsg.get("channels");    // First get Channel code array...
                                                    String[] aCodes = new String[aChannels.size()];
                                                    for (int iCnt2 = 0; iCnt2 < aChannels.size(); iCnt2++) {
                                                        JSONObject kChannel = (JSONObject) aChannels.get(iCnt2);
                                                        aCodes[iCnt2] = (String) kChannel.get("code");
                                                        sbDst.append(String.format(";%s;%s;", aCodes[iCnt2], aCodes[iCnt2]));
                                                    }
                                                    JSONArray aRecords = (JSONArray) kMsg.get("data");
                                                    for (int iCnt2 = 0; iCnt2 < aRecords.size(); iCnt2++) {
                                                        sbDst.append("\r\nD");
                                                        JSONObject kObjData = (JSONObject) aRecords.get(iCnt2);
                                                        sbDst.append(";" + kObjData.get("$ts"));
                                                        for (int iCnt3 = 0; iCnt3 < aCodes.length; iCnt3++) {
                                                            sTmp = (String) kObjData.get(aCodes[iCnt3]);
                                                            if (sTmp != null) {
                                                                sbDst.append(String.format(";%s;%s", aCodes[iCnt3], sTmp));
                                                            }
                                                        }
                                                    }
                                                    sbDst.append("\r\n");
                                                } else if (   (sFileType.equals("csv"))
                                                        && (sMsgFmt == null)) {
                                                    // csv is used only when the device object has no
                                                    // msgfmt. It always writes three header rows and
                                                    // fifteen value columns P01 to P15, leaving a column
                                                    // empty when the record lacks that key and ignoring
                                                    // any other keys.
                                                    JSONArray aChannels = (JSONArray) kMsg.get("channels");    // First get Channel code array...
                                                    String[] aCodes = new String[aChannels.size()];
                                                    sbDst.append("Date,Time,P01,P02,P03,P04,P05,P06,P07,P08,P09,P10,P11,P12,P13,P14,P15\r\n");
                                                    sbDst.append("YYYY/MM/DD,hh:mm:ss,,,,,,,,,,,,,,,\r\n");
                                                    sbDst.append("DATE,TIME,P01,P02,P03,P04,P05,P06,P07,P08,P09,P10,P11,P12,P13,P14,P15\r\n");
                                                    JSONArray aRecords = (JSONArray) kMsg.get("data");
                                                    for (int iCnt2 = 0; iCnt2 < aRecords.size(); iCnt2++) {
                                                        JSONObject kObjData = (JSONObject) aRecords.get(iCnt2);
                                                        // $ts has to be in the twelve-character form
                                                        // TimestampToCSV expects.
                                                        sbDst.append(TimestampToCSV((String) kObjData.get("$ts")));
                                                        for (int iCnt3 = 1; iCnt3 <= 15; iCnt3++) {
                                                            sbDst.append(",");
                                                            sTmp = (String) kObjData.get(String.format("P%02d", iCnt3));
                                                            if (sTmp != null) {
                                                                sbDst.append(sTmp);
                                                            }
                                                        }
                                                        sbDst.append("\r\n");
                                                    }
                                                } else {
                                                    // Any other combination, including csv with a msgfmt
                                                    // set, falls back to the message's JSON text with
                                                    // file type jsn.
                                                    sbDst.append(kMsg.toString());
                                                    sDstFileType = "jsn";
                                                }
                                                // getBytes uses the platform default charset.
                                                aData = sbDst.toString().getBytes();
                                                if (bDebug) {
                                                    synchronized (System.out) {
                                                        System.out.println("");
                                                        System.out.println(sbDst.toString());
                                                    }
                                                }
                                            }
                                        }

                                        // aData is null when conversion failed or a picture is
                                        // still incomplete, so those messages produce no file and
                                        // no publish.
                                        if (aData != null) {
                                            // Create / update/ complete file in project folder(s)
                                            String sFileName = ydocSwarmCollector.FormatFileName(CaldtlRx,
                                                    (sJpgFileName == null) ? sDataFileNameFormat : sJpgFileNameFormat,
                                                    sSysName,
                                                    sDeviceID,
                                                    sDstFileType);

                                            // Writes the file under its formatted name,
                                            // overwriting any existing file with the same name.
                                            if (sOutputPath.length() > 0) {
                                                FileOutputStream ostream = new FileOutputStream(sOutputPath + File.separator + sFileName);
                                                ostream.write(aData);
                                                ostream.close();
                                            }

                                            // Topics use the same token substitution as file
                                            // names, with the jpg topic pattern for pictures.
                                            if (mqttClient != null) {
                                                // Publish Collected Data Packet to the broker
                                                String sTopic = ydocSwarmCollector.FormatFileName(CaldtlRx,
                                                        (sJpgFileName == null) ? sDataTopicFormat : sJpgTopicFormat,
                                                        sSysName,
                                                        sDeviceID,
                                                        sDstFileType);
                                                MqttMessage message = new MqttMessage(aData);
                                                // QoS 1 asks the broker for at-least-once delivery.
                                                message.setQos(1);
                                                mqttClient.publish(sTopic, message);
                                            }
                                        }
                                        // The rxack request removes the message from the
                                        // unacknowledged list. In debug mode it is skipped, so
                                        // messages remain for a later normal run.
                                        if (bAck) {
                                            // Send ACK back to hive but skip when debugging, so messages are not lost
                                            if (!bDebug) {
                                                conn = (HttpsURLConnection) new URL(sHiveURL + "/api/v1/messages/" + sAppID + "/rxack/" + lPacketID).openConnection(proxy);
                                                conn.setRequestMethod("GET");
                                                conn.setRequestProperty("Accept", "application/json");
                                                // getContent sends the GET; its response body is not
                                                // used.
                                                conn.getContent();
                                            }
                                            try {
                                                // The temporary picture file is deleted only after a
                                                // completed picture was handled and acknowledged; a
                                                // failed delete is queued as an error.
                                                if ((sJpgFileName != null) && (sJpgFileName.length() > 0)) {
                                                    // Delete temporary jpg dat file
                                                    File fdst = new File(sJpgFileName);
                                                    if (!fdst.delete()) {
                                                        AddError(bDebug, String.format("%s Failed to delete file: %s", sdf.format(new Date()), sJpgFileName));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                AddError(bDebug, String.format("%s Failed to delete file: %s, Exception: %s", sdf.format(new Date()), sJpgFileName, e.getMessage()));
                                            }
                                        }
                                    }
                                    // Counters are updated under the status lock that main also
                                    // holds while printing. iMsgCnt is then set to the running
                                    // total, so later file-name offsets continue from it.
                                    if (iMsgIDsize > 0) {
                                        synchronized (collectorStatus) {
                                            collectorStatus.iMsgCntSince += iMsgIDsize;
                                            collectorStatus.iPicCntSince += iNewPictureCount;
                                            collectorStatus.iMsgCntTotal += iMsgIDsize;
                                            iMsgCnt = collectorStatus.iMsgCntTotal; // Keep for filenames
                                        }
                                        if (bDebug) {
                                            synchronized (System.out) {
                                                System.out.println(String.format("%s %d messages processed.", sdf.format(new Date()), iMsgIDsize));
                                            }
                                        }
                                    }
                                } while ((iMsgIDsize > 0) && (!bDebug));
                            } else {
                                // A failed login sets iLoggedIn to 0, so the next success is
                                // reported again.
                                iLoggedIn = 0;
                                AddError(bDebug || bFirst, String.format("%s Failed to login to: %s", sdf.format(new Date()), sHiveURL));
                            }
                        } catch (Exception xe) {
                            // Any exception within a cycle, including one from a single malformed
                            // message, aborts the rest of that cycle. The batch's remaining
                            // unacknowledged messages are fetched again after the pause.
                            AddError(bDebug || bFirst, String.format("%s Exception: %s", sdf.format(new Date()), xe.getMessage()));
                        }
                        if (bDebug) {
                            synchronized (System.out) {
                                System.out.println(String.format("%s Logged off", sdf.format(new Date())));
                            }
                        }

                        // The cycle's last connection and the MQTT client are closed before the
                        // pause; errors while closing are ignored.
                        if (conn != null) {
                            try {
                                conn.disconnect();
                            } catch (Exception ignore) {}
                        }
                        if (mqttClient != null) {
                            try {
                                mqttClient.disconnect();
                            } catch (Exception ignore) {}
                        }
                        // Debug mode performs exactly one cycle and then lets run print
                        // Terminated.
                        if (bDebug) {
                            break;
                        }
                        // Wait 60 seconds before next trying to catch new messages
                        bFirst = false;
                        // Clearing the cache makes device names be looked up again each cycle, so
                        // renamed devices are picked up.
                        deviceMap.clear();
                        // Pauses 60 seconds between cycles. An interrupt here escapes to the outer
                        // handler and ends the thread.
                        Thread.sleep(60000);
                    }
                } else {
                    // Reached when Output-path is set but its folder is still missing.
                    AddError(true, String.format("%s Error: %s does not exist!", sdf.format(new Date()), sOutputPath));
                }
            } catch (Exception xe) {
                AddError(true, String.format("%s Exception: %s", sdf.format(new Date()), xe.getMessage()));
            }
            // Printed whenever run returns, whether by the debug exit or by an exception.
            AddError(true, String.format("%s Terminated", sdf.format(new Date())));
        }

        // CRC-16 (reflected polynomial 0xA001) over nlength bytes starting at noffset
        private int CRC16(byte[] buffer, int noffset, int nlength, int crc) {
            // crc is the starting or running value, so a CRC can be carried across segments;
            // callers start from 0xFFFF, as in the initial file header. Each byte is XORed into
            // the low bits, then eight right shifts apply 0xA001 whenever a 1 bit drops out.
            for (int index=noffset; index < noffset+nlength; index++) {
                crc ^= (buffer[index] & 0xff);
                for (int bit=0; bit < 8; bit++) {
                    if ((crc & 1) == 1) {
                        crc = (crc >> 1) ^ 0xa001;
                    } else {
                        crc = (crc >> 1);
                    }
                }
            }
            // Masked to 16 bits for the file's int fields and for comparison with the 16-bit value
            // from the header.
            return (crc & 0xffff);
        }

        // Stores a picture segment in its temporary file. Returns the file name when the picture is complete,
        // "" while incomplete or on CRC mismatch, null on error
        private String UpdateJpgFile(DataMsg data, long lTime, int iPictureID, int iPictureSize, int iCRC, int noffset, String sDataPath, String sSN) {
            String sJpgFileName = null;
            int iCurrentCrc = 0;
            int iCurrentSize = 0;
            int iCrc = 0;

            try {
                // File name temporary file should have
                sJpgFileName = sDataPath + File.separator + String.format("YDOC_%s_%d.tmp", sSN, iPictureID);
                // Open temporary picture file, which must be r->w non-buffered
                RandomAccessFile fileOutput = new RandomAccessFile(sJpgFileName, "rws");
                // Header layout: bytes 0-7 capture time, 8-11 picture size, 12-15 expected CRC,
                // 16-19 running CRC, 20-23 bytes received; data starts at 24. A file shorter than
                // the header is initialised with a running CRC of 65535, the CRC start value.
                if (fileOutput.length() < 24) {
                    // New file without header yet, write an initial header
                    fileOutput.seek(0);
                    fileOutput.writeLong(0);      // Capture time
                    fileOutput.writeInt(0);       // Picture size
                    fileOutput.writeInt(0);       // Picture CRC16
                    fileOutput.writeInt(65535);   // Current CRC16
                    fileOutput.writeInt(0);       // Current size
                    fileOutput.seek(0);           // Move file pointer back to the start of the file
                }
                // A positive lTime marks the header message that carries time, size and CRC. Zero
                // means a data segment, whose size and expected CRC come from the file.
                if (lTime > 0) {
                    // Store capture time, picture size and picture CRC16
                    fileOutput.seek(0);
                    // Seconds become milliseconds and the picture id is added. For example, lTime
                    // 86400 with id 5 stores 86400005, which run reads back as an offset from its
                    // base time.
                    fileOutput.writeLong((lTime*1000)+iPictureID);      // Capture time in milliseconds plus picture ID
                    fileOutput.writeInt(iPictureSize);  // Picture size
                    fileOutput.writeInt(iCRC);          // Picture CRC16

                    iCrc = iCRC;
                    // After the two writes the pointer sits at byte 16, so these reads get the
                    // running CRC and byte count without a seek. A header that arrives after some
                    // data therefore still sees the segments already stored.
                    iCurrentCrc = fileOutput.readInt();
                    iCurrentSize = fileOutput.readInt();
                } else {
                    fileOutput.readLong();                // Skip capture time
                    iPictureSize = fileOutput.readInt();
                    iCrc = fileOutput.readInt();
                    iCurrentCrc = fileOutput.readInt();   // Picture in file CRC
                    iCurrentSize = fileOutput.readInt(); // Picture in file size

                    // Move to segment within file
                    fileOutput.seek(noffset+24);
                    // The segment is every byte from the cursor to the end of the message, written
                    // at its own offset, so segments may arrive in any order.
                    int len = data.aData.length-data.iIndex;
                    fileOutput.write(data.aData, data.iIndex, len);
                    // Update CRC16
                    fileOutput.seek(16);
                    // The running CRC is extended with this segment in arrival order and saved,
                    // with the new byte count, at offsets 16 and 20.
                    iCurrentCrc = CRC16(data.aData, data.iIndex, len, iCurrentCrc);
                    fileOutput.writeInt(iCurrentCrc); // save current CRC
                    iCurrentSize += len;
                    fileOutput.writeInt(iCurrentSize); // save current size
                }
                // The picture counts as complete once the byte count reaches the announced size. A
                // size of 0, as before the header has arrived, never completes.
                if ((iCurrentSize >= iPictureSize) && (iPictureSize > 0)) { // Finished?
                    // Check if CRC is correct
                    if (iCrc != iCurrentCrc) {
                        // Wrong CRC16, first try to calculate it from the data to be sure
                        iCurrentCrc = 0xFFFF;
                        // The running CRC matches only when segments arrived in picture order. On
                        // a mismatch the CRC is recomputed from 0xFFFF over the stored data, in
                        // 1024-byte reads.
                        byte[] aBuf = new byte[1024];

                        fileOutput.seek(24); // first data byte of picture
                        int len = fileOutput.read(aBuf);
                        while (len > 0) {
                            iCurrentCrc = CRC16(aBuf, 0, len, iCurrentCrc);
                            len = fileOutput.read(aBuf);
                        }
                    }
                    fileOutput.close();
                    // Check CRC16 value of picture data
                    if (iCrc != iCurrentCrc) {
                        // A picture whose CRC still differs yields an empty name, which run
                        // acknowledges without writing anything.
                        sJpgFileName = "";
                    }
                } else {
                    sJpgFileName = ""; // Wait for next segment for a while
                    fileOutput.close();
                }
            } catch (Exception xe) {
                // Any I/O or argument problem yields null, and run then leaves the message
                // unacknowledged.
                sJpgFileName = null;
                if (bDebug) {
                    synchronized (System.out) {
                        System.out.println(String.format("Update JPG file exception:%s", xe.getMessage()));
                    }
                }
            }
            return sJpgFileName;
        }

        private String ProcessJpgFile(byte[] aData, String sDataPath, String sSN) {
            // Walks the message as a sequence of records. Each record starts with a type byte
            // whose bit 0x04 separates a header record from a data segment.
            DataMsg msg = new DataMsg(aData);
            long lTime = 0;
            int iPictureID = 0;
            int iPictureSize = 0;
            int iCRC = 0;
            String sJpgFileName = "";

            while (msg.iIndex < msg.aData.length) {
                msg.iIndex++;
                // Header record: the low two bits select the time unit (0 days, 1 hours, 2
                // minutes, 3 seconds). For example, type 0x09 with value 3 gives 3*3600 = 10800
                // seconds.
                if ((msg.aData[msg.iIndex - 1] & 0x04) == 0) {
                    long lUnitMultiplier = 1;

                    switch (msg.aData[msg.iIndex - 1] & 0x03) {
                        case 0x00: lUnitMultiplier = 24 * 60 * 60;
                            break;
                        case 0x01: lUnitMultiplier = 60 * 60;
                            break;
                        case 0x02: lUnitMultiplier = 60;
                            break;
                        case 0x03:
                        default:
                            break;
                    }
                    lTime = msg.GetValue() * lUnitMultiplier;
                    // The number after the time has to be zero; otherwise the record is not
                    // handled and an empty name is returned.
                    if (msg.GetValue() != 0) {
                        // Non-zero value: not a supported picture header
                        sJpgFileName = "";
                        break;
                    }
                    // Picture id, size in bytes and CRC16 follow. After they are stored the loop
                    // continues, so a data segment may follow in the same message.
                    iPictureID = (int) msg.GetValue();
                    iPictureSize = (int) msg.GetValue();
                    iCRC = ((int) msg.GetValue()) & 0xffff;
                    sJpgFileName = UpdateJpgFile(msg, lTime, iPictureID, iPictureSize, iCRC, 0, sDataPath, sSN);
                } else {
                    // Data segment: Java evaluates arguments left to right, so the first GetValue
                    // is the picture id and the second the byte offset. The cursor then sits at
                    // the data, which UpdateJpgFile takes to the end of the message, hence the
                    // break.
                    sJpgFileName = UpdateJpgFile(msg, 0, (int) msg.GetValue(), iPictureSize, iCRC, (int) msg.GetValue(), sDataPath, sSN);
                    break;
                }
            }
            // Returns the result of the last UpdateJpgFile call, or the empty start value if no
            // record was stored.
            return sJpgFileName;
        }
    }
    //-----------------------------------------------------------------------------
    public static void main(String[] args) throws Exception {
        // Sets up the status object shared with the thread, loads or creates the configuration,
        // then serves status requests from the console.
        Properties prop = new Properties();
        CollectorStatus collectorStatus = new CollectorStatus();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // sSince and sStart are set before the thread starts, so the thread never sees them null.
        collectorStatus.sSince = sdf.format(new Date());
        collectorStatus.sStart = collectorStatus.sSince;

        try {
            // Set before any network class is used, so ProxySelector.getDefault() in run consults
            // the operating system's proxy settings.
            System.setProperty("java.net.useSystemProxies", "true");

            // The configuration file is looked up in the current working directory.
            String sConfigFile = "ydocSwarmCollector.cfg";
            // Create a default configuration file if it does not exist
            if (!new File(sConfigFile).exists()) {
                // A missing configuration file is written with defaults that match the fallbacks
                // in run, and the program continues with it. MQTT is left blank, so only file
                // output is active.
                FileOutputStream fp = new FileOutputStream(sConfigFile);

                fp.write(String.format("#YDOC Swarm data collector configuration properties\n\n").getBytes());
                fp.write(String.format("#URL of your Swarm message store (Hive):\n").getBytes());
                fp.write(String.format("HiveURL=https://bumblebee.hive.swarm.space/hive\n").getBytes());
                fp.write(String.format("ProxyHost=\n").getBytes());
                fp.write(String.format("ProxyPort=\n\n").getBytes());
                fp.write(String.format("#The applicationID assigned to your Swarm modules:\n").getBytes());
                fp.write(String.format("ApplicationID=0000\n\n").getBytes());
                fp.write(String.format("#User name and password of your Swarm account:\n").getBytes());
                fp.write(String.format("User=YourUserName\n").getBytes());
                fp.write(String.format("Password=YourPassword\n\n").getBytes());
                fp.write(String.format("#Convert messages to file type (csv, jsn or txt)\n").getBytes());
                fp.write(String.format("#csv -> Comma Separated Values, jsn -> Java Script object Notation or txt -> YDOC text format\n").getBytes());
                fp.write(String.format("File-type=csv\n\n").getBytes());
                fp.write(String.format("#File name formats:\n").getBytes());
                fp.write(String.format("Format-data-filename=YDOC_<sysname>_ST<sn>_<yy><mm><dd>_<hh><nn><ss>.<zzz>.<file-type>\n").getBytes());
                fp.write(String.format("Format-jpg-filename=YDOC_<sysname>_ST<sn>_<yy><mm><dd>_<hh><nn><ss>.<zzz>.jpg\n").getBytes());
                fp.write(String.format("#Format arguments within <> will be substituted with actual values.\n").getBytes());
                fp.write(String.format("#e.g. <sysname> will be replaced with the name entered in the Swarm portal.\n\n").getBytes());
                fp.write(String.format("#Folder where temporary files are stored:\n").getBytes());
                fp.write(String.format("Working-path=working\n\n").getBytes());
                fp.write(String.format("#Log & Jpg files should be stored in output folder:\n").getBytes());
                fp.write(String.format("Output-path=output\n").getBytes());
                fp.write(String.format("#Leave blank to omit file storage\n\n").getBytes());
                fp.write(String.format("#Log & Jpg files should be published to MQTT broker:\n").getBytes());
                fp.write(String.format("#MQTT-broker=tcp://mqtt.eclipseprojects.io:1883\n").getBytes());
                fp.write(String.format("#MQTT-broker=ssl://mqtt.eclipseprojects.io:8883\n").getBytes());
                fp.write(String.format("MQTT-broker=\n").getBytes());
                fp.write(String.format("#Leave blank to omit publishing\n").getBytes());
                fp.write(String.format("MQTT-user=\n").getBytes());
                fp.write(String.format("MQTT-password=\n").getBytes());
                fp.write(String.format("MQTT-data-topic-format=YDOC/<sysname>/data/<file-type>\n").getBytes());
                fp.write(String.format("MQTT-jpg-topic-format=YDOC/<sysname>/data/jpg\n\n").getBytes());
                fp.write(String.format("#To perform a single test run set Debug=1\n").getBytes());
                fp.write(String.format("Debug=0").getBytes());
                fp.close();
            }
            // Load configuration file
            BufferedReader reader = new BufferedReader(new FileReader(sConfigFile));
            // Properties.load skips the '#' comment lines and blank lines written above.
            prop.load(reader);
            reader.close();

            // Only one collector thread is created; it shares collectorStatus with this loop.
            RESTcollector thread = new RESTcollector(prop ,collectorStatus);
            thread.start();
            // Wait until Enter pressed or RESTcollector ended
            while(thread.isAlive()) {
                try {
                    if (System.in.read() == 0x0a) {
                        // Holding the status lock keeps the thread from changing counters or
                        // adding errors while they are printed and reset.
                        synchronized (collectorStatus) {
                            try {
                                for (int iCnt=0; iCnt < collectorStatus.aErrors.size(); iCnt++) {
                                    System.out.println(collectorStatus.aErrors.get(iCnt));
                                }
                                if (collectorStatus.aErrors.size() > 0) {
                                    System.out.println("");
                                }
                                collectorStatus.aErrors.clear();
                                System.out.print(String.format("The Swarm collector processed %d messages", collectorStatus.iMsgCntSince));
                                if (collectorStatus.iPicCntSince > 0) {
                                    System.out.print(String.format(" and %d camera pictures", collectorStatus.iPicCntSince));
                                }
                                System.out.println(String.format(" since %s", collectorStatus.sSince));
                                if (collectorStatus.iMsgCntTotal > 0) {
                                    System.out.println(String.format("and %d messages since start %s", collectorStatus.iMsgCntTotal,  collectorStatus.sStart));
                                }
                                // Only the since-last-print counters are reset; iMsgCntTotal and
                                // sStart keep running.
                                collectorStatus.iMsgCntSince = 0;
                                collectorStatus.iPicCntSince = 0;
                                collectorStatus.sSince = sdf.format(new Date());
                                if (thread.isAlive()) {
                                    System.out.println("\r\nPress Enter for status information or Ctrl-C to gracefully terminate the Collector\r\n");
                                }
                            } catch (Exception xe) {}
                        }
                    }
                } catch (Exception xe) {}
            }

        } catch (Exception xe) {
            // Exceptions from creating or reading the configuration end main with a single
            // message.
            System.out.println(String.format("Exception: %s", xe.getMessage()));
        }
    }
}
