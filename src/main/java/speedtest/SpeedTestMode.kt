package speedtest

/** How a speed test runs; the config names it in any case ("fast"). */
enum class SpeedTestMode { FAST }
