package com.opensignal.sdk.data.task

/** Stands in for the bundled signal SDK's task execution types, passed to TaskRunner under "EXECUTION_TYPE". */
enum class a_2 {
    ENABLE_SDK
}
