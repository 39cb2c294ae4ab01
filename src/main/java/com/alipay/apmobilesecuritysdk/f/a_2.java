/*
 * Stores and reads string values under a name and key in two places: an app SharedPreferences
 * file, and a JSON object per config name that SystemConfig reads. Every write passes the value
 * through u0_2.f with u0_2.b() before storing it. Every read passes the stored text through u0_2.s
 * with u0_2.b(), so both sides depend on that same first argument. The two config methods lock on
 * the class, which serializes their read-modify-write of the config JSON. The config writer also
 * mirrors the full JSON into a system property and, when external storage is available, into a
 * file under .SystemConfig.
 */
package com.alipay.apmobilesecuritysdk.f;

import common.CommonUtils;
import common.ExternalStorage;
import common.SystemConfig;

import text.StringUtils;

import android.content.Context;
import android.os.Environment;

import com.google.android.gms.internal.play_billing.u0_2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 提供加密偏好与系统配置的读写能力。
 */
public class a_2 {
    /**
     * 读取加密偏好。
     *
     * @param context Android 上下文。
     * @param preferencesName 偏好名称。
     * @param key 键名。
     * @return 解密后的字符串，失败返回 null。
     */
    public static String a(Context context, String preferencesName, String key) {
        String result = null;
        if (context != null && !CommonUtils.isEmpty(preferencesName) && !CommonUtils.isEmpty(key)) {
            try {
                // Mode 0 is MODE_PRIVATE. A missing key yields "", which the next check turns into
                // null, so absent and empty entries read the same.
                String stored = context.getSharedPreferences(preferencesName, 0).getString(key, "");
                if (CommonUtils.isEmpty(stored)) {
                    return null;
                }
                // Any exception here is swallowed and result stays null, so a caller can't tell a
                // failed transform from a missing entry.
                result = u0_2.s(u0_2.b(), stored);
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * 读取系统配置。
     *
     * @param configName 配置名称。
     * @param key 配置键。
     * @return 配置值，未找到返回 null。
     */
    public static String a(String configName, String key) {
        synchronized (a_2.class) {
            if (CommonUtils.isEmpty(configName) || CommonUtils.isEmpty(key)) {
                return null;
            }
            try {
                String json = SystemConfig.read(configName);
                if (!CommonUtils.isEmpty(json)) {
                    // getString throws JSONException when the key is absent; the catch below turns
                    // that into null, the same answer as an empty stored value.
                    String stored = new JSONObject(json).getString(key);
                    if (CommonUtils.isEmpty(stored)) {
                        return null;
                    }
                    return u0_2.s(u0_2.b(), stored);
                }
            } catch (Throwable e) {
                return null;
            }
        }
        // Reached when SystemConfig returns empty text, meaning no config exists yet for this
        // name.
        return null;
    }

    /**
     * 写入加密偏好。
     *
     * @param context Android 上下文。
     * @param preferencesName 偏好名称。
     * @param key 键名。
     * @param value 值。
     */
    public static void a(Context context, String preferencesName, String key, String value) {
        if (!CommonUtils.isEmpty(preferencesName) && !CommonUtils.isEmpty(key) && context != null) {
            try {
                // If the transform or the write throws, the catch swallows it and the call
                // silently stores nothing.
                String encrypted = u0_2.f(u0_2.b(), value);
                HashMap<String, String> values = new HashMap<>();
                values.put(key, encrypted);
                CommonUtils.writePreferences(context, preferencesName, values);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 根据给定值更新配置 JSON，并写入系统属性及外部存储中的对应配置文件。
     *
     * @param configName 配置名称。
     * @param key 配置键。
     * @param value 配置值。
     */
    public static void a(String configName, String key, String value) {
        synchronized (a_2.class) {
            if (CommonUtils.isEmpty(configName) || CommonUtils.isEmpty(key)) {
                return;
            }
            try {
                // The existing JSON is loaded first so that other keys under the same config name
                // survive the update. Text that fails to parse is replaced by an empty object,
                // which drops those keys.
                String existing = SystemConfig.read(configName);
                JSONObject object = new JSONObject();
                if (CommonUtils.isNotEmpty(existing)) {
                    try {
                        object = new JSONObject(existing);
                    } catch (Exception e) {
                        object = new JSONObject();
                    }
                }
                // Only the new value is transformed; entries loaded from the existing JSON already
                // hold stored text and are kept as they are.
                object.put(key, u0_2.f(u0_2.b(), value));
                String json = object.toString();
                try {
                    // System.setProperty can throw SecurityException. Swallowing it separately
                    // lets the external-file copy still be written.
                    System.setProperty(configName, json);
                } catch (Throwable ignored) {
                }
                if (ExternalStorage.isAvailable()) {
                    // For configName "abc" this gives ".SystemConfig/abc", resolved below against
                    // the external storage root.
                    String relativePath = StringUtils.concat(new StringBuilder(".SystemConfig"), File.separator, configName);
                    try {
                        if (ExternalStorage.isAvailable()) {
                            File file = new File(Environment.getExternalStorageDirectory(), relativePath);
                            // A directory with that name is left in place.
                            if (!file.isDirectory()) {
                                file.getParentFile().mkdirs();
                                // Files.write truncates and replaces the file with the whole JSON
                                // object, not just the changed key.
                                Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
