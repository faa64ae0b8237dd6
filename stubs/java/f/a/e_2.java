/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: a host that wraps another and hands on its packages and settings.
 */
package f.a;

import android.app.Application;

import java.util.List;

import d.e.q.r;
import d.e.q.s;

public class e_2 extends r {
    private final r host;

    public e_2(Application application, r host) {
        super(application);
        this.host = host;
    }

    @Override
    public boolean d() {
        return host.d();
    }

    @Override
    protected List<s> getPackages() {
        return host.packages();
    }
}
