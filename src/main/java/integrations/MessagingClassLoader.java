package integrations;

/**
 * The source of the device token for push notifications.
 */
public interface MessagingClassLoader {
}
