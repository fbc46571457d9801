package com.example.lyra;

/** Hand-written: this Maven build generates no BuildConfig. The Maven test build counts as a debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
