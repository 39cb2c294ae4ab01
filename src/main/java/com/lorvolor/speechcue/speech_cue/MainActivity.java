/*
 * Hosts the Flutter UI and bridges it to native code. configureFlutterEngine adds a device-info
 * plugin and five MethodChannels, each served by a ChannelHandler built from this activity and an
 * index from 0 to 4. handleIntent turns share, open-with and process-text intents into import
 * items: text is written, and content URIs are copied, into cache/share-import/ShareImports.
 * buildShareJson wraps those items with an id and a UTC timestamp, and the result is saved as
 * cache/share-import/pending-share-import.json. For intents arriving while the activity runs, the
 * share_import channel kept in methodChannel then sends shareImportAvailable. The remaining public
 * helpers answer standalone questions, and the other lifecycle overrides only call super and log.
 */
package com.lorvolor.speechcue.speech_cue;

import intents.IntentExtras;

import streams.StreamUtils;

import files.FileUtils;

import app.media.ChannelHandler;
import app.media.DeviceInfoPlugin;

import checks.ParamChecks;

import text.Validators;
import text.ServiceMatcher;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends FlutterActivity {
    public static final int DEFAULT_VALUE = 0;

    /** MethodChannel，用于 Flutter 与原生通信 */
    public MethodChannel methodChannel;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging whether saved state exists distinguishes a fresh start from a recreation after
        // process death or a configuration change.
        boolean hasSavedState = savedInstanceState != null;
        Intent launchIntent = getIntent();
        String action = launchIntent != null ? launchIntent.getAction() : null;
        Log.i("SpeechCueMainActivity", "onCreate: savedInstanceState="
                + hasSavedState + ", intent=" + action);
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The base class registration runs first; the extra plugin and the channels are added on
        // top of it.
        super.configureFlutterEngine(flutterEngine);
        
        // 注册 DeviceInfoPlugin
        flutterEngine.getPlugins().add(new DeviceInfoPlugin());
        // 窗口控制通道
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "speech_cue/window_control"
        ).setMethodCallHandler(new ChannelHandler(this, 0));

        // 媒体库通道
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "speech_cue/media_store"
        ).setMethodCallHandler(new ChannelHandler(this, 1));

        // Android 无障碍悬浮层通道
        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "speech_cue/android_accessibility_overlay"
        ).setMethodCallHandler(new ChannelHandler(this, 2));

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "speech_cue/asset_pack"
        ).setMethodCallHandler(new ChannelHandler(this, 3));

        // Only this channel is kept in a field, because handleIntent needs it later to push
        // shareImportAvailable. Until this assignment runs, methodChannel is null and the
        // notification is skipped.
        MethodChannel shareImportChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "speech_cue/share_import"
        );
        shareImportChannel.setMethodCallHandler(new ChannelHandler(this, 4));
        methodChannel = shareImportChannel;
        // 处理启动时 Intent（含分享）
        handleIntent(getIntent(), false);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // intent.
        setIntent(intent);
        Log.i("SpeechCueMainActivity", "onNewIntent: action=" + intent.getAction());
        // 处理运行中新 Intent（含分享）
        handleIntent(intent, true);
    }

    /**
     * 将系统分享/打开文件 Intent 转换为共享导入结构并写入缓存。
     */
    public final void handleIntent(Intent intent, boolean notifyFlutter) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String payload = null;

        if (action != null) {
            switch (action) {
                // An open-with intent yields at most one item. If importUri returns null
                // (unreadable URI), payload stays null and nothing is written.
                case Intent.ACTION_VIEW: {
                    // 处理“用本应用打开”的内容
                    Uri uri = intent.getData();
                    if (uri != null) {
                        JSONArray items = new JSONArray();
                        JSONObject item = importUri(uri, intent.getType());
                        if (item != null) items.put(item);
                        payload = items.length() > 0 ? buildShareJson(items) : null;
                    }
                    break;
                }
                case Intent.ACTION_PROCESS_TEXT: {
                    // 处理“文本处理”入口（选中文本 -> 处理）
                    CharSequence charSequence = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                    String text = charSequence != null ? charSequence.toString() : null;
                    if (text != null) {
                        // A whitespace-only selection trims to blank, importText returns null for
                        // it, and no payload results.
                        String normalized = Validators.trim(text).toString();
                        if (normalized != null) {
                            JSONArray items = new JSONArray();
                            JSONObject itemJson = importText(normalized, "processed-text.txt", "text/plain");
                            if (itemJson != null) items.put(itemJson);
                            payload = items.length() > 0 ? buildShareJson(items) : null;
                        }
                    }
                    break;
                }
                case Intent.ACTION_SEND: {
                    // 处理分享文本与文件（支持文本+附件混合）
                    JSONArray items = new JSONArray();
                    String plainText = intent.getStringExtra(Intent.EXTRA_TEXT);
                    String normalizedText = plainText != null ? Validators.trim(plainText).toString() : null;
                    Uri streamUri = null;
                    // API 33 and later read EXTRA_STREAM through IntentExtras; older versions use
                    // the deprecated untyped getParcelableExtra.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        Uri streamUriFromIntent;
                        streamUriFromIntent = (Uri) IntentExtras.getStreamUri(intent);
                        streamUri = streamUriFromIntent;
                    } else {
                        // noinspection deprecation
                        streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    }

                    if (normalizedText != null && !normalizedText.isEmpty()) {
                        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                        String normalizedSubject = subject != null
                                ? Validators.trim(subject).toString()
                                : null;
                        // A subject such as "Meeting notes", passed through Validators.take with
                        // 48, becomes "Meeting notes.txt". Without a subject the name is
                        // "shared-text.txt".
                        String title = (normalizedSubject != null && !normalizedSubject.isEmpty())
                                ? Validators.take(48, normalizedSubject) + ".txt"
                                : "shared-text.txt";
                        JSONObject itemJson = importText(
                                normalizedText,
                                title,
                                intent.getType() != null ? intent.getType() : "text/plain"
                        );
                        if (itemJson != null) items.put(itemJson);
                    }

                    if (streamUri != null) {
                        JSONObject item = importUri(streamUri, intent.getType());
                        if (item != null) items.put(item);
                    }
                    // buildShareJson returns null for an empty array, so a send with neither
                    // usable text nor a readable stream leaves payload null.
                    payload = buildShareJson(items);
                    break;
                }
                default:
                    break;
            }
        }

        if (payload != null && !Validators.isBlank(payload)) {
            File shareDir = new File(getCacheDir(), "share-import");
            if (!shareDir.exists()) shareDir.mkdirs();
            File pendingFile = new File(shareDir, "pending-share-import.json");
            // Each new payload overwrites this single file, so an earlier pending payload is
            // replaced by the latest one.
            FileUtils.writeText(pendingFile, payload);
            // 通知 Flutter 侧有待处理的分享导入
            if (notifyFlutter && methodChannel != null) {
                methodChannel.invokeMethod("shareImportAvailable", null);
            }
        }
    }

    /**
     * 将单条文本写入缓存文件并构造导入条目。
     */
    public final JSONObject importText(String text, String fileName, String mimeType) {
        try {
            // Blank text produces no file and a null item, which the callers skip.
            if (Validators.isBlank(text)) {
                return null;
            }
            File shareDir = new File(new File(getCacheDir(), "share-import"), "ShareImports");
            if (!shareDir.exists()) shareDir.mkdirs();

            // The millisecond prefix separates repeated imports. The on-disk name is sanitized
            // while the JSON keeps the original: "Meeting notes.txt" is stored as
            // "<millis>-Meeting_notes.txt" but reported as "Meeting notes.txt".
            File targetFile = new File(shareDir, System.currentTimeMillis() + "-" + sanitizeFileName(fileName));
            FileUtils.writeText(targetFile, text);

            return new JSONObject()
                    .put("kind", "text")
                    .put("path", targetFile.getAbsolutePath())
                    .put("fileName", fileName)
                    .put("mimeType", mimeType);
        } catch (Throwable thrown) {
            // JSONObject.put declares the checked JSONException; rethrow lets it escape unchanged
            // without a throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * 将内容 URI 拷贝到缓存目录并构造导入条目。
     */
    public final JSONObject importUri(Uri uri, String fallbackMimeType) {
        try {
            File shareDir = new File(new File(getCacheDir(), "share-import"), "ShareImports");
            if (!shareDir.exists()) shareDir.mkdirs();

            String inferredName = null;
            // 仅当查询未给出显示名列时才回退到路径段
            boolean nameFromCursor = false;
            // query may return null, for example when the provider doesn't exist, so the cursor is
            // null-checked before use.
            try (Cursor cursor = getContentResolver().query(
                    uri,
                    new String[]{ android.provider.OpenableColumns.DISPLAY_NAME },
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        // The column can hold null. nameFromCursor is still set, so the
                        // path-segment fallback is skipped and the MIME-based default name
                        // applies.
                        inferredName = cursor.getString(nameIndex);
                        nameFromCursor = true;
                    }
                }
            }

            if (!nameFromCursor) {
                String lastSegment = uri.getLastPathSegment();
                // Blank results are reset to null so that the MIME-based default below takes over.
                inferredName = lastSegment != null ? Validators.substringAfterLast(lastSegment, '/', lastSegment) : null;
                if (inferredName != null && Validators.isBlank(inferredName)) inferredName = null;
            }
            if (inferredName == null) {
                // The type is lowercased before comparing. "APPLICATION/PDF" gives
                // "shared-file.pdf", and a null or unlisted type gives "shared-file.txt".
                String mimeType = fallbackMimeType != null ? fallbackMimeType.toLowerCase(Locale.ROOT) : null;
                String suffix = ParamChecks.areEqual(mimeType, "application/pdf")
                        ? "pdf"
                        : ParamChecks.areEqual(mimeType, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                        ? "docx"
                        : "txt";
                inferredName = "shared-file." + suffix;
            }

            File targetFile = new File(shareDir, System.currentTimeMillis() + "-" + sanitizeFileName(inferredName));

            // The target file is opened only after the input stream exists, so a null stream
            // returns without creating an empty file.
            try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                if (inputStream == null) {
                    return null;
                }
                try (java.io.OutputStream outputStream = new java.io.FileOutputStream(targetFile)) {
                    // The content is copied in 8192-byte chunks.
                    StreamUtils.copyTo(inputStream, outputStream, 8192);
                    outputStream.flush();
                }
            }

            return new JSONObject()
                    .put("kind", "file")
                    .put("path", targetFile.getAbsolutePath())
                    .put("fileName", inferredName)
                    .put("mimeType", fallbackMimeType != null ? fallbackMimeType : getContentResolver().getType(uri));
        } catch (SecurityException | java.io.IOException unreadable) {
            // An address that can't be queried or opened (a revoked grant, a deleted file) skips the item.
            return null;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 构造共享导入负载，返回可持久化的 JSON 字符串。
     */
    public static String buildShareJson(JSONArray items) {
        try {
            // The null return is the signal handleIntent uses to write nothing.
            if (items.length() == 0) {
                return null;
            }
            JSONObject root = new JSONObject()
                    .put("id", "android-import-" + System.currentTimeMillis());
            // A new formatter is built per call because SimpleDateFormat isn't thread-safe. The
            // result has second precision in UTC with a literal Z suffix.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String createdAt = isoFormat.format(new Date());
            return root
                    .put("createdAt", createdAt)
                    .put("items", items)
                    .toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * 将文件名中的非法字符替换为下划线，降低写入失败风险。
     */
    public static String sanitizeFileName(String value) {
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes "_".
        // For example, "Résumé final.pdf" becomes "R_sum__final.pdf", and an empty name falls back
        // to "shared.txt".
        Pattern illegal = Pattern.compile("[^A-Za-z0-9._-]");
        String sanitized = illegal.matcher(value).replaceAll("_");
        return Validators.isBlank(sanitized) ? "shared.txt" : sanitized;
    }

    /**
     * The long edge picks the label, so orientation doesn't matter. For example, 1920x1080 at 60
     * fps gives "1080p 60fps", while 1280x720 at 30 fps gives "720p" because the frame rate is
     * shown only above 30. A null fps counts as 0, and a null width or height returns null.
     */
    public static String describeQuality(Integer width, Integer height, Integer fps) {
        if (width == null || height == null) return null;
        int longEdge = Math.max(width, height);
        String resolutionLabel;
        if (longEdge >= 3000) resolutionLabel = "4K";
        else if (longEdge >= 1700) resolutionLabel = "1080p";
        else if (longEdge >= 1200) resolutionLabel = "720p";
        else resolutionLabel = "SD";

        int normalizedFps = fps != null ? fps : 0;
        if (normalizedFps > 30) {
            return resolutionLabel + " " + normalizedFps + "fps";
        }
        return resolutionLabel;
    }

    /**
     * Returns a three-way answer: TRUE when the query finds a row, FALSE for a null cursor or no
     * rows, and null when parsing or querying throws (such as a missing permission).
     */
    public final Boolean isMediaStoreUriExists(String uriString) {
        try {
            android.content.ContentResolver contentResolver = getApplicationContext().getContentResolver();
            android.net.Uri targetUri = android.net.Uri.parse(uriString);

            try (android.database.Cursor cursor = contentResolver.query(
                    targetUri,
                    new String[]{android.provider.MediaStore.MediaColumns._ID},
                    null,
                    null,
                    null
            )) {
                return cursor != null && cursor.moveToFirst();
            }
        } catch (Exception e) {
            Log.e("SpeechCueMainActivity", "mediaStoreUriExists failed", e);
            return null;
        }
    }

    public final boolean isAccessibilityServiceEnabled() {
        // flattenToString yields the "package/class" form that the system setting below lists.
        String flattened = new android.content.ComponentName(this, com.lorvolor.speechcue.speech_cue.accessibility.SpeechCueAccessibilityService.class).flattenToString();
        // The setting holds the enabled services as one colon-separated string and is null when
        // none is set.
        String string = android.provider.Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
        if (string == null) {
            return false;
        }
        List<?> entries = Validators.split(string, new char[]{':'});
        for (Object entry : entries) {
            if (ServiceMatcher.matches((String) entry, flattened)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        Log.i("SpeechCueMainActivity", "onResume: taskId=" + getTaskId()
                + ", isTaskRoot=" + isTaskRoot());
    }

    @Override
    public final void onPause() {
        Log.i("SpeechCueMainActivity", "onPause");
        super.onPause();
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i("SpeechCueMainActivity", "📱 MainActivity onConfigurationChanged: orientation=" + configuration.orientation);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Trim levels are ordered numerically, so this also logs the UI-hidden and background
        // levels, which have larger values than RUNNING_CRITICAL.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.w("SpeechCueMainActivity", "onTrimMemory: level=" + level);
        }
    }

    @Override
    public final void onDestroy() {
        Log.i("SpeechCueMainActivity", "onDestroy: isChangingConfigurations=" + isChangingConfigurations());
        super.onDestroy();
    }

    /**
     * 以非受检方式重新抛出异常。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not,
        // propagates as is. The RuntimeException return type lets callers write "throw rethrow(…)"
        // and satisfy definite-return checks.
        throw (T) thrown;
    }
}
