/*
 * Mutable collection of custom ads: add or remove one or many, clear, iterate and count. Duplicate
 * handling belongs to the implementation.
 */
package com.allezo.yxf;

import java.util.Iterator;
import java.util.List;

public interface CustomADSet {
    /**
     * 添加一个广告
     *
     * @param ad 广告
     */
    void addCustom(CustomAD ad);

    /**
     * 添加一组广告
     *
     * @param adList 广告集
     */
    void addCustomList(List<CustomAD> adList);

    void removeCustom(CustomAD ad);

    void removeCustomList(List<CustomAD> adList);

    void clear();

    Iterator<CustomAD> iterator();

    int size();
}
