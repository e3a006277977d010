// Stand-in for the ads SDK's flag definitions: each flag carries its default value.
package com.google.android.gms.internal.ads;

public final class Li {
    public static final Li J8 = new Li(false);

    public final Object defaultValue;

    private Li(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
