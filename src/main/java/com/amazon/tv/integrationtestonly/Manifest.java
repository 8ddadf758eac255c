/*
 * Holds the permission name that senders must hold for their broadcasts to reach the receiver.
 */
package com.amazon.tv.integrationtestonly;

public final class Manifest {

    public static final class permission {
        public static final String COMRADE_CAPABILITIES = "com.amazon"
                                                                  + ".device.permission.COMRADE_CAPABILITIES";
    }
}
