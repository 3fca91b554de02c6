/*
 * Holds a tab's label, width, image slot and panel, together with saved vertical and horizontal
 * scrollbar settings. applyVertical and applyHorizontal copy those settings back onto a scrollbar
 * of the matching orientation.
 */
import java.awt.Panel;
import java.awt.Scrollbar;

class TabItem {

    String label;
    /**
     * Set by either setter. So after only setHorizontalValues, applyVertical applies zeros.
     */
    boolean valuesSet = false;
    int imageSlot;
    int width;
    Panel panel;

    int vValue;
    int vVisible;
    int vMin;
    int vMax;

    int hValue;
    int hVisible;
    int hMin;
    int hMax;

    public void setHorizontalValues(int value, int visible, int minimum, int maximum) {
        valuesSet = true;

        hMax = maximum;
        hMin = minimum;
        hValue = value;
        hVisible = visible;
    }

    public TabItem(Panel panel, String label, int width, int imageSlot) {
        this.label = label;
        this.width = width;

        this.panel = panel;
        this.imageSlot = imageSlot;
    }

    public boolean applyVertical(Scrollbar s) {
        // Returns false, leaving the scrollbar unchanged, when nothing was saved or the
        // orientation differs.
        if (!valuesSet || s.getOrientation() != Scrollbar.VERTICAL)
            return false;

        s.setValues(vValue, vVisible, vMin, vMax);

        return true;
    }

    public boolean applyHorizontal(Scrollbar s) {
        if (!valuesSet || s.getOrientation() != Scrollbar.HORIZONTAL)
            return false;

        s.setValues(hValue, hVisible, hMin, hMax);

        return true;
    }

    public void setVerticalValues(int value, int visible, int minimum, int maximum) {
        valuesSet = true;

        vMax = maximum;
        vMin = minimum;
        vValue = value;
        vVisible = visible;
    }

}
