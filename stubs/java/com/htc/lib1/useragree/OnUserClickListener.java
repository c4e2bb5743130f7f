// Stand-in for the phone maker's library interface com.htc.lib1.useragree.OnUserClickListener,
// which no registry serves: told what the user answered in the user agreement dialog.
package com.htc.lib1.useragree;

public interface OnUserClickListener {

    /**
     * result: HtcUserAgreeDialog.RESULT_AGREE or RESULT_DISAGREE.
     */
    void onUserClick(int result);
}
