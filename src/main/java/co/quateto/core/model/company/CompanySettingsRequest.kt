/*
 * Request body of named company settings, where each setting holds either one string or an array
 * of strings.
 */
package co.quateto.core.model.company

class CompanySettingsRequest(
    val companySettings: List<Setting>
) {

    /**
     * Being sealed, a setting can only be one of the two kinds below.
     */
    sealed class Setting(val name: String) {

        class StringSetting(
            name: String,
            val value: String
        ) : Setting(name)

        class ArraySetting(
            name: String,
            val value: Array<String>
        ) : Setting(name)
    }
}
