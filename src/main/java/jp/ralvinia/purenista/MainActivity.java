/*
 * N wraps an anonymous k_2, built from this activity and O's string, in a d_2; its createRootView
 * returns the gesture-handler library's a_2 for this activity.
 */
package jp.ralvinia.purenista;

import d.e.q.j_2;
import d.e.q.k_2;
import d.e.q.w;

import f.a.d_2;

public class MainActivity extends j_2{
  @Override
  protected k_2 N() {
        return new d_2(
                this,
                new k_2(this, O()) {
                    @Override
                    protected w createRootView() {
                        return new com.swmansion.gesturehandler.react.a_2(MainActivity.this);
                    }
                }
        );
}
/**
 * Returns the name of the main component.
 */
  @Override
  protected String O() {
    return "purenista";
  }
}
