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
   * Each value here is built once when the object loads and then reused, so every screen that
   * passes one in gets the same lambda instance on every recomposition. Content that depends on
   * state or arguments cannot go here, because nothing can be passed in.
   */
  internal val lambda_1768293662: @Composable () -> Unit = {
    Text(text = "⋯", fontSize = 24.sp)
  }

  internal val lambda_1655317532: @Composable () -> Unit = {
    Text(
        text = "A minimal mountain emblem for NORTHLINE",
        color = muted
    )
  }

  /**
   * The RowScope receiver lets these blocks fill Row-based slots such as a button's content. The
   * plain () -> Unit blocks fit slots without a receiver, such as labels, placeholders and icons.
   * Changing a receiver type breaks every call site that passes the block.
   */
  internal val lambda_2017434333: @Composable RowScope.() -> Unit = {
    Text("Remove reference")
  }

  internal val lambda_365144389: @Composable () -> Unit = {
    Text(text = "−", fontSize = 20.sp)
  }

  internal val lambda_744007420: @Composable () -> Unit = {
    Text(text = "+", fontSize = 20.sp)
  }

  internal val lambda_886579131: @Composable () -> Unit = {
    Text("Brand name")
  }

  internal val lambda_957403386: @Composable RowScope.() -> Unit = {
    Text(text = "View credits and plans", fontSize = 12.sp)
  }

  internal val lambda_88904172: @Composable () -> Unit = {
    Text("Preferred hex colors")
  }

  internal val lambda_527511117: @Composable RowScope.() -> Unit = {
    Text("Add color")
  }

  internal val lambda_57660397: @Composable RowScope.() -> Unit = {
    Text(text = "See all", fontSize = 12.sp)
  }

  internal val lambda_1661530604: @Composable () -> Unit = {
    Text(text = "←", fontSize = 24.sp)
  }

  internal val lambda_733612384: @Composable RowScope.() -> Unit = {
    Text("Stop waiting")
  }

  internal val lambda_915612361: @Composable RowScope.() -> Unit = {
    Text("Revise this logo")
  }

  internal val lambda_1531229170: @Composable RowScope.() -> Unit = {
    Text("＋  Add mockups")
  }

  /**
   * The icon, an 8 dp gap and the label sit side by side in the row. The icon is tinted with
   * background, so it stands out only on a surface of a different color.
   */
  internal val lambda_840803667: @Composable RowScope.() -> Unit = {
    LineIcon(name = "download", tint = background)
    Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
    Text("Download & export")
  }

  internal val lambda_214407329: @Composable RowScope.() -> Unit = {
    Text("16:9 PDF")
  }

  internal val lambda_1598186442: @Composable RowScope.() -> Unit = {
    Text("Check status")
  }

  /**
   * This block matches the next one, but they are separate values. Editing one changes only the
   * screens that use it.
   */
  internal val lambda_1522903335: @Composable () -> Unit = {
    LineIcon(name = "download")
  }

  internal val lambda_41284965: @Composable () -> Unit = {
    LineIcon(name = "download")
  }

  internal val lambda_1647456211: @Composable RowScope.() -> Unit = {
    Text("Fit")
  }

  internal val lambda_1124387844: @Composable RowScope.() -> Unit = {
    Text("Close")
  }

  internal val lambda_991544484: @Composable RowScope.() -> Unit = {
    Text("Download this output")
  }

  internal val lambda_937716471: @Composable RowScope.() -> Unit = {
    Text("Share this output")
  }

  internal val lambda_766015732: @Composable () -> Unit = {
    Text("Search creations")
  }

  internal val lambda_522478869: @Composable () -> Unit = {
    LineIcon(name = "search")
  }

  /**
   * A smaller size (19 sp) of the same glyph used at 24 sp near the top of this object.
   */
  internal val lambda_174085305: @Composable () -> Unit = {
    Text(text = "⋯", fontSize = 19.sp)
  }

  internal val lambda_406959695: @Composable () -> Unit = {
    Text("Rename / favorite / delete")
  }

  internal val lambda_2023810846: @Composable RowScope.() -> Unit = {
    Text("Edit profile")
  }

  internal val lambda_1165819669: @Composable RowScope.() -> Unit = {
    Text("Refresh account")
  }

  internal val lambda_947834084: @Composable RowScope.() -> Unit = {
    Text("Plans & credits")
  }

  internal val lambda_2142388009: @Composable RowScope.() -> Unit = {
    Text("Resend verification email")
  }

  internal val lambda_845643680: @Composable RowScope.() -> Unit = {
    Text("Password recovery")
  }

  internal val lambda_936633834: @Composable RowScope.() -> Unit = {
    Text("Import local ZIP backup")
  }

  internal val lambda_1346870113: @Composable RowScope.() -> Unit = {
    Text("Support")
  }

  internal val lambda_755583390: @Composable RowScope.() -> Unit = {
    Text("Privacy policy")
  }

  internal val lambda_1255879959: @Composable RowScope.() -> Unit = {
    Text("Sign out")
  }

  internal val lambda_2035224188: @Composable RowScope.() -> Unit = {
    Text("I verified my email — check again")
  }

  /**
   * The same label appears in another block higher up. Changing the wording in one place leaves
   * the other as it was.
   */
  internal val lambda_1714527930: @Composable RowScope.() -> Unit = {
    Text("Resend verification email")
  }

  internal val lambda_616563185: @Composable RowScope.() -> Unit = {
    Text("Use another account")
  }

  internal val lambda_382024976: @Composable () -> Unit = {
    Text("Log in")
  }

  internal val lambda_240686183: @Composable () -> Unit = {
    Text("Create account")
  }

  internal val lambda_2063595515: @Composable () -> Unit = {
    Text("Username")
  }

  internal val lambda_261528394: @Composable () -> Unit = {
    Text("Password")
  }

  internal val lambda_1928484390: @Composable () -> Unit = {
    Text("Confirm password")
  }

  /**
   * The 11 sp size is shared by the Read, Terms, Beta Terms and Privacy links so they match each
   * other. A different size on one of them would stand out.
   */
  internal val lambda_1596373422: @Composable RowScope.() -> Unit = {
    Text(text = "Read", fontSize = 11.sp)
  }

  internal val lambda_2019101492: @Composable RowScope.() -> Unit = {
    Text("Forgot password?")
  }

  internal val lambda_65664369: @Composable RowScope.() -> Unit = {
    Text(text = "Terms", fontSize = 11.sp)
  }

  internal val lambda_1859750024: @Composable RowScope.() -> Unit = {
    Text(text = "Beta Terms", fontSize = 11.sp)
  }

  internal val lambda_831213399: @Composable RowScope.() -> Unit = {
    Text(text = "Privacy", fontSize = 11.sp)
  }

  internal val lambda_1972978413: @Composable RowScope.() -> Unit = {
    Text("Check connection")
  }

  internal val lambda_2137351486: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda_463291293: @Composable () -> Unit = {
    Text("Revise this logo")
  }

  internal val lambda_290740460: @Composable () -> Unit = {
    Text("What would you like to change?")
  }

  /**
   * This text is an example of a request, not a fixed value, so it suits a placeholder slot.
   */
  internal val lambda_348722733: @Composable () -> Unit = {
    Text("For example: simplify the symbol and make the lettering bolder.")
  }

  /**
   * This block has the same text as another Cancel block in this object, but it is kept separate
   * so it can change on its own.
   */
  internal val lambda_372536137: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  internal val lambda_1206140146: @Composable () -> Unit = {
    Text("Add mockups")
  }

  internal val lambda_1314703686: @Composable () -> Unit = {
    Text("−")
  }

  internal val lambda_797416189: @Composable () -> Unit = {
    Text("+")
  }
}
