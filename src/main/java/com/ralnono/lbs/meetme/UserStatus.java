package com.ralnono.lbs.meetme;

/**
 * User status enumerated type.
 */
public enum UserStatus {
    /**
     * Disconnected.
     */
    DISCONNECTED(0),
    /**
     * Connected and visible.
     */
	VISIBLE(1),
    /**
     * Connected and hidden.
     */
	HIDDEN(2);

    private int code;

    private UserStatus(int aCode) {
        this.code = aCode;
    }
    
    public int value() {
        return code;
    }
}
