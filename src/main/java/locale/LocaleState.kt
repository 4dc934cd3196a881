/*
 * Keeps one mutable, process-wide tag that starts at the "__UNSET__" marker.
 */
package locale

/** The app's language tag, loaded by the Application; "" or "__UNSET__" keeps the system locale. */
object LocaleState {
    var languageTag: String = "__UNSET__"
}
