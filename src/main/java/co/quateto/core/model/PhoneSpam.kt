/*
 * Pairs a raw phone number with its normalized form and a spam flag.
 */
package co.quateto.core.model

class PhoneSpam(val phone: String, val normalizedPhone: String, val spam: Boolean)
