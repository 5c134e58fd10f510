package app.files

/**
 * Where an attachment row stands: being uploaded, being downloaded, not on the device yet, or
 * downloaded and ready to open.
 */
enum class AttachmentState {
    UPLOADING,
    LOADING,
    NOT_LOADED,
    LOADED
}
