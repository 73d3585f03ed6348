// Stand-ins for Material Components' button (with its checked state) and toggle group.
package com.google.android.material.button

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout

class MaterialButton(context: Context) : Button(context) {
  /**
   * A plain field, whereas Material's setChecked does nothing on a non-checkable button and
   * otherwise notifies listeners.
   */
  var isChecked = false
}

class MaterialButtonToggleGroup(context: Context) : LinearLayout(context)
