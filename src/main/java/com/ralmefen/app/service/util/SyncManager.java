/*
 * Contract for a synchronizer that runs on request and notifies registered listeners through
 * onSynchronized with a Bundle.
 */
package com.ralmefen.app.service.util;

import android.os.Bundle;

public interface SyncManager {

    interface SyncListener {
        void onSynchronized(Bundle bundle);
    }

    void sync();

    void addListener(SyncListener syncListener);

    void removeListener(SyncListener syncListener);

}
