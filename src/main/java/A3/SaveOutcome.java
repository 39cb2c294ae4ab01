/*
 * An immutable holder of a gallery save result. success is a boxed Boolean, so besides true and
 * false it may also be null.
 */
package A3;

/** Result of saving a video to the gallery: success flag, error code and content-URI asset id. */
public final class SaveOutcome {
    public final Boolean success;
    public final String error;
    public final String assetId;

    public SaveOutcome(Boolean success, String error, String assetId) {
        this.success = success;
        this.error = error;
        this.assetId = assetId;
    }
}
