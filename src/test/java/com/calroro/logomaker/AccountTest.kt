/*
 * Checks sign-up, log-in, email verification, password recovery and reset, profile editing and
 * sign-out by driving the app's screens through AppDriver against a StandInServer. The tests read
 * the mails the app causes through the server's outbox, and follow their links the way a browser
 * would. Most tests start from signUpVerified, which leaves a verified account signed in on the
 * create view; signOut and the account-view steps rely on that account's balance label still
 * reading "0 credits". Each test gets its own server on a free port, and the server is stopped
 * afterwards.
 */
package com.calroro.logomaker

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * Port 0 lets the server take any free port. JUnit 4 builds a new instance of this class for
     * every test method, so no test shares a server or its outbox with another.
     */
    private val server = StandInServer(0)

    /**
     * Stopping the server after each test frees its port and threads before the next instance
     * starts its own.
     */
    @After
    fun stop() = server.stop()

    /**
     * Returns the driver without waiting, so each caller chains the wait for the outcome it
     * expects, whether that is an error message or the create view.
     */
    private fun logIn(app: AppDriver, identifier: String, password: String) =
        app.type("Email or username", identifier).type("Password", password).click("Log in")

    /**
     * Only works while the balance label reads "0 credits". That label is the control that opens
     * the account view.
     */
    private fun signOut(app: AppDriver) {
        // The first "Sign out" is the button on the account view, and it opens a confirmation
        // dialog.
        app.click("0 credits").click("Sign out").waitForText("Sign out?")
        // Two controls now read "Sign out". click takes the last exact match, and dialogs come
        // after the screen, so this presses the dialog's button. The login view is back once
        // "Forgot password?" shows.
        app.click("Sign out").waitForText("Forgot password?")
    }

    @Test
    fun createAccountShowsTheVerificationViewAndTheLegalLinksOpen() {
        val app = AppDriver(server).launch()
        app.waitForText("Create account")
        // first = true presses the earliest "Create account" control, which opens the sign-up
        // form. The confirmation differs from the password by its last character.
        app.click("Create account", first = true).type("Email", "ana@example.com").type("Username", "ana").type("Password", "correct horse").type("Confirm password", "correct hors")
        // A confirmation that does not match keeps the submit button disabled.
        assertFalse(app.enabled("Create account"))
        app.click("Beta Terms")
        // Robolectric records the started intent instead of opening a browser, so the test reads
        // the URL from it.
        assertEquals("https://app.example/beta-terms", shadowOf(app.activity).nextStartedActivity.dataString)
        // SetText replaces the field's whole value, so retyping the confirmation makes it match.
        app.type("Confirm password", "correct horse").click("Create account").waitForText("Verify your email")
        assertTrue(app.has("ana@example.com"))
        // single() also checks that exactly one mail was sent.
        assertEquals("Verify your email", server.outbox().single().subject)
    }

    @Test
    fun logInShowsTheServerMessageForAWrongPassword() {
        val app = AppDriver(server).launch().signUpVerified()
        signOut(app)
        // After a failed log-in the user stays on the login view, which shows the server's
        // message.
        logIn(app, "ana", "wrong password").waitForText("Incorrect email, username or password.")
        assertTrue(app.has("Forgot password?"))
        // The email works as the identifier as well as the username.
        logIn(app, "ana@example.com", "correct horse").waitForText("Brand name")
    }

    @Test
    fun verificationGateResendsChecksAgainAndSwitchesAccount() {
        val app = AppDriver(server).launch()
        app.waitForText("Create account")
        app.click("Create account", first = true).type("Email", "bo@example.com").type("Username", "bob").type("Password", "password1").type("Confirm password", "password1")
        app.click("Create account").waitForText("Verify your email")
        app.click("Resend verification email").waitForText("Send email")
        app.click("Send email").waitForText("Done")
        // Two mails have gone out: the one from sign-up and the one from the resend.
        assertEquals(2, server.outbox().size)
        // The mail is not yet verified, so the check only refreshes the account. The wait is on
        // the activity's message because the screen itself does not change.
        app.click("Done").click("I verified my email — check again").waitFor("the refresh") { app.activity.message == "Account refreshed." }
        assertTrue(app.has("I verified my email — check again"))
        // "Use another account" leads to the same sign-out confirmation, so "Sign out" is pressed
        // a second time in the dialog.
        app.click("Use another account").click("Sign out").waitForText("Forgot password?")
        // Logging in to an account that is still unverified lands on the verification gate again.
        logIn(app, "bob", "password1").waitForText("Verify your email")
        // Fetching the link marks the address as verified on the server, as opening it in a
        // browser would.
        java.net.URL(server.outbox().last().link).readBytes()
        app.click("I verified my email — check again").waitForText("Brand name")
    }

    @Test
    fun passwordRecoveryNeedsAnAddressAndMailsAResetLink() {
        val app = AppDriver(server).launch().signUpVerified()
        signOut(app)
        app.click("Forgot password?").waitForText("Send email")
        app.type("Email", "ana.example.com")
        // An address without "@" keeps the send button disabled.
        assertFalse(app.enabled("Send email"))
        app.type("Email", "ana@example.com").click("Send email").waitForText("Check your email")
        val mail = server.outbox().last()
        assertEquals("Reset your password", mail.subject)
        assertTrue(mail.link.startsWith("https://app.example/reset-password?token="))
    }

    @Test
    fun resetLinkSetsANewPassword() {
        // This first driver only requests the reset mail. A second launch then opens the link the
        // way Android would deliver it.
        AppDriver(server).launch().signUpVerified().also { signOut(it) }.apply {
            click("Forgot password?").type("Email", "ana@example.com").click("Send email").waitForText("Check your email")
        }
        val link = server.outbox().last().link
        // launch points the VIEW intent at ComposeMainActivity, so the link arrives as the
        // activity's starting intent.
        val app = AppDriver(server).launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        app.waitForText("Save password")
        app.type("New password", "new secret").type("Confirm password", "new secre")
        assertFalse(app.enabled("Save password"))
        // The reset dialog closes before the login view is checked.
        app.type("Confirm password", "new secret").click("Save password").waitFor("the dialog to close") { !app.has("Save password") }
        app.waitForText("Forgot password?")
        // The old password is refused after the reset.
        logIn(app, "ana", "correct horse").waitForText("Incorrect email, username or password.")
        logIn(app, "ana", "new secret").waitForText("Brand name")
    }

    @Test
    fun accountViewEditsTheProfileAndOpensCredits() {
        val app = AppDriver(server).launch().signUpVerified()
        // The balance label opens the account view.
        app.click("0 credits").waitForText("Edit profile")
        assertTrue(app.has("ana@example.com"))
        app.click("Edit profile").waitForText("Brand profile")
        assertTrue(app.has("ana"))
        app.type("Display name", "Ana Studio").click("Save").waitForText("Ana Studio")
        app.click("Plans & credits").waitForText("Credits & plans")
        app.click("Close")
        app.click("Support")
        assertEquals("mailto:support@studio.example", shadowOf(app.activity).nextStartedActivity.dataString)
    }

    @Test
    fun signOutKeepsTheCreationsOnTheDevice() {
        val app = AppDriver(server).launch().signUpVerified()
        // The owner is read before signing out, because afterwards it is the empty string.
        val owner = app.activity.owner
        // The project goes straight into the local store under this owner, without generating
        // anything.
        app.activity.local.put(owner, JSONObject().put("id", "kept1").put("name", "Kept").put("outputs", org.json.JSONArray()))
        app.click("0 credits").click("Sign out").waitForText("Sign out?")
        // Choosing to stay leaves the user on the account view.
        app.click("Stay signed in")
        assertTrue(app.has("Edit profile"))
        signOut(app)
        assertEquals("", app.activity.owner)
        // Signing out clears the owner, but the project is still stored under the previous owner's
        // key.
        assertEquals("Kept", app.activity.local.list(owner).single().getString("name"))
    }
}
