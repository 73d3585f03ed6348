package app.devtools

import android.widget.TextView

/** Holds the progress label that [app.task.TaskRunnable] mode 1 writes into. */
class OwnerState(var label: TextView? = null)
