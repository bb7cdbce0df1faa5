package com.allezo.yxf;

import com.allezo.component_widget.AD;

import java.util.List;

/**
 * 远程广告监听器
 */
public interface OnAdListener {
    /**
     * 远程广告
     *  @param adList 广告集
     */
    void onAd(List<? extends AD> adList);
}
