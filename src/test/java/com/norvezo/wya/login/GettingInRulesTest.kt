/*
 * Drives HomeActivity's login, forgot-password, sign-up and verification screens through the In
 * helpers and checks how each one refuses bad input. Input that is missing or malformed gets an
 * error on its TextInputLayout, and an answer the server rejects shows as snackbar text. Each test
 * makes its own account with In.account and its own activity with In.open, then types, taps and
 * waits with Users.until for the expected message or screen. After a refusal the tests also check
 * that the screen stayed put and no token or verified flag was stored. The last test feeds a
 * generated picture through sign-up's camera and crop steps.
 */
package com.norvezo.wya.login

import android.Manifest
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import com.norvezo.wya.R
import com.norvezo.wya.Users
import com.norvezo.wya.main.forgot_password.ForgotPasswordFragment
import com.norvezo.wya.main.login.LoginFragment
import com.norvezo.wya.main.signup.SignUpFragment
import com.norvezo.wya.main.verify.VerifyFragment
import com.norvezo.wya.utils.SharedPreferenceUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules and error paths that logging in, signing up, verifying and resetting a password rest on. */
@RunWith(RobolectricTestRunner::class)
class GettingInRulesTest {

    @Test
    fun logInChecksTheFieldsThenShowsTheServersMessageForAWrongPassword() {
        // The account is verified and its password is secret1, so the only thing wrong in the last
        // attempt is the password.
        val (email, _, _) = In.account(verified = true)
        val home = In.open()
        In.logIn(home, "", "secret1")
        assertEquals("Please enter your email", In.error(home, R.id.textInputEmail))
        In.logIn(home, "not-an-address", "secret1")
        assertEquals("Please enter a valid email", In.error(home, R.id.textInputEmail))
        In.logIn(home, email, "")
        assertEquals("Please enter your password", In.error(home, R.id.textInputPassword))
        // The three field errors come with no snackbar at all.
        assertNull(In.snackbar(home))

        In.logIn(home, email, "wrong-one")
        Users.until(what = "the server's message") { In.snackbar(home) == "Wrong password" }
        assertTrue(In.screen(home) is LoginFragment)
        // A refused login must leave the stored access token empty and start no other activity.
        assertEquals("", In.prefs().getValueString("access_token"))
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun forgotPasswordRefusesAnEmptyOrUnknownAddress() {
        val home = In.open()
        In.tap(home, R.id.tvForgotPwd)
        Users.until { In.screen(home) is ForgotPasswordFragment }
        In.tap(home, R.id.btnSubmit)
        assertEquals("Please enter your email", In.error(home, R.id.textInputEmail))
        // The nanoTime suffix gives each run a fresh address, so no account on the server can
        // match it.
        In.type(home, R.id.textInputEmail, "nobody${System.nanoTime()}@example.com")
        In.tap(home, R.id.btnSubmit)
        Users.until(what = "the server's message") { In.snackbar(home) == "No account uses this e-mail" }
    }

    @Test
    fun signUpRefusesAnEmptyNameAndAnEmailAlreadyUsed() {
        val (email, _, _) = In.account(verified = true)
        val home = In.open()
        In.tap(home, R.id.tvSignUp)
        Users.until { In.screen(home) is SignUpFragment }
        In.type(home, R.id.inputLayoutEmail, email)
        // Every field except the name is filled, so the name is the only error the form can
        // report.
        In.type(home, R.id.inputLayoutPhone, "+1 415 555 0199")
        In.type(home, R.id.inputLayoutPassword, "secret1")
        In.tap(home, R.id.btnSignUp)
        assertEquals("Please enter your name", In.error(home, R.id.inputLayoutName))

        In.type(home, R.id.inputLayoutName, "Twin")
        In.tap(home, R.id.btnSignUp)
        Users.until(what = "the server's message") { In.snackbar(home) == "This e-mail is already registered" }
        assertTrue(In.screen(home) is SignUpFragment)
        assertEquals("", In.prefs().getValueString("access_token"))
    }

    @Test
    fun verifyRefusesAnEmptyFieldAndAWrongCode() {
        // An unverified account makes login stop at the verification screen, not at MainActivity.
        val (email, _, _) = In.account(verified = false)
        val home = In.open()
        In.logIn(home, email, "secret1")
        Users.until(what = "the verification screen") { In.screen(home) is VerifyFragment }
        In.tap(home, R.id.btnVerify)
        Users.until(what = "the empty-field message") { In.snackbar(home) == "Please enter the 4-digit code" }

        val code = com.norvezo.wya.Stands.server.verificationCode(email)!!
        // Picks a four-digit code that differs from the server's: it adds one, for example 1234
        // becomes 1235. 9999 maps to 1000, because 10000 would have five digits.
        In.code(home, if (code == "9999") "1000" else (code.toInt() + 1).toString())
        In.tap(home, R.id.btnVerify)
        Users.until(what = "the server's message") { In.snackbar(home) == "Wrong verification code" }
        assertTrue(In.screen(home) is VerifyFragment)
        // The flag is read with false as its default, so it must still be unset or false after the
        // refusal.
        assertTrue(!SharedPreferenceUtil.getBoolean("is_phone_verified", false))
    }

    @Test
    fun signUpPhotoFromTheCameraIsCroppedAndShown() {
        // The camera permission is granted first, so the app may start the capture intent.
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.CAMERA)
        val home = In.open()
        In.tap(home, R.id.tvSignUp)
        Users.until { In.screen(home) is SignUpFragment }
        In.tap(home, R.id.imgProfile)
        In.choose(home, "Take a photo")
        val capture = shadowOf(home).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        // Acts as the camera app: it writes the photo's bytes to the EXTRA_OUTPUT uri that the app
        // put in its request.
        home.contentResolver.openOutputStream(output)!!.use { it.write(In.photo().readBytes()) }
        // The result carries no data intent, because the picture already sits at the output uri.
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null)
        In.crop(home)
        Users.until(what = "the cropped picture") { home.findViewById<ImageView>(R.id.imgProfile).drawable is BitmapDrawable }
    }
}
