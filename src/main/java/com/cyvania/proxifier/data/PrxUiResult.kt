package com.cyvania.proxifier.data

/**
A generic class that holds either a value or an error message.
 */
sealed class PrxUiResult<out T : Any> {

    data class Success<out T : Any>(val data: T) : PrxUiResult<T>()

    data class Error(val error: String) : PrxUiResult<Nothing>()


    /**
     * Exhaustive over both subclasses, so no else branch is needed.
     */
    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[error=$error]"
        }
    }
}
