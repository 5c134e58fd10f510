/*
 * Pairs a company, which may be null, with its settings.
 */
package co.quateto.core.model.company

import com.belbero.model.company.Company
import com.belbero.model.company.CompanySettings

data class CompanyWithSettings(
    val company: Company?,
    val settings: CompanySettings
)
