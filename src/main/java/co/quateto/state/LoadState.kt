/*
 * The three states of a load: succeeded, failed, or still in progress.
 */
package co.quateto.state

internal enum class LoadState {
  SUCCESS,
  ERROR,
  LOADING,
  ;
}
