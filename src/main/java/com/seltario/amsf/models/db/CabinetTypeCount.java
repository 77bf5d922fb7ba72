/*
 * Pairs a cabinet type with its unread count and has no logic.
 */
package com.seltario.amsf.models.db;

public class CabinetTypeCount {
    public String CabinetType;
    public int UnreadCount;
}
