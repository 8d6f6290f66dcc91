package com.garrilor.pluginsdk;

public final class R {

    private R() {}
}
