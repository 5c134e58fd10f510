package ru.tinkoff.decoro.slots;

/** Stand-in for decoro: one position of a mask, either a fixed character or a place for a digit. */
public final class Slot {
    private final Character fixed;

    private Slot(Character fixed) { this.fixed = fixed; }

    /** A slot that always shows this character. */
    public static Slot hardcoded(char c) { return new Slot(c); }

    /** A slot that takes one digit. */
    public static Slot digit() { return new Slot(null); }

    /** The fixed character, or null for a digit slot. */
    public Character getFixed() { return fixed; }
}
