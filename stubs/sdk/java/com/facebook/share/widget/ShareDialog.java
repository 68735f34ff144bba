// Stand-in for the Facebook share dialog (an outside service), not the real SDK.
// show() hands the shared link on as a plain ACTION_SEND intent (text/plain), started from the
// fragment's activity.
package com.facebook.share.widget;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        this.fragment = fragment;
    }

    public boolean canShow(ShareLinkContent content) {
        return true;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        fragment.getActivity().startActivity(intent);
    }
}
