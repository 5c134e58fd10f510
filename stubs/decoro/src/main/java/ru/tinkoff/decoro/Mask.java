package ru.tinkoff.decoro;

/** Stand-in for decoro: a text mask that formats what is inserted into it. */
public interface Mask {
    /** Inserts the text at the start of the mask; returns the cursor position after it. */
    int insertFront(CharSequence input);

    /** Empties every slot. */
    void clear();

    /** The formatted text. */
    String toString();
}
