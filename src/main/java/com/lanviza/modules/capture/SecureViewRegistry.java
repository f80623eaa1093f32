/*
 * Keeps the ids of views whose content must be left out of captures. Tracking by id means every
 * view sharing a registered id is hidden, and hide gives an id-less view a generated id first.
 * isHidden checks only the view itself, while isHiddenInTree also checks its ancestors.
 * getHiddenIds hands out the live set that ScreenshotCapturer iterates.
 */
package com.lanviza.modules.capture;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import com.lanviza.Constants;
import com.lanviza.utils.ViewUtils;

import java.util.HashSet;
import java.util.Set;

public class SecureViewRegistry {

    private Set<Integer> hiddenIds = new HashSet<>();

    public boolean isEmpty() {
        return hiddenIds.isEmpty();
    }

    public boolean isHidden(final View view) {
        return this.hiddenIds.contains(view.getId());
    }

    /**
     * Walks from the view up through its parents and returns true at the first view whose id is
     * registered.
     */
    public boolean isHiddenInTree(final View child) {
        if (this.hiddenIds.contains(child.getId())) {
            return true;
        }

        // walk up the parents, looking for a hidden ancestor
        Set<ViewParent> visited = new HashSet<>(16);

        ViewParent parent = child.getParent();
        while (parent != null) {
            visited.add(parent);
            if ((parent instanceof View) && this.hiddenIds.contains(((View)parent).getId())) {
                return true;
            }
            parent = parent.getParent();
            // The walk stops when the next parent was already visited, so a parent chain that
            // loops cannot spin forever.
            if (visited.contains(parent)) {
                // prevent loop
                break;
            }
        }

        return false;
    }

    public void hide(View view) {
        if (view == null) {
            Log.d(Constants.TAG, "View is null. Cannot hide null views.");
            return;
        }

        // View.NO_ID is -1. A generated id lets a view that had none be registered.
        if (view.getId() == View.NO_ID) {
            view.setId(ViewUtils.generateViewId());
        }

        this.addId(view.getId());
    }

    public void addId(Integer viewId) {
        hiddenIds.add(viewId);
    }

    /**
     * The returned set is the live backing set, so later hide calls show up in it.
     */
    public Set<Integer> getHiddenIds() {
        return hiddenIds;
    }
}
