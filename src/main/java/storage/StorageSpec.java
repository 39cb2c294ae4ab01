package storage;

/**
 * Names the preferences data store whose file DispatchTask variant 10 locates.
 */
public final class StorageSpec {
}
