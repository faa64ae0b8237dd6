/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the list of autolinked packages; no autolinked library is part of this build.
 */
package d.e.q;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    public f_2(r host) {
    }

    public List<s> b() {
        return new ArrayList<>();
    }
}
