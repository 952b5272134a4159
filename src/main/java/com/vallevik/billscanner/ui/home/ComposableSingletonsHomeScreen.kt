/*
 * Holds one shared composable lambda for the home screen, a RowScope content block that renders
 * the text "Settings"; as a val in an internal object it is created once and every use reads that
 * same instance.
 */
package com.vallevik.billscanner.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

/**
 * Silences naming and visibility inspections such as ClassName and ObjectPropertyName, which the
 * backticked names here would otherwise trigger.
 */
@kotlin.Suppress(names = ["RedundantVisibilityModifier", "PropertyName", "LocalVariableName", "RemoveRedundantQualifierName", "MemberVisibilityCanBePrivate", "FunctionName", "PrivatePropertyName", "ObjectPropertyName", "RemoveEmptyClassBody", "ClassName"])
internal object `ComposableSingletons$HomeScreenKt` {
  // Content of the "Settings" text button on the home screen.
  @kotlin.Suppress(names = ["RedundantVisibilityModifier", "PropertyName", "MemberVisibilityCanBePrivate", "PrivatePropertyName", "ObjectPropertyName"])
  internal val `lambda$1250026390`: @androidx.compose.runtime.Composable() RowScope.() -> kotlin.Unit = @androidx.compose.runtime.Composable { Text(text = "Settings") }
}
