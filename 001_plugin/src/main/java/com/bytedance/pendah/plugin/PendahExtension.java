/*
 * Plugin settings: a list of blacklist entries and an auto-show switch that reads true until set
 * explicitly.
 */
package com.bytedance.pendah.plugin;

import java.util.LinkedList;
import java.util.List;

public class PendahExtension {
    List<String> blackList;
    boolean autoShowSwitch;
    /**
     * Tells an explicit false from no setting, so isAutoShowSwitch can default to true.
     */
    boolean isAutoShowSwitchSet = false;

    public List<String> getBlackList() {
        return blackList;
    }

    public void addBlackList(String blackListElement) {
        // Created on first add, so getBlackList returns null until something is added or set.
        if (blackList == null) {
            blackList = new LinkedList<>();
        }
        blackList.add(blackListElement);
    }

    public boolean isAutoShowSwitch() {
        if (isAutoShowSwitchSet) {
            return autoShowSwitch;
        }
        return true;
    }

    public void setAutoShowSwitch(boolean show) {
        isAutoShowSwitchSet = true;
        this.autoShowSwitch = show;
    }

    public void setBlackList(List<String> blackList) {
        // Keeps the caller's list itself; later addBlackList calls append to it.
        this.blackList = blackList;
    }
}
