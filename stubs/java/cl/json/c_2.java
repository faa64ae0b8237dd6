/*
 * Stand-in for the share library's interface by which the application names its file provider's
 * authority.
 */
package cl.json;

public interface c_2 {
    String b();
}
