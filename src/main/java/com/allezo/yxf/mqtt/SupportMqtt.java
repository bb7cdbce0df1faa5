/*
 * Keeps one MQTT session in a bound background service and routes its traffic. connect builds the
 * login JSON, then starts and binds AllezoMqttService. Once the binder arrives, the receive
 * listener is set and the session connects. A successful connect notifies listeners and subscribes
 * to the command topic. Each received command goes to the registered interceptors, which may echo
 * it back on the report topic. A binder failure reruns connect with the stored config.
 */
package com.allezo.yxf.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.allezo.component_log.Log;
import com.allezo.component_mqtt.AllezoMqttService;
import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportMqtt {
	public static final String TAG = SupportMqtt.class.getSimpleName();

	private final Gson gson = new Gson();

	private String reportTopic;
	private String topicCommand;
	private String deviceUuid;
	private Context appContext;
	private String connectJson;
	private IMqtt mqtt;
	private MqttConfig mqttConfig;

	private SupportMqtt() {
	}

	private static SupportMqtt mSupportMqtt = null;

	/**
	 * Creates the instance lazily on the first call. disConnect clears it, so the next call builds
	 * a fresh one.
	 */
	public static SupportMqtt getInstance() {
		if (mSupportMqtt == null) {
			mSupportMqtt = new SupportMqtt();
		}
		return mSupportMqtt;
	}

	/**
	 * Only stores the config, starts the service and binds it; the actual MQTT connect happens
	 * later in onServiceConnected. If building the JSON throws, connectJson keeps its earlier
	 * value.
	 */
	public void connect(Context appContext, MqttConfig mqttConfig) {
		this.appContext = appContext;
		this.mqttConfig = mqttConfig;
		String productKey = mqttConfig.getTopicproductkey();
		topicCommand = mqttConfig.getTopicsubcommand();
		reportTopic = mqttConfig.getTopicsubreport();
		String deviceSecret = mqttConfig.getDevicesecret();
		deviceUuid = mqttConfig.getDeviceuuid();

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("productKey", productKey);
			jsonObject.put("deviceName", deviceUuid);
			jsonObject.put("deviceSecret", deviceSecret);
			connectJson = jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "连接物联网服务" + connectJson);
		Intent service = new Intent(appContext, AllezoMqttService.class);
		// From Android 8.0 a background app must use startForegroundService, and the started
		// service is then expected to enter the foreground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			appContext.startForegroundService(service);
		} else {
			appContext.startService(service);
		}
		// Binding delivers the IMqtt binder to serviceConnection. BIND_AUTO_CREATE creates the
		// service if it is not already running.
		appContext.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "准备连接物联网 " + connectJson);
			// The receive listener is set before connect, so no incoming message arrives without a
			// handler.
			mqtt = IMqtt.Stub.asInterface(service);
			try {
				mqtt.setOnReceiveListener(onReceiveListener);
				mqtt.connect(connectJson, new OnInitListener.Stub() {
					@Override
					public void onInitError(int errCode, String errMsg) throws RemoteException {

					}

					@Override
					public void onInitDone() throws RemoteException {

					}
				}, onConnectListener);
			} catch (RemoteException e) {
				// Any binder failure here starts the whole connect sequence again.
				onRemoteException(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e(TAG, "onServiceDisconnected");
		}
	};

	private OnConnectListener.Stub onConnectListener = new OnConnectListener.Stub() {
		@Override
		public void onConnect(boolean isConnected, String msg) throws RemoteException {
			Log.i(TAG, "isConnected : " + isConnected + ",msg : " + msg);
			// Listeners run before the subscribe call, on every successful connect, including ones
			// started again by onRemoteException.
			if (isConnected) {
				for (OnConnectSuccessListener onConnectSuccessListener : onConnectSuccessListeners) {
					onConnectSuccessListener.onConnectSuccess();
				}
			}
			if (mqtt != null && isConnected) {
				mqtt.subscribe(topicCommand, onSubscribeListener);
			}
		}
	};

	private OnSubscribeListener.Stub onSubscribeListener = new OnSubscribeListener.Stub() {

		@Override
		public void onSubscribe(boolean isSubscribed, String msg) throws RemoteException {
			Log.i(TAG, "isSubscribed : " + isSubscribed + ",msg : " + msg);
		}
	};

	/**
	 * Parses each message as a Command and offers it to the interceptors whose which() equals its
	 * command value.
	 */
	private OnReceiveListener.Stub onReceiveListener = new OnReceiveListener.Stub() {

		@Override
		public void onReceive(String topic, String receive) throws RemoteException {
			Command command = null;
			try {
				command = gson.fromJson(receive, Command.class);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "接收物联网信息:" + receive + ",解析异常 ", e);
			}
			// Null when parsing threw, or when Gson gets empty input.
			if (command == null) {
				Log.e(TAG, "接收物联网信息: command对象解析为空");
				return;
			}
			String commandValue = command.getCommand();
			// A message without a command field is retried in the AliCommand shape.
			if (commandValue == null) {
				Log.e(TAG, "接收物联网信息: commandValue == null");
				unknownCommand(receive);
				return;
			}
			JsonElement objData = command.getData();
			int remoteType = command.getType();
			// The original type is read first. The same object is then rewritten as an Android
			// notify from this device, so it can be echoed back as a reply.
			command.setUuid(deviceUuid);
			command.setRemote(MessageSource.ANDROID.remote());
			command.setType(MessageType.NOTIFY.type());
			for (Interceptor interceptor : interceptors) {
				if (interceptor == null) {
					continue;
				}
				if (commandValue.equals(interceptor.which())) {
					// For a REQUEST the command is echoed to the report topic as an
					// acknowledgement before intercept runs, unless the interceptor asks to ignore
					// it.
					if (MessageType.REQUEST.type() == remoteType) {
						if (!interceptor.ignore()) {
							command.setTimestamp(System.currentTimeMillis());
							publishReport(command, null);
						}
					}
					// Returning true stops the search. Returning false lets later interceptors
					// with the same command value run too, each of which may echo again.
					if (interceptor.intercept(topic, command, interceptor.parseData(gson, objData))) {
						return;
					}
				}
			}
			Log.w(TAG, "未拦截信息 topic : " + topic + ",receive : " + receive);
		}
	};

	/**
	 * Parse errors are swallowed; the listener is called only when one is set and parsing produced
	 * an object.
	 */
	private void unknownCommand(String receive) {
		AliCommand command = null;
		try {
			command = gson.fromJson(receive, AliCommand.class);
		} catch (Exception e) {

		}
		if (onAliCommandListener != null && command != null) {
			onAliCommandListener.onAliCommand(command);
		}
	}


	/**
	 * Copy-on-write list, so onConnect can iterate while listeners are added from another thread.
	 */
	private final List<OnConnectSuccessListener> onConnectSuccessListeners = new CopyOnWriteArrayList<>();

	private OnAliCommandListener onAliCommandListener;
	/**
	 * Matched in insertion order by onReceive. addInterceptor skips entries already present by
	 * equals.
	 */
	private final List<Interceptor> interceptors = new ArrayList<>();

	/**
	 * A listener already added is not added again.
	 */
	public void addOnConnectSuccessListener(OnConnectSuccessListener onConnectSuccessListener) {
		if (!onConnectSuccessListeners.contains(onConnectSuccessListener)) {
			onConnectSuccessListeners.add(onConnectSuccessListener);
		}
	}

	public void addInterceptor(Interceptor interceptor) {
		if (!interceptors.contains(interceptor)) {
			interceptors.add(interceptor);
		}
	}

	public void cleanInterceptors() {
		interceptors.clear();
	}

	/**
	 * Sends the whole command, serialized by Gson, to the report topic taken from the last config.
	 */
	public void publishReport(Command command, OnSendListener onSendListener) {
		publish(reportTopic, gson.toJson(command), onSendListener);
	}

	/**
	 * With no binder yet the payload is dropped and the listener is never called. On a binder
	 * failure it reconnects first, then reports false with the stack trace.
	 */
	private void publish(String topic, String payload, OnSendListener onSendListener) {
		if (mqtt != null) {
			try {
				mqtt.publish(topic, payload, onSendListener);
			} catch (RemoteException e) {
				onRemoteException(e);
				if (onSendListener != null) {
					try {
						onSendListener.onSend(false, "发送失败:" + Log.getStackTraceString(e));
					} catch (RemoteException remoteException) {
					}
				}
			}
		}
	}

	/**
	 * Also unbinds the service and drops the singleton, so getInstance afterwards returns a new,
	 * unconfigured instance.
	 */
	public void disConnect() {
		if (mqtt != null) {
			try {
				mqtt.disconnect();
			} catch (RemoteException e) {
				Log.e(TAG, "disConnect", e);
			}
		}
		if (appContext != null) {
			// appContext is only set by connect, which always binds, so this unbinds the binding
			// made there.
			appContext.unbindService(serviceConnection);
		}
		mqtt = null;
		mSupportMqtt = null;
	}


	/**
	 * Any binder failure but one in disConnect is treated as a lost connection and restarts the
	 * whole connect sequence with the last config.
	 */
	private void onRemoteException(RemoteException exception) {
		connect(appContext, mqttConfig);
	}

	public void setOnAliCommandListener(OnAliCommandListener onAliCommandListener) {
		this.onAliCommandListener = onAliCommandListener;
	}

	/**
	 * Receives messages that carry no command field, parsed as AliCommand.
	 */
	public interface OnAliCommandListener {
		void onAliCommand(AliCommand aliCommand);
	}

	public interface OnConnectSuccessListener {
		void onConnectSuccess();
	}
}
