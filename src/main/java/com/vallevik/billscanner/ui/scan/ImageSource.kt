/*
 * Tags each pending image and quality warning with which of two sources supplied it.
 */
package com.vallevik.billscanner.ui.scan

enum class ImageSource {
    SCANNER,
    PICKER,
}
