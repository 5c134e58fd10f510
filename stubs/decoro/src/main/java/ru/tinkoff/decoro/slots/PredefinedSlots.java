package ru.tinkoff.decoro.slots;

/** Stand-in for decoro: ready-made slot sets. */
public final class PredefinedSlots {
    private PredefinedSlots() {}

    /** +7 (___) ___-__-__ */
    public static final Slot[] RUS_PHONE_NUMBER = of("+7 (___) ___-__-__");

    private static Slot[] of(String pattern) {
        Slot[] slots = new Slot[pattern.length()];
        for (int i = 0; i < slots.length; i++) {
            char c = pattern.charAt(i);
            slots[i] = c == '_' ? Slot.digit() : Slot.hardcoded(c);
        }
        return slots;
    }
}
