// Stand-in for the Flutter engine's PlatformViewsController.
package io.flutter.plugin.platform;

public class PlatformViewsController {
    /** The controller's deferred action. */
    public Runnable action;

    public static void c(PlatformViewsController controller) {
        controller.action.run();
    }
}
