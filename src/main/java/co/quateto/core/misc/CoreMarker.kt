package co.quateto.core.misc

/**
 * Маркерный интерфейс.
 */
interface CoreMarker
