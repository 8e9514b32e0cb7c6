// Stand-in for the ad SDK's ad request, under the name the app imports. It carries nothing.
package com.google.android.gms.ads;

public final class f {
}
