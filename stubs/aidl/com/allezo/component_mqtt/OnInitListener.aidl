// Stand-in for the maker's MQTT component (component_mqtt): the binder interface SupportMqtt calls.
package com.allezo.component_mqtt;

interface OnInitListener {
    void onInitError(int errCode, String errMsg);
    void onInitDone();
}
