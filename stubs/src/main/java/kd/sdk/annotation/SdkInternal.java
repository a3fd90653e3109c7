// Stand-in for the SDK marker of internal members.
package kd.sdk.annotation;

public @interface SdkInternal {
}
