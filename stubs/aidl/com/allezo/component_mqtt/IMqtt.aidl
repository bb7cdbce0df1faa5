// Stand-in for the maker's MQTT component (component_mqtt): the binder interface SupportMqtt calls.
package com.allezo.component_mqtt;

import com.allezo.component_mqtt.OnConnectListener;
import com.allezo.component_mqtt.OnInitListener;
import com.allezo.component_mqtt.OnReceiveListener;
import com.allezo.component_mqtt.OnSendListener;
import com.allezo.component_mqtt.OnSubscribeListener;

interface IMqtt {
    void setOnReceiveListener(OnReceiveListener listener);
    void connect(String connectJson, OnInitListener onInitListener, OnConnectListener onConnectListener);
    void subscribe(String topic, OnSubscribeListener listener);
    void publish(String topic, String payload, OnSendListener listener);
    void disconnect();
}
