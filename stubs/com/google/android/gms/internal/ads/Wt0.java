// Stand-in for the ads SDK's function type, applied to a future's value.
package com.google.android.gms.internal.ads;

public interface Wt0 {
    Object apply(Object input);
}
