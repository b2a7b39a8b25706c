package com.cocos.sdk.b2_erolabs;

public final class R {
    private R() {
    }

}
