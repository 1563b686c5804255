package com.evdelix.core.utils;

import com.google.gson.Gson;

/**
 * @name 功能: SDK 统一的 Gson
 */
public class GsonCreator {

    public static Gson create() {
        return new Gson();
    }
}
