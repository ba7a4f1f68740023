/*
 * Renders the credits and plans sheet from the activity's status data and builds prefilled
 * email-compose links for payment questions. CreditsSheet reads the balance, trial count and plans
 * array from activity.status and draws one card per plan. Choosing a plan closes the sheet and
 * puts a confirmation on activity.overlays, so checkoutPlan runs only after the user agrees. The
 * alternative-method tiles and the custom-credit button pass paymentInquiryUrl results to
 * activity.external, and a local toggle shows or hides the policy links.
 */
package com.calroro.logomaker

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Inserts the method name into both the subject and the body, then packs recipient, subject and
 * body into query parameters of an https compose URL; appendQueryParameter percent-encodes each
 * value, so the line breaks and the dash in the subject survive.
 */
internal fun paymentInquiryUrl(method: String): String {
    // The body ends with append rather than appendLine, so the text has no trailing newline.
    val body = buildString {
        appendLine("Hello Lumora Labs Support,")
        appendLine()
        appendLine("I'd like to inquire about paying with $method.")
        appendLine()
        appendLine("Plan or custom credit amount: [enter your preference]")
        appendLine("Lumora account email: [enter your account email]")
        appendLine("Country / currency: [enter your preference]")
        appendLine()
        appendLine("Please let me know whether this method is available and share the payment instructions and total before I proceed.")
        appendLine()
        append("Thank you.")
    }

    return Uri.Builder()
        .scheme("https")
        .authority("mail.google.com")
        .path("/mail/")
        .appendQueryParameter("view", "cm")
        .appendQueryParameter("fs", "1")
        .appendQueryParameter("to", "support@lumoralabs.example")
        .appendQueryParameter("su", "Payment method inquiry — $method")
        .appendQueryParameter("body", body)
        .build()
        .toString()
}

@Composable
internal fun CreditsSheet(activity: ComposeMainActivity) {
    val status = activity.status
    val overlays = activity.overlays
    // The details toggle lives only in this composition, so it starts collapsed again each time
    // the sheet is shown anew.
    var legal by remember { mutableStateOf(false) }
    SheetTitle("Credits & plans") { overlays.sheet = null }
    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The unlimited flag takes precedence over the balance; missing keys read as 0 through
            // optInt, so the line shows "0 credits".
            Text(if (status.optBoolean("unlimited_credits")) "Unlimited internal credits" else "${status.optInt("balance")} credits", fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
            Text("${status.optInt("trial_generations_remaining")} free logo trials remaining", color = muted, fontSize = 12.sp)
        }
        TextButton({ activity.refresh(true) }) { Text("↻") }
    }
    // If the status has no plans array, both the offer check and the card loop run zero times, and
    // the intro banner and footnote stay hidden.
    val plans = status.optJSONArray("plans")
    // True when any plan is currently priced below its planned regular price.
    val hasIntroOffer = (0 until (plans?.length() ?: 0)).any {
        (plans?.optJSONObject(it)?.optInt("planned_regular_price_cents") ?: 0) > (plans?.optJSONObject(it)?.optInt("price_cents") ?: 0)
    }
    if (hasIntroOffer) {
        Text(
            "Introductory pricing · about 30% below planned regular pricing",
            color = accent,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }
    // Entries that are not JSON objects are skipped by the continue rather than drawn as empty
    // cards.
    for (i in 0 until (plans?.length() ?: 0)) {
        val plan = plans?.optJSONObject(i) ?: continue
        // Only the plan whose id is exactly "studio" gets the tinted surface, the thicker accent
        // border, the value label and the filled button colours.
        val standard = plan.optString("id") == "studio"
        Surface(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            RoundedCornerShape(10.dp),
            if (standard) accent.copy(alpha = 0.07f) else background,
            border = BorderStroke(if (standard) 1.5.dp else 1.dp, if (standard) accent.copy(alpha = 0.8f) else border),
        ) {
            Row(Modifier.padding(11.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    if (standard) {
                        Text("BEST VALUE PER CREDIT", color = accent, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Text(plan.optString("name"), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // With Locale.US, %,d groups thousands, so 10000 becomes "10,000 credits /
                    // month".
                    Text(String.format(Locale.US, "%,d credits / month", plan.optInt("monthly_credits")), color = muted, fontSize = 12.sp)
                    // The struck-through planned price appears only when it is strictly above the
                    // current price; for example, 1429 against 999 cents shows "Planned US$14.29".
                    if (plan.optInt("planned_regular_price_cents") > plan.optInt("price_cents")) {
                        Text(
                            String.format(Locale.US, "Planned US$%.2f", plan.optInt("planned_regular_price_cents") / 100.0),
                            color = muted,
                            fontSize = 11.sp,
                            textDecoration = TextDecoration.LineThrough,
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Locale.US keeps a dot as the decimal sign, so removeSuffix can drop
                    // whole-dollar cents: 900 cents gives "$9 / mo", while 999 gives "$9.99 / mo".
                    Text(String.format(Locale.US, "$%.2f", plan.optInt("price_cents") / 100.0).removeSuffix(".00") + " / mo", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    // The click closes the sheet before setting the confirmation, and the confirm
                    // lambda captures this card's plan object, so checkout receives the plan that
                    // was tapped. The button is enabled only when the plan is checkout-ready and
                    // the activity is online.
                    TextButton(
                        onClick = {
                            overlays.sheet = null
                            overlays.confirmation = StudioConfirmation(
                                "Monthly subscription",
                                "Renews monthly at the selected price until cancelled. Unused credits do not roll over. Review the Terms, Privacy and Refund policies. PayPal shows the final total before you authorize payment.",
                                "Agree & continue",
                                "Cancel",
                            ) { activity.checkoutPlan(plan) }
                        },
                        enabled = plan.optBoolean("checkout_ready") && activity.online,
                        colors = ButtonDefaults.textButtonColors(if (standard) accent else Color.Transparent, if (standard) background else accent),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) {
                        // The label depends only on checkout_ready, so a ready plan still reads
                        // "Choose plan" while the button is disabled offline.
                        Text(
                            if (plan.optBoolean("checkout_ready")) "Choose plan" else "Unavailable",
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }

    // Uses the same condition as the banner above, so the footnote appears only when at least one
    // discounted price is shown.
    if (hasIntroOffer) {
        Text(
            "Comparison is to planned future prices, not previously charged prices. Your agreed renewal price stays unchanged.",
            color = muted,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 5.dp, bottom = 8.dp),
        )
    }

    Row(Modifier.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.payment_paypal), "PayPal", Modifier.size(32.dp))
        Spacer(Modifier.width(9.dp))
        Column {
            Text("PayPal", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Current online payment method", color = muted, fontSize = 11.sp)
        }
    }
    Text(
        "Want to pay using another method?",
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 7.dp, bottom = 6.dp),
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile gets an equal share of the row's width. The method name becomes the tile
        // label, the image description and the text inserted into the inquiry email.
        listOf(
            "Wise" to R.drawable.payment_wise,
            "GCash" to R.drawable.payment_gcash,
            "BPI" to R.drawable.payment_bpi,
            "Maya" to R.drawable.payment_maya,
            "Other" to null,
        ).forEach { (method, logo) ->
            Surface(
                onClick = { activity.external(paymentInquiryUrl(method)) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(9.dp),
                color = background,
                border = BorderStroke(1.dp, border),
            ) {
                Column(
                    Modifier.padding(vertical = 8.dp).heightIn(min = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Only "Other" has no drawable, so it falls back to the generic line icon.
                    if (logo != null) {
                        Image(painterResource(logo), method, Modifier.size(28.dp))
                    } else {
                        LineIcon("reference")
                    }
                    Text(method, fontSize = 11.sp)
                }
            }
        }
    }
    Text(
        "Opens a Gmail draft for you to review and send. Alternative methods require confirmation from support; this does not make a payment.",
        color = muted,
        fontSize = 10.sp,
        modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
    )

    // Reuses the same inquiry template, with "Custom credits" standing in for the payment method.
    TextButton({ activity.external(paymentInquiryUrl("Custom credits")) }, contentPadding = PaddingValues(0.dp)) { Text("Custom credit amount via email") }
    TextButton({ legal = !legal }, contentPadding = PaddingValues(0.dp)) { Text(if (legal) "Hide credit details" else "Credit details & policies", fontSize = 12.sp) }
    if (legal) {
        Text("Costs come from Lumora Labs's website. White backgrounds, previews, local history, downloads, ZIP and PDF are free. Confirmed unused reservations are released; uncertain requests need a status check.", color = muted, fontSize = 12.sp)
        // Closes the sheet before switching to the account destination, so the sheet is not left
        // open on top of it.
        TextButton({ overlays.sheet = null; activity.destination("account") }) { Text("Open Account and credit balance") }
        TextButton({ activity.external("https://lumoralabs.example/legal") }) { Text("Open Terms, Privacy and Refund Policy") }
        Text("Direct-download checkout opens externally. Google Play purchases are not configured.", color = muted, fontSize = 10.sp)
    }
}
