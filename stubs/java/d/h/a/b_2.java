/*
 * Stand-in for the loop callback interface of the APNG drawable library (com.linecorp:apng), as
 * obfuscated into d.h.a.b_2, whose library decodes and draws through native code that cannot run
 * here: ApngDrawable calls a() after each full pass over its frames.
 */
package d.h.a;

import com.linecorp.apng.ApngDrawable;

public interface b_2 {
    /** Called after each full pass, with the number of passes done so far (starting at 1). */
    void a(ApngDrawable drawable, int loop);
}
