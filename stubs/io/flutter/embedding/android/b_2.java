// Stand-in for an obfuscated Flutter embedding listener type; only the type is used.
package io.flutter.embedding.android;

public class b_2 {
}
