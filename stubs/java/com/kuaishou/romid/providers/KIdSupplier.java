package com.kuaishou.romid.providers;

/** Stand-in for the ROM OAID SDK's id supplier. */
public interface KIdSupplier {

    String getOAID();

    void releaseService();
}
