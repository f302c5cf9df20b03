/*
 * Maps MEGA's numeric node type codes to constants by ordinal, 0 for FILE through 4 for TRASH.
 * fromCode gives null for -1, 5 or any other code outside that range.
 */
package com.android.cloud.providers.mega;

/**
 * Kinds of MEGA nodes. The ordinal is the API's "t" code, so the order must stay.
 */
public enum NodeType {
    FILE,
    DIRECTORY,
    ROOT,
    INBOX,
    TRASH;

    /** The type for an API "t" code; null for a code outside the known ones. */
    public static NodeType fromCode(int code) {
        NodeType[] types = values();
        return code >= 0 && code < types.length ? types[code] : null;
    }
}
