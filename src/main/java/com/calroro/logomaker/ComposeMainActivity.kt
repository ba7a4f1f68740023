/*
 * An editor activity that keeps MainActivity's flows but renders through Compose, showing sheets
 * and dialogs as overlay state instead of platform dialogs. Each render or status update pushes
 * the activity into EditorViewModel, and StudioOverlayHost reads the same overlays instance, so
 * the overridden hooks only set its fields. Network calls run through task or work.execute and
 * hand results back with ui. Generation checks the credit balance, the content and the mockup
 * count before calling runGeneration.
 */
package com.calroro.logomaker

import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import org.json.JSONObject

class ComposeMainActivity : MainActivity() {
    /**
     * Resolved on first use, which is inside render or updateStatus, so the provider is only
     * queried once the activity exists.
     */
    private val model: EditorViewModel by lazy {
        ViewModelProvider(this)[EditorViewModel::class.java]
    }
    /**
     * Shared with the Compose tree. Assigning sheet, confirmation, profile or resetToken here is
     * how the overridden hooks open UI.
     */
    val overlays = StudioOverlayController()
    private var attached = false

    override fun render() {
        model.update(this)
        // Compose content is attached once; later renders only refresh the view model state.
        if (!attached) {
            attached = true
            setContent { PexureTheme { NativeEditor(this, model.state); StudioOverlayHost(overlays, this) } }
        }
    }

    override fun updateStatus() {
        model.update(this)
    }

    fun destination(value: String) {
        // Saves the current edits before the screen changes, so switching destinations does not
        // drop unsaved draft fields.
        captureDraft()
        screen = value
        render()
    }

    fun field(key: String, value: Any) {
        put(key, value)
    }
    fun submit(brand: String, prompt: String) {
        // Both values go into the draft first because generate reads the draft rather than these
        // parameters.
        put("brand", brand)
        put("instructions", prompt)
        generate()
    }

    override fun subscriptions() { overlays.sheet = "credits" }
    override fun menu() { overlays.sheet = "menu" }
    override fun projectActions() {
        if (project != null && !busy) overlays.sheet = "project"
    }

    override fun emailAction(action: String) { overlays.emailAction = action }
    override fun editProfile() {
        // Returns silently when no one is signed in or the device is offline. The profile sheet
        // appears only after the fetch succeeds.
        if (owner.isEmpty() || !online) return
        task { val response = api.post("/beta-api.php", JSONObject().put("action", "profile_get")); val profile = response.getJSONObject("profile"); ui { overlays.profile = profile } }
    }

    override fun openPasswordReset(token: String) { overlays.resetToken = token }
    override fun logoutNative() {
        // While a request is running, sign-out is replaced by the stop-waiting confirmation.
        if (busy) return handleBack()
        overlays.confirmation = StudioConfirmation("Sign out?", "Your creations remain on this device. Signing out does not cancel your subscription.", "Sign out", "Stay signed in") { super.logoutNative() }
    }

    override fun handleBack() {
        if (busy) {
            // Setting stopWaiting stops the wait, not the server request, which is why the text
            // warns it may still use its allowance.
            overlays.confirmation = StudioConfirmation("Stop waiting?", "The request may still finish and use its allowance. Its request ID is saved for a status check.", "Stop waiting", "Keep waiting") { stopWaiting = true; destination("history") }
            return
        }
        super.handleBack()
    }

    override fun confirmDialog(title: String, body: String, primary: String, secondary: String, action: Runnable) = overlays.confirm(title, body, primary, secondary, action)
    override fun showUpdateProgress(percent: Int, cancel: Runnable) = overlays.progress(percent, cancel)
    override fun hideUpdateProgress() = overlays.endProgress()
    override fun requiredUpdateDialog(title: String, body: String, action: Runnable) { overlays.confirmation = StudioConfirmation(title, body, "Download update", "Close app", false) { action.run() } }
    override fun reportFailure(detail: String) {
        // Update failures start a forced update check. Other details are cut to 700 characters,
        // and with a project open the primary action re-checks the saved request instead of
        // submitting a new one.
        if (detail.startsWith("Update required")) updates.check(true)
        else overlays.confirmation = (
            if (project != null) StudioConfirmation("Request needs attention", detail.take(700) + "\n\nCheck the saved request before submitting another generation.", "Check status", "Close") { runGeneration(null, 0, true) }
            else StudioConfirmation("Could not complete this action", detail.take(700), "Done", "Close") {}
        )
    }

    override fun generate() {
        if (busy || owner.isEmpty()) return
        if (mockupReferenceLoading) return toast("Wait for the mockup reference to finish loading.")
        captureDraft()
        try {
            val quote = totalQuote()
            // For example, a balance of 10 and a quote of 12 without unlimited credits opens the
            // credits sheet instead of generating.
            if (!status.optBoolean("unlimited_credits") && quote > status.optInt("balance")) return subscriptions()
            // Copies the draft through its JSON text, so edits made while the confirmation is open
            // do not change what gets submitted.
            val submittedDraft = JSONObject(draft.toString())
            val submittedCount = mockupCount()
            if (submittedDraft.optString("instructions").isBlank() && submittedDraft.optString("brand").isBlank()) return
            // Four or more mockups need confirmation first. Unlimited accounts are shown 0
            // reserved credits.
            if (submittedCount > 3) overlays.confirmation = StudioConfirmation("Generate $submittedCount mockups?", "This set reserves ${if (status.optBoolean("unlimited_credits")) 0 else quote} credits. More than three mockups use substantially more credits.", "Generate set", "Keep editing") { runGeneration(submittedDraft, submittedCount, false) }
            else runGeneration(submittedDraft, submittedCount, false)
        } catch (error: Exception) { reportFailure(error.message ?: "Refresh to load the current quote."); return }
    }

    fun checkoutPlan(plan: JSONObject) {
        task { val response = api.post("/ai-billing-api.php", JSONObject().put("action", "checkout").put("plan", plan.getString("id")).put("request_id", NativeGeneration.id()).put("terms_agreed", true).put("terms_version", status.getString("billing_terms_version"))); ui { external(response.getString("url")) } }
    }

    fun authenticate(signup: Boolean, email: String, username: String, password: String, onResult: (String?) -> Unit) {
        work.execute {
            try {
                // The legal versions from this GET are sent with a signup so the server records
                // which terms were agreed to.
                val legal = api.get("/native-account-api.php")
                val payload = JSONObject().put("action", if (signup) "signup" else "password_login").put("password", password)
                val response: JSONObject
                if (signup) {
                    response = api.post("/native-account-api.php", payload.put("email", email.trim()).put("username", username.trim()).put("legal_agreed", true).put("age_confirmed", true).put("marketing_allowed", false).put("legal_versions", legal.getJSONObject("legal").getJSONObject("versions")))
                } else response = api.post("/beta-api.php", payload.put("identifier", email.trim()))
                // A null result tells the caller the request succeeded. Any exception is passed
                // back as an error string instead.
                ui { onResult(null); message = response.optString("message", "Signed in."); refresh(false) }
            } catch (error: Exception) { ui { onResult(error.message ?: "Could not sign in. Please try again.") } }
        }
    }
}
