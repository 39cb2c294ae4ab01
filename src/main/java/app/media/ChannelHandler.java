/*
 * Answers Flutter method-channel calls for the main activity, with each instance bound to one
 * group of methods by the kind passed at construction: display and task control, gallery saving
 * and lookup, the accessibility overlay, bundled assets, or a pending share import. onMethodCall
 * only dispatches, and each group handler switches on the method name and replies through the
 * given Result. Most gallery and overlay outcomes come back as success maps with nullable fields
 * or error codes, so failures reach Dart as data rather than channel errors. State shared across
 * calls lives outside this class: the static accessibility service instance with its overlay
 * controller, MediaStore rows created by saveVideoToGallery and later found by file name, and a
 * JSON file under the cache directory.
 */
package app.media;

import A2.OverlayController;

import android.util.Pair;
import A3.SaveOutcome;
import A3.UnexpectedResultException;

import B3.ArrayUtils;
import B3.ListUtils;
import B3.MapUtils;

import streams.StreamUtils;

import files.FileUtils;

import U3.IntegerParsers;
import U3.NumberParsers;
import text.Validators;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.lorvolor.speechcue.speech_cue.MainActivity;
import com.lorvolor.speechcue.speech_cue.accessibility.SpeechCueAccessibilityService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link MethodChannel.MethodCallHandler} for the main activity's platform channels;
 * {@link #kind} selects which channel this instance serves.
 */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {

  /**
   * Chooses the handler group: 0 display and task control, 1 gallery and recording metadata, 2
   * accessibility overlay, 3 bundled assets; every other value, including negatives, goes to the
   * pending share import handler.
   */
  public final int kind;
  /**
   * Supplies the display, package manager, content resolver, assets and cache directory used by
   * every handler, plus the isMediaStoreUriExists, isAccessibilityServiceEnabled and
   * describeQuality helpers.
   */
  public final MainActivity activity;

  public ChannelHandler(MainActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // kind is final, so one instance always routes to the same group; serving several channels
    // needs one instance per channel with distinct kinds.
    switch (kind) {
      case 0:
        // display info / task control
        this.onDisplayInfoCall(call, result);
        return;
      case 1:
        // gallery and recording metadata
        this.onGalleryCall(call, result);
        return;
      case 2:
        // accessibility overlay
        this.onAccessibilityCall(call, result);
        return;
      case 3:
        // bundled assets
        this.onAssetCall(call, result);
        return;
      default:
        // pending share import
        this.onPendingImportCall(call, result);
    }
  }

  // ---------------------------------------------------------------------------
  // Display info
  // ---------------------------------------------------------------------------
  private void onDisplayInfoCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method;
    // A null method name is answered like an unknown one.
    if (method == null) {
      result.notImplemented();
      return;
    }
    switch (method) {
      case "getDisplayInfo": {
        int rotation;
        int widthPixels;
        int heightPixels;
        // On API 30 and above the activity's own display is preferred over the deprecated
        // default-display lookup; a null display, as when the activity is not attached to a
        // window, falls back to the default display.
        if (android.os.Build.VERSION.SDK_INT >= 30) {
          Display display = activity.getDisplay();
          if (display == null) {
            display = activity.getWindowManager().getDefaultDisplay();
          }
          rotation = display.getRotation();
        } else {
          rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        }
        int rotationDegrees;
        // Maps Surface constants to degrees, e.g. ROTATION_270 gives 270; ROTATION_0 and any
        // unexpected value give 0.
        switch (rotation) {
          case Surface.ROTATION_90:
            rotationDegrees = 90;
            break;
          case Surface.ROTATION_180:
            rotationDegrees = 180;
            break;
          case Surface.ROTATION_270:
            rotationDegrees = 270;
            break;
          default:
            rotationDegrees = 0;
        }

        // getRealMetrics reports the full panel size including system bars, with width and height
        // following the current rotation rather than the natural orientation.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        if (android.os.Build.VERSION.SDK_INT >= 30) {
          final Display display = activity.getDisplay();
          if (display != null) {
            display.getRealMetrics(displayMetrics);
          } else {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
          }
        } else {
          activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        }
        heightPixels = displayMetrics.heightPixels;
        widthPixels = displayMetrics.widthPixels;
        Log.d("SpeechCueMainActivity", "getDisplayInfo: width=" + widthPixels + ", height=" + heightPixels + ", rotation=" + rotationDegrees);
        // The reply holds three integers: width and height in pixels and the rotation in degrees,
        // one of 0, 90, 180 or 270.
        result.success(MapUtils.mapOf(new Pair[]{
          new Pair("width", widthPixels),
          new Pair("height", heightPixels),
          new Pair("rotation", rotationDegrees)
        }));
        return;
      }

      case "bringToFront": {
        // Reuses the launcher intent of the app's own package to bring its existing task forward;
        // it is null when the package declares no launcher activity, which is reported as
        // NO_LAUNCH_INTENT.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent == null) {
          result.error("NO_LAUNCH_INTENT", "Launch intent not found", null);
          return;
        }
        // REORDER_TO_FRONT moves an existing instance of the activity to the top instead of
        // creating a second one, and SINGLE_TOP avoids a duplicate when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        result.success(true);
        return;
      }

      case "moveToBack": {
        // true moves the whole task back even when this activity is not its root; the reply is
        // true without checking moveTaskToBack's return value.
        activity.moveTaskToBack(true);
        result.success(true);
        return;
      }

      default:
        result.notImplemented();
        return;
    }
  }

  // ---------------------------------------------------------------------------
  // Gallery
  // ---------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  private void onGalleryCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method == null ? null : call.method;
    // A null method skips the switch and is answered with notImplemented after it.
    if (method != null) {
      switch (method) {
        case "saveVideoToGallery": {
          String path = (String) call.argument("path");
          // Null or blank paths are rejected with a channel error before any file access; problems
          // found later are reported inside the success map by saveVideoToGallery.
          if (path == null || Validators.isBlank(path)) {
            result.error("INVALID_PATH", "Path is empty", null);
            return;
          }
          // The reply carries success, an error code or null, and assetId, the content uri string
          // that is non-null only when the save completed.
          SaveOutcome outcome = saveVideoToGallery(path);
          result.success(MapUtils.mapOf(new Pair[]{
            new Pair("success", outcome.success),
            new Pair("error", outcome.error),
            new Pair("assetId", outcome.assetId)
          }));
          return;
        }

        case "openSystemGallery": {
          Pair entry;
          try {
            // Opens the device video collection in whichever viewer handles it; a failure such as
            // no matching activity becomes success false with an "exception:Type:message" string
            // instead of a channel error.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            entry = new Pair(Boolean.TRUE, null);
          } catch (Exception error) {
            Log.e("SpeechCueMainActivity", "openSystemGallery failed", error);
            entry = new Pair(Boolean.FALSE, "exception:" + error.getClass().getSimpleName() + ":" + error.getMessage());
          }
          result.success(MapUtils.mapOf(new Pair[]{
            new Pair("success", entry.first),
            new Pair("error", entry.second)
          }));
          return;
        }

        case "openGalleryVideo": {
          // Expected to be a content uri string, as returned under assetId by saveVideoToGallery
          // and findGalleryVideo.
          String assetId = (String) call.argument("assetId");
          if (assetId == null || Validators.isBlank(assetId)) {
            result.error("INVALID_ASSET_ID", "Asset id is empty", null);
            return;
          }
          Pair entry;
          try {
            Uri uri = Uri.parse(assetId);
            // The lookup is three-valued: FALSE means the row is gone, null means the query itself
            // failed, TRUE means present; keeping them apart lets the caller tell a deleted video
            // from a lookup error.
            Boolean exists = activity.isMediaStoreUriExists(assetId);
            if (Boolean.FALSE.equals(exists)) {
              entry = new Pair(Boolean.FALSE, "asset_not_found");
            } else if (exists == null) {
              entry = new Pair(Boolean.FALSE, "asset_query_failed");
            } else {
              if (!exists.equals(Boolean.TRUE)) {
                throw new UnexpectedResultException();
              }
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setDataAndType(uri, "video/*");
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              // The read grant lets the receiving viewer open the content uri without needing its
              // own storage permission.
              intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              activity.startActivity(intent);
              entry = new Pair(Boolean.TRUE, null);
            }
          } catch (Exception error) {
            Log.e("SpeechCueMainActivity", "openGalleryVideo failed", error);
            entry = new Pair(Boolean.FALSE, "exception:" + error.getClass().getSimpleName() + ":" + error.getMessage());
          }
          result.success(MapUtils.mapOf(new Pair[]{
            new Pair("success", entry.first),
            new Pair("error", entry.second)
          }));
          return;
        }

        case "galleryVideoExists": {
          String assetId = (String) call.argument("assetId");
          if (assetId == null || Validators.isBlank(assetId)) {
            result.error("INVALID_ASSET_ID", "Asset id is empty", null);
            return;
          }
          // exists is passed through unchanged, so a failed lookup reaches the caller as null
          // rather than false.
          Boolean exists = activity.isMediaStoreUriExists(assetId);
          result.success(MapUtils.mapOf(new Pair("exists", exists)));
          return;
        }

        case "readVideoMetadata": {
          String path = (String) call.argument("path");
          if (path == null || Validators.isBlank(path)) {
            result.error("INVALID_PATH", "Path is empty", null);
            return;
          }
          Map<String, Object> metadataMap;
          // A missing file yields all five keys with null values, the same shape as the failure
          // path below, so the caller always receives the same keys.
          if (!new File(path).exists()) {
            metadataMap = MapUtils.mapOf(new Pair[]{
              new Pair("label", null),
              new Pair("width", null),
              new Pair("height", null),
              new Pair("fps", null),
              new Pair("durationMs", null)
            });
          } else {
            android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
            try {
              retriever.setDataSource(path);
              String widthStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
              // Each metadata key may be absent; an absent or unparsable value becomes null for
              // that field alone instead of failing the whole read.
              Integer width = widthStr != null ? IntegerParsers.toIntOrNull(widthStr) : null;
              String heightStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
              Integer height = heightStr != null ? IntegerParsers.toIntOrNull(heightStr) : null;
              // The capture frame rate is parsed as a double and rounded to the nearest integer,
              // e.g. "29.97" becomes 30 and "59.94" becomes 60.
              String fpsStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
              Number fpsNumber = fpsStr != null ? NumberParsers.toDoubleOrNull(fpsStr) : null;
              Integer fps = fpsNumber != null ? (int) Math.round(fpsNumber.doubleValue()) : null;
              String durationStr = retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
              // Duration is in milliseconds and parsed as a long.
              Long duration = durationStr != null ? IntegerParsers.toLongOrNull(durationStr) : null;
              // The label is derived from the possibly null width, height and fps by
              // MainActivity.describeQuality.
              String label = MainActivity.describeQuality(width, height, fps);
              metadataMap = MapUtils.mapOf(new Pair[]{
                new Pair("label", label),
                new Pair("width", width),
                new Pair("height", height),
                new Pair("fps", fps),
                new Pair("durationMs", duration)
              });
            } catch (Exception error) {
              Log.e("SpeechCueMainActivity", "readVideoMetadata failed", error);
              metadataMap = MapUtils.mapOf(new Pair[]{
                new Pair("label", null),
                new Pair("width", null),
                new Pair("height", null),
                new Pair("fps", null),
                new Pair("durationMs", null)
              });
            } finally {
              // release is attempted on every path and its own failure is swallowed, so it cannot
              // replace the map already built.
              try {
                retriever.release();
              } catch (Exception ignored) {
              }
            }
          }
          result.success(metadataMap);
          return;
        }

        case "findGalleryVideo": {
          // Matching is by DISPLAY_NAME alone, so videos with the same file name in different
          // folders are indistinguishable; the sort makes the most recently added one win.
          String filename = (String) call.argument("filename");
          if (filename == null || Validators.isBlank(filename)) {
            result.error("INVALID_ARGS", "filename missing", null);
            return;
          }
          android.net.Uri entry;
          try {
            android.content.ContentResolver resolver = activity.getApplicationContext().getContentResolver();
            android.net.Uri collection = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String[] projection = { android.provider.MediaStore.Video.Media._ID };
            String selection = android.provider.MediaStore.Video.Media.DISPLAY_NAME + "=?";
            String[] selectionArgs = { filename };
            String sortOrder = android.provider.MediaStore.Video.Media.DATE_ADDED + " DESC";
            // try-with-resources closes the cursor and tolerates a null cursor, which is then
            // handled as no match.
            try (android.database.Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder)) {
              if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID);
                // getColumnIndex returns -1 for a missing column, treated the same as no row.
                if (idColumn >= 0) {
                  entry = android.content.ContentUris.withAppendedId(collection, cursor.getLong(idColumn));
                } else {
                  entry = null;
                }
              } else {
                entry = null;
              }
            }
          } catch (Exception error) {
            // Any query failure, such as missing read permission, yields assetId null, identical
            // to finding no match.
            Log.e("SpeechCueMainActivity", "findMediaStoreVideoUri failed", error);
            entry = null;
          }
          result.success(MapUtils.mapOf(new Pair("assetId", entry != null ? entry.toString() : null)));
          return;
        }

        case "resolveRecordingQuality": {
          String cameraId = (String) call.argument("cameraId");
          String quality = (String) call.argument("resolutionPreset");
          Integer effectiveFps = (Integer) call.argument("fps");
          if (cameraId == null || Validators.isBlank(cameraId)
              || quality == null || Validators.isBlank(quality) || effectiveFps == null) {
            result.error("INVALID_ARGS", "cameraId/resolutionPreset/fps missing", null);
            return;
          }
          Map<String, Object> resultMap;
          // CamcorderProfile needs a numeric camera index; a non-numeric id returns null label and
          // size with the requested fps echoed back.
          Integer cameraIndex = IntegerParsers.toIntOrNull(cameraId);
          if (cameraIndex == null) {
            resultMap = MapUtils.mapOf(new Pair[]{
              new Pair("label", null),
              new Pair("width", null),
              new Pair("height", null),
              new Pair("fps", effectiveFps)
            });
          } else {
            // Best available profile first, falling back to lower ones.
            List<Integer> candidateProfiles;
            // Candidates are tried in order, e.g. "veryHigh" on a camera without 1080p but with
            // 720p selects 720p; any preset not listed here uses QUALITY_LOW.
            switch (quality) {
              case "ultraHigh":
                candidateProfiles = ListUtils.listOf(new Integer[] { CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P });
                break;
              case "veryHigh":
                candidateProfiles = ListUtils.listOf(new Integer[] { CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P });
                break;
              case "high":
                candidateProfiles = ListUtils.listOf(CamcorderProfile.QUALITY_720P);
                break;
              default:
                candidateProfiles = ListUtils.listOf(CamcorderProfile.QUALITY_LOW);
            }
            CamcorderProfile profile = null;
            for (Integer profileQuality : candidateProfiles) {
              if (CamcorderProfile.hasProfile(cameraIndex, profileQuality)) {
                profile = CamcorderProfile.get(cameraIndex, profileQuality);
                break;
              }
            }
            // With no supported candidate, label and size are null while fps still echoes the
            // request.
            if (profile == null) {
              resultMap = MapUtils.mapOf(new Pair[]{
                new Pair("label", null),
                new Pair("width", null),
                new Pair("height", null),
                new Pair("fps", effectiveFps)
              });
            } else {
              // The reported fps is always the requested value, not the profile's own frame rate,
              // and it is also what feeds the label.
              String label = MainActivity.describeQuality(profile.videoFrameWidth, profile.videoFrameHeight, effectiveFps);
              resultMap = MapUtils.mapOf(new Pair[]{
                new Pair("label", label),
                new Pair("width", profile.videoFrameWidth),
                new Pair("height", profile.videoFrameHeight),
                new Pair("fps", effectiveFps)
              });
            }
          }
          result.success(resultMap);
          return;
        }

        // Unlike openGalleryVideo this takes a local file path and finds the MediaStore row by
        // that file's name, so it only succeeds after the file was saved to the gallery under the
        // same name.
        case "openRecentRecording": {
          String path = (String) call.argument("path");
          if (path == null || Validators.isBlank(path)) {
            result.error("INVALID_PATH", "Path is empty", null);
            return;
          }
          Pair entry;
          try {
            File source = new File(path);
            if (!source.exists()) {
              entry = new Pair(Boolean.FALSE, "source_file_not_found");
            } else {
              android.content.ContentResolver resolver =
                  activity.getApplicationContext().getContentResolver();
              android.net.Uri collection = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
              String[] projection = { android.provider.MediaStore.Video.Media._ID };
              String selection = android.provider.MediaStore.Video.Media.DISPLAY_NAME + "=?";
              String[] selectionArgs = { source.getName() };
              String sortOrder = android.provider.MediaStore.Video.Media.DATE_ADDED + " DESC";
              android.net.Uri mediaStoreUri;
              try (android.database.Cursor cursor = resolver.query(collection, projection, selection, selectionArgs, sortOrder)) {
                if (cursor != null && cursor.moveToFirst()) {
                  int idColumn = cursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID);
                  if (idColumn >= 0) {
                    mediaStoreUri = android.content.ContentUris.withAppendedId(collection, cursor.getLong(idColumn));
                  } else {
                    mediaStoreUri = null;
                  }
                } else {
                  mediaStoreUri = null;
                }
              }
              // No matching row gives media_store_item_not_found, distinct from
              // source_file_not_found when the local file itself is gone.
              if (mediaStoreUri == null) {
                entry = new Pair(Boolean.FALSE, "media_store_item_not_found");
              } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(mediaStoreUri, "video/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                entry = new Pair(Boolean.TRUE, null);
              }
            }
          } catch (Exception error) {
            Log.e("SpeechCueMainActivity", "openRecentRecording failed", error);
            entry = new Pair(Boolean.FALSE, "exception:" + error.getClass().getSimpleName() + ":" + error.getMessage());
          }
          result.success(MapUtils.mapOf(new Pair[]{
            new Pair("success", entry.first),
            new Pair("error", entry.second)
          }));
          return;
        }

        default:
          result.notImplemented();
          return;
      }
    }
    // Reached only when the method name is null.
    result.notImplemented();
  }

  /**
   * Copies the video at {@code path} into the MediaStore video collection and returns
   * (success, error code, content uri).
   */
  private SaveOutcome saveVideoToGallery(String path) {
    // Declared outside the try so the catch can delete a row already inserted before the failure.
    Uri uri = null;
    try {
      File source = new File(path);
      if (!source.exists()) {
        return new SaveOutcome(Boolean.FALSE, "source_file_not_found", null);
      }
      // A zero-length source is rejected before any MediaStore row exists, so nothing needs
      // cleaning up on this path.
      if (source.length() <= 0L) {
        return new SaveOutcome(Boolean.FALSE, "source_file_empty", null);
      }
      ContentValues values = new ContentValues();
      // The display name reuses the source file name, which is what findGalleryVideo and
      // openRecentRecording later search for; the MIME type is fixed to video/mp4 whatever the
      // source format.
      values.put("_display_name", source.getName());
      values.put("mime_type", "video/mp4");
      int sdk = Build.VERSION.SDK_INT;
      // On API 29 and above the row goes under DCIM/Camera and is created pending, hiding it from
      // other apps until the copy finishes and it is published below.
      if (sdk >= 29) {
        values.put("relative_path", "DCIM/Camera");
        values.put("is_pending", Integer.valueOf(1));
      }
      ContentResolver resolver = activity.getApplicationContext().getContentResolver();
      // insert returns null when the provider refuses the row; no row exists then, so nothing is
      // deleted.
      uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        return new SaveOutcome(Boolean.FALSE, "media_store_insert_null", null);
      }
      Log.i("SpeechCueMainActivity", "saveVideoToGallery inserted uri=" + uri + " from=" + path);
      long copiedBytes;
      try (FileInputStream input = new FileInputStream(source)) {
        // A null output stream leaves an empty row behind, so it is deleted before reporting.
        OutputStream output = resolver.openOutputStream(uri, "w");
        if (output == null) {
          resolver.delete(uri, null, null);
          return new SaveOutcome(Boolean.FALSE, "media_store_output_stream_null", null);
        }
        try (OutputStream target = output) {
          // Copies in 8 KiB chunks and keeps the returned byte count; both streams are closed by
          // the enclosing try blocks before the row is published.
          copiedBytes = StreamUtils.copyTo(input, target, 8192);
          target.flush();
        }
      }
      // A copy that wrote nothing removes the row, so no empty item remains in the gallery.
      if (copiedBytes <= 0L) {
        resolver.delete(uri, null, null);
        return new SaveOutcome(Boolean.FALSE, "copied_bytes_zero", null);
      }
      Log.i("SpeechCueMainActivity", "saveVideoToGallery copied bytes=" + copiedBytes + " uri=" + uri);
      if (sdk >= 29) {
        // Clear the pending flag so the item becomes visible to other apps.
        ContentValues publish = new ContentValues();
        publish.put("is_pending", Integer.valueOf(0));
        // Zero updated rows means the publish did not take effect; the row is deleted rather than
        // left pending.
        int rows = resolver.update(uri, publish, null, null);
        if (rows <= 0) {
          resolver.delete(uri, null, null);
          return new SaveOutcome(Boolean.FALSE, "media_store_publish_failed", null);
        }
        Log.i("SpeechCueMainActivity", "saveVideoToGallery published uri=" + uri + " rows=" + rows);
        // Tells observers of this uri that its content changed, so gallery views can refresh.
        resolver.notifyChange(uri, null);
      } else {
        // Older releases need a media scan of the stored file.
        String scanPath = null;
        // The _data column gives the stored file path on these older releases; when it cannot be
        // read, the source file's path is scanned instead.
        try (Cursor cursor = resolver.query(uri, new String[]{"_data"}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) {
            int dataColumn = cursor.getColumnIndex("_data");
            if (dataColumn >= 0) {
              scanPath = cursor.getString(dataColumn);
            }
          }
        }
        if (scanPath == null) {
          scanPath = source.getAbsolutePath();
        }
        // The scan runs asynchronously with no callback, so success is reported before it
        // finishes.
        MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{scanPath}, new String[]{"video/mp4"}, null);
        Log.i("SpeechCueMainActivity", "saveVideoToGallery scanned path=" + scanPath);
      }
      // The content uri string returned here is what the other gallery methods accept as assetId.
      return new SaveOutcome(Boolean.TRUE, null, uri.toString());
    } catch (Exception error) {
      Log.e("SpeechCueMainActivity", "saveVideoToGallery failed", error);
      // A row inserted before the failure is deleted, as on the other failure paths.
      if (uri != null) activity.getApplicationContext().getContentResolver().delete(uri, null, null);
      return new SaveOutcome(Boolean.FALSE, "exception:" + error.getClass().getSimpleName() + ":" + error.getMessage(), null);
    }
  }

  // ---------------------------------------------------------------------------
  // Accessibility overlay
  // ---------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
  private void onAccessibilityCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method == null ? null : call.method;
    if (method != null) {
      switch (method) {
        case "isServiceEnabled": {
          // Relays the activity's enabled check, which is computed separately from whether a
          // service instance is currently connected.
          result.success(activity.isAccessibilityServiceEnabled());
          return;
        }

        case "openServiceSettings": {
          // Only opens the system accessibility settings list; the user must enable the service
          // there, and true reports only that the screen was started.
          Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
          result.success(true);
          return;
        }

        case "startOverlay": {
          // A static reference to the running service; when it is null, false is returned and
          // nothing is created.
          SpeechCueAccessibilityService service = SpeechCueAccessibilityService.instance;
          boolean started = false;
          if (service != null) {
            OverlayController controller = service.overlay;
            // The controller is created on first use and stored on the service, so stopOverlay and
            // getState find the same one.
            if (controller == null) {
              controller = new OverlayController(service);
            }
            service.overlay = controller;
            OverlayController overlay = controller;
            boolean attached = true;
            Context ctx = (Context) overlay.context;
            // When a view is already attached nothing is added and true is returned, so repeated
            // calls do not stack overlays.
            if (overlay.overlayView == null) {
              try {
                float density = ctx.getResources().getDisplayMetrics().density;
                // A tiny, nearly transparent view in the top-start corner.
                int sizePx = (int) (density * 6);
                if (sizePx < 2) {
                  sizePx = 2;
                }
                View view = new View(ctx);
                // An alpha of 28 out of 255 over white leaves the square barely visible.
                int debugAlpha = 28;
                view.setBackgroundColor(Color.argb(debugAlpha, 255, 255, 255));
                // Excluded from accessibility so the node tree does not report the overlay itself.
                view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                // NOT_FOCUSABLE and NOT_TOUCHABLE let all input pass to the apps beneath, and
                // LAYOUT_IN_SCREEN positions the window against the whole screen.
                int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                // TYPE_ACCESSIBILITY_OVERLAY windows must be added through an accessibility
                // service's window manager, which is why the context and window manager come from
                // the overlay controller rather than the activity.
                android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams(sizePx, sizePx,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    flags,
                    android.graphics.PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.START;
                params.x = 0;
                params.y = 0;

                ((WindowManager) overlay.windowManager).addView(view, params);
                overlay.overlayView = view;
              } catch (Throwable err) {
                Log.e("AccessibilityOverlay", "Failed to attach accessibility overlay", err);
                attached = false;
              }
            }
            started = attached;
          }
          result.success(started);
          return;
        }

        case "stopOverlay": {
          SpeechCueAccessibilityService service = SpeechCueAccessibilityService.instance;
          boolean stopped = false;
          if (service != null) {
            OverlayController overlay = service.overlay;
            if (overlay != null) {
              // Relays removeOverlay's own result; false is returned when no service or controller
              // exists.
              stopped = overlay.removeOverlay();
            }
          }
          result.success(stopped);
          return;
        }

        case "getState": {
          Map<String, Object> serviceState;
          SpeechCueAccessibilityService service = SpeechCueAccessibilityService.instance;
          // With no connected service all three fields take defaults: false, false and an empty
          // package name.
          if (service == null) {
            serviceState = MapUtils.mapOf(new Pair[]{
              new Pair("serviceConnected", false),
              new Pair("overlayAttached", false),
              new Pair("lastPackageName", "")
            });
          } else {
            OverlayController serviceOverlay = service.overlay;
            boolean overlayAttached = serviceOverlay != null && serviceOverlay.overlayView != null;
            serviceState = MapUtils.mapOf(new Pair[]{
              new Pair("serviceConnected", true),
              new Pair("overlayAttached", overlayAttached),
              new Pair("lastPackageName", service.lastPackageName != null ? service.lastPackageName : "")
            });
          }
          // Copied into a LinkedHashMap so serviceEnabled can be added; it comes from the system
          // check and serviceConnected from the live instance, so the caller can tell an enabled
          // but not yet connected service apart.
          Map<String, Object> state = new LinkedHashMap<>(serviceState);
          state.put("serviceEnabled", activity.isAccessibilityServiceEnabled());
          result.success(state);
          return;
        }

        default:
          result.notImplemented();
          return;
      }
    }
    result.notImplemented();
  }

  // ---------------------------------------------------------------------------
  // Bundled assets
  // ---------------------------------------------------------------------------
  private void onAssetCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method;
    if ("listAssets".equals(method)) {
      String path = (String) call.argument("path");
      try {
        // A null path lists the asset root, and a null array from list becomes an empty list.
        String[] names = activity.getAssets().list(path != null ? path : "");
        result.success(ArrayUtils.toList(names == null ? new String[0] : names));
      } catch (Exception error) {
        result.error("LIST_FAILED", error.getMessage(), null);
      }
    } else if ("loadAsset".equals(method)) {
      String path = (String) call.argument("path");
      if (path == null) {
        result.error("INVALID_PATH", "Path is null", null);
      } else {
        try (InputStream input = activity.getAssets().open(path)) {
          // The initial capacity is the larger of 8 KiB and the stream's available() estimate; the
          // buffer still grows if the asset is larger.
          ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, input.available()));
          StreamUtils.copyTo(input, buffer, 8192);
          // The whole asset is returned as one byte array, which the standard codec delivers to
          // Dart as a Uint8List.
          result.success(buffer.toByteArray());
        } catch (Exception error) {
          result.error("LOAD_FAILED", error.getMessage(), null);
        }
      }
    } else {
      result.notImplemented();
    }
  }

  // ---------------------------------------------------------------------------
  // Pending share import
  // ---------------------------------------------------------------------------
  private void onPendingImportCall(MethodCall call, MethodChannel.Result result) {
    String method = call.method;
    if ("getPendingImport".equals(method)) {
      String pendingAbsolute = null;
      // The file sits at a fixed place under the cache directory; its contents go back as raw
      // text, or null when nothing is pending, and the caller parses the JSON.
      File pendingImportFile = new File(new File(activity.getCacheDir(), "share-import"), "pending-share-import.json");
      if (pendingImportFile.exists()) {
        try (Reader reader = new InputStreamReader(new FileInputStream(pendingImportFile), StandardCharsets.UTF_8)) {
          StringWriter writer = new StringWriter();
          char[] buffer = new char[8192];
          // Reads 8192-char chunks until read returns -1, appending each to the writer.
          for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
          }
          pendingAbsolute = writer.toString();
        } catch (IOException error) {
          // The IOException is rethrown unchecked, so this path never answers result and the
          // exception propagates to the channel's caller.
          throw sneakyThrow(error);
        }
      }
      result.success(pendingAbsolute);
    } else if ("clearPendingImport".equals(method)) {
      File pendingDirectory = new File(activity.getCacheDir(), "share-import");
      if (pendingDirectory.exists()) {
        // Deletes the whole share-import directory, not just the JSON file, so anything staged
        // beside it goes too; the reply is null whether or not the directory existed.
        FileUtils.deleteRecursively(pendingDirectory);
      }
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  // Rethrows a checked exception unchanged; the handler interface declares none.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic type erasure makes the cast a no-op at runtime, so the original checked exception is
    // thrown as-is; the RuntimeException return type only lets callers write throw
    // sneakyThrow(...).
    throw (T) thrown;
  }
}
