package com.car.carhelp_relse;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
