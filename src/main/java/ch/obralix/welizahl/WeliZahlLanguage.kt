/*
 * Lists the selectable languages; their ordinals give their bits in the saved mask.
 */
package ch.obralix.welizahl

enum class WeliZahlLanguage { CH, DE, EN, FR, IT, CN, ES }
