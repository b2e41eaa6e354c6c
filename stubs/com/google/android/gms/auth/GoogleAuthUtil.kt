// Stand-in for play-services-auth-base's GoogleAuthUtil (the token fetch of Google sign-in, which
// asks Google Play services and Google's OAuth server, neither to be had here). Only the members
// the served GoogleAccountCredential calls: getToken issues an access token for the account signed
// in with GoogleSignIn (its stored account), clearToken withdraws one. The Sheets stand-in server
// (com.google.sheets.SheetsServer) accepts only tokens issued here. Nothing leaves the machine.
package com.google.android.gms.auth

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GoogleAuthUtil {

    /** Issued tokens: token to account name. */
    val issuedTokens: MutableMap<String, String> = ConcurrentHashMap()

    @JvmStatic
    @Throws(IOException::class, GoogleAuthException::class)
    fun getToken(context: Context, accountName: String, scope: String): String {
        if (GoogleSignIn.getLastSignedInAccount(context)?.email != accountName) throw GoogleAuthException("BadUsername")
        return "ya29.${UUID.randomUUID()}".also { issuedTokens[it] = accountName }
    }

    @JvmStatic
    @Throws(IOException::class, GoogleAuthException::class)
    fun clearToken(context: Context, token: String) {
        issuedTokens.remove(token)
    }
}
