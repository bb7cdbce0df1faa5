/*
 * Handles the basic device command. After the debounce, it takes the first ObjBean of the payload
 * and passes brightness, volume, then the reboot, shutdown and clear-cache flags to the
 * OnRemoteControlListener. Nothing is called when the listener is unset or the payload has no
 * usable entry.
 */
package com.allezo.yxf.mqtt;

import com.allezo.yxf.remote.OnRemoteControlListener;

import java.lang.reflect.Type;
import java.util.List;

public class BasicInterceptor extends AbstractInterceptor<ResponseBasicControl> {

    private OnRemoteControlListener onRemoteControlListener;

    @Override
    protected void onIntercept(String topic, Command command, ResponseBasicControl data) {
        if (data == null) return;
        List<ResponseBasicControl.ObjBean> obj = data.getObj();
        if (obj == null || obj.isEmpty()) return;

        ResponseBasicControl.ObjBean objBean = obj.get(0);
        if (objBean == null || onRemoteControlListener == null) {
            return;
        }
        // Brightness is sent before volume, and both are sent on every call, before any flag.
        int brightness = revise(objBean.getBrightness());
        onRemoteControlListener.onBrightness(brightness);

        int volume = objBean.getVolume();
        onRemoteControlListener.onVolume(volume);

        // The clear-cache flag is read here but acted on last, after reboot and shutdown.
        boolean clearCache = objBean.isClearCache();
        if (objBean.isReboot()) {
            onRemoteControlListener.onReboot();
        }
        if (objBean.isShutDown()) {
            onRemoteControlListener.onShutDown();
        }
        if (clearCache) {
            onRemoteControlListener.onClear();
        }
    }

    /**
     * Scales the range 0 to 225 onto 0 to 255 with integer division, and out-of-range values
     * become 225, which maps to 255. For example, 100 gives 100 × 255 / 225 = 113.
     */
    private int revise(int brightness) {
        if (brightness < 0 || brightness > 225) {
            brightness = 225;
        }
        return brightness * 255 / 225;
    }

    @Override
    public String which() {
        return CommandConstant.DEVICE_BASE.getCommandValue();
    }

    @Override
    public Type getType() {
        // This override is needed because the inherited getType inspects only the interfaces
        // BasicInterceptor declares itself. There are none, so it would return null and parseData
        // would always yield null.
        return ResponseBasicControl.class;
    }

    public void setOnRemoteControlListener(OnRemoteControlListener onRemoteControlListener) {
        this.onRemoteControlListener = onRemoteControlListener;
    }
}
