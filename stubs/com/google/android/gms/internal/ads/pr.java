// Stand-in for the ads SDK's click URL listener, a remote interface of the caller.
package com.google.android.gms.internal.ads;

import android.os.RemoteException;

import java.util.List;

public interface pr {
    void Y3(List list) throws RemoteException;

    void v(String message) throws RemoteException;
}
