package speedtest

/** A named server URL that a speed test talks to. */
data class Endpoint(val name: String, val endpoint: String)
