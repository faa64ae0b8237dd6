/*
 * Stand-in for the multidex Application base; this build needs no secondary dex files.
 */
package b.q;

import android.app.Application;

public class b_2 extends Application {
}
