/*
 * Orders objects in one of two ways chosen by mode. Modes 0 and 1 delegate to a ComparisonFunction
 * owner and convert its Number result to int. Any other mode treats owner as a
 * MaterialButtonToggleGroup and sorts its buttons by checked state, then pressed state, then
 * position in the group.
 */
package app.ui.callbacks;

import app.bridge.ComparisonFunction;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class ButtonOrderComparator implements Comparator {
    public final int mode;
    public final Object owner;

    public ButtonOrderComparator(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    /**
     * The owner must have the type its mode expects, or the first compare throws
     * ClassCastException.
     */
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (mode) {
            case 0:
                return ((Number) ((ComparisonFunction) owner).invoke(first, second)).intValue();
            case 1:
                return ((Number) ((ComparisonFunction) owner).invoke(first, second)).intValue();
            default:
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) owner;
                MaterialButton materialButton = (MaterialButton) first;
                MaterialButton materialButton2 = (MaterialButton) second;
                // Boolean ordering puts false before true, so unchecked buttons sort first.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (compareTo != 0) {
                    return compareTo;
                }
                // Ties on checked state fall to pressed state (unpressed first) and then to child
                // index, e.g. two unchecked, unpressed buttons at indices 3 and 1 compare as 1,
                // putting index 1 first.
                int compareTo2 = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                return compareTo2 != 0 ? compareTo2 : Integer.compare(materialButtonToggleGroup.indexOfChild(materialButton), materialButtonToggleGroup.indexOfChild(materialButton2));
        }
    }
}
