/*
 * Stand-in for React Native, whose runtime (Android native libraries) cannot run here: the application that holds the React Native host.
 */
package d.e.q;

public interface m {
    r a();
}
