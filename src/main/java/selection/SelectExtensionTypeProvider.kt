package selection

import factory.a_2

class SelectExtensionTypeProvider : a_2<SelectExtension<*>> {

    /**
     * The same Class object is returned on every call.
     */
    private val selectionType: Class<SelectExtension<*>> = SelectExtension::class.java

    override fun a(): Class<SelectExtension<*>> {
        return selectionType
    }

}
