/*
 * Stand-in for the maker's MQTT component (component_mqtt): the service (process ":mqtt") whose
 * binder hands each IMqtt call to the implementation IotConfig holds.
 */
package com.allezo.component_mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

public class AllezoMqttService extends Service {
    private static final String CHANNEL = "mqtt";

    private final IMqtt.Stub binder = new IMqtt.Stub() {
        @Override
        public void setOnReceiveListener(OnReceiveListener listener) throws RemoteException {
            IotConfig.getMqttImp().setOnReceiveListener(listener);
        }

        @Override
        public void connect(String connectJson, OnInitListener onInitListener, OnConnectListener onConnectListener) throws RemoteException {
            IotConfig.getMqttImp().connect(connectJson, onInitListener, onConnectListener);
        }

        @Override
        public void subscribe(String topic, OnSubscribeListener listener) throws RemoteException {
            IotConfig.getMqttImp().subscribe(topic, listener);
        }

        @Override
        public void publish(String topic, String payload, OnSendListener listener) throws RemoteException {
            IotConfig.getMqttImp().publish(topic, payload, listener);
        }

        @Override
        public void disconnect() throws RemoteException {
            IotConfig.getMqttImp().disconnect();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, the service must show itself in the foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "MQTT", NotificationManager.IMPORTANCE_MIN));
            startForeground(1, new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
