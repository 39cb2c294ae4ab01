package analytics;

/** The core's own flags callback. */
public interface InternalFlagsCallback extends FeatureFlagsCallback {
}
