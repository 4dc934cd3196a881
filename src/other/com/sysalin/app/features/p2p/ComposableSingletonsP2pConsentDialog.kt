/*
 * Holds two row-scoped composable lambdas that each show one localized consent text from generated
 * string resources; as object properties they are created once and can be passed to any RowScope
 * content slot.
 */
package com.sysalin.app.features.p2p

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sysalin.composeapp.generated.resources.Res
import sysalin.composeapp.generated.resources.p2p_consent_alternative_body
import sysalin.composeapp.generated.resources.p2p_consent_body
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsP2pConsentDialogKt {
  val consentBody: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.p2p_consent_body))
  }

  /**
   * Same shape as consentBody, differing only in the string resource it reads.
   */
  val alternativeConsentBody: @Composable RowScope.() -> Unit = {
    Text(stringResource(Res.string.p2p_consent_alternative_body))
  }
}
