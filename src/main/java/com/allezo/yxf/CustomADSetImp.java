/*
 * Backs CustomADSet with a LinkedHashSet, so iteration follows first-insertion order. An ad equal
 * to one already held (same customId) is not added again and does not move the existing entry.
 */
package com.allezo.yxf;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class CustomADSetImp implements CustomADSet {
    @Override
    public void addCustom(CustomAD ad) {
        linkedHashSet.add(ad);
    }

    @Override
    public void addCustomList(List<CustomAD> adList) {
        // LinkedHashSet.addAll throws NullPointerException for a null list.
        linkedHashSet.addAll(adList);
    }

    @Override
    public void removeCustom(CustomAD ad) {
        linkedHashSet.remove(ad);
    }

    @Override
    public void removeCustomList(List<CustomAD> adList) {
        linkedHashSet.removeAll(adList);
    }

    @Override
    public void clear() {
        linkedHashSet.clear();
    }

    @Override
    public Iterator<CustomAD> iterator() {
        return linkedHashSet.iterator();
    }

    @Override
    public int size() {
        return linkedHashSet.size();
    }

    private final LinkedHashSet<CustomAD> linkedHashSet = new LinkedHashSet<>();
}
