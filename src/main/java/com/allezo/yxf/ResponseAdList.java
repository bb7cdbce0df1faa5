/*
 * Gson model holding the list of normal ads from a response.
 */
package com.allezo.yxf;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class ResponseAdList {

    /**
     * The JSON name ad-list contains a hyphen, so it is mapped to the field explicitly.
     */
    @SerializedName("ad-list")
    private List<NormalAD> adList;

    public List<NormalAD> getAdList() {
        return adList;
    }

    public void setAdList(List<NormalAD> adList) {
        this.adList = adList;
    }
}
