/*
 * Pairs a display label with an int value; toString returns the label, so an ArrayAdapter shows
 * it.
 */
package app.plugin;

import android.widget.ArrayAdapter;

public class LabeledValue {

    private String label;
    private int value;

    public LabeledValue(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Returns the first index whose value equals v. It returns 0 when none does or the adapter is
     * empty.
     */
    public static int findPosition(ArrayAdapter<LabeledValue> values, int v) {
        for (int i = 0; i < values.getCount(); i++) {
            if (values.getItem(i).getValue() == v)
                return i;
        }
        return 0;
    }

}
