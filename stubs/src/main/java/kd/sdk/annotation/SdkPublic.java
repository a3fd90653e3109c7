// Stand-in for the SDK marker of public API types.
package kd.sdk.annotation;

public @interface SdkPublic {
}
