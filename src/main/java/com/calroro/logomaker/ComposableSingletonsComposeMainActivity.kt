/*
 * Holds fixed pieces of screen content as composable lambdas kept in properties of one object.
 * Each lambda is built once, when the object is first initialized, and the same instance is handed
 * out on every use. Callers pass these properties into composable slots instead of writing the
 * lambdas inline. Entries typed RowScope.() -> Unit can only run with a RowScope receiver, so they
 * fit only row-shaped slots. The plain () -> Unit entries fit any composable slot, and since no
 * entry holds state or takes input, the order of use does not matter.
 */
package com.calroro.logomaker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared composable content blocks used by the main activity screens. */
internal object ComposableSingletonsComposeMainActivityKt {
  /**
   * The ellipsis glyph stands in for an icon at 24.sp, the same size as backIcon.
   * projectOptionsIcon uses the same glyph at 19.sp, so the two can be resized independently.
   */
  internal val menuIcon: @Composable () -> Unit = {
    Text(text = "⋯", fontSize = 24.sp)
  }

  /**
   * The text is drawn in the muted color value, which is defined outside this object and must be
   * visible here.
   */
  internal val instructionsPlaceholder: @Composable () -> Unit = {
    Text(
        text = "A minimal mountain emblem for NORTHLINE",
        color = muted
    )
  }

  /**
   * The RowScope receiver means this label can only be invoked inside a row scope, and the
   * caller's row lays out the text.
   */
  internal val removeReferenceLabel: @Composable RowScope.() -> Unit = {
    Text("Remove reference")
  }

  /**
   * Uses the minus sign character rather than an ASCII hyphen. addMockupsFewerIcon shows the same
   * glyph with no size set.
   */
  internal val fewerMockupsIcon: @Composable () -> Unit = {
    Text(text = "−", fontSize = 20.sp)
  }

  internal val moreMockupsIcon: @Composable () -> Unit = {
    Text(text = "+", fontSize = 20.sp)
  }

  internal val brandNameLabel: @Composable () -> Unit = {
    Text("Brand name")
  }

  internal val viewCreditsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "View credits and plans", fontSize = 12.sp)
  }

  internal val hexColorsLabel: @Composable () -> Unit = {
    Text("Preferred hex colors")
  }

  internal val addColorLabel: @Composable RowScope.() -> Unit = {
    Text("Add color")
  }

  internal val seeAllLabel: @Composable RowScope.() -> Unit = {
    Text(text = "See all", fontSize = 12.sp)
  }

  internal val backIcon: @Composable () -> Unit = {
    Text(text = "←", fontSize = 24.sp)
  }

  internal val stopWaitingLabel: @Composable RowScope.() -> Unit = {
    Text("Stop waiting")
  }

  internal val reviseLabel: @Composable RowScope.() -> Unit = {
    Text("Revise this logo")
  }

  internal val addMockupsLabel: @Composable RowScope.() -> Unit = {
    Text("＋  Add mockups")
  }

  /**
   * Three children go into the caller's row in this order: the icon, an 8.dp gap, then the text.
   * The icon tint is set to the background value rather than left at its default.
   */
  internal val downloadExportLabel: @Composable RowScope.() -> Unit = {
    LineIcon(name = "download", tint = background)
    Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
    Text("Download & export")
  }

  internal val pdfLabel: @Composable RowScope.() -> Unit = {
    Text("16:9 PDF")
  }

  internal val checkStatusLabel: @Composable RowScope.() -> Unit = {
    Text("Check status")
  }

  /**
   * downloadIcon and previewDownloadIcon draw the same LineIcon but are separate instances, so
   * changing one leaves the other as it is.
   */
  internal val downloadIcon: @Composable () -> Unit = {
    LineIcon(name = "download")
  }

  internal val previewDownloadIcon: @Composable () -> Unit = {
    LineIcon(name = "download")
  }

  internal val fitLabel: @Composable RowScope.() -> Unit = {
    Text("Fit")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val downloadOutputLabel: @Composable RowScope.() -> Unit = {
    Text("Download this output")
  }

  internal val shareOutputLabel: @Composable RowScope.() -> Unit = {
    Text("Share this output")
  }

  internal val searchPlaceholder: @Composable () -> Unit = {
    Text("Search creations")
  }

  internal val searchIcon: @Composable () -> Unit = {
    LineIcon(name = "search")
  }

  internal val projectOptionsIcon: @Composable () -> Unit = {
    Text(text = "⋯", fontSize = 19.sp)
  }

  internal val projectActionsLabel: @Composable () -> Unit = {
    Text("Rename / favorite / delete")
  }

  internal val editProfileLabel: @Composable RowScope.() -> Unit = {
    Text("Edit profile")
  }

  internal val refreshAccountLabel: @Composable RowScope.() -> Unit = {
    Text("Refresh account")
  }

  internal val plansLabel: @Composable RowScope.() -> Unit = {
    Text("Plans & credits")
  }

  internal val accountResendLabel: @Composable RowScope.() -> Unit = {
    Text("Resend verification email")
  }

  internal val passwordRecoveryLabel: @Composable RowScope.() -> Unit = {
    Text("Password recovery")
  }

  internal val importBackupLabel: @Composable RowScope.() -> Unit = {
    Text("Import local ZIP backup")
  }

  internal val supportLabel: @Composable RowScope.() -> Unit = {
    Text("Support")
  }

  internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
    Text("Privacy policy")
  }

  internal val signOutLabel: @Composable RowScope.() -> Unit = {
    Text("Sign out")
  }

  internal val checkAgainLabel: @Composable RowScope.() -> Unit = {
    Text("I verified my email — check again")
  }

  /**
   * Has the same text as accountResendLabel but is a separate lambda, so editing either label does
   * not affect the other.
   */
  internal val verifyResendLabel: @Composable RowScope.() -> Unit = {
    Text("Resend verification email")
  }

  internal val useAnotherAccountLabel: @Composable RowScope.() -> Unit = {
    Text("Use another account")
  }

  internal val logInTab: @Composable () -> Unit = {
    Text("Log in")
  }

  internal val createAccountTab: @Composable () -> Unit = {
    Text("Create account")
  }

  internal val usernameLabel: @Composable () -> Unit = {
    Text("Username")
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text("Password")
  }

  internal val confirmPasswordLabel: @Composable () -> Unit = {
    Text("Confirm password")
  }

  /**
   * This link and the Terms, Beta Terms and Privacy links all use 11.sp. Each entry sets the size
   * on its own, so keeping them matched means editing every entry.
   */
  internal val readLink: @Composable RowScope.() -> Unit = {
    Text(text = "Read", fontSize = 11.sp)
  }

  internal val forgotPasswordLabel: @Composable RowScope.() -> Unit = {
    Text("Forgot password?")
  }

  internal val termsLink: @Composable RowScope.() -> Unit = {
    Text(text = "Terms", fontSize = 11.sp)
  }

  internal val betaTermsLink: @Composable RowScope.() -> Unit = {
    Text(text = "Beta Terms", fontSize = 11.sp)
  }

  internal val privacyLink: @Composable RowScope.() -> Unit = {
    Text(text = "Privacy", fontSize = 11.sp)
  }

  internal val checkConnectionLabel: @Composable RowScope.() -> Unit = {
    Text("Check connection")
  }

  internal val offlineCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * Has the same wording as reviseLabel, but this one is typed () -> Unit, so it fits slots that
   * take no RowScope receiver.
   */
  internal val reviseTitle: @Composable () -> Unit = {
    Text("Revise this logo")
  }

  internal val changeLabel: @Composable () -> Unit = {
    Text("What would you like to change?")
  }

  internal val changePlaceholder: @Composable () -> Unit = {
    Text("For example: simplify the symbol and make the lettering bolder.")
  }

  internal val reviseCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val addMockupsTitle: @Composable () -> Unit = {
    Text("Add mockups")
  }

  /**
   * No fontSize is set, so this glyph follows the inherited text style, unlike the 20.sp
   * fewerMockupsIcon and moreMockupsIcon.
   */
  internal val addMockupsFewerIcon: @Composable () -> Unit = {
    Text("−")
  }

  internal val addMockupsMoreIcon: @Composable () -> Unit = {
    Text("+")
  }
}
