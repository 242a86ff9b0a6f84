/*
 * Drives the account screens against StubServer: registering, logging in, refreshing status,
 * logging out, changing the server address, sending feedback and spending quota. Each test sets up
 * or inspects server-side accounts directly through StubServer, then checks the client side
 * through the visible text, the view model and its prefs. Every test starts with a freshly reset
 * StubServer, which AppTest's @Before points the view model at.
 */
package com.example

import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.example.api.AuthPaymentClient
import com.example.api.ConsumeRequest
import com.example.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    /**
     * getValue throws when the email has no account, so a register that never reached the server
     * fails here instead of yielding null.
     */
    private fun account(email: String = "bob@example.com") = StubServer.accounts.getValue(email)

    /**
     * Replacement rather than appending lets a second call overwrite earlier input, which the
     * wrong-then-right password sequence relies on.
     */
    private fun fillIn(email: String, password: String) {
        rule.onNodeWithText("Email").performTextReplacement(email)
        rule.onNodeWithText("Password").performTextReplacement(password)
    }

    @Test fun registerShowsTheServersMessage() {
        click("Account")
        fillIn("bob@example.com", "pw1")
        type("Referral email", "ann@example.com")
        click("Register")
        waitShows("Registered bob@example.com")
        // The server keeps the referral email, and a new account starts with 0 trial minutes.
        assertEquals("ann@example.com", account().referralEmail)
        assertEquals(0, account().trialMinutes)
        // A second registration with the same email is expected to be refused by the server and
        // its message shown.
        click("Register")
        waitShows("Email already registered")
    }

    @Test fun loginShowsVipExpiryAndMinutesAndRefusesAWrongPassword() {
        // Seeds the account directly with password "pw1" and no token, skipping registration.
        StubServer.accounts["bob@example.com"] = StubServer.Account("bob@example.com", "pw1", "device", null)
        StubServer.grant("bob@example.com", trialMinutes = 3, isPro = true, expireDate = "2027-01-31")
        click("Account")
        fillIn("bob@example.com", "nope")
        click("Log in")
        waitShows("Wrong email or password")
        fillIn("bob@example.com", "pw1")
        click("Log in")
        waitShows("Trial minutes left: 3")
        assertTrue(shows("bob@example.com"))
        assertTrue(shows("VIP"))
        assertTrue(shows("Expires: 2027-01-31"))
    }

    @Test fun refreshUpdatesStatusOnClickAndOnResumeAndAnExpiredSessionLogsOut() {
        signIn("bob@example.com")
        click("Account")
        StubServer.grant("bob@example.com", trialMinutes = 7)
        click("Refresh")
        waitShows("Synced: free account")
        assertTrue(shows("Trial minutes left: 7"))

        StubServer.grant("bob@example.com", trialMinutes = 9)
        // Moving to STARTED and back to RESUMED makes the activity resume, which the test expects
        // to trigger a status refresh showing the new 9 minutes.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitShows("Trial minutes left: 9")

        // Changing the server's token makes the client's token stale, so the next refresh is
        // expected to end the session.
        account().token = "replaced elsewhere"
        click("Refresh")
        waitShows("Session expired")
        assertNull(vm.currentUser.value)
        assertTrue(shows("Password"))
    }

    @Test fun logoutForgetsTheSession() {
        signIn("bob@example.com", minutes = 4)
        click("Account")
        click("Log out")
        waitShows("Password")
        assertNull(vm.authToken.value)
        assertEquals(0, vm.trialMinutes.value)
        // Logout must also remove the stored user from prefs, not only clear the in-memory values.
        assertFalse(vm.prefs.contains("current_user"))
    }

    @Test fun serverUrlSettingRedirectsLaterCalls() {
        // Starts from an address other than StubServer's, so the later register can only succeed
        // if the saved setting is applied.
        vm.updateVpsUrl("http://127.0.0.1:9/")
        click("Settings")
        // The settings field shows the current address, so it is found by that text.
        rule.onNodeWithText("http://127.0.0.1:9/").performTextReplacement(StubServer.url)
        rule.onNodeWithTag("save_url").performClick()
        // Saving updates both the client's base URL and the persisted "vps_server_url" pref.
        assertEquals(StubServer.url, AuthPaymentClient.getBaseUrl())
        assertEquals(StubServer.url, vm.prefs.getString("vps_server_url", null))
        click("Account")
        fillIn("bob@example.com", "pw1")
        click("Register")
        waitShows("Registered bob@example.com")
    }

    @Test fun feedbackIsSentAndEmptyContentRefused() {
        click("Feedback")
        click("Send")
        // The empty submission is refused locally; the single() below proves it never reached the
        // server.
        waitShows("反馈内容不能为空")
        type("Your feedback", "Great app")
        type("Contact", "bob@example.com")
        click("Send")
        waitShows("Feedback #1 received")
        // No one is signed in, so the feedback is recorded under "anonymous".
        assertEquals("anonymous", StubServer.feedback.single().uid)
    }

    @Test fun consumeQuotaSpendsMinutesUntilNoneAreLeft() {
        signIn("bob@example.com", minutes = 2)
        // Calls the service directly, bypassing the UI; runBlocking is needed because consumeQuota
        // is suspending, and authToken is non-null only after signIn.
        val call = { seconds: Int -> runBlocking { AuthPaymentClient.service.consumeQuota(ConsumeRequest("bob@example.com", vm.authToken.value!!, seconds)) } }
        // 61 seconds from 2 minutes leaves 0, so the server is expected to charge a started minute
        // as whole; the next 10 seconds are then refused.
        val spent = call(61)
        assertTrue(spent.success)
        assertEquals(0, spent.trialMinutesLeft)
        assertFalse(call(10).success)
    }
}
