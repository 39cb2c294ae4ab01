/*
 * Launches MainActivity under Robolectric and calls its method channels the way Dart would: each
 * call goes through the engine's BinaryMessenger to "speech_cue/<channel>", and the reply is
 * reduced to a value, an error code or NOT_IMPLEMENTED. Shared, viewed and processed content
 * becomes a single pending import, stored as JSON plus files under the cache dir and announced
 * only for intents that arrive after launch. Other tests cover device and display info, moving the
 * task, saving, finding and opening recordings in MediaStore, video metadata and recording quality
 * labels, the accessibility overlay driven by its service, and bundled assets. Every test calls
 * launch first, because activity, controller and messenger are set there; clear undoes the
 * property launch sets.
 */
package com.lorvolor.speechcue.speech_cue;

import static android.content.Intent.*;
import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.accessibility.AccessibilityEvent;

import com.lorvolor.speechcue.speech_cue.accessibility.SpeechCueAccessibilityService;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Plays the Dart side against MainActivity's channels as configureFlutterEngine joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Channel suffixes used by several tests; call adds the "speech_cue/" prefix.
     */
    private static final String MEDIA = "media_store", OVERLAY = "android_accessibility_overlay";
    /**
     * Drives lifecycle steps and newIntent deliveries after launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BinaryMessenger messenger;
    /**
     * Path of the first pending item as last read by pending(), which lets a test check the stored
     * file name.
     */
    private String path;

    private void launch(Intent intent) {
        // As on a device, the activity gets a context that has a display.
        System.setProperty("robolectric.createActivityContexts", "true");
        // setup() takes the activity through create, start and resume, so the engine and its
        // channels exist before the messenger is read.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    @After
    public void clear() {
        // The property is process-wide, so clearing it stops later tests from inheriting it.
        System.clearProperty("robolectric.createActivityContexts");
    }

    /** The reply's value, its error code, or NOT_IMPLEMENTED. */
    private Object call(String channel, String method, Object... kv) {
        BinaryMessenger.Reply reply = messenger.deliver("speech_cue/" + channel, method, map(kv));
        // Any reply kind other than SUCCESS or ERROR is returned as its own name, which is how
        // unhandled methods show up as NOT_IMPLEMENTED.
        return reply.kind.equals("SUCCESS") ? reply.value : reply.kind.equals("ERROR") ? reply.code : reply.kind;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments come in key, value pairs; an odd count fails on kv[i + 1], and a repeated key
        // keeps its last value.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /** The pending item as "kind fileName mimeType content"; its path goes to {@link #path}. */
    private String pending() throws Exception {
        // getPendingImport answers with a JSON string, and only its first item is read.
        JSONObject item = new JSONObject((String) call("share_import", "getPendingImport")).getJSONArray("items").getJSONObject(0);
        path = item.getString("path");
        // optString gives "" when mimeType is absent, so the field still takes a slot in the
        // string.
        return item.getString("kind") + " " + item.getString("fileName") + " " + item.optString("mimeType")
                + " " + Files.readString(new File(path).toPath());
    }

    private File file(String name, String content) throws Exception {
        // Overwrites any earlier file of the same name in the cache dir.
        return Files.write(new File(activity.getCacheDir(), name).toPath(), content.getBytes()).toFile();
    }

    @Test
    public void hostServesEveryChannelAndDeviceInfo() {
        // The model is set before launch so that device info reports it.
        ShadowBuild.setModel("Pixel 9");
        launch(null);
        for (String channel : new String[]{"window_control", MEDIA, OVERLAY, "asset_pack", "share_import", "device_info"}) {
            assertEquals("NOT_IMPLEMENTED", call(channel, "unknown"));
            // A null method name is also answered with NOT_IMPLEMENTED, on every channel.
            assertEquals("NOT_IMPLEMENTED", call(channel, null));
        }
        Map<?, ?> info = (Map<?, ?>) call("device_info", "getDeviceInfo");
        assertEquals("Pixel 9", info.get("model"));
        assertEquals(35, info.get("sdkInt"));
        controller.pause().stop().destroy();
        // After destroy, a call throws IllegalStateException instead of returning a reply.
        assertThrows(IllegalStateException.class, () -> call("device_info", "getDeviceInfo"));
    }

    @Test
    public void sharedOpenedAndProcessedContentBecomesThePendingImport() throws Exception {
        launch(new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, "  Hello  ").putExtra(EXTRA_SUBJECT, " Q3 notes: draft "));
        // An intent handled at launch is stored but sends no shareImportAvailable message; only
        // later intents do.
        assertTrue(messenger.sent().isEmpty());
        JSONObject root = new JSONObject((String) call("share_import", "getPendingImport"));
        assertTrue(root.getString("id").startsWith("android-import-"));
        // createdAt is UTC to the second, with a trailing Z.
        assertTrue(root.getString("createdAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // Text and subject are trimmed, and the subject plus ".txt" becomes the file name.
        assertEquals("text Q3 notes: draft.txt text/plain Hello", pending());
        // On disk, spaces and the colon turn into underscores: "Q3 notes: draft" becomes
        // "Q3_notes__draft" after a prefix and a dash.
        assertTrue(path.endsWith("-Q3_notes__draft.txt"));

        File pdf = file("report.pdf", "PDF");
        controller.newIntent(new Intent(ACTION_SEND).setType("application/pdf").putExtra(EXTRA_STREAM, Uri.fromFile(pdf)));
        // Each import from a new intent is announced with shareImportAvailable on the share_import
        // channel.
        assertEquals("speech_cue/share_import", messenger.sent().get(0).getKey());
        assertEquals("shareImportAvailable", messenger.sent().get(0).getValue().method);
        assertEquals("file report.pdf application/pdf PDF", pending());
        // The file name is the URL-decoded last path segment, "My Report (1).docx".
        Uri doc = Uri.parse("content://docs.example/files/My%20Report%20(1).docx");
        // With no path segment the name falls back to "shared-file" plus an extension taken from
        // the MIME type.
        Uri unnamed = Uri.parse("content://docs.example");
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(new byte[]{'D'}));
        shadowOf(activity.getContentResolver()).registerInputStream(unnamed, new ByteArrayInputStream(new byte[]{'P'}));
        controller.newIntent(new Intent(ACTION_VIEW).setData(doc));
        assertTrue(pending().startsWith("file My Report (1).docx"));
        // Spaces and parentheses become underscores on disk: "My Report (1).docx" becomes
        // "My_Report__1_.docx".
        assertTrue(path.endsWith("-My_Report__1_.docx"));
        controller.newIntent(new Intent(ACTION_VIEW).setDataAndType(unnamed, "Application/PDF"));
        // "Application/PDF" still gives ".pdf", while the MIME type is reported exactly as given.
        assertEquals("file shared-file.pdf Application/PDF P", pending());
        controller.newIntent(new Intent(ACTION_PROCESS_TEXT).putExtra(EXTRA_PROCESS_TEXT, " picked "));
        // Processed text is trimmed and named "processed-text.txt".
        assertEquals("text processed-text.txt text/plain picked", pending());
        // A stream that can't be opened is skipped; the text beside it is still imported.
        controller.newIntent(new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, "kept").putExtra(EXTRA_STREAM, Uri.fromFile(new File(pdf.getParent(), "gone.pdf"))));
        // Shared text with no subject is named "shared-text.txt".
        assertEquals("text shared-text.txt text/plain kept", pending());
        // The five new intents above were each announced once; the launch intent was not.
        assertEquals(5, messenger.sent().size());

        assertNull(call("share_import", "clearPendingImport"));
        // Clearing replies null and deletes the whole share-import folder.
        assertFalse(new File(activity.getCacheDir(), "share-import").exists());
        // Blank text (no-break spaces too), a SEND without content and another action write nothing and send nothing.
        controller.newIntent(new Intent(ACTION_PROCESS_TEXT).putExtra(EXTRA_PROCESS_TEXT, "  "));
        controller.newIntent(new Intent(ACTION_PROCESS_TEXT).putExtra(EXTRA_PROCESS_TEXT, "\u00a0\u2007\u202f"));
        controller.newIntent(new Intent(ACTION_SEND).putExtra(EXTRA_TEXT, " "));
        controller.newIntent(new Intent(ACTION_EDIT).setData(Uri.fromFile(pdf)));
        // No pending import remains, so the reply value is null.
        assertNull(call("share_import", "getPendingImport"));
        assertEquals(5, messenger.sent().size());
    }

    @Test
    public void windowControlReportsDisplayAndMovesTheTask() {
        launch(null);
        // Rotation is reported in degrees, so ROTATION_90 becomes 90.
        shadowOf(activity.getDisplay()).setRotation(Surface.ROTATION_90);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getDisplay().getRealMetrics(metrics);
        // Width and height are the display's real metrics, not the window's.
        assertEquals(map("width", metrics.widthPixels, "height", metrics.heightPixels, "rotation", 90),
                call("window_control", "getDisplayInfo"));
        assertEquals(true, call("window_control", "bringToFront"));
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // Masking checks these three flags without rejecting any others the intent carries.
        int flags = FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_SINGLE_TOP | FLAG_ACTIVITY_REORDER_TO_FRONT;
        assertEquals(flags, front.getFlags() & flags);
        // Once MainActivity can no longer be resolved, no launch intent exists and bringToFront
        // fails with NO_LAUNCH_INTENT.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, MainActivity.class));
        assertEquals("NO_LAUNCH_INTENT", call("window_control", "bringToFront"));
        assertEquals(true, call("window_control", "moveToBack"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void gallerySavesFindsAndOpensARecording() throws Exception {
        launch(null);
        File clip = file("clip.mp4", "video");
        Map<?, ?> saved = (Map<?, ?>) call(MEDIA, "saveVideoToGallery", "path", clip.getPath());
        // The assetId is a MediaStore content uri as a string; the next call checks that its bytes
        // match the source file.
        String assetId = (String) saved.get("assetId");
        assertEquals(map("success", true, "error", null, "assetId", assetId), saved);
        try (InputStream stored = activity.getContentResolver().openInputStream(Uri.parse(assetId))) {
            assertEquals("video", new String(stored.readAllBytes()));
        }
        assertEquals(map("exists", true), call(MEDIA, "galleryVideoExists", "assetId", assetId));
        // Finding by file name returns the same assetId as the save.
        assertEquals(map("assetId", assetId), call(MEDIA, "findGalleryVideo", "filename", "clip.mp4"));

        Map<String, Object> opened = map("success", true, "error", null);
        assertEquals(opened, call(MEDIA, "openGalleryVideo", "assetId", assetId));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(assetId), viewer.getData());
        assertEquals("video/*", viewer.getType());
        // openRecentRecording finds the saved item from its source path and opens the same uri.
        assertEquals(opened, call(MEDIA, "openRecentRecording", "path", clip.getPath()));
        assertEquals(Uri.parse(assetId), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals(opened, call(MEDIA, "openSystemGallery"));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void galleryReportsBadArgumentsAndMissingItems() throws Exception {
        launch(null);
        // Bad arguments fail as channel errors, while the file and lookup problems below come back
        // as success false maps.
        assertEquals("INVALID_PATH", call(MEDIA, "saveVideoToGallery", "path", " "));
        assertEquals("INVALID_ASSET_ID", call(MEDIA, "openGalleryVideo"));
        String missing = new File(activity.getCacheDir(), "missing.mp4").getPath();
        assertEquals(map("success", false, "error", "source_file_not_found", "assetId", null),
                call(MEDIA, "saveVideoToGallery", "path", missing));
        // A zero-length source is rejected with source_file_empty.
        assertEquals("source_file_empty", ((Map<?, ?>) call(MEDIA, "saveVideoToGallery", "path", file("empty", "").getPath())).get("error"));
        assertEquals(map("success", false, "error", "media_store_item_not_found"),
                call(MEDIA, "openRecentRecording", "path", file("unsaved.mp4", "x").getPath()));
        assertEquals(map("assetId", null), call(MEDIA, "findGalleryVideo", "filename", "unsaved.mp4"));
        // An id that was never inserted, so lookups report it as absent.
        String unknown = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/999";
        assertEquals(map("exists", false), call(MEDIA, "galleryVideoExists", "assetId", unknown));
        assertEquals(map("success", false, "error", "asset_not_found"), call(MEDIA, "openGalleryVideo", "assetId", unknown));
        // With activity checking on, startActivity throws when nothing resolves, and the error
        // reads "exception:" plus the exception's simple name.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(((Map<?, ?>) call(MEDIA, "openSystemGallery")).get("error").toString().startsWith("exception:ActivityNotFoundException:"));
    }

    @Test
    public void videoMetadataAndRecordingQuality() throws Exception {
        launch(null);
        String portrait = file("portrait.mp4", "x").getPath(), broken = file("broken.mp4", "x").getPath();
        ShadowMediaMetadataRetriever.addMetadata(portrait, METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(portrait, METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(portrait, METADATA_KEY_CAPTURE_FRAMERATE, "29.97");
        ShadowMediaMetadataRetriever.addMetadata(portrait, METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        // The label follows the shorter side, 720, and 29.97 fps rounds to 30; the duration comes
        // back as a Long.
        assertEquals(map("label", "720p", "width", 720, "height", 1280, "fps", 30, "durationMs", 1500L),
                call(MEDIA, "readVideoMetadata", "path", portrait));
        Map<String, Object> none = map("label", null, "width", null, "height", null, "fps", null, "durationMs", null);
        // A retriever that throws and a path that does not exist both yield every field null.
        assertEquals(none, call(MEDIA, "readVideoMetadata", "path", broken));
        assertEquals(none, call(MEDIA, "readVideoMetadata", "path", broken + ".gone"));

        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, 0, 0, 0, 30, 1920, 1080, 0, 0, 0, 0));
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_2160P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_2160P, 0, 0, 0, 30, 3840, 2160, 0, 0, 0, 0));
        // The label and fps follow the requested 60 even though the 1080p profile records 30.
        assertEquals(map("label", "1080p 60fps", "width", 1920, "height", 1080, "fps", 60),
                call(MEDIA, "resolveRecordingQuality", "cameraId", "0", "resolutionPreset", "ultraHigh", "fps", 60));
        // ultraHigh on camera 1, which has a 2160p profile, is labelled "4K".
        assertEquals("4K", ((Map<?, ?>) call(MEDIA, "resolveRecordingQuality", "cameraId", "1", "resolutionPreset", "ultraHigh", "fps", 30)).get("label"));
        Map<String, Object> unknown = map("label", null, "width", null, "height", null, "fps", 30);
        // Preset "high", or a camera id that is not a number, gives null size and label but still
        // echoes the requested fps.
        assertEquals(unknown, call(MEDIA, "resolveRecordingQuality", "cameraId", "0", "resolutionPreset", "high", "fps", 30));
        assertEquals(unknown, call(MEDIA, "resolveRecordingQuality", "cameraId", "front", "resolutionPreset", "veryHigh", "fps", 30));
        // Leaving out fps fails the whole call with INVALID_ARGS.
        assertEquals("INVALID_ARGS", call(MEDIA, "resolveRecordingQuality", "cameraId", "0", "resolutionPreset", "high"));
    }

    @Test
    public void accessibilityOverlayFollowsTheService() {
        launch(null);
        assertEquals(false, call(OVERLAY, "isServiceEnabled"));
        assertEquals(map("serviceConnected", false, "overlayAttached", false, "lastPackageName", "", "serviceEnabled", false),
                call(OVERLAY, "getState"));
        // Neither start nor stop succeeds while no service is connected.
        assertEquals(false, call(OVERLAY, "startOverlay"));
        assertEquals(false, call(OVERLAY, "stopOverlay"));
        String flattened = new ComponentName(activity, SpeechCueAccessibilityService.class).flattenToString();
        // The secure setting is a colon-separated list, and the service is found even when it is
        // not the first entry.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_accessibility_services", "x/y:" + flattened);
        assertEquals(true, call(OVERLAY, "isServiceEnabled"));
        // openServiceSettings opens the system accessibility settings screen.
        assertEquals(true, call(OVERLAY, "openServiceSettings"));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        ServiceController<SpeechCueAccessibilityService> service = Robolectric.buildService(SpeechCueAccessibilityService.class).create();
        service.get().onServiceConnected();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.example.notes");
        // A window-state event records its package name, which getState later reports.
        service.get().onAccessibilityEvent(event);
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // Views already in the service's window manager, so only the overlay is counted.
        int others = windows.getViews().size();
        assertEquals(true, call(OVERLAY, "startOverlay"));
        // A second start succeeds without adding a second view.
        assertEquals(true, call(OVERLAY, "startOverlay"));
        assertEquals(others + 1, windows.getViews().size());
        assertEquals(6, service.get().overlay.overlayView.getLayoutParams().width);
        assertEquals("{serviceConnected=true, overlayAttached=true, lastPackageName=com.example.notes, serviceEnabled=true}",
                call(OVERLAY, "getState").toString());
        assertEquals(true, call(OVERLAY, "stopOverlay"));
        assertEquals(others, windows.getViews().size());
        // With nothing attached, stopping again returns false.
        assertEquals(false, call(OVERLAY, "stopOverlay"));
        assertEquals(true, call(OVERLAY, "startOverlay"));
        // Destroying the service also removes the overlay started just before.
        service.destroy();
        assertEquals(others, windows.getViews().size());
    }

    @Test
    public void assetPackListsAndLoadsBundledAssets() throws Exception {
        launch(null);
        // Only AssetManifest.json is listed under flutter_assets.
        assertEquals(List.of("AssetManifest.json"), call("asset_pack", "listAssets", "path", "flutter_assets"));
        // loadAsset returns the raw bytes of the bundled file unchanged.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/flutter_assets/AssetManifest.json").toPath()),
                (byte[]) call("asset_pack", "loadAsset", "path", "flutter_assets/AssetManifest.json"));
        // An asset that cannot be opened fails with LOAD_FAILED, and a missing path argument with
        // INVALID_PATH.
        assertEquals("LOAD_FAILED", call("asset_pack", "loadAsset", "path", "missing.bin"));
        assertEquals("INVALID_PATH", call("asset_pack", "loadAsset"));
    }
}
