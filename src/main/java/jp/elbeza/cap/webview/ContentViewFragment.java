/*
 * Shows a ContentView for the arguments contentId and useStartupProgressBar, and tells CapClient
 * when the user closes it.
 */
package jp.elbeza.cap.webview;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.elbeza.cap.client.CapClient;

public class ContentViewFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new ContentView(getActivity(), getArguments().getString("contentId"),
                getArguments().getBoolean("useStartupProgressBar"));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A null contentId fails the equals test below and goes to onContentViewDismissed, so only
        // the exact fingerprint id goes to onFingerPrintViewDismissed; every other id is reported
        // with status 0.
        String contentId = getArguments().getString("contentId");
        if (ContentView.FINGERPRINT_CONTENT_ID.equals(contentId)) {
            CapClient.getInstance().onFingerPrintViewDismissed(contentId);
        } else {
            CapClient.getInstance().onContentViewDismissed(contentId, 0);
        }
    }
}
