package model;

/** One choice of a settings list: the text shown and the value it stands for. **/
public final class ChoiceItem {
    public final String label;
    public final int value;

    public ChoiceItem(String label, int value) {
        this.label = label;
        this.value = value;
    }
}
