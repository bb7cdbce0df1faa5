/*
 * Callback given a list of ads of any AD type.
 */
package com.allezo.yxf;

import com.allezo.component_widget.AD;

import java.util.List;

public interface OverallAdListener {
    void onAdRequest(List<? extends AD> adList);
}
