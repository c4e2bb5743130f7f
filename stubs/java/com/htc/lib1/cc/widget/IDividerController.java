// Stand-in for the phone maker's UI library interface com.htc.lib1.cc.widget.IDividerController,
// which no registry serves: tells an HtcExpandableListView which kind of divider goes below the
// item at an index.
package com.htc.lib1.cc.widget;

public interface IDividerController {

    /**
     * 0: no divider below the item, any other value: the list's divider.
     */
    int getDividerType(int index);
}
