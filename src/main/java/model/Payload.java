package model;

/**
 * The success value a selector hands to its callback's onResult.
 */
public class Payload {
}
