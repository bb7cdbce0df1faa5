/*
 * Plain holder pairing a device UUID with its ad slot ids; the constructor and setters keep the
 * given array reference.
 */
package com.allezo.yxf;

public class ReportSlotIdsModel {

    private String deviceUuid;
    private int[] slotIds;

    public ReportSlotIdsModel(String deviceUuid, int[] slotIds) {
        this.deviceUuid = deviceUuid;
        this.slotIds = slotIds;
    }


    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public int[] getSlotIds() {
        return slotIds;
    }

    public void setSlotIds(int[] slotIds) {
        this.slotIds = slotIds;
    }
}
