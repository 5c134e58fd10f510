package co.quateto.core.misc

/**
 * Получатель функций, показывающих диалоги чата.
 */
interface DialogHost
