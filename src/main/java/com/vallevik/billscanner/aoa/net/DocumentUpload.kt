package com.vallevik.billscanner.aoa.net

import java.io.File

/**
 * Parameters for a bill/photo upload. Only [file] is required; every other context field is optional.
 *
 * @property mediaType MIME type of [file]; `image/jpeg` by default.
 * @property kind Type of document; `bill` by default.
 * @property note Free text attached to the file.
 * @property sessionId Capture-session id grouping several pages into one upload.
 * @property capturedAt Time the photo was taken.
 * @property pageOf Multi-page hint such as `1/3`.
 * @property paymentStatus Payment status of the document.
 * @property paidBy Who paid.
 * @property paymentMethod How the expense was paid.
 * @property claimant The person the expense is for.
 * @property departmentId Department to route the upload into.
 * @property projectId Project to route the upload into.
 * @property conversation Chat messages carried along with the upload.
 * @property fileName Filename to send with the upload.
 */
data class DocumentUpload(
    val file: File,
    val mediaType: String = "image/jpeg",
    val kind: String = "bill",
    val note: String? = null,
    val sessionId: String? = null,
    val capturedAt: String? = null,
    val pageOf: String? = null,
    val paymentStatus: String? = null,
    val paidBy: String? = null,
    val paymentMethod: String? = null,
    val claimant: String? = null,
    val departmentId: String? = null,
    val projectId: String? = null,
    val conversation: String? = null,
    val fileName: String? = null,
)
