package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * A verified subscription: active or not, a message, the lower-case issue ids it grants (null
 * when the reply lists none, then being active grants everything) and the user info.
 */
public class Subscription {
    private boolean active;
    private String message;
    private ArrayList<String> issues;
    /**
     * Starts empty and setUserInfo maps null to empty, so userInfo() is never null.
     */
    private Dictionary userInfo = new Dictionary();

    /** The provider's name is not needed here. */
    public Subscription(String provider) {
    }

    public void setUserInfo(Dictionary userInfo) {
        this.userInfo = userInfo != null ? userInfo : new Dictionary();
    }

    public void setSubscriptionMessage(String message) {
        this.message = message;
    }

    public void setSubscriptionActive(boolean active) {
        this.active = active;
    }

    public void setIssues(ArrayList<String> issues) {
        this.issues = issues;
    }

    public ArrayList<String> issues() {
        return issues;
    }

    public boolean grantsAccessToIdentifier(String identifier) {
        if (identifier == null) return false;
        // The id is lower-cased and trimmed, so " Issue1 " matches "issue1"; an empty list grants
        // nothing even when active.
        return issues != null ? issues.contains(identifier.toLowerCase().trim()) : active;
    }

    public boolean subscriptionActive() {
        return active;
    }

    public Dictionary userInfo() {
        return userInfo;
    }
}
