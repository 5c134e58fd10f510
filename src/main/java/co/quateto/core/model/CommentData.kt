/*
 * Holds the text content of a single comment.
 */
package co.quateto.core.model

class CommentData(val content: String)
