/*
 * A single-method hook; which request codes pass is left to implementers.
 */
package coreapp;

/**
 * An activity that checks a permission request code before the request is made.
 */
public interface RequestCodeValidator {
    void validateRequestPermissionsRequestCode(int requestCode);
}
