/*
 * Drives MainActivity under Robolectric from a plain-text steps file. All steps are read and
 * filtered first, and an optional leading launch step becomes the intent the activity is built
 * with. Each remaining step either delivers a new intent or calls a channel method on the engine's
 * binary messenger. After every step, the test prints the messages the activity sent toward Dart
 * since the previous step, using a running index into the messenger's sent list. intent turns step
 * JSON into an Intent, and plain turns argument JSON into maps and lists.
 */
package com.lorvolor.speechcue.speech_cue;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way Android does, with Robolectric as the host, and plays the Dart side from
 * the steps file named by -Dsteps (see README, "Start"). Each step is one line; '#' starts a comment:
 * <pre>
 * launch {intent}                         first step only: launch with this intent
 * intent {intent}                         deliver a new intent (onNewIntent)
 * call channel method [{arguments}]       call a channel method as Dart does
 * </pre>
 * An intent is JSON with action (SEND, VIEW, PROCESS_TEXT or a full name), text, subject, stream,
 * data and type. Every reply and every call the activity sends to Dart is printed.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void run() throws Exception {
        List<String> steps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            // Blank lines are dropped, and so are lines whose first non-space character is #. A #
            // later in a line stays part of the step.
            if (!line.isBlank() && !line.strip().startsWith("#")) steps.add(line.strip());
        }
        // Only a first step that begins with "launch " is taken as the launch intent; substring(7)
        // skips those seven characters. Without such a step, the activity is built with a null
        // intent. A launch step later in the file reaches the loop and is rejected there as
        // unknown.
        Intent launch = !steps.isEmpty() && steps.get(0).startsWith("launch ")
                ? intent(new JSONObject(steps.remove(0).substring(7))) : null;
        // As on a device, the activity gets its own context, one that has a display.
        System.setProperty("robolectric.createActivityContexts", "true");
        // setup() takes the activity through create, start and resume, so the Flutter engine
        // exists before its messenger is fetched.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        BinaryMessenger messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // This counts the sent messages already printed. It carries over between steps, so each
        // message is printed exactly once.
        int sent = 0;
        for (String step : steps) {
            // The step is split into at most four parts, so JSON arguments that contain spaces
            // stay whole in part[3]. For example, "call speech_cue/device_info getDeviceInfo"
            // gives three parts and null arguments.
            String[] part = step.split("\\s+", 4);
            if (part[0].equals("intent")) {
                // substring(7) drops "intent " (seven characters) and parses the rest as a JSON
                // object.
                controller.newIntent(intent(new JSONObject(step.substring(7))));
                System.out.println("intent delivered");
            } else if (part[0].equals("call")) {
                // The fourth part must be a JSON object; a JSON array or a scalar makes the
                // JSONObject constructor throw JSONException.
                Object arguments = part.length > 3 ? plain(new JSONObject(part[3])) : null;
                System.out.println(part[1] + " " + part[2] + " -> " + messenger.deliver(part[1], part[2], arguments));
            } else {
                throw new IllegalArgumentException("Unknown step: " + step);
            }
            for (; sent < messenger.sent().size(); sent++) {
                Map.Entry<String, MethodCall> out = messenger.sent().get(sent);
                System.out.println("to Dart: " + out.getKey() + " " + out.getValue().method + " " + out.getValue().arguments);
            }
        }
        // Running pause, stop and destroy in order also exercises the activity's teardown.
        controller.pause().stop().destroy();
    }

    private static Intent intent(JSONObject json) throws JSONException {
        String action = json.getString("action");
        // An action without a dot, such as SEND, becomes android.intent.action.SEND; an action
        // that contains a dot is used as given.
        Intent intent = new Intent(action.contains(".") ? action : "android.intent.action." + action);
        if (json.has("text")) {
            // For PROCESS_TEXT the text goes under EXTRA_PROCESS_TEXT, where the receiving
            // activity reads it; for every other action it goes under EXTRA_TEXT.
            intent.putExtra(intent.getAction().equals(Intent.ACTION_PROCESS_TEXT)
                    ? Intent.EXTRA_PROCESS_TEXT : Intent.EXTRA_TEXT, json.getString("text"));
        }
        if (json.has("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, json.getString("subject"));
        if (json.has("stream")) intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(json.getString("stream")));
        // setDataAndType is always called. When neither data nor type is given, both end up null.
        intent.setDataAndType(json.has("data") ? Uri.parse(json.getString("data")) : null, json.optString("type", null));
        return intent;
    }

    // JSON objects and arrays become the maps and lists the Flutter codec delivers.
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        // JSONObject.NULL is a sentinel object, so it has to be mapped to Java null here. Strings,
        // numbers and booleans pass through as parsed, and nested values were already converted by
        // the recursion above.
        return value == JSONObject.NULL ? null : value;
    }
}
