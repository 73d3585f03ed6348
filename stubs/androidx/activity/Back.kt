// Stand-ins for AndroidX's back-dispatch observer and the accessor that registers it on a fragment.
package androidx.activity

import androidx.fragment.app.K_2

class G_2

object n_2 {
  @JvmStatic fun `_access$addObserverForBackInvoker`(owner: K_2, observer: G_2) {
    owner.backObservers.add(observer)
  }
}
