// Stand-in for the maker's MQTT component (component_mqtt): the binder interface SupportMqtt calls.
package com.allezo.component_mqtt;

interface OnConnectListener {
    void onConnect(boolean isConnected, String msg);
}
