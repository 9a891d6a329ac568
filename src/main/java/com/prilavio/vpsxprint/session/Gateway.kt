/*
 * Builds the URLs and form bodies of an OAuth 2.0 authorization-code flow with PKCE against a
 * gateway, and sends the network steps through VxHttp, which reports to a GatewayRequestCallback
 * asynchronously. The discovery document is looked up under a base URL cut from the mobile
 * connector URL. The code verifier is persisted in Config, so the challenge placed in the auth URL
 * and the verifier later posted by getAccessToken match. For that reason getAuthCodeURL must run
 * before getAccessToken with no clearAccess in between. The redirect URI is recomputed from the
 * build flavor and the session's logon options each time a request is built.
 */
package com.prilavio.vpsxprint.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilavio.vpsxprint.BuildConfig
import com.prilavio.vpsxprint.Message
import com.prilavio.vpsxprint.R
import com.prilavio.vpsxprint.VxApplication
import com.prilavio.vpsxprint.appconfig.Config
import com.prilavio.vpsxprint.callbacks.GatewayRequestCallback
import com.prilavio.vpsxprint.requests.JsonParsing
import com.prilavio.vpsxprint.requests.VxHttp
import com.prilavio.vpsxprint.requests.VxRequest
import com.prilavio.vpsxprint.screens.views.VxNotificationView
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale

class Gateway
{
    // All members are static; per-user state is read from Config and VxApplication's user session
    // rather than held here.
    companion object
    {
        enum class Error
        {
            PARSE_FAILED,
            NO_ACTION,
            RESET,
            UPDATE_ACCESS_TOKEN
        }

        // These redirect constants are vars, so any code can replace them at runtime and change
        // what redirectUri returns.
        var REDIRECT_URI = "https://mobile.vendor.example/vpsxprint/?method=redirect"
        var REDIRECT_URI_BLACKBERRY = "com.prilavio.vpsxprint.blackberry://redirect"
        var REDIRECT_URI_INTUNE = "https://mobile.vendor.example/vpsxprint/intune/?method=redirect"
        var REDIRECT_URI_HPADVANCE = "https://mobile.vendor.example/hpadvance/?method=redirect"
        var REDIRECT_URI_HPADVANCE_INTUNE = "https://mobile.vendor.example/hpadvance/intune/?method=redirect"

        // For the blackberry, hpadvance and hpadvanceintune flavors the legacy constant holds the
        // same string as its non-legacy partner, so the legacy choice below only changes the
        // result for the default and intune flavors.
        var REDIRECT_URI_LEGACY = "com.prilavio.vpsxprint://redirect"
        var REDIRECT_URI_BLACKBERRY_LEGACY = "com.prilavio.vpsxprint.blackberry://redirect"
        var REDIRECT_URI_INTUNE_LEGACY = "com.prilavio.vpsxprint.intune://redirect"
        var REDIRECT_URI_HPADVANCE_LEGACY = "https://mobile.vendor.example/hpadvance/?method=redirect"
        var REDIRECT_URI_HPADVANCE_INTUNE_LEGACY = "https://mobile.vendor.example/hpadvance/intune/?method=redirect"

        // Picks the redirect URI in four ranked cases: a urlScheme equal to "Legacy" in any letter
        // case gives the legacy set, and any other non-empty scheme gives the standard set. With
        // an empty scheme, a required redirect or an external browser gives the standard set, and
        // anything else gives the legacy set. Example: scheme "", redirect not required, browser
        // INTERNAL, intune flavor returns REDIRECT_URI_INTUNE_LEGACY.
        val redirectUri: String
            get()
            {
                // Read once, before the override below, so the case chosen on this call still uses
                // this earlier value even if the logon options are switched to INTERNAL.
                val useInternal = Authentication.browser
                val redirectRequired = VxApplication.getUserSession().mobileSiteRedirect ?: false
                val gatewayDirect = VxApplication.getUserSession().logonOptions?.gatewayDirect
                // Has a side effect on every read: for a gateway-direct setup with no mobile-site
                // redirect and a non-internal browser, the session's logon options are forced to
                // the internal browser.
                if (!redirectRequired && useInternal != Authentication.Companion.Browser.INTERNAL && gatewayDirect == true) {
                    VxApplication.getUserSession().logonOptions?.authenticationBrowser = Authentication.Companion.Browser.INTERNAL;
                    Message.issue("Authentication - gatewayPrompt - Override Logon Options Authentication Browser - Setting to Internal")
                    // Display version RELEASE_3 gets the override silently; other versions also
                    // see a delayed warning notification.
                    if (UserSession.getDisplayVersion() !== UserSession.DisplayVersion.RELEASE_3) {
                        // Post the notification on the main thread after a short delay
                        Handler(Looper.getMainLooper()).postDelayed({ VxNotificationView.post(VxApplication.getContext().getString(R.string.InvalidSetup), "Gateway Update required for external browser usage") }, 1000)
                    }
                }
                // A missing logonOptions or urlScheme counts as an empty scheme, which hands the
                // decision to the redirect and browser settings.
                val scheme = VxApplication.getUserSession().logonOptions?.urlScheme ?: ""
                when
                {
                    scheme.isNotEmpty() && scheme.equals("Legacy", ignoreCase = true) -> {
                        when (BuildConfig.FLAVOR)
                        {
                            "intune" -> return REDIRECT_URI_INTUNE_LEGACY
                            "blackberry" -> return REDIRECT_URI_BLACKBERRY_LEGACY
                            "hpadvance" -> return REDIRECT_URI_HPADVANCE_LEGACY
                            "hpadvanceintune" -> return REDIRECT_URI_HPADVANCE_INTUNE_LEGACY
                            else -> {
                                return REDIRECT_URI_LEGACY
                            }
                        }
                    }
                    scheme.isNotEmpty() ->
                    {
                        when (BuildConfig.FLAVOR)
                        {
                            "intune" -> return REDIRECT_URI_INTUNE
                            "blackberry" -> return REDIRECT_URI_BLACKBERRY
                            "hpadvance" -> return REDIRECT_URI_HPADVANCE
                            "hpadvanceintune" -> return REDIRECT_URI_HPADVANCE_INTUNE
                            else -> {
                                return REDIRECT_URI
                            }
                        }
                    }
                    redirectRequired || useInternal == Authentication.Companion.Browser.EXTERNAL ->
                    {
                        when (BuildConfig.FLAVOR)
                        {
                            "intune" -> return REDIRECT_URI_INTUNE
                            "blackberry" -> return REDIRECT_URI_BLACKBERRY
                            "hpadvance" -> return REDIRECT_URI_HPADVANCE
                            "hpadvanceintune" -> return REDIRECT_URI_HPADVANCE_INTUNE
                            else -> {
                                return REDIRECT_URI
                            }
                        }
                    }
                    else  ->
                    {
                        when (BuildConfig.FLAVOR)
                        {
                            "intune" -> return REDIRECT_URI_INTUNE_LEGACY
                            "blackberry" -> return REDIRECT_URI_BLACKBERRY_LEGACY
                            "hpadvance" -> return REDIRECT_URI_HPADVANCE_LEGACY
                            "hpadvanceintune" -> return REDIRECT_URI_HPADVANCE_INTUNE_LEGACY
                            else -> {
                                return REDIRECT_URI_LEGACY
                            }
                        }
                    }
                }
            }

        // Each character is drawn independently and uniformly from the alphabet string with
        // SecureRandom, so the result has exactly length characters.
        private fun generateRandomString(length: Int): String
        {
            val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz"
            val random = SecureRandom()
            return (1..length)
                .map { characters[random.nextInt(characters.length)] }
                .joinToString("")
        }
        // The raw verifier is 32 characters; the codeVerifier getter encodes it before use.
        private fun generateCodeVerifier(): String = generateRandomString(32)

        @JvmStatic
        val codeVerifier: String
            get()
            {
                // Config persists the raw verifier, so every read returns the same value until
                // clearAccess empties it, and the first read afterwards creates and saves a new
                // one.
                var currentCodeVerifier = Config.codeVerifier
                if (currentCodeVerifier.isNullOrEmpty())
                {
                    currentCodeVerifier = generateCodeVerifier()
                    Config.codeVerifier = currentCodeVerifier
                }
                // 32 UTF-8 bytes encode to 44 Base64 characters with one '=' pad; dropping the pad
                // gives a 43-character URL-safe verifier, which needs no escaping in the token
                // request body.
                return Base64.getUrlEncoder().withoutPadding().encodeToString(currentCodeVerifier.toByteArray(StandardCharsets.UTF_8))
            }

        // Chosen only by build flavor; every unlisted flavor gets the default value.
        @JvmStatic
        val clientSecret: String
            get() = when (BuildConfig.FLAVOR)
            {
                "intune" -> "CLIENT_SECRET_INTUNE_PLACEHOLDER"
                "blackberry" -> "CLIENT_SECRET_BLACKBERRY_PLACEHOLDER"
                "hpadvance" -> "CLIENT_SECRET_HPADVANCE_PLACEHOLDER"
                "hpadvanceintune" -> "CLIENT_SECRET_HPADVANCE_INTUNE_PLACEHOLDER"
                else -> "CLIENT_SECRET_DEFAULT_PLACEHOLDER"
            }

        // The requests below do not read this property; they embed a hand-encoded copy of the same
        // scope list, with the underscore written as %5F.
        @JvmStatic
        val scope: String
            get() = "email profile openid offline_access"

        @JvmStatic
        val clientId: String
            get()
            {
                // The client id is the lowercased package name. For example,
                // "com.prilavio.vpsxprint.debug" becomes "com.prilavio.vpsxprint", so debug builds
                // present the release client id.
                var packageName = VxApplication.getContext().packageName.lowercase(Locale.getDefault())
                if (packageName.contains(".debug") && packageName.endsWith(".debug")) {
                    packageName = packageName.substring(0, packageName.length - ".debug".length)
                }
                return packageName
            }


        // Base URL is the mobile connector URL cut just after the character preceding "/mx"
        @JvmStatic
        fun baseURL():String
        {
            val mobileConnectorUrl = UserSession.getMobileConnectorURL()
            val startStrings = setOf("/mx")
            val startIndex = mobileConnectorUrl?.indexOfAny(startStrings, 0, true)

            // startIndex is null only when the URL itself is null, so both checks guard the same
            // case and produce an empty string.
            if (mobileConnectorUrl == null || startIndex == null) {
                return ""
            }
            val endIndex:Int = if (startIndex != -1)
            {
                startIndex + 1
            }
            else
            {
                mobileConnectorUrl.length
            }

            return mobileConnectorUrl.substring(0, endIndex)
        }

        @JvmStatic
        fun discoveryEndpoint():String
        {
            return String.format("%s%s", baseURL(), ".well-known/openid-configuration")
        }

        @JvmStatic
        fun clearAccess(context:Context)
        {
            // Empties the tokens and the verifier together, so a new login starts with a fresh
            // PKCE pair; Config.save persists the change through the given context.
            Config.accessToken = ""
            Config.refreshToken = ""
            Config.codeVerifier = ""
            Config.save(context)
        }

        @JvmStatic
        fun processDirectResponse(response:String):HashMap<String,String>
        {
            // Parsing and its handling of malformed input are left entirely to JsonParsing.
            return JsonParsing().parse(response)
        }


        // The hash input is the encoded verifier string that getAccessToken later sends, as PKCE
        // S256 requires. The array copies leave the bytes unchanged.
        private fun getCodeChallenge(): String {
            val verifier = codeVerifier

            // Copy the verifier bytes into a separate array before hashing
            val bytes = verifier.toByteArray()
            val copyVerifier = ByteArray(bytes.size)
            System.arraycopy(verifier.toByteArray(), 0, copyVerifier, 0, verifier.toByteArray().size)

            var hashedBytes = ByteArray(0)

            // If no SHA-256 provider exists, hashedBytes stays empty and the challenge becomes an
            // empty string.
            try {
                hashedBytes = MessageDigest.getInstance("SHA-256")
                    .digest(copyVerifier)
            }
            catch (e: Exception) {
                // Could not find the SHA-256 algorithm
            }

            val byteArray = ByteArray(hashedBytes.size)
            System.arraycopy(hashedBytes, 0, byteArray, 0, hashedBytes.size)

            // A 32-byte digest gives 44 standard Base64 characters with one '=' pad; NO_WRAP keeps
            // line breaks out of the URL.
            val encodedBytes = android.util.Base64.encode(byteArray, android.util.Base64.NO_WRAP)
            return String(encodedBytes,StandardCharsets.UTF_8)
        }

        // Converts standard Base64 to the URL-safe alphabet and removes padding, turning the
        // 44-character digest encoding into 43 characters.
        private fun toUrlSafeBase64(base64: String): String {
            var encodedString = base64.replace("/","_")
            encodedString = encodedString.replace("+","-")
            encodedString = encodedString.replace("=","")
            return encodedString
        }

        private fun escapeUrlString(value: String): String {
            var encodedString:String
            try {
                encodedString = URLEncoder.encode(value, "UTF-8")
            }
            catch (ignore:Exception)
            {
                encodedString = value
            }
            // URLEncoder leaves '_', '-' and '.' unencoded, so they are percent-encoded here. For
            // example, "com.prilavio.vpsxprint" becomes "com%2Eprilavio%2Evpsxprint". None of these
            // replacements touch '%', so escapes made by URLEncoder stay intact.
            encodedString = encodedString.replace("+","%2B")
            encodedString = encodedString.replace("&","%26")
            encodedString = encodedString.replace("_","%5F")
            encodedString = encodedString.replace("-","%2D")
            encodedString = encodedString.replace(".","%2E")
            return encodedString
        }

        @JvmStatic
        fun discovery(vxRequest: VxRequest?, discoveryEndpoint: String?, callback: GatewayRequestCallback?) {
            Message.issue("*--------------------------------------------------------------------------------")
            Message.issue("* issueRequest --> discovery (Gateway Direct)")
            Message.issue("*--------------------------------------------------------------------------------")

            // Gateway connection setup must happen before the VxHttp instance is created and used.
            VxHttp.setupGatewayConnection()
            // A GET with no body; the parsed outcome reaches the callback asynchronously, not as a
            // return value.
            VxHttp(vxRequest).issueGatewayAsync("GET", discoveryEndpoint, null, callback)
        }

        @JvmStatic
        fun getAuthCodeURL(vxRequest: VxRequest?, authorizationEndpoint: String?, callback: GatewayRequestCallback) {
            Message.issue("*--------------------------------------------------------------------------------")
            Message.issue("* issueRequest --> getAuthCodeURL (Gateway Direct)")
            Message.issue("*--------------------------------------------------------------------------------")

            // The code challenge is SHA-256 over the encoded verifier, converted to the URL-safe
            // alphabet by toUrlSafeBase64.
            val codeChallenge = toUrlSafeBase64(getCodeChallenge())
            var urlString = ""
            // With an empty endpoint, an empty string is stored on the session and returned to the
            // callback.
            if (!TextUtils.isEmpty(authorizationEndpoint)) {
                urlString = String.format("%s",authorizationEndpoint)
                try {
                    // prompt=login asks the server for a fresh sign-in; the challenge is already
                    // URL-safe and is appended unescaped.
                    urlString += "?client_id=${escapeUrlString(clientId)}" +
                            "&redirect_uri=${escapeUrlString(redirectUri)}" +
                            "&response_type=code&scope=email%20profile%20openid%20offline%5Faccess" +
                            "&code_challenge=$codeChallenge&code_challenge_method=S256&prompt=login"
                } catch (ex: Exception) {
                    Message.logException("getAuthCodeURL","Building url string",ex)
                }
            }
            // Stored on the session as well as returned, so other code can reach the same URL.
            VxApplication.getUserSession().authCodeUrl = urlString
            val result = HashMap<String,String>()
            result["AuthCodeUrl"] = urlString
            callback.requestReturned(result)
        }

        @JvmStatic
        fun getAccessToken(vxRequest: VxRequest?, tokenUriEndpoint: String?, callback: GatewayRequestCallback?) {
            Message.issue("*--------------------------------------------------------------------------------")
            Message.issue("* issueRequest --> getAccessToken (Gateway Direct)")
            Message.issue("*--------------------------------------------------------------------------------")

            // With an empty endpoint the method returns without ever invoking the callback.
            if (TextUtils.isEmpty(tokenUriEndpoint)) {
                Message.issue("getAccessToken - Invalid token uri endpoint - Ignoring request")
                return
            }

            var body = ""
            VxHttp.setupGatewayConnection()
            val vxHttp = VxHttp(vxRequest)

            try {
                // The body is form-encoded. The redirect_uri must equal the one sent in the auth
                // URL, and code_verifier must be the verifier whose hash was sent there. Both hold
                // only if session options and Config are unchanged between the two calls.
                body = "client_id=${escapeUrlString(clientId)}" +
                        "&client_secret=${escapeUrlString(clientSecret)}" +
                        "&redirect_uri=${escapeUrlString(redirectUri)}" +
                        "&scope=email%20profile%20openid%20offline%5Faccess" +
                        "&grant_type=${escapeUrlString("authorization_code")}" +
                        "&code=${VxApplication.getUserSession().authCode?.let{code -> escapeUrlString(code)}}" +
                        "&code_verifier=$codeVerifier"
            } catch (ex: Exception) {
                Message.logException("getAuthCodeURL","Building url string",ex)
            }

            // If building the body throws, the request is still sent with an empty body.
            vxHttp.issueGatewayAsync("POST", tokenUriEndpoint, body, callback)
        }

        @JvmStatic
        fun refreshAccessToken(vxRequest: VxRequest?, tokenUriEndpoint: String?, callback: GatewayRequestCallback?) {
            Message.issue("*--------------------------------------------------------------------------------")
            Message.issue("* issueRequest --> refreshAccessToken (Gateway Direct)")
            Message.issue("*--------------------------------------------------------------------------------")

            // As in getAccessToken, an empty endpoint drops the request and the callback is never
            // called.
            if (TextUtils.isEmpty(tokenUriEndpoint)) {
                Message.issue("refreshAccessToken - Invalid token uri endpoint - Ignoring request")
                return
            }

            VxHttp.setupGatewayConnection()
            val vxHttp = VxHttp(vxRequest)
            var body = ""
            try {
                // Uses the refresh token from Config, which clearAccess empties; no verifier or
                // authorization code is needed for this grant.
                body = "client_id=${escapeUrlString(clientId)}" +
                        "&client_secret=${escapeUrlString(clientSecret)}" +
                        "&redirect_uri=${escapeUrlString(redirectUri)}" +
                        "&scope=email%20profile%20openid%20offline%5Faccess" +
                        "&grant_type=${escapeUrlString("refresh_token")}" +
                        "&refresh_token=${escapeUrlString(Config.refreshToken)}"
            } catch (ex: Exception) {
                Message.logException("refreshAccessToken","Building url string",ex)
            }
            // Sent with an empty body if building it threw.
            vxHttp.issueGatewayAsync("POST", tokenUriEndpoint, body, callback)
        }
    }
}
