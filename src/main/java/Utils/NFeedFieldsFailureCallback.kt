/*
 * Wraps a failure lambda as a function object, passing each Response through unchanged.
 */
package Utils

import com.github.kittinunf.fuel.core.Response

internal class NFeedFieldsFailureCallback(private val onFail: (response: Response) -> Unit):(Response) -> Unit {

  override fun invoke(it: Response) {
      onFail(it)
  }

}
