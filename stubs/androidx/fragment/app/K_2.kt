// Stand-in for an AndroidX fragment that keeps its back-invoker observers.
package androidx.fragment.app

import androidx.activity.G_2

class K_2 {
  val backObservers = ArrayList<G_2>()
}
