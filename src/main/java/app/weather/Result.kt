/*
 * Three-way outcome type; Error and Empty extend Result<Nothing>, so through covariance they fit
 * any Result<T>.
 */
package app.weather

sealed class Result<out R> {

    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val errorMessage: String) : Result<Nothing>() {}
    object Empty : Result<Nothing>() {}
}
