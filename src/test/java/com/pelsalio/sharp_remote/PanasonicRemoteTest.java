package com.pelsalio.sharp_remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsalio.sharp_remote.common.Utils;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A Panasonic TV (mockwebserver) on this machine at the TV's port 55000. The encrypting TV shows
 * a PIN, pairs with the app and takes only encrypted, signed commands. A user picks Panasonic TV,
 * types the address, gives the PIN where the TV asks and taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PanasonicRemoteTest {

    private static final String URN = "urn:panasonic-com:service:p00NetworkControl:1";
    /**
     * Both are exactly 16 bytes because keys uses each as a CBC IV and indexes them modulo 16.
     */
    private static final byte[] CHALLENGE = "challenge-0123AB".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] KEYWORD = "keyword-0123456Z".getBytes(StandardCharsets.US_ASCII);

    private final MockWebServer tv = new MockWebServer();
    /**
     * Filled on the MockWebServer's thread and drained on the test thread, hence a thread-safe
     * queue.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();

    @Rule
    public final RemoteRun app = new RemoteRun();

    @After
    public void tearDown() throws Exception {
        tv.shutdown();
    }

    private static String tag(String xml, String tag) {
        // Non-greedy, so the first element's content is returned; null when the tag is absent,
        // which makes decrypt throw and the dispatcher answer 500.
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The TV's keys {AES key, IV, HMAC key}: for pairing from its challenge, then from the keyword. */
    private static byte[][] keys(boolean pairing) {
        // Hex text of KEYWORD, whose characters, pair-swapped, form the session AES key.
        String hex = Utils.bytesToHex(KEYWORD);
        byte[][] k = {new byte[16], pairing ? CHALLENGE : KEYWORD, new byte[32]};
        for (int i = 0; i < 32; i++) {
            // Swaps index pairs within each 4-byte group: i = 0, 1, 2, 3 gives 2, 3, 0, 1, and i =
            // 5 gives 4 | 7 & 3 = 7.
            int swapped = i & ~3 | (i + 2) & 3;
            if (i < 16) {
                // For pairing, each 4-byte group of the challenge is reversed and bit-inverted: i
                // = 0 reads CHALLENGE[3], and i = 5 reads CHALLENGE[4 | (3 - 5) & 3] =
                // CHALLENGE[6].
                k[0][i] = pairing ? (byte) ~CHALLENGE[i & ~3 | 3 - i & 3] : (byte) hex.charAt(swapped);
            }
            // The 32-byte HMAC key is either the pair-swapped challenge, indexed modulo 16 so it
            // repeats, or the keyword written twice.
            k[2][i] = pairing ? CHALLENGE[swapped & 15] : KEYWORD[i & 15];
        }
        return k;
    }

    /**
     * NoPadding: callers must hand over whole 16-byte blocks, which encrypt's zero padding
     * guarantees.
     */
    private static Cipher aes(int mode, byte[][] k) throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(mode, new SecretKeySpec(k[0], "AES"), new IvParameterSpec(k[1]));
        return aes;
    }

    private static byte[] sign(byte[] data, byte[][] k) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(k[2], "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** 12 random bytes, a 4-byte length and the text, zero-padded, AES-CBC, then HMAC-SHA256. */
    private static String encrypt(String text, byte[][] k) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[12]);
        // Big-endian length prefix that decrypt reads back at offset 12; it counts chars, so it
        // equals the byte count only for single-byte UTF-8 text such as the XML used here.
        out.write(ByteBuffer.allocate(4).putInt(text.length()).array());
        out.write(text.getBytes(StandardCharsets.UTF_8));
        // Always adds 1 to 16 bytes: 12 + 4 + 5 text bytes = 21 gets 11 and reaches 32, while a
        // total already at 32 gets a full extra block of 16.
        out.write(new byte[16 - out.size() % 16]);
        byte[] data = aes(Cipher.ENCRYPT_MODE, k).doFinal(out.toByteArray());
        out.reset();
        out.write(data);
        // The 32-byte HMAC of the ciphertext is appended after it, where decrypt expects it.
        out.write(sign(data, k));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The text of an encrypted payload, after checking its signature. */
    private static String decrypt(String base64, byte[][] k) throws Exception {
        byte[] all = Base64.getDecoder().decode(base64);
        // The last 32 bytes are the signature; a mismatch throws AssertionError, which the
        // dispatcher turns into a 500 and a queued message.
        byte[] data = Arrays.copyOf(all, all.length - 32);
        assertArrayEquals(sign(data, k), Arrays.copyOfRange(all, data.length, all.length));
        byte[] clear = aes(Cipher.DECRYPT_MODE, k).doFinal(data);
        // Skips the 12 leading bytes and the 4-byte length, then reads exactly that many bytes, so
        // the zero padding is dropped.
        return new String(clear, 16, ByteBuffer.wrap(clear, 12, 4).getInt(), StandardCharsets.UTF_8);
    }

    private static MockResponse soap(String body) {
        return new MockResponse().setBody("<s:Envelope><s:Body>" + body + "</s:Body></s:Envelope>");
    }

    private void startTv(boolean encrypted) throws Exception {
        tv.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The description the app reads first; only the encrypted TV lists
                    // X_GetEncryptSessionId in it.
                    if (request.getPath().equals("/nrc/sdd_0.xml")) {
                        return new MockResponse().setBody("<scpd><name>X_SendKey</name>"
                                + (encrypted ? "<name>X_GetEncryptSessionId</name>" : "") + "</scpd>");
                    }
                    String body = request.getBody().readUtf8();
                    // Keeps only the action name: the quoted value URN + "#X_SendKey" becomes
                    // X_SendKey.
                    String action = request.getHeader("SOAPAction").replaceAll(".*#|\"", "");
                    byte[][] p = keys(true);
                    byte[][] s = keys(false);
                    switch (action) {
                        case "X_DisplayPinCode":
                            return soap("<X_ChallengeKey>" + Base64.getEncoder().encodeToString(CHALLENGE) + "</X_ChallengeKey>");
                        case "X_RequestAuth":
                            // The PIN arrives encrypted with the challenge keys; a wrong one, such
                            // as the test's 9999, gets a 500 instead of the keyword.
                            if (!"<X_PinCode>1234</X_PinCode>".equals(decrypt(tag(body, "X_AuthInfo"), p))) {
                                return new MockResponse().setResponseCode(500);
                            }
                            // The keyword goes back Base64-encoded inside the encrypted result;
                            // keys(false) derives the session keys from it on this side.
                            return soap("<X_AuthResult>" + encrypt("<X_ApplicationId>app-7</X_ApplicationId><X_Keyword>"
                                    + Base64.getEncoder().encodeToString(KEYWORD) + "</X_Keyword>", p) + "</X_AuthResult>");
                        case "X_GetEncryptSessionId":
                            // The session request must carry the application id from pairing,
                            // encrypted with the keyword keys; a failed check is queued by the
                            // catch below.
                            assertEquals("<X_ApplicationId>app-7</X_ApplicationId>", decrypt(tag(body, "X_EncInfo"), s));
                            return soap("<X_ApplicationId>app-7</X_ApplicationId><X_EncResult>"
                                    + encrypt("<X_SessionId>42</X_SessionId>", s) + "</X_EncResult>");
                        case "X_EncryptedCommand":
                            // The decrypted command, not its SOAP wrapper, is what the encrypted
                            // test compares.
                            commands.add(decrypt(tag(body, "X_EncInfo"), s));
                            return soap("");
                        default:
                            // Unencrypted actions are queued as the action name, a space and the
                            // raw SOAP body.
                            commands.add(action + " " + body);
                            return soap("");
                    }
                } catch (Exception | AssertionError e) {
                    commands.add(e.toString());
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        // Bound to loopback at a fixed port, since the address the user types carries no port.
        tv.start(InetAddress.getByName("127.0.0.1"), 55000);
    }

    private void typeTheTvsAddress() {
        app.searchTvs("Panasonic TV");
        app.typeAddress("127.0.0.1");
    }

    @Test
    public void tvReceivesTheSoapKeyCommandForVolumeUp() throws Exception {
        startTv(false);
        typeTheTvsAddress();
        app.tap("volume up");
        String command = RemoteRun.poll(commands);
        // The message argument shows the queued text, which may be an error from the dispatcher,
        // when the check fails.
        assertTrue(command, command.startsWith("X_SendKey <?xml"));
        assertTrue(command, command.contains("<s:Body><m:X_SendKey xmlns:m=\"" + URN + "\">"
                + "<X_KeyEvent>NRC_VOLUP-ONOFF</X_KeyEvent></m:X_SendKey></s:Body>"));
    }

    @Test
    public void encryptedTvRefusesAWrongPinThenPairsByPinAndTakesTheEncryptedCommand() throws Exception {
        startTv(true);
        typeTheTvsAddress();
        // the TV refuses a wrong PIN with a SOAP fault: back on the connect screen to try again
        app.enterPin("9999");
        // Waits until the app is back on the connect screen, since typeAddress asserts that its
        // link is shown.
        RemoteRun.waitFor(() -> app.destination() == R.id.nav_connect_from_nav_remote);
        app.typeAddress("127.0.0.1");
        app.enterPin("1234");
        app.tap("volume up");
        assertEquals("<X_SessionId>42</X_SessionId><X_SequenceNumber>00000002</X_SequenceNumber>"
                + "<X_OriginalCommand><u:X_SendKey xmlns:u=\"" + URN + "\"><X_KeyEvent>NRC_VOLUP-ONOFF</X_KeyEvent>"
                + "</u:X_SendKey></X_OriginalCommand>", RemoteRun.poll(commands));
    }
}
