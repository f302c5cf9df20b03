/*
 * Maps a tapped row in the cloud-service chooser to a protocol handler and starts adding a cloud
 * account with it. A row's sort key is either a service icon resource id, which the switch
 * matches, or a handler ordinal. A key that is neither a listed icon id nor below the number of
 * handlers gives a null handler. That null handler is still passed on to the controller.
 */
package com.android.mixplorer;

import android.view.View;

import com.android.mixplorer.archive.ProtocolHandler;
import com.android.mixplorer.dialogs.ItemClickListener;
import com.android.mixplorer.dialogs.ListItem;

class CloudTypeSelectListener extends ItemClickListener {

    final BrowseController owner;
    /**
     * Rows of the chooser, indexed by the clicked position.
     */
    final ListItem[] items;

    CloudTypeSelectListener(BrowseController bottomBar, ListItem[] listItems) {
        this.owner = bottomBar;
        this.items = listItems;
    }

    // Items are identified by their service icon
    @Override
    public void onItemClick(View view, int i) {
        ProtocolHandler protocolHandler;
        // Icon ids are matched first, so a key equal to one of these drawable ids never reaches
        // the ordinal lookup below.
        switch (this.items[i].getSortKey()) {
            case R.drawable.net_baidu:
                protocolHandler = ProtocolHandler.BAIDU;
                break;
            case R.drawable.net_box:
                protocolHandler = ProtocolHandler.BOX;
                break;
            case R.drawable.net_copy:
                protocolHandler = ProtocolHandler.COPY;
                break;
            case R.drawable.net_dropbox:
                protocolHandler = ProtocolHandler.DROPBOX;
                break;
            case R.drawable.net_forsync:
                protocolHandler = ProtocolHandler.FOR_SYNC;
                break;
            case R.drawable.net_gdrive:
                protocolHandler = ProtocolHandler.DRIVE;
                break;
            case R.drawable.net_hidrive:
                protocolHandler = ProtocolHandler.HI_DRIVE;
                break;
            case R.drawable.net_hubic:
                protocolHandler = ProtocolHandler.HUBIC;
                break;
            case R.drawable.net_idrive:
                protocolHandler = ProtocolHandler.IDRIVE;
                break;
            case R.drawable.net_kanbox:
                protocolHandler = ProtocolHandler.KANBOX;
                break;
            case R.drawable.net_kuaipan:
                protocolHandler = ProtocolHandler.KUAIPAN;
                break;
            case R.drawable.net_mediafire:
                protocolHandler = ProtocolHandler.MEDIA_FIRE;
                break;
            case R.drawable.net_mega:
                protocolHandler = ProtocolHandler.MEGA;
                break;
            case R.drawable.net_meo:
                protocolHandler = ProtocolHandler.MEO;
                break;
            case R.drawable.net_onedrive:
                protocolHandler = ProtocolHandler.ONE_DRIVE;
                break;
            case R.drawable.net_rapid_share:
                protocolHandler = ProtocolHandler.RAPID_SHARE;
                break;
            case R.drawable.net_sugarsync:
                protocolHandler = ProtocolHandler.SUGAR_SYNC;
                break;
            case R.drawable.net_vdisk:
                protocolHandler = ProtocolHandler.VDISK;
                break;
            // A network row's key is its handler's ordinal; other keys pass a null handler.
            default:
                // A key is used as an ordinal only when it is below values().length. For example,
                // with 20 handlers, key 3 gives values()[3], and keys 20 or above give null.
                int key = this.items[i].getSortKey();
                protocolHandler = key < ProtocolHandler.values().length ? ProtocolHandler.values()[key] : null;
                break;
        }
        // Only the handler argument is set here; the other two are null, as in ClearClickListener.
        BrowseController.addCloud(this.owner, null, protocolHandler, null);
    }
}
