package com.obmetra.libffmpeg;

public final class R {
    private R() {}
}
