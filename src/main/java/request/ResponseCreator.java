package request;

/**
 * A response that a selector hands to its callback's onResult.
 */
public class ResponseCreator {
}
