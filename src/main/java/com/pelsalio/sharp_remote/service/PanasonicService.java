/*
 * Connects to a networked TV and sends it remote-control SOAP requests over HTTP on port 55000.
 * getResponseFromHost first fetches the TV's service description; if it lists
 * X_GetEncryptSessionId, requestPinCode asks the TV to show a PIN and opens the pairing screen.
 * The pairing listener then passes the entered PIN to authPinCode, whose decrypted reply feeds
 * deriveSessionKeys and then requestSessionId. sendCommand and launchApp go through
 * sendCustomSoapRequest, which wraps each command in an AES-CBC payload signed with HMAC-SHA256
 * and a rising sequence number once all session fields are set. All replies arrive on OkHttp
 * callback threads, which read and write the shared pairing, session and isConnected fields.
 */
package com.pelsalio.sharp_remote.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.pelsalio.sharp_remote.ICallback;
import com.pelsalio.sharp_remote.ICallbackHandleResponse;
import com.pelsalio.sharp_remote.Orchestrator;
import com.pelsalio.sharp_remote.R;
import com.pelsalio.sharp_remote.common.EventsHelper;
import com.pelsalio.sharp_remote.common.RemoteType;
import com.pelsalio.sharp_remote.common.Utils;
import com.pelsalio.sharp_remote.ui.connect.CustomizedPairingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PanasonicService {
	// pre defined header and urns to communicate with Panasonic devices
	private final int port = 55000;
	private static final String URN_REMOTE_CONTROL = "panasonic-com:service:p00NetworkControl:1";
	private static final String PATH_CONTROL_NRC = "nrc/control_0";
	private static final String PATH_CONTROL_NRC_DDD = "nrc/ddd.xml";
	private static final String PATH_CONTROL_NRC_DEF = "nrc/sdd_0.xml";
	/**
	 * Serves as the AES block size, the length of the derived AES keys and the unit that encrypted
	 * plaintext is padded to.
	 */
	private static final int BLOCK_SIZE_16 = 16;
	/**
	 * Content type given to every request body built here.
	 */
	private static final MediaType XML
			= MediaType.parse("text/xml");

	// app context variables
	private Context context;
	/**
	 * The same object as context, cast; the constructor fails with a ClassCastException unless the
	 * context implements Orchestrator.
	 */
	private Orchestrator orchestrator;
	private FirebaseAnalytics firebaseAnalytics;
	private String pinCode;
	private String host;
	/**
	 * Becomes true only after a TV reply ends one of the connection paths successfully, and false
	 * when a path fails.
	 */
	private boolean isConnected = false;
	/**
	 * Reset and possibly set by each sendCustomSoapRequest call, then read when that request's
	 * reply arrives to decide whether to look for X_EncResult.
	 */
	private boolean isRequestEncrypted = false;
	/**
	 * Set once the service description lists X_GetEncryptSessionId; from then on, remote-control
	 * actions without full session state fail locally instead of going out in plain form.
	 */
	private boolean isEncryptedVersion = false;
	/**
	 * challenge holds the decoded X_ChallengeKey from the PIN request and is the AES IV and key
	 * source during authPinCode; the four session values are filled by deriveSessionKeys and the
	 * session id reply.
	 */
	private byte[] sessionKey = null, sessionHmacKey = null, challenge = null, sessionIv = null;
	private String sessionId = null;
	/**
	 * Stays at -100 until a session id arrives and sets it to 1; each encrypted request then adds
	 * one before sending, so the first command carries 2.
	 */
	private int sessionSeqNum = -100;
	/**
	 * Both come from the decrypted X_AuthResult; encKey is the base64 keyword that
	 * deriveSessionKeys decodes.
	 */
	private String appId = null, encKey = null;
	/**
	 * Called when connecting ends, whether on the plain path, after session setup or on a failure
	 * along the way.
	 */
	private ICallback onConnectionFinishCallback = null;
	private CustomizedPairingFragment.Listener pairingListener;

	/**
	 * The context must also be an Activity, because navToPinRequestFragment casts it to one. The
	 * callback may be null here, in which case getResponseFromHost stores the one it is given.
	 */
	public PanasonicService(String host, Context context, ICallback callback) {
		this.context = context;
		this.orchestrator = (Orchestrator) this.context;
		this.firebaseAnalytics = orchestrator.getFirebaseAnalyticsInstance();
		this.host = host;
		this.onConnectionFinishCallback = callback;
		this.pairingListener = createPairingListener();
	}

	/**
	 * A completed pairing stores the PIN and starts authPinCode right away. Cancelling does
	 * nothing, so the connection callback is not called on that path.
	 */
	private CustomizedPairingFragment.Listener createPairingListener() {
		return new CustomizedPairingFragment.Listener() {
			@Override
			public void onPairingCompleted(String pin) {
				pinCode = pin;
				authPinCode(pinCode);
			}

			@Override
			public void onPairingCancelled() {
			}
		};
	}

	/**
	 * Build a full URL.
	 *
	 * @param host Target host.
	 * @param port Target port.
	 * @param path Relative path.
	 * @return Full http URL of the supplied path.
	 */
	private String getUrl(String host, int port, String path) {
		StringBuilder url = new StringBuilder();
		url.append("http");
		url.append("://");
		url.append(host);
		url.append(":");
		url.append(port);
		url.append("/");
		url.append(path);

		return url.toString();
	}

	/**
	 * Launch URN App
	 *
	 * @param launchId the app product id (16 chars) or resource id
	 */
	public void launchApp(String launchId) {
		String parameters = "";
		// A 16-character id is sent as product_id and any other length as resource_id; "abc" gives
		// "<X_LaunchKeyword>resource_id=abc</X_LaunchKeyword>".
		if (launchId.length() != 16) {
			parameters = "<X_AppType>vc_app</X_AppType>" +
					"<X_LaunchKeyword>resource_id=" + launchId + "</X_LaunchKeyword>";
		} else {
			parameters = "<X_AppType>vc_app</X_AppType>" +
					"<X_LaunchKeyword>product_id=" + launchId + "</X_LaunchKeyword>";
		}

		// No response callback is passed, so the result is only logged inside
		// sendCustomSoapRequest.
		sendCustomSoapRequest(
				PATH_CONTROL_NRC,
				URN_REMOTE_CONTROL,
				"X_LaunchApp",
				parameters, "m", null);
	}

	/**
	 * Send a key command to the TV.
	 *
	 * @param command The command to sent.
	 */
	public void sendCommand(String command) {
		// The command text goes into X_KeyEvent as is; on an encrypted TV it is wrapped again by
		// sendCustomSoapRequest.
		String parameters = "<X_KeyEvent>" + command + "</X_KeyEvent>";
		sendCustomSoapRequest(
				PATH_CONTROL_NRC,
				URN_REMOTE_CONTROL,
				"X_SendKey",
				parameters, "m", null);
	}

	/**
	 * Build a SOAP request from supplied options.
	 *
	 * @param path       HTTP request path.
	 * @param urn        Control service URN.
	 * @param action     Request action.
	 * @param parameters Action parameters.
	 */
	@Deprecated
	private void buildSoapRequest(String path, String urn, String action, String parameters) {
		// Build request payload
		StringBuilder payload = new StringBuilder();
		// Always uses the "m" prefix and never encrypts, unlike sendCustomSoapRequest.
		payload.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		payload.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		payload.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		payload.append("<s:Body>");
		payload.append("<m:");
		payload.append(action);
		payload.append(" xmlns:m=\"");
		payload.append("urn:");
		payload.append(urn);
		payload.append("\">");
		payload.append(parameters);
		payload.append("</m:");
		payload.append(action);
		payload.append(">");
		payload.append("</s:Body>");
		payload.append("</s:Envelope>");

		sendSoapRequest(path, urn, action, payload.toString());
	}

	/**
	 * Run a SOAP request to a specific remote action.
	 *
	 * @param path     HTTP request path.
	 * @param urn      Control service URN.
	 * @param action   Request action.
	 * @param payload  Request body payload.
	 */
	@Deprecated
	private void sendSoapRequest(String path, String urn, String action, String payload) {

		// The reply is only logged; no caller is told the outcome.
		Bundle params = new Bundle();
		final String url = getUrl(host, port, path);
		final OkHttpClient client = new OkHttpClient();
		final RequestBody body = RequestBody.create(payload, XML);
		final Request req = new Request.Builder()
				.url(url)
				.post(body)
				.addHeader("Host", host + ":" + port)
				.addHeader("Content-Length", String.valueOf(payload.length()))
				.addHeader("SOAPAction", "\"" + "urn:" + urn + "#" + action + "\"")
				.build();

		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response)
					throws IOException {
				params.putString("response_code", String.valueOf(response.code()));
				int response_size = 0;
				// The body is read only on HTTP 200, and only to log its length.
				if (response.code() == 200) {
					final ResponseBody resBody = response.body();
					if (null != resBody) {
						response_size = resBody.string().length();
					}
				}
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"send_key_event",
						"response length: " + response_size, "true");
			}

			@Override
			public void onFailure(Call call, IOException e) {
				call.cancel();
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"send_key_event",
						"failed to connect", "false");
			}
		});

	}

	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * Check if there a TV accessible at the configured host.
	 *
	 * @param callback Called when the connection attempt finishes.
	 */
	public void getResponseFromHost(ICallback callback) {
		// A callback given to the constructor takes priority; the argument is stored only if none
		// was set. The plain path below calls the argument directly, while later paths use the
		// stored field.
		if (this.onConnectionFinishCallback == null) {
			this.onConnectionFinishCallback = callback;
		}

		final Bundle params = new Bundle();
		// Any HTTP reply to the description fetch counts as success, including error statuses;
		// only a transport failure falls back to the ddd.xml probe.
		checkIsTVEncrypted(new ICallbackHandleResponse() {
			@Override
			public void onSuccess(String response) {
				// The presence of X_GetEncryptSessionId in the description is what switches the
				// service into pairing and encrypted mode.
				if (response.contains("X_GetEncryptSessionId")) {
					isEncryptedVersion = true;
					requestPinCode();
				} else {
					// already authed, start using TV...
					EventsHelper.saveLogEvent(
							firebaseAnalytics,
							params,
							"open_connect_event",
							"not enc succeed connecting", "true");
					PanasonicService.this.isConnected = true;
					callback.onSuccess();
				}
			}

			@Override
			public void onFailure() {
				getNoneEncryptedResponseFromTV();
			}
		});
	}

	/**
	 * Any HTTP response from ddd.xml, whatever its status code, marks the TV connected; only a
	 * transport error reports failure.
	 */
	private void getNoneEncryptedResponseFromTV() {
		final Bundle params = new Bundle();
		final String url = getUrl(host, port, PATH_CONTROL_NRC_DDD);
		final OkHttpClient client = new OkHttpClient();
		final Request req = new Request.Builder()
				.url(url)
				.build();

		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response)
					throws IOException {
				params.putString("response_code", String.valueOf(response.code()));
				ResponseBody body = response.body();
				if (null != body) {
					// read the body out
					body.string();
				}
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"open_connect_event",
						"after fail succeed connecting", "true");
				PanasonicService.this.isConnected = true;
				onConnectionFinishCallback.onSuccess();
			}

			@Override
			public void onFailure(Call call, IOException e) {
				call.cancel();
				PanasonicService.this.isConnected = false;
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"open_connect_event",
						"failed to connect", "false");
				onConnectionFinishCallback.onFailure();
			}
		});
	}

	/**
	 * Called from an OkHttp thread, so the navigation is posted to the UI thread of the Activity
	 * passed in as context.
	 */
	private void navToPinRequestFragment() {
		Activity mainActivity = (Activity) this.context;
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				orchestrator.setRemoteType(RemoteType.PANASONIC.getValue());
				orchestrator.getNavigation().navigate(R.id.nav_pairing);
			}
		});
	}

	/**
	 * Request a new pin code from the TV.
	 * On success the challenge key is saved and the pairing screen is opened,
	 * otherwise the connection callback fails.
	 */
	private void requestPinCode() {
		final Bundle params = new Bundle();
		// Make up a device name (may be anything you want)
		String device = "My Remote";

		// Build request payload
		StringBuilder payload = new StringBuilder();
		payload.append("<X_DeviceName>");
		payload.append(device);
		payload.append("</X_DeviceName>");

		// create a callback to listen to callbackHandleResponse async
		ICallbackHandleResponse callbackHandleResponse = new ICallbackHandleResponse() {

			@Override
			public void onSuccess(String response) {
				// save challenge key
				String challengeKey = getTagTextFromXml(response, "X_ChallengeKey");
				// If the tag is missing, the empty string decodes to an empty array, and
				// authPinCode, which reads 16 challenge bytes, would then throw.
				challenge = customDecodeBase64(challengeKey);
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"pairing_start_event",
						"done pairing, starting auth", "true");
				navToPinRequestFragment();
			}

			@Override
			public void onFailure() {
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"pairing_start_event",
						"request failed", "true");
				PanasonicService.this.isConnected = false;
				PanasonicService.this.onConnectionFinishCallback.onFailure();
			}

		};

		// X_DisplayPinCode is on the list of actions that always go out unencrypted, so it is sent
		// as plain SOAP with the "u" prefix.
		sendCustomSoapRequest(
				PATH_CONTROL_NRC,
				URN_REMOTE_CONTROL,
				"X_DisplayPinCode",
				payload.toString(), "u", callbackHandleResponse);
	}

	/**
	 * java.util.Base64 exists only from API 26 (O), so older devices use the Android decoder.
	 */
	private byte[] customDecodeBase64(String str) {
		byte[] decodedBytes = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Use java.util.Base64 API
			decodedBytes = java.util.Base64.getDecoder().decode(str);
		} else {
			//Use android.util.Base64 API
			decodedBytes = android.util.Base64.decode(str, android.util.Base64.DEFAULT);
		}
		return decodedBytes;
	}

	/**
	 * Builds two keys from the 16-byte challenge, encrypts the PIN with them, and uses the
	 * challenge itself as the AES IV for both the request and the reply.
	 */
	private void authPinCode(String pinCode) {
		// Following Panasonic remote algo to generate keys
		byte[] localChallenge = challenge;
		// A 16 bytes encryption key
		byte[] encKey = new byte[BLOCK_SIZE_16];
		for (int a = 0; a < encKey.length; a++) {
			encKey[a] = (byte) '\0';
		}
		// Each 4-byte group of the challenge is reversed and bit-inverted; challenge bytes 0x01
		// 0x02 0x03 0x04 become key bytes 0xFB 0xFC 0xFD 0xFE.
		for (int a = 0; a < BLOCK_SIZE_16; a += 4) {
			encKey[a + 0] = (byte) ~(localChallenge[a + 3] & 0xff);
			encKey[a + 1] = (byte) ~(localChallenge[a + 2] & 0xff);
			encKey[a + 2] = (byte) ~(localChallenge[a + 1] & 0xff);
			encKey[a + 3] = (byte) ~(localChallenge[a + 0] & 0xff);
		}

		// 256 bits for key
		byte[] keyStart = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0};

		byte[] hmacKey = new byte[32];
		for (int a = 0; a < hmacKey.length; a++) {
			hmacKey[a] = (byte) '\0';
		}
		// Each 4-byte group takes the challenge bytes at offsets 2, 3, 0, 1 within that group,
		// masked by 0x0F so the 32-byte key wraps around the 16-byte challenge; for a = 16 the
		// indices are 2, 3, 0, 1.
		for (int a = 0; a < 32; a += 4) {
			hmacKey[a + 0] = (byte) (keyStart[a + 0] ^ localChallenge[(a + 2) & 0x0F]);
			hmacKey[a + 1] = (byte) (keyStart[a + 1] ^ localChallenge[(a + 3) & 0x0F]);
			hmacKey[a + 2] = (byte) (keyStart[a + 2] ^ localChallenge[(a + 0) & 0x0F]);
			hmacKey[a + 3] = (byte) (keyStart[a + 3] ^ localChallenge[(a + 1) & 0x0F]);
		}

		String pinEnc = "<X_PinCode>" + pinCode + "</X_PinCode>";
		// X_RequestAuth is on the unencrypted list, so this payload is encrypted with the pairing
		// keys here rather than with session keys in sendCustomSoapRequest.
		String finalEnc = encryptSoapPayload(pinEnc, encKey, localChallenge, hmacKey);
		String payload = "<X_AuthInfo>" + finalEnc + "</X_AuthInfo>";

		final Bundle params = new Bundle();
		sendCustomSoapRequest(
				PATH_CONTROL_NRC,
				URN_REMOTE_CONTROL,
				"X_RequestAuth",
				payload,
				"u", new ICallbackHandleResponse() {
					@Override
					public void onSuccess(String pairingResponse) {
						EventsHelper.saveLogEvent(
								firebaseAnalytics,
								params,
								"pairing_pair_event",
								"got auth", "true");
						// parse pairing response to get all needed values
						final String xml = "<X_Data>" +
								decryptSoapPayload(
										getTagTextFromXml(pairingResponse, "X_AuthResult"),
										encKey,
										localChallenge,
										hmacKey)
								+ "</X_Data>";
						appId = getTagTextFromXml(xml, "X_ApplicationId");
						// The qualified name is needed because the local byte array encKey shadows
						// the String field here.
						PanasonicService.this.encKey = getTagTextFromXml(xml, "X_Keyword");
						// derive the session keys from the pairing result
						deriveSessionKeys();
						// request a new session id to communicate with the tv
						requestSessionId();
					}

					@Override
					public void onFailure() {
						EventsHelper.saveLogEvent(
								firebaseAnalytics,
								params,
								"pairing_pair_event",
								"failed to auth", "false");
						PanasonicService.this.isConnected = false;
						PanasonicService.this.onConnectionFinishCallback.onFailure();
					}
				});
	}

	/**
	 * The application id is sent both in plain form and inside X_EncInfo, encrypted with the new
	 * session keys.
	 */
	private void requestSessionId() {
		final Bundle params = new Bundle();
		// Perform the request to request a new session id to communicate with the tv
		// Build request payload
		String plainSessionIdPayload = "<X_ApplicationId>" + appId + "</X_ApplicationId>";
		String encSessionIdPayload = encryptSoapPayload(plainSessionIdPayload, sessionKey, sessionIv, sessionHmacKey);
		StringBuilder payload = new StringBuilder();
		payload.append("<X_ApplicationId>");
		payload.append(appId);
		payload.append("</X_ApplicationId>");
		payload.append("<X_EncInfo>");
		payload.append(encSessionIdPayload);
		payload.append("</X_EncInfo>");

		// create a callback to listen to callbackHandleResponse async
		ICallbackHandleResponse callbackHandleResponse = new ICallbackHandleResponse() {

			@Override
			public void onSuccess(String response) {
				// save the session id
				String decryptedXml = "<X_Data>" +
						decryptSoapPayload(
								getTagTextFromXml(response, "X_EncResult"),
								sessionKey,
								sessionIv,
								sessionHmacKey)
						+ "</X_Data>";
				sessionId = getTagTextFromXml(decryptedXml, "X_SessionId");
				// Setting the counter here starts encrypted commands at 2, since
				// sendCustomSoapRequest adds one before each send.
				sessionSeqNum = 1;
				// we should not get here unless we are connected to the TV
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"open_connect_event",
						"enc succeed connecting", "true");
				PanasonicService.this.isConnected = true;
				PanasonicService.this.onConnectionFinishCallback.onSuccess();
			}

			@Override
			public void onFailure() {
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"open_connect_event",
						"enc failed to connect", "false");
				PanasonicService.this.isConnected = false;
				PanasonicService.this.onConnectionFinishCallback.onFailure();
			}

		};

		sendCustomSoapRequest(
				PATH_CONTROL_NRC,
				URN_REMOTE_CONTROL,
				"X_GetEncryptSessionId",
				payload.toString(),
				"u",
				callbackHandleResponse);
	}

	/**
	 * Builds and sends one SOAP request and reports the parsed reply to the optional callback.
	 * Remote-control actions outside the pairing list are encrypted once sessionKey, sessionIv,
	 * sessionHmacKey and sessionId are all set. Without them the request fails locally on an
	 * encrypted TV and goes out plain otherwise.
	 */
	private void sendCustomSoapRequest(
			String path,
			String urn, String action, String payload, String namespacePrefix, final ICallbackHandleResponse callbackHandleResponse) {

		final Bundle params = new Bundle();
		params.putString("action", action);
		String finalAction = action;
		isRequestEncrypted = false;
		// These three handshake actions run before session state exists, so they always go out
		// unencrypted.
		final Set<String> unencryptedActions = new HashSet<>(Arrays.asList("X_GetEncryptSessionId", "X_DisplayPinCode", "X_RequestAuth"));
		// Check session info to use encrypted request
		if (URN_REMOTE_CONTROL.equals(urn) && !unencryptedActions.contains(action)) {
			if (null != sessionKey && null != sessionIv && null != sessionHmacKey && null != sessionId) {
				params.putString("enc", "true");
				isRequestEncrypted = true;
				sessionSeqNum = sessionSeqNum + 1;
				// Zero-padded to eight digits; counter value 2 is sent as "00000002".
				final String seqNum = String.format("%08d", sessionSeqNum);
				String encryptionPayload =
						"<X_SessionId>" + sessionId + "</X_SessionId>" +
								"<X_SequenceNumber>" + seqNum + "</X_SequenceNumber>" +
								"<X_OriginalCommand>" + "<u:" + action + " xmlns:u=\"urn:" + urn + "\">" +
								payload
								+ "</u:" + action + ">" +
								"</X_OriginalCommand>";
				String encryptionPayloadEnc = encryptSoapPayload(encryptionPayload, sessionKey, sessionIv, sessionHmacKey);
				// The original action is nested inside X_OriginalCommand, and the outer request
				// becomes X_EncryptedCommand under the "u" prefix, whatever prefix the caller
				// passed.
				payload =
						"<X_ApplicationId>" + appId + "</X_ApplicationId>" +
								"<X_EncInfo>" + encryptionPayloadEnc + "</X_EncInfo>";
				finalAction = "X_EncryptedCommand";
				namespacePrefix = "u";
			} else {
				if (isEncryptedVersion) {
					params.putString("enc", "false" + " " + action + " " +getEmptyVars());
					EventsHelper.saveLogEvent(
							firebaseAnalytics,
							params,
							"send_soap_event",
							action + " failed in enc", "false");
					if (null != callbackHandleResponse) {
						callbackHandleResponse.onFailure();
					}
					return;
				}
			}
		}

		// Build final payload
		StringBuilder finalStringPayload = new StringBuilder();
		finalStringPayload.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		finalStringPayload.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
		finalStringPayload.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">");
		finalStringPayload.append("<s:Body>");
		finalStringPayload.append("<" + namespacePrefix + ":");
		finalStringPayload.append(finalAction);
		finalStringPayload.append(" xmlns:" + namespacePrefix + "=\"");
		finalStringPayload.append("urn:");
		finalStringPayload.append(urn);
		finalStringPayload.append("\">");
		finalStringPayload.append(payload);
		finalStringPayload.append("</" + namespacePrefix + ":");
		finalStringPayload.append(finalAction);
		finalStringPayload.append(">");
		finalStringPayload.append("</s:Body>");
		finalStringPayload.append("</s:Envelope>");

		final String url = getUrl(host, port, path);
		final OkHttpClient client = new OkHttpClient();
		final RequestBody body = RequestBody.create(finalStringPayload.toString(), XML);
		final Request req = new Request.Builder()
				.url(url)
				.post(body)
				.addHeader("Host", host + ":" + port)
				.addHeader("Content-Length", String.valueOf(finalStringPayload.toString().length()))
				.addHeader("SOAPAction", "\"" + "urn:" + urn + "#" + finalAction + "\"")
				.build();
		// Records the number this request used, so a failure below rolls back only if no later
		// request has advanced the counter.
		final int sentSeqNum = sessionSeqNum;
		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response)
					throws IOException {
				ResponseBody resBody = response.body();
				// The action is included so that the logged code says which request it belongs to.
				params.putString("response_code", action + " " + String.valueOf(response.code()));
				// A reply that is not successful, such as the SOAP fault for a wrong PIN, fails
				// the request.
				if (!response.isSuccessful()) {
					response.close();
					if (null != callbackHandleResponse) {
						callbackHandleResponse.onFailure();
					}
					return;
				}
				if (null != resBody) {
					// A successful response with a body is reported as success, and an encrypted
					// reply without X_EncResult still calls onSuccess with "".
					if (PanasonicService.this.isRequestEncrypted) {
						// The body can be read only once, so each branch calls string() a single
						// time.
						final String encResult = getTagTextFromXml(resBody.string(), "X_EncResult");
						if (!"".equals(encResult)) {
							String decrypted = decryptSoapPayload(encResult, sessionKey, sessionIv, sessionHmacKey);
							EventsHelper.saveLogEvent(
									firebaseAnalytics,
									params,
									"send_soap_event",
									action + " " + "X_EncResult decrypt", "true");
							if (null != callbackHandleResponse) {
								callbackHandleResponse.onSuccess(decrypted);
							}
						} else {
							EventsHelper.saveLogEvent(
									firebaseAnalytics,
									params,
									"send_soap_event",
									action + " " + "X_EncResult is empty", "true");
							if (null != callbackHandleResponse) {
								callbackHandleResponse.onSuccess("");
							}
						}
					} else {
						EventsHelper.saveLogEvent(
								firebaseAnalytics,
								params,
								"send_soap_event",
								action + " " + "succeed soap", "true");
						if (null != callbackHandleResponse) {
							callbackHandleResponse.onSuccess(resBody.string());
						}
					}
				} else {
					EventsHelper.saveLogEvent(
							firebaseAnalytics,
							params,
							"send_soap_event",
							action + " " + "body res empty", "true");
					if (null != callbackHandleResponse) {
						callbackHandleResponse.onSuccess("");
					}
				}

			}

			@Override
			public void onFailure(Call call, IOException e) {
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"send_soap_event",
						action + " " + "failed soap", "true");
				call.cancel();
				// A transport failure gives the sequence number back, so the next request reuses
				// it, unless a later request has already taken the next one.
				if (sessionSeqNum == sentSeqNum) {
					sessionSeqNum -= 1;
				}
				if (null != callbackHandleResponse) {
					callbackHandleResponse.onFailure();
				}
			}
		});
	}

	/**
	 * Lists the null session fields for logging; before any pairing it returns " sessionKey
	 * sessionIv sessionHmacKey sessionId".
	 */
	private String getEmptyVars() {
		String empty = "";
		if (null == sessionKey) {
			empty = empty + " sessionKey";
		}
		if (null == sessionIv) {
			empty = empty + " sessionIv";
		}
		if (null == sessionHmacKey) {
			empty = empty + " sessionHmacKey";
		}
		if (null == sessionId) {
			empty = empty + " sessionId";
		}
		return empty;
	}

	/**
	 * Returns "" when the tag is absent. The greedy (.*) without DOTALL cannot match across line
	 * breaks and, with repeated tags on one line, spans from the first opening to the last closing
	 * tag. For example, "<a><X_SessionId>42</X_SessionId></a>" with tag X_SessionId gives "42".
	 */
	private String getTagTextFromXml(String xml, String tag) {
		String res = "";
		Bundle params = new Bundle();
		Pattern pat = Pattern.compile("<" + tag + ">" + "(.*)" + "</" + tag + ">");
		Matcher mat = pat.matcher(xml.trim());
		if (mat.find()) {
			res = mat.group(1);
			EventsHelper.saveLogEvent(
					firebaseAnalytics,
					params,
					"subscribe_topic_event",
					tag + " is found", "true");
		} else {
			EventsHelper.saveLogEvent(
					firebaseAnalytics,
					params,
					"subscribe_topic_event",
					tag + " not found", "false");
		}
		return res;
	}

	/**
	 * Base64-decodes, decrypts with AES-CBC, and maps each byte to one char through ISO-8859-1. It
	 * then drops the 16-byte header that getBytePayload writes before the message.
	 */
	private String decryptSoapPayload(String payload, byte[] key, byte[] iv, byte[] hmacKey) {
		Bundle params = new Bundle();
		IvParameterSpec ivParam = new IvParameterSpec(iv);
		byte[] data = customDecodeBase64(payload);
		int operationMode = Cipher.DECRYPT_MODE;
		byte[] clearText = runAESAlgo(data, ivParam, operationMode, key);
		String clearTextStr = new String(clearText, StandardCharsets.ISO_8859_1);
		if (clearTextStr.length() >= 16) {
			EventsHelper.saveLogEvent(firebaseAnalytics, params, "decrypt_event", "size ok", "true");
			clearTextStr = clearTextStr.substring(16);
		} else {
			EventsHelper.saveLogEvent(firebaseAnalytics, params, "decrypt_event", "size small", "true");
		}
		// Keeps only the text before the first NUL character, or the whole string if there is
		// none.
		return clearTextStr.split("\0")[0];
	}

	/**
	 * NoPadding means the data length must be a multiple of 16 bytes. On any of the caught
	 * exceptions the stack trace is printed and null is returned.
	 */
	private byte[] runAESAlgo(byte[] data, IvParameterSpec ivParam, int operationMode, byte[] key) {
		byte[] clearText = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
			cipher.init(operationMode, secretKeySpec, ivParam);
			clearText = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}
		return clearText;
	}

	/**
	 * Encrypt a message-level payload.
	 * <p>
	 * Encryption algorithm used is 128bits AES-CBC.
	 * Packet signing is HMAC-SHA256.
	 *
	 * @param payload Clear payload to encrypt
	 * @return Base64 of the encrypted payload followed by its HMAC-SHA256 signature.
	 */
	private String encryptSoapPayload(String payload, byte[] key, byte[] iv, byte[] hmacKey) {
		IvParameterSpec ivParam = new IvParameterSpec(iv);
		byte[] plainBytes = getBytePayload(payload);
		// Because the cipher runs without padding, the bytes must be padded to a multiple of
		// BLOCK_SIZE_16 before encryption.
		byte[] clearByte = Utils.addRightPadding(Utils.bytesToHex(plainBytes), payload, BLOCK_SIZE_16);
		int operationMode = Cipher.ENCRYPT_MODE;
		byte[] cipherTextBytes = runAESAlgo(clearByte, ivParam, operationMode, key);
		byte[] signature = calculateMessageSignature(cipherTextBytes, hmacKey);
		// The 32-byte HMAC-SHA256 of the ciphertext is appended after it, and the result is
		// base64-encoded as a whole.
		byte[] finalPayload = Utils.concatAll(cipherTextBytes, signature);
		byte[] base64Data = customEncodeBase64(finalPayload);
		// Base64 output is ASCII, so ISO-8859-1 turns each byte into one character.
		return new String(base64Data, StandardCharsets.ISO_8859_1);
	}

	private byte[] customEncodeBase64(byte[] data) {
		byte[] encodedBytes = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Use java.util.Base64 API
			encodedBytes = java.util.Base64.getEncoder().encode(data);
		} else {
			//Use android.util.Base64 API
			encodedBytes = android.util.Base64.encode(data, android.util.Base64.DEFAULT);
		}
		return encodedBytes;
	}

	/**
	 * Calculate message-level payload signature
	 *
	 * @param encryptedData Message-level payload to sign.
	 * @return The packaged signature.
	 */
	private static byte[] calculateMessageSignature(byte[] encryptedData, byte[] hmacKey) {
		SecretKeySpec keySpec = new SecretKeySpec(hmacKey, "HmacSHA256");
		byte[] encodedBytes = null;
		Mac hMac;
		try {
			hMac = Mac.getInstance(keySpec.getAlgorithm());
			hMac.init(keySpec);
			encodedBytes = hMac.doFinal(encryptedData);
		} catch (NoSuchAlgorithmException | InvalidKeyException e) {
			e.printStackTrace();
		}
		return encodedBytes;
	}

	/**
	 * Return the complete payload ready to encrypt.
	 *
	 * @param input The message-level payload to send.
	 * @return Byte array of the final payload.
	 */
	private byte[] getBytePayload(String input) {
		// Layout: 12 random bytes, a 4-byte length field from Utils.int32ToByteArray, then the
		// message bytes. "<X_PinCode>1234</X_PinCode>" is 27 characters, giving 12 + 4 + 27 = 43
		// bytes before padding.
		Random random = new Random();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (int a = 0; a < 12; a++) {
			output.write((byte) random.nextInt(256));
		}

		try {
			output.write(Utils.int32ToByteArray(input.length()));
			output.write(input.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return output.toByteArray();
	}

	/**
	 * The decoded keyword becomes the IV, and AES-CBC requires it to be 16 bytes. The AES key is
	 * built from the first 16 characters of the keyword's hex text, swapping character pairs
	 * within each group of four. The HMAC key is the IV written twice.
	 */
	private void deriveSessionKeys() {
		// Following Panasonic remote algo to generate keys
		byte[] keywordBytes = customDecodeBase64(encKey);
		sessionIv = keywordBytes;
		char[] keywordHex = Utils.bytesToHex(keywordBytes).toCharArray();
		// A 16 bytes encryption key
		char[] enc_key = new char[BLOCK_SIZE_16];
		for (int i = 0; i < enc_key.length; i++) {
			enc_key[i] = (char) 0;
		}
		// If the hex text begins "1234", the key begins with the characters '3','4','1','2', and
		// each character's code becomes one key byte.
		for (int i = 0; i < BLOCK_SIZE_16; i += 4) {
			enc_key[i + 0] = keywordHex[i + 2];
			enc_key[i + 1] = keywordHex[i + 3];
			enc_key[i + 2] = keywordHex[i + 0];
			enc_key[i + 3] = keywordHex[i + 1];
		}

		byte[] byteArray = new byte[enc_key.length];
		for (int i = 0; i < enc_key.length; i++) {
			byteArray[i] = (byte) enc_key[i];
		}
		sessionKey = byteArray;
		sessionHmacKey = Utils.concatAll(sessionIv, sessionIv);
	}

	/**
	 * Fetches sdd_0.xml and passes the trimmed body, or "" when there is none, to onSuccess for
	 * any HTTP status; only a transport error reaches onFailure.
	 */
	private void checkIsTVEncrypted(ICallbackHandleResponse callbackHandleResponse) {
		final Bundle params = new Bundle();
		final String url = getUrl(host, port, PATH_CONTROL_NRC_DEF);
		final OkHttpClient client = new OkHttpClient();
		final Request req = new Request.Builder()
				.url(url)
				.build();

		client.newCall(req).enqueue(new Callback() {
			@Override
			public void onResponse(Call call, final Response response)
					throws IOException {
				params.putString("response_code", String.valueOf(response.code()));
				ResponseBody body = response.body();
				if (null != body) {
					String bodyStr = body.string().trim();
					EventsHelper.saveLogEvent(
							firebaseAnalytics,
							params,
							"init_settings_event",
							"enc with body", "true");
					callbackHandleResponse.onSuccess(bodyStr);
				} else {
					EventsHelper.saveLogEvent(
							firebaseAnalytics,
							params,
							"init_settings_event",
							"enc empty", "true");
					callbackHandleResponse.onSuccess("");
				}
			}

			@Override
			public void onFailure(Call call, IOException e) {
				EventsHelper.saveLogEvent(
						firebaseAnalytics,
						params,
						"init_settings_event",
						"enc failed", "true");
				callbackHandleResponse.onFailure();
			}
		});

	}

	/**
	 * The pairing screen calls this listener to send the entered PIN into authPinCode.
	 */
	public CustomizedPairingFragment.Listener getPairingListener() {
		return pairingListener;
	}

}
