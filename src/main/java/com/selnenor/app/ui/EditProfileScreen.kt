/*
 * Lets the signed-in user change their avatar and bio. EditProfileScreen keeps local state that
 * starts from Session.user. Tapping the avatar row opens a consent dialog, and confirming it opens
 * the system photo picker; the chosen image is uploaded at once and written back to both local
 * state and Session. Save sends the current avatar and bio through Api.updateProfile, refreshes
 * Session.user from the response and then calls onBack. Failures on either path are stored in err,
 * which drives a toast. AvatarCardContent and BioCardContent only render their cards and pass taps
 * and edits up to the screen.
 */
package com.selnenor.app.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.selnenor.app.data.fullUrl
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenor.app.data.Api
import com.selnenor.app.data.Session
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * onBack is reached from the back text, from the device back key and after a successful save, so
 * the caller has to leave this screen in every one of those cases.
 */
@Composable
fun EditProfileScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val user = Session.user
    // These values are read from Session.user only once, because remember keeps them across
    // recompositions. A missing user or a null field starts as an empty string, and later changes
    // to Session.user do not refill them.
    var bio by remember { mutableStateOf(user?.bio ?: "") }
    var avatar by remember { mutableStateOf(user?.avatar ?: "") }
    var uploading by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var showConsent by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    // Device back behaves like the 返回 button.
    BackHandler { onBack() }

    // System photo picker; no storage permission required.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The token is checked when the picker returns. Without one, err is set and no upload
        // starts, so uploading stays false.
        val token = Session.token ?: run { err = "请先登录"; return@rememberLauncherForActivityResult }
        // This is set before the coroutine starts, so AvatarCardContent disables the row for the
        // whole upload and a second pick cannot begin.
        uploading = true
        scope.launch {
            try {
                // If the resolver reports no type, image/jpeg is used. The form-data file name
                // below is always avatar.jpg, whatever the actual type is.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                // The whole image is read into memory. A null stream becomes an
                // IllegalStateException, and the catch shows that exception's own message.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("无法读取图片")
                val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
                val part = MultipartBody.Part.createFormData("file", "avatar.jpg", body)
                val resp = Api.uploadAvatar(token, part)
                // Updating local state refreshes the preview and makes a later Save send the
                // uploaded value. Session is only updated when a user is cached there.
                avatar = resp.avatar
                Session.user?.copy(avatar = resp.avatar)?.let { Session.updateUser(it) }
            } catch (e: Exception) {
                // An IllegalStateException keeps its own text, or the upload-failed text if it has
                // none. Every other exception, such as a network or server error, gets the generic
                // retry message.
                err = when (e) {
                    is IllegalStateException -> e.message ?: "上传失败"
                    else -> "上传失败，请重试"
                }
            } finally {
                // This runs after both success and failure, so the avatar row becomes tappable
                // again in either case.
                uploading = false
            }
        }
    }

    // Launch failures are ignored.
    fun openPicker() {
        runCatching {
            pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(dfc.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Top bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "‹ 返回",
                    modifier = Modifier.clickable(onClick = onBack),
                    color = dfc.olive,
                    fontSize = 15.sp,
                )
                // The weighted spacer takes all the leftover width, which pushes the title to the
                // far end of the row.
                Spacer(modifier = Modifier.weight(1f))
                Text("编辑资料", color = dfc.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(modifier = Modifier.height(6.dp))

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = dfc.card),
                border = BorderStroke(1.dp, dfc.border),
            ) {
                // Tapping here only shows the consent dialog. The picker itself is opened by the
                // dialog's confirm action.
                AvatarCardContent(
                    avatar = avatar, uploading = uploading, dfc = dfc,
                    onChoose = { showConsent = true },
                )
            }

            Spacer(modifier = Modifier.height(12.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = dfc.card),
                border = BorderStroke(1.dp, dfc.border),
            ) {
                BioCardContent(dfc = dfc, bio = bio, onBioChange = { bio = it })
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Save button (full width).
            Text(
                if (saving) "保存中…" else "保存",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (saving) dfc.olive.copy(alpha = 0.6f) else dfc.olive)
                    .clickable {
                        // This ignores taps while a save is running. Because saving is set before
                        // launch, a fast second tap is also rejected.
                        if (saving) return@clickable
                        val token = Session.token ?: run { err = "请先登录"; return@clickable }
                        saving = true
                        scope.launch {
                            try {
                                // The avatar sent is either the freshly uploaded value or the one
                                // from Session.user, together with whatever bio is currently in
                                // the field.
                                val resp = Api.updateProfile(token, avatar, bio)
                                Session.user?.copy(avatar = resp.avatar, bio = resp.bio)?.let { Session.updateUser(it) }
                                // The screen closes only after a successful response. On any
                                // exception it stays open and shows the save-failed message.
                                onBack()
                            } catch (e: Exception) {
                                err = "保存失败，请重试"
                            } finally {
                                // This still runs after onBack, so the button label and colour go
                                // back to normal even if the screen remains visible.
                                saving = false
                            }
                        }
                    }
                    .padding(vertical = 14.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(30.dp))
        }

        // The toast is shown while err is not null. Clearing it in onDone means a later error,
        // even one with the same text, sets the state again and shows a new toast.
        err?.let { DFToastHost(it, onDone = { err = null }) }

        // Photo consent dialog shown before opening the picker.
        if (showConsent) {
            // The second lambda only hides the dialog. The third hides it and then opens the
            // picker, so the picker never opens without confirmation.
            PhotoConsentDialog(
                dfc,
                { showConsent = false },
                {
                    showConsent = false
                    openPicker()
                },
            )
        }
    }
}

/** 头像卡：当前头像 + 更换入口（上传中禁用）。 */
@Composable
internal fun AvatarCardContent(avatar: String, uploading: Boolean, dfc: DFColors, onChoose: () -> Unit) {
    // Because clickable comes before padding, the padded area is tappable too. Setting enabled =
    // !uploading blocks a new pick while an upload is running.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = !uploading, onClick = onChoose).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If fullUrl returns an empty string, the model becomes null and no image is loaded, so
        // only the tinted circle background is shown.
        AsyncImage(fullUrl(avatar).ifEmpty { null }, "头像", Modifier.size(56.dp).clip(CircleShape).background(dfc.olive.copy(alpha = 0.25f)),
            contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Text("头像", color = dfc.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(if (uploading) "上传中…" else "更换头像 ›", color = dfc.olive, fontSize = 13.sp)
    }
}

/** 个性签名输入。 */
@Composable
internal fun BioCardContent(dfc: DFColors, bio: String, onBioChange: (String) -> Unit) {
    Column(Modifier.padding(14.dp)) {
        Text("个性签名", color = dfc.textPrimary, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        // The field is controlled by its caller. It shows the bio it is given, and each edit goes
        // through onBioChange without any length check here.
        OutlinedTextField(bio, onBioChange, Modifier.fillMaxWidth(), placeholder = { Text("介绍一下自己", color = dfc.textSecondary) })
    }
}
