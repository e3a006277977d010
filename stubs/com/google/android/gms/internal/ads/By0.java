// Stand-in for the ads SDK's future callback: a(Throwable) on failure, b(Object) on success.
package com.google.android.gms.internal.ads;

public interface By0 {
    void a(Throwable t);

    void b(Object result);
}
