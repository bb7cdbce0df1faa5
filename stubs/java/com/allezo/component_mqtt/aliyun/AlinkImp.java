/*
 * Stand-in for the maker's MQTT component (component_mqtt): the broker link, with Eclipse Paho in
 * place of the cloud IoT SDK. The system property yxf.mqtt.broker (e.g. tcp://127.0.0.1:1883)
 * gives the broker on this machine in place of the cloud broker of the product key.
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
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AlinkImp extends IMqtt.Stub {
    public static final String BROKER_PROPERTY = "yxf.mqtt.broker";

    private final Context context;
    private volatile MqttAsyncClient client;
    private OnReceiveListener onReceiveListener;
    private OnConnectListener onConnectListener;

    public AlinkImp(Context context) {
        this.context = context;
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
            MqttClientPersistence persistence = IotConfig.getTraceDir() == null
                    ? new MemoryPersistence() : new MqttDefaultFilePersistence(IotConfig.getTraceDir().getAbsolutePath());
            MqttAsyncClient created = new MqttAsyncClient(broker, deviceName, persistence);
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
            if (onConnectListener != null) {
                onConnectListener.onConnect(false, e.toString());
            }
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
                listener.onReceive(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

    private void tellConnect(boolean connected, String msg) {
        OnConnectListener listener = onConnectListener;
        if (listener != null) {
            try {
                listener.onConnect(connected, msg);
            } catch (RemoteException ignored) {
                // the caller is gone
            }
        }
    }

    @Override
    public synchronized void subscribe(String topic, OnSubscribeListener listener) throws RemoteException {
        try {
            client.subscribe(topic, 1, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    answer(true, "subscribed " + topic);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    answer(false, String.valueOf(exception));
                }

                private void answer(boolean success, String msg) {
                    try {
                        listener.onSubscribe(success, msg);
                    } catch (RemoteException ignored) {
                        // the caller is gone
                    }
                }
            });
        } catch (MqttException | RuntimeException e) {
            listener.onSubscribe(false, e.toString());
        }
    }

    @Override
    public synchronized void publish(String topic, String payload, OnSendListener listener) throws RemoteException {
        try {
            client.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    answer(true, "published to " + topic);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    answer(false, String.valueOf(exception));
                }

                private void answer(boolean success, String msg) {
                    if (listener != null) {
                        try {
                            listener.onSend(success, msg);
                        } catch (RemoteException ignored) {
                            // the caller is gone
                        }
                    }
                }
            });
        } catch (MqttException | RuntimeException e) {
            if (listener != null) {
                listener.onSend(false, e.toString());
            }
        }
    }

    @Override
    public synchronized void disconnect() {
        MqttAsyncClient old = client;
        client = null;
        if (old != null && old.isConnected()) {
            close(old);
        }
    }

    private static void close(MqttAsyncClient old) {
        try {
            old.disconnectForcibly(0, 1000);
            old.close(true);
        } catch (MqttException ignored) {
            // the link is gone either way
        }
    }
}
