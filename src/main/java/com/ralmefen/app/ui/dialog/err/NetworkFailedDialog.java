package com.ralmefen.app.ui.dialog.err;

/**
 * The same dialog as NoConnectedDialog, under the name its callers use: show(FragmentManager) is
 * inherited from it.
 */
public class NetworkFailedDialog extends NoConnectedDialog {

}
