/*
 * Lets adapter code read the upload task behind any attachment row.
 */
package app.attachment.ui

import upload.UploadAttachTask

interface HasAttachTask {

    val attachTask: UploadAttachTask
}
