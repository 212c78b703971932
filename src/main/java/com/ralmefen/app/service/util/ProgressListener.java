/*
 * Callback contract for reporting network state changes and numeric progress while an operation
 * advances.
 */
package com.ralmefen.app.service.util;

import com.ralmefen.app.service.nio.NautaNetwork;

public interface ProgressListener {

    void onNewState(final NautaNetwork.State newState);

    void onProgress(final int progress);
}
