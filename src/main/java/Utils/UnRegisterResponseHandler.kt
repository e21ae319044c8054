/*
 * Treats each Fuel response it receives as a failure and logs it on a background Anko task.
 */
package Utils

import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync

internal class UnRegisterResponseHandler(private val uc : UtilsClass,
         val logFile : LogFileClass) : (Response) -> Unit{

    override fun invoke(it: Response) {
        uc.doAsync(task = UnRegisterFailureTask(this,it))
    }

}
