package app.documents

import upload.UploadRepository

/**
 * Uploads of the files that forms attach: the same thing as [UploadRepository].
 */
typealias DocumentRepository = UploadRepository
