/*
 * Holds three fixed integer resource ids as compile-time constants.
 */
package app.res;

/**
 * Resource ids.
 */
public final class ResourceIds {

    public static final int ID_7F040228 = 2130969128;

    public static final int ID_7F04039E = 2130969502;

    public static final int ID_7F0403D5 = 2130969557;
}
