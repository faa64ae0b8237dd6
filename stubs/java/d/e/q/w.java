/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the root view that JavaScript components are shown in.
 */
package d.e.q;

import android.content.Context;
import android.widget.FrameLayout;

public class w extends FrameLayout {
    public w(Context context) {
        super(context);
    }
}
