package ru.tinkoff.decoro;

import ru.tinkoff.decoro.slots.Slot;

/** Stand-in for decoro: a mask over a fixed list of slots. */
public class MaskImpl implements Mask {
    private final Slot[] slots;
    private final StringBuilder input = new StringBuilder();

    private MaskImpl(Slot[] slots) {
        this.slots = slots;
    }

    /** A mask that takes no more input than its slots hold. */
    public static MaskImpl createTerminated(Slot[] slots) { return new MaskImpl(slots); }

    @Override
    public int insertFront(CharSequence text) {
        input.insert(0, text);
        return toString().length();
    }

    @Override
    public void clear() { input.setLength(0); }

    /**
     * Fills the slots from the input in order: a fixed slot shows its character (and takes an equal input
     * character), a digit slot takes the next digit; printing stops when the input runs out.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (Slot slot : slots) {
            while (i < input.length() && slot.getFixed() == null && !Character.isDigit(input.charAt(i))) i++;
            if (i >= input.length()) break;
            if (slot.getFixed() == null) {
                out.append(input.charAt(i++));
            } else {
                out.append(slot.getFixed());
                if (input.charAt(i) == slot.getFixed()) i++;
            }
        }
        return out.toString();
    }
}
