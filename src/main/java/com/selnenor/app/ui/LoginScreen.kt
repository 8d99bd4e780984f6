/*
 * Renders a login/registration form in Compose and signs the user in against the server. The typed
 * fields, the mode, the busy flag and the error text all live in remembered state, which lasts as
 * long as the screen stays in composition. Tapping the submit button checks both fields and sets
 * busy, then launches a coroutine that posts to the endpoint for the current mode and parses the
 * JSON reply. The token and user from that reply go to Session.persist before onDone runs, and any
 * failure ends up in msg. Footer links open the terms dialog or external pages.
 */
package com.selnenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.Api
import com.selnenor.app.data.Session
import com.selnenor.app.data.parseUser
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * onDone runs both after a successful login or registration and from the back link, so the caller
 * cannot tell the two apart. All colours come from c.
 */
@Composable
fun LoginScreen(c: DFColors, showBack: Boolean = false, onDone: () -> Unit) {
    // This scope is cancelled when LoginScreen leaves composition, so a request still in flight is
    // abandoned if the screen goes away.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var name by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    // isRegister selects the title, the button label, the endpoint path and the shape of the
    // request body together.
    var isRegister by remember { mutableStateOf(false) }
    // While busy is true, button taps are ignored and the button is drawn at 0.6 alpha, which
    // prevents duplicate submissions.
    var busy by remember { mutableStateOf(false) }
    // A null msg hides the red error line. It is set by the blank-field check or by a caught
    // exception.
    var msg by remember { mutableStateOf<String?>(null) }
    var showTerms by remember { mutableStateOf(false) }
    // The dialog is composed outside the Box and stays visible while showTerms is true. Closing it
    // resets the flag.
    if (showTerms) DocDialog("用户协议", TERMS_TEXT, c, onClose = { showTerms = false })

    Box(modifier = Modifier.fillMaxSize().background(c.background)) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (showBack) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(
                        text = "‹ 返回",
                        color = c.olive, fontSize = 15.sp,
                        modifier = Modifier.clickable { onDone() }.padding(vertical = 6.dp)
                    )
                }
                Spacer(Modifier.height(10.dp))
            }
            Text(if (isRegister) "注册账号" else "登录", color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("登录后可发帖、评论、点赞", color = c.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(22.dp))

            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("用户名") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp)
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = pwd, onValueChange = { pwd = it },
                label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp)
            )

            msg?.let { Spacer(Modifier.height(10.dp)); Text(it, color = c.red, fontSize = 12.sp) }

            Spacer(Modifier.height(20.dp))
            Text(
                text = if (busy) "处理中…" else (if (isRegister) "注册" else "登录"),
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(if (busy) c.olive.copy(alpha = 0.6f) else c.olive)
                    .clickable {
                        if (!busy) {
                            // isBlank also rejects input made only of whitespace. Values that pass
                            // are sent untrimmed, exactly as typed.
                            if (name.isBlank() || pwd.isBlank()) { msg = "请填写用户名和密码"; return@clickable }
                            // busy is set synchronously, before launch, so a second tap that
                            // arrives before the coroutine starts is already ignored. Any old
                            // error is cleared here.
                            busy = true; msg = null
                            scope.launch {
                                try {
                                    val path = if (isRegister) "/api/register" else "/api/login"
                                    val body = if (isRegister)
                                        // Registration sends the same credentials plus an empty
                                        // avatar and bio, and an agreed flag that is hard-coded to
                                        // true.
                                        mapOf("username" to name, "password" to pwd, "avatar" to "", "bio" to "", "agreed" to true)
                                    else
                                        mapOf("username" to name, "password" to pwd)
                                    val resp = Api.post(path, body)
                                    val json = JSONObject(resp)
                                    // If the reply has no user object, an empty JSONObject is
                                    // passed instead, so parseUser always receives an object.
                                    Session.persist(json.optString("token"), parseUser(json.optJSONObject("user") ?: JSONObject()))
                                    onDone()
                                } catch (e: Exception) { msg = e.message ?: "失败" }
                                // This runs after either outcome. On success it runs after onDone
                                // has already been called.
                                busy = false
                            }
                        }
                    }
                    .padding(vertical = 13.dp),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(14.dp))
            // Switching mode clears the error but keeps whatever was typed into the name and
            // password fields.
            Text(if (isRegister) "已有账号？去登录" else "没有账号？去注册",
                color = c.olive, fontSize = 13.sp,
                modifier = Modifier.clickable { isRegister = !isRegister; msg = null }
            )

            // 页脚：协议 / 隐私 / 支持
            Spacer(Modifier.height(34.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                Text("用户协议", color = c.textSecondary, fontSize = 11.sp,
                    modifier = Modifier.clickable { showTerms = true })
                Text("隐私政策", color = c.textSecondary, fontSize = 11.sp,
                    modifier = Modifier.clickable { open(context, URL_PRIVACY) })
                Text("技术支持", color = c.textSecondary, fontSize = 11.sp,
                    modifier = Modifier.clickable { open(context, URL_SUPPORT) })
            }
        }
    }
}

/**
 * runCatching swallows any failure, such as no activity being able to handle the URI, so a tap on
 * a link may simply do nothing.
 */
private fun open(context: android.content.Context, url: String) {
    runCatching { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))) }
}

/**
 * These are the pages opened by the privacy and support footer links through the open helper
 * above.
 */
private const val URL_PRIVACY = "https://forum.example/privacy"
private const val URL_SUPPORT = "https://forum.example/support"
