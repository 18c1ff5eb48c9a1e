/*
 * Declares the calls the app layer uses to start, configure, switch on or off and identify one
 * collection SDK.
 */
package app.sdk

/** One data-collection SDK as the app layer drives it. */
interface Sdk {
    fun initialize()
    fun setBackgroundLocation(value: Boolean)
    fun getSdkId(): String
    fun optOut()
    fun optIn()
    fun isEnabled(): Boolean
}
