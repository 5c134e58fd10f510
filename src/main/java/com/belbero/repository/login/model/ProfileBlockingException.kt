/*
 * Exception carrying an optional Blocking, which is assigned after construction and stays null
 * until set.
 */
package com.belbero.repository.login.model

import com.belbero.model.bootstrap.Blocking

internal class ProfileBlockingException : IllegalStateException() {

    var blocking: Blocking? = null
}
