/*
 * Stand-in for the animation callback base class of the APNG drawable library (com.linecorp:apng),
 * as obfuscated into b.v.a.a.b_2, whose library decodes and draws through native code that cannot
 * run here: ApngDrawable calls d() when an animation starts and c() when it ends.
 */
package b.v.a.a;

import android.graphics.drawable.Drawable;

public abstract class b_2 {
    /** Called when the animation has finished all its loops; does nothing by default. */
    public void c(Drawable drawable) {
    }

    /** Called when the animation starts; does nothing by default. */
    public void d(Drawable drawable) {
    }
}
