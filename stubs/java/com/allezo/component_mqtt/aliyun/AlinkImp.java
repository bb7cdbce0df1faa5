/*
 * Stand-in for the maker's MQTT component (component_mqtt): the broker link, with Eclipse Paho in
 * place of the cloud IoT SDK. The system property yxf.mqtt.broker (e.g. tcp://127.0.0.1:1883)
 * gives the broker on this machine in place of the cloud broker of the product key. The link's
 * events and messages are traced to a daily file yyyy_MM_dd.trace in IotConfig's trace folder.
 */
package com.allezo.component_mqtt.aliyun;

import android.content.Context;
import android.os.RemoteException;

import com.allezo.component_mqtt.IMqtt;
import com.allezo.component_mqtt.IotConfig;
import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlinkImp extends IMqtt.Stub {
    public static final String BROKER_PROPERTY = "yxf.mqtt.broker";
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy_MM_dd");
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");

    private volatile MqttAsyncClient client;
    private volatile OnReceiveListener onReceiveListener;
    private volatile OnConnectListener onConnectListener;

    public AlinkImp(Context context) {
    }

    @Override
    public void setOnReceiveListener(OnReceiveListener listener) {
        onReceiveListener = listener;
    }

    @Override
    public synchronized void connect(String connectJson, OnInitListener onInitListener, OnConnectListener onConnectListener) throws RemoteException {
        this.onConnectListener = onConnectListener;
        try {
            JSONObject config = new JSONObject(connectJson);
            String productKey = config.getString("productKey");
            String deviceName = config.getString("deviceName");
            String broker = System.getProperty(BROKER_PROPERTY, "ssl://" + productKey + ".iot-as-mqtt.cn-shanghai.aliyuncs.com:1883");
            disconnect();
            MqttAsyncClient created = new MqttAsyncClient(broker, deviceName, new MemoryPersistence());
            client = created;
            created.setCallback(new Callback(created));
            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(true);
            options.setUserName(deviceName + "&" + productKey);
            options.setPassword(config.optString("deviceSecret").toCharArray());
            onInitListener.onInitDone();
            created.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    // connectComplete tells the listener
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    tellConnect(false, String.valueOf(exception));
                }
            });
        } catch (JSONException | MqttException e) {
            onInitListener.onInitError(-1, e.toString());
            tellConnect(false, e.toString());
        }
    }

    /** Hears one client; a client that is no longer the current one is let go once it connects. */
    private class Callback implements MqttCallbackExtended {
        private final MqttAsyncClient own;

        Callback(MqttAsyncClient own) {
            this.own = own;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (own != client) {
                new Thread(() -> close(own)).start();
                return;
            }
            tellConnect(true, (reconnect ? "reconnected to " : "connected to ") + serverURI);
        }

        @Override
        public void connectionLost(Throwable cause) {
            if (own == client) {
                tellConnect(false, "connection lost: " + cause);
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws RemoteException {
            OnReceiveListener listener = onReceiveListener;
            if (own == client && listener != null) {
                String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
                trace("received " + topic + " " + payload);
                listener.onReceive(topic, payload);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    private void tellConnect(boolean connected, String msg) {
        trace((connected ? "up: " : "down: ") + msg);
        OnConnectListener listener = onConnectListener;
        tell(listener == null ? null : listener::onConnect, connected, msg);
    }

    @Override
    public void subscribe(String topic, OnSubscribeListener listener) {
        reply(listener::onSubscribe, "subscribed " + topic, (current, done) -> current.subscribe(topic, 1, null, done));
    }

    @Override
    public void publish(String topic, String payload, OnSendListener listener) {
        trace("publish " + topic + " " + payload);
        reply(listener == null ? null : listener::onSend, "published to " + topic,
                (current, done) -> current.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false, null, done));
    }

    /** Starts an action on the current client and tells the caller how it ended. */
    private void reply(Reply reply, String done, Action action) {
        MqttAsyncClient current = client;
        try {
            if (current == null) {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            action.start(current, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    tell(reply, true, done);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    tell(reply, false, String.valueOf(exception));
                }
            });
        } catch (MqttException e) {
            tell(reply, false, e.toString());
        }
    }

    private static void tell(Reply reply, boolean success, String msg) {
        if (reply != null) {
            try {
                reply.send(success, msg);
            } catch (RemoteException ignored) {
                // the caller is gone
            }
        }
    }

    private interface Reply {
        void send(boolean success, String msg) throws RemoteException;
    }

    private interface Action {
        void start(MqttAsyncClient client, IMqttActionListener done) throws MqttException;
    }

    @Override
    public void disconnect() {
        MqttAsyncClient old;
        synchronized (this) {
            old = client;
            client = null;
        }
        if (old != null && old.isConnected()) {
            close(old);
        }
    }

    private static void close(MqttAsyncClient old) {
        try {
            old.disconnectForcibly(0, 1000);
        } catch (MqttException ignored) {
            // the link is gone either way
        }
        try {
            old.close(true);
        } catch (MqttException ignored) {
            // a client still connecting is let go when it connects
        }
    }

    private static void trace(String line) {
        File dir = IotConfig.getTraceDir();
        if (dir == null) {
            return;
        }
        synchronized (DAY_FORMAT) {
            Date now = new Date();
            try (FileWriter writer = new FileWriter(new File(dir, DAY_FORMAT.format(now) + ".trace"), true)) {
                writer.write(TIME_FORMAT.format(now) + " " + line + "\n");
            } catch (IOException ignored) {
                // a trace line that can't be written is dropped
            }
        }
    }
}
