// Stand-in for the unavailable Fabric SDK: a service that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
