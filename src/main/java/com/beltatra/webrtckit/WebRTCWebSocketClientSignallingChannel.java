/*
 * Runs a signalling channel over a WebSocket, exchanging JSON envelopes of the form {"command",
 * "data"} with a signalling server. register() or check() stores the room, client id and
 * callbacks. If the state is already OPENED it sends the request at once; otherwise connect()
 * opens a socket from an AsyncTask, and the observer's onOpen sends the pending register or check.
 * onTextMessage routes each incoming command to a receive method that calls the listener. A
 * successful register moves the state to REGISTERED and starts a 20-second heartbeat. The isCheck,
 * retryTimes, retrying, isHangup and dropped fields are shared between these callbacks to decide
 * whether a closed socket is reconnected.
 */
package com.beltatra.webrtckit;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketMessage;
import de.tavendo.autobahn.WebSocketOptions;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebRTCWebSocketClientSignallingChannel
		implements WebRTCSignallingChannel {
	private static final String ARG_COMMAND                    = "command";
	private static final String ARG_DATA                       = "data";
	private static final String COMMAND_CHECK                  = "check";
	private static final String COMMAND_CUSTOM                 = "custom";
	private static final String COMMAND_DISCONNECT             = "disconnect";
	private static final String COMMAND_DROP                   = "drop";
	private static final String COMMAND_HANGUP                 = "hangup";
	private static final String COMMAND_HEARTBEAT              = "heartbeat";
	private static final String COMMAND_ONLINE                 = "online";
	private static final String COMMAND_REGISTER               = "register";
	private static final String COMMAND_SIGNALLING             = "signalling";
	private static final String TAG                            = "WebRTCSignallingChannel";

	/**
	 * Set only by register(). setSignallingChannelState null-checks it, but the receive methods
	 * call it directly, so incoming server commands assume register() ran first.
	 */
	private WebRTCSignallingChannel.OnSignallingChannelEvents onSignallingChannelEvents;
	private WebRTCOnSignallingChannelCheckEvents onSignallingChannelCheckEvents;
	private WebRTCRoomInformation roomInformation;

	private WebSocketConnection socketConnection;

	private WebSocketObserver webSocketObserver = new WebSocketObserver();

	private String clientId;

	/**
	 * Chooses which request onOpen and a delayed retry perform: check when true, register when
	 * false. register() and receiveCheckResult clear it.
	 */
	private boolean isCheck = false;
	private Object checkCallbackData;

	/**
	 * Set by hangup() and never reset here; it blocks repeated hangups and makes a pending retry
	 * do nothing.
	 */
	private boolean isHangup;
	/**
	 * Set when the server sends drop; from then on sendText and sendHeartbeat send nothing, and
	 * onClose stops retrying.
	 */
	private boolean dropped = false;

	/**
	 * Reconnect attempts since the last successful register; the retry delay is retryTimes * 1000
	 * ms. Values above 2 stop retrying, so the receive methods set it to 100 to rule out a retry.
	 */
	private int retryTimes   = 0;
	/**
	 * True while a delayed retry is pending, so a second onClose in that window schedules nothing
	 * more.
	 */
	private boolean retrying = false;

	Timer timer           = null;
	TimerTask task        = null;
	/**
	 * Handler(Callback) binds to the Looper of the thread that builds this channel. Heartbeat
	 * ticks from the Timer thread arrive as what == 1, so sendHeartbeat runs on that Looper's
	 * thread.
	 */
	private final Handler handler =
			new Handler(
					new android.os.Handler.Callback() {
						public boolean handleMessage(
								Message message) {
							switch (message.what) {
								case 1:
									sendHeartbeat();
									break;
							}
							return false;
						}
					});

	private WebRTCSignallingChannelState signallingChannelState =
			WebRTCSignallingChannelState.CLOSED;

	@Override
	public void broadcastSignallingMessage(WebRTCSignallingMessage message) {
		// Passes an empty target client id instead of a specific peer's id; the server receives it
		// as the clientId field.
		sendSignallingMessage(message, "");
	}

	@Override
	public void check(WebRTCRoomInformation roomInfo,
					  Object data,
					  WebRTCOnSignallingChannelCheckEvents events) {
		this.roomInformation = roomInfo;
		this.onSignallingChannelCheckEvents = events;
		this.checkCallbackData = data;

		this.isCheck = true;

		// As in register(), an already opened connection is reused for the check.
		if (signallingChannelState == WebRTCSignallingChannelState.OPENED) {
			sendCheck();
		} else {
			connect();
		}
	}

	@Override
	public void drop(final String clientId) {

		// Asks the server to drop another client; JSON failures are only logged.
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("clientId", clientId);
			sendCommand(COMMAND_DROP, dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public WebRTCRoomInformation getRoomInfo() {
		return roomInformation;
	}

	@Override
	public WebRTCSignallingChannelState getSignallingChannelState() {
		return signallingChannelState;
	}

	@Override
	public void hangup() {
		// The hangup command must be sent before the state becomes CLOSED, because sendText
		// refuses to send in CLOSED. The CLOSED transition also stops the heartbeat.
		if (isHangup || dropped) return;

		isHangup = true;
		sendCommand(COMMAND_HANGUP, "");
		setSignallingChannelState(WebRTCSignallingChannelState.CLOSED);
	}

	@Override
	public void register(WebRTCRoomInformation roomInfo,
						 String clientId,
						 WebRTCSignallingChannel.OnSignallingChannelEvents events) {
		// Clearing isCheck makes onOpen and any later retry take the register path instead of the
		// check path.
		isCheck = false;
		this.roomInformation = roomInfo;
		this.clientId = clientId;
		this.onSignallingChannelEvents = events;

		// Only OPENED reuses the socket; from REGISTERED, connect() first disconnects and discards
		// the old connection.
		if (signallingChannelState == WebRTCSignallingChannelState.OPENED) {
			sendRegister();
		} else {
			connect();
		}
	}

	@Override
	public void sendCustomMessage(String message, String otherClientId) {
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("message", message);
			dataObject.put("clientId", otherClientId);
			sendCommand(COMMAND_CUSTOM, dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void sendSignallingMessage(WebRTCSignallingMessage message, String otherClientId) {
		JSONObject dataObject = new JSONObject();

		try {
			// The signalling message travels as a JSON string inside the data object, not as a
			// nested object; receiveSignallingMessage parses it back with messageFromJSONString.
			dataObject.put("signalling", message.getJSONString());
			dataObject.put("clientId", otherClientId);
			sendCommand(COMMAND_SIGNALLING, dataObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the WebSocket connection events and dispatches the server commands.
	 */
	private final class WebSocketObserver implements WebSocketConnectionObserver {
		private WebSocketObserver() {
		}

		public final void onClose(
				WebSocketCloseNotification code, String reason) {
			new StringBuilder("WebSocket client closed. Code: ").append(code)
			.append(". Reason: ").append(reason)
			.append(". State: ").append(signallingChannelState);

			// Gives up when the state is anything but REGISTERED or CLOSED (for example OPENED or
			// ERROR), when three retries are already used, or after a drop. Giving up sets CLOSED
			// unless dropped and reports a pending check as "false". Trace: closes one to three
			// see retryTimes 0, 1 and 2, so they retry after 1000, 2000 and 3000 ms. The fourth
			// close sees 3 > 2 and stops.
			if (!((signallingChannelState == WebRTCSignallingChannelState.REGISTERED)
					|| (signallingChannelState ==
					WebRTCSignallingChannelState.CLOSED))
					|| (retryTimes > 2) || dropped) {
				if (!dropped) {
					setSignallingChannelState(WebRTCSignallingChannelState.CLOSED);
				}

				if (isCheck) {
					receiveCheckResult("false");
				}
				return;
			}
			if (retrying) return;
			retryTimes++;
			retrying = true;
			// The Runnable clears retrying, does nothing after a hangup, then re-runs check() or
			// register() with the stored room, client and callback arguments.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					retrying = false;
					if (isHangup) return;
					if (isCheck) {
						WebRTCWebSocketClientSignallingChannel.this.check
								(roomInformation,
										checkCallbackData,
										onSignallingChannelCheckEvents);
					} else {
						register(roomInformation,
								clientId,
								onSignallingChannelEvents);
					}
				}
			}, retryTimes * 1000);
		}

		public final void onTextMessage(final String message) {
			try {
				// Each message must be an object with a "command" string; its "data" is read as a
				// string. Unknown commands are ignored, and a parse failure disconnects the
				// socket.
				JSONObject jsonMessage = new JSONObject(message);
				String command = jsonMessage.getString("command");

				if (command.equals(COMMAND_REGISTER)) {
					receiveRegisterResult(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_HEARTBEAT)) {
					receiveHeartbeat();
				} else if (command.equals(COMMAND_DISCONNECT)) {
					receiveDisconnect(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_HANGUP)) {
					receiveHangup(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_SIGNALLING)) {
					receiveSignallingMessage(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_CUSTOM)) {
					receiveCustomMessage(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_ONLINE)) {
					receiveOnline(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_CHECK)) {
					receiveCheckResult(jsonMessage.getString("data"));
				} else if (command.equals(COMMAND_DROP)) {
					// dropped is set first so that anything triggered by onDrop sends nothing. The
					// socket reference is then released without calling disconnect.
					dropped = true;
					onSignallingChannelEvents.onDrop();
					stopHeartbeatTimer();
					if (socketConnection != null) {
						socketConnection = null;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				socketConnection.disconnect();
			}
		}

		@Override
		public void onOpen() {
			new StringBuilder("WebSocket client opened to: ")
					.append(roomInformation.getSignallingServerAddress());
			// The state must become OPENED before sending, because sendText drops text while the
			// state is CLOSED, OPENING or ERROR.
			setSignallingChannelState(WebRTCSignallingChannelState.OPENED);

			if (!isCheck) {
				sendRegister();
			} else {
				sendCheck();
			}
		}

		@Override
		public void onRawTextMessage(byte[] payload) {
		}

		@Override
		public void onBinaryMessage(byte[] payload) {
		}
	}

	private void sendText(final String text) {
		if (dropped) {
			return;
		}

		// Text is sent only in OPENED or REGISTERED, and only while the connection reports
		// isConnected().
		if ((signallingChannelState == WebRTCSignallingChannelState.CLOSED) ||
				(signallingChannelState == WebRTCSignallingChannelState.OPENING) ||
				(signallingChannelState == WebRTCSignallingChannelState.ERROR)) {
			// In CLOSED, a socket still held is disconnected and released. After hangup(), the
			// next send attempt therefore tears the connection down.
			if ((socketConnection != null) &&
					(signallingChannelState ==
							WebRTCSignallingChannelState.CLOSED)) {
				socketConnection.disconnect();
				socketConnection = null;
			}
			return;
		}

		if ((socketConnection != null) && socketConnection.isConnected()) {
			// Writes straight to the library's writer queue; when the socket is null or not
			// connected, the text is silently discarded.
			socketConnection.mWebSocketWriter.forward(
					new WebSocketMessage.TextMessage(text));
		}
	}

	private void connect() {
		// A registered socket is torn down so that re-registering gets a fresh connection. In the
		// other states an existing WebSocketConnection object is reused.
		if (((signallingChannelState ==
				WebRTCSignallingChannelState.REGISTERED)) &&
				(socketConnection != null)) {
			socketConnection.disconnect();
			socketConnection = null;
		}

		if (socketConnection == null) {
			socketConnection = new WebSocketConnection();
		}
		// The connection setup runs in doInBackground. Any failure there only moves the state to
		// ERROR; nothing is thrown to the caller of connect().
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			protected Object doInBackground(Object[] params)
			{
				try
				{
					new StringBuilder("WebSocket connecting to: ")
							.append(WebRTCWebSocketClientSignallingChannel
									.this.roomInformation.getSignallingServerAddress());
					WebSocketConnection connection = socketConnection;
					URI uri = new URI(roomInformation
							.getSignallingServerAddress());
					WebSocketObserver observer = webSocketObserver;
					WebSocketOptions options = new WebSocketOptions();
					if (connection.isConnected()) {
						throw new WebSocketException("already connected");
					}
					// Library fields are filled in by hand before connect(). The observer is held
					// only through a WeakReference, so the webSocketObserver field is what keeps
					// it reachable.
					connection.mWebSocketURI = uri;
					// Only plain and secure WebSocket schemes are accepted
					if (!connection.mWebSocketURI.getScheme().equals("ws") && !connection.mWebSocketURI.getScheme().equals("wss")) {
						throw new WebSocketException("unsupported scheme for WebSockets URI");
					}
					connection.mWebSocketSubprotocols = null;
					connection.mWebSocketConnectionObserver = new WeakReference<>(observer);
					connection.mWebSocketOptions = new WebSocketOptions(options);
					connection.connect();
				}
				catch (WebSocketException exception)
				{
					setSignallingChannelState(
							WebRTCSignallingChannelState.ERROR);
					exception.printStackTrace();
				}catch (URISyntaxException e) {
					setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
					e.printStackTrace();
				} catch (Exception e) {
					setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}

	/**
	 * Returns the raw elements of the JSON array under key, e.g. {"users":["a","b"]} gives [a, b].
	 * It returns null when the key is absent or when reading fails, and logs the failure.
	 */
	public static ArrayList getArrayList(JSONObject jsonObject, String key)
	{
		ArrayList result = null;
		try
		{
			if (jsonObject.has(key)) {
				ArrayList items = new ArrayList();
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				for (int i = 0; i < jsonArray.length(); i++) {
					items.add(jsonArray.get(i));
				}
				result = items;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Ignored unless a check is pending. retryTimes = 100 keeps the next close from reconnecting.
	 * The raw data string, or "false" from onClose, goes to onCheck with the caller's data, and
	 * that data reference is then dropped.
	 */
	private void receiveCheckResult(String data) {
		if (!isCheck) return;
		retryTimes = 100;
		isCheck = false;
		if (onSignallingChannelCheckEvents != null) {
			onSignallingChannelCheckEvents.
					onCheck(checkCallbackData, data);
		}
		checkCallbackData = null;
	}

	private void receiveCustomMessage(String dataJSONString) {
		try {
			JSONObject dataJSON = new JSONObject(dataJSONString);
			String message = dataJSON.getString("message");
			String clientId = dataJSON.getString("clientId");
			onSignallingChannelEvents.onReceiveCustomMessage
					(message, clientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void receiveDisconnect(String infoJSONString) {
		onSignallingChannelEvents.onClientDisconnect(infoJSONString);
	}

	private void receiveHangup(String userId) {
		onSignallingChannelEvents.onClientHangup(userId);
	}

	private void receiveHeartbeat() { }

	private void receiveOnline(String userId) {
		onSignallingChannelEvents.onClientJoin(userId);
	}

	private void receiveRegisterResult(String registerJSONString) {
		// Set before parsing, so a malformed or rejected register result leaves retries disabled
		// for the next close.
		retryTimes = 100;
		try {
			JSONObject registerJSON = new JSONObject(registerJSONString);
			if (registerJSON.has("success")) {
				boolean success = registerJSON.getBoolean("success");
			}
			ArrayList users = getArrayList(registerJSON, "users");
			// The server's user list must include this client's own id; otherwise the state
			// becomes ERROR and onRegister is not called.
			if ((users == null) || !users.contains(clientId)) {
				setSignallingChannelState(WebRTCSignallingChannelState.ERROR);
				return;
			}

			if (((!roomInformation.getP2p()) ||
					((users.size() != 0) && users.contains(clientId)))) {
				ArrayList usersArray = new ArrayList();
				// The listener gets a new list holding the same elements as the parsed users list.
				usersArray.addAll(users);
				onSignallingChannelEvents.onRegister(usersArray);
				setSignallingChannelState(
						WebRTCSignallingChannelState.REGISTERED);

				// Retries are re-armed only after a successful register. The heartbeat is stopped
				// before it is started, so only one timer runs.
				retryTimes = 0;
				stopHeartbeatTimer();
				startHeartbeatTimer();
			}
			else {
				setSignallingChannelState(
						WebRTCSignallingChannelState.ERROR);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void receiveSignallingMessage(String dataJSONString) {
		try {
			JSONObject dataJSON = new JSONObject(dataJSONString);
			// The data object carries the sender in "clientId" and the signalling payload as a
			// JSON string in "signalling".
			String signallingString = dataJSON.getString("signalling");
			String otherClientId = dataJSON.getString("clientId");
			WebRTCSignallingMessage message = WebRTCSignallingMessage
					.messageFromJSONString(signallingString);
			onSignallingChannelEvents.onReceiveSignallingMessage(message,
					otherClientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void sendCheck() {
		JSONObject dataJSON = new JSONObject();
		try {
			dataJSON.put("roomId", roomInformation.getRoomId());
			sendCommand(COMMAND_CHECK, dataJSON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * String data becomes a JSON string value; for example, a heartbeat is sent with command
	 * "heartbeat" and data "". Every send goes through sendText and its state and dropped checks.
	 */
	private void sendCommand(String command, String dataJSONString) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ARG_COMMAND, command);
			jsonObject.put(ARG_DATA, dataJSONString);
			sendText(jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The JSONObject overload nests data as an object rather than a string.
	 */
	private void sendCommand(String command, JSONObject dataJSON) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(ARG_COMMAND, command);
			jsonObject.put(ARG_DATA, dataJSON);
			sendText(jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendHeartbeat() {
		if (dropped) return;
		sendCommand(COMMAND_HEARTBEAT, "");
	}

	/**
	 * Sends roomId, this client's id and the room's signalling server key under "key".
	 */
	private void sendRegister() {
		JSONObject dataJSON = new JSONObject();
		try {
			dataJSON.put("roomId", roomInformation.getRoomId());
			dataJSON.put("clientId", clientId);
			dataJSON.put("key", roomInformation.getSignallingServerKey());
			sendCommand(COMMAND_REGISTER, dataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setSignallingChannelState(WebRTCSignallingChannelState state) {
		// Listeners are notified only on an actual change, so repeated CLOSED calls produce one
		// callback. Entering CLOSED or ERROR also stops the heartbeat.
		if (signallingChannelState != state) {
			signallingChannelState = state;
			if (onSignallingChannelEvents != null) {
				onSignallingChannelEvents.onChangeSignallingChannelState
						(signallingChannelState);
			}
			if ((signallingChannelState ==
					WebRTCSignallingChannelState.CLOSED) ||
					(signallingChannelState ==
							WebRTCSignallingChannelState.ERROR)) {
				stopHeartbeatTimer();
			}
		}
	}

	private void startHeartbeatTimer() {
		stopHeartbeatTimer();
		task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		timer = new Timer();
		// The first tick fires 20000 ms after start, then every 20000 ms on the Timer's own
		// thread. Each tick only posts a message to the handler.
		timer.schedule(task, 20000L, 20000L);
	}

	/**
	 * Cancels and clears both the timer and the task; it can be called when no timer is running.
	 */
	private void stopHeartbeatTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
}
