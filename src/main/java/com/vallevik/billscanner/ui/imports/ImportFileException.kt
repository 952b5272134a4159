package com.vallevik.billscanner.ui.imports

/** A picked file that is not sent; its message is written for the user and shown as it is. */
class ImportFileException(message: String) : Exception(message)
