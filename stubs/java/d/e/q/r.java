/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the host, which names the app's packages and its JavaScript entry module.
 */
package d.e.q;

import android.app.Application;

import java.util.List;

public abstract class r {
    protected r(Application application) {
    }

    /** Whether developer support is on. */
    public boolean d() {
        return false;
    }

    protected abstract List<s> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** The packages, for wrappers outside this package. */
    public List<s> packages() {
        return getPackages();
    }
}
