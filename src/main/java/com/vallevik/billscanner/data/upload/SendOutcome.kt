package com.vallevik.billscanner.data.upload

/** What one attempt to deliver a page amounted to. */
enum class SendOutcome {
    /** Delivered. */
    DONE,

    /** Will never get through from this phone; stop retrying. */
    GAVE_UP,

    /** Transient failure; ask to be rerun when the backoff elapses. */
    TRY_LATER,
}
