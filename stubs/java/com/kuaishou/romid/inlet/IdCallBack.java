package com.kuaishou.romid.inlet;

import com.kuaishou.romid.providers.KIdSupplier;

/** Stand-in for the ROM OAID SDK's callback. */
public interface IdCallBack {

    void OnSupport(boolean isSupport, KIdSupplier supplier);
}
