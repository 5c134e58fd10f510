/*
 * Request body wrapping a comment, which may be null.
 */
package co.quateto.core.model

class CommentRequest(val comment: CommentData?)
