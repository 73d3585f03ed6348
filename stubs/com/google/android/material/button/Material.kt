// Stand-ins for Material Components' button ([t] is its checked state) and toggle group.
package com.google.android.material.button

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout

class MaterialButton(context: Context) : Button(context) {
  @JvmField var t = false
}

class MaterialButtonToggleGroup(context: Context) : LinearLayout(context)
